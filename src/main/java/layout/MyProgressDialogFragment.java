/*
 * Shows a frameless, translucent full-window progress dialog and keeps showCount, a count of show
 * calls minus dismiss calls that is shared by all instances.
 */
package layout;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sellelix.snapemoji.R;

public class MyProgressDialogFragment extends DialogFragment {

    /**
     * Each count change happens before the call to super, so a show that throws, and is logged,
     * still leaves the count incremented.
     */
    public static int showCount = 0;

    final String tag = "MyProgressDialog";

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        showCount++;
        return super.show(transaction, tag);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            showCount ++;
            super.show(manager, tag);
        }catch(Exception exp){
            Log.e(this.tag,"show: ", exp);
        }
    }

    @Override
    public void dismiss() {
        try {
            // The count drops even if dismiss then throws.
            showCount --;
            super.dismiss();
        }catch(Exception exp){
            exp.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View bv = inflater.inflate(R.layout.fragment_progress_dialog,container, false);

        bv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves touches unconsumed by this listener.
                return false;
            }
        });
        return bv;
    }
}

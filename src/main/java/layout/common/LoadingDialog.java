/*
 * Shows a dialog in the myloadingDialogStyle theme. Its message is read from a default string
 * resource in the constructor and applied after onCreate inflates the content view.
 */
package layout.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellelix.snapemoji.R;

public class LoadingDialog extends Dialog {
    private TextView messageView;
    String message ;

    public LoadingDialog(Context context){
        super(context, R.style.myloadingDialogStyle);
        message = context.getString(R.string.loadingdialogdefaulttext);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sample_loading_dialog);

        messageView = (TextView) findViewById(R.id.tv);
        messageView.setText(message);

        LinearLayout mainLay = (LinearLayout) findViewById(R.id.LinearLayout);
        Drawable background = mainLay.getBackground();
        // Alpha runs from 0 to 255, so 210 leaves the background about 82% opaque and the screen
        // behind it partly visible.
        background.setAlpha(210);
   }
}

/*
 * Text-entry screen for one-key batch generation. Send trims the text and closes the keyboard,
 * then either warns about empty input or passes the text to OneKeyContentFragment.openWithContent.
 * Creating the view hides the bottom bar and makes this fragment's toolbar the action bar.
 * onDetach clears the text, restores the bottom bar and, under a condition, clears fullscreen.
 * toggleKeyboard shows or hides the soft keyboard after a 300 ms timer.
 */
package layout.onekey;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.mode.Statistics;
import com.sellelix.snapemoji.utils.onekey.OnekeyMarker;

import java.util.Timer;
import java.util.TimerTask;

import layout.MyItemDetailFragment;

/**
 * Text entry screen for one-key batch generation. show adds the single shared instance when it is not already added.
 */
public class OneKeyHeadFragment extends Fragment {

    /**
     * Created once per process and re-added by show on each opening, so its fields persist
     * between openings.
     */
    private static OneKeyHeadFragment sInstance = new OneKeyHeadFragment();

    /**
     * Holds the last sent or cleared text. It is reset to empty when the view is built and on
     * clear, and to null on detach.
     */
    String inputText;
    EditText inputField;
    ImageView clearButton;
    ImageView sendButton;

    private Toolbar toolbar;

    private OnekeyMarker listener;
    private final String tag = "OneKeyContentFragment";

    boolean previousFullscreen = false;

    public void setListener(OnekeyMarker onekeyMarker) {
        this.listener = onekeyMarker;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read before the bar is hidden so onDetach can restore the earlier state.
        previousFullscreen = MainActivity.getInstance().isBottomBarVisible();
        MainActivity.getInstance().setBottomBarVisible(false);
        View rootView = inflater.inflate(R.layout.dialog_normal_layout, container, false);

        inputField = (EditText)rootView.findViewById(R.id.batchdiy_input_id);
        // The shared instance keeps its fields between openings, so the field and the text are
        // cleared each time the view is built.
        inputField.setText("");
        inputText = "";

        clearButton = (ImageView)rootView.findViewById(R.id.button_clear);
        // Raises the clear button in its parent's drawing order so it sits above overlapping
        // views.
        clearButton.bringToFront();
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputField.setText("");
                inputText = "";
            }
        });

        sendButton = (ImageView)rootView.findViewById(R.id.batchdiy_id);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Statistics.getInstance().reportDiyAction("一键批量生成", "制作");
                // Trimming makes whitespace-only input count as empty, so "   " becomes "" and
                // shows the prompt toast.
                inputText = inputField.getText().toString().trim();
                inputField.clearFocus();
                toggleKeyboard(inputField, "close");
                if(TextUtils.isEmpty(inputText)){
                    Toast.makeText(MainActivity.getInstance(),"请输入文字",Toast.LENGTH_SHORT).show();
                } else{
                    OneKeyContentFragment.getInstance().openWithContent(inputText);
                    Statistics.getInstance().reportOneKeyStart("start use batch onekey", "Onekey", "OneKeyContentFragment");
                }
            }
        });

        setupToolbar(rootView);

        // Each view creation replaces the listener with an empty anonymous OnekeyMarker.
        setListener(new OnekeyMarker() {
        });


        rootView.findViewById(R.id.head_onekey_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(tag, "click headView");
            }
        });

        rootView.findViewById(R.id.body_onekey_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(tag, "click bodyView");

            }
        });


        return rootView;
    }

    //输入框弹出/关闭
    public static void toggleKeyboard (final EditText editText, final String action) {
        // Each call makes its own Timer, and the task cancels it on its single run so the timer
        // thread ends. The task runs on that timer thread after 300 ms. An action of "open" shows
        // the keyboard with SHOW_FORCED, and any other string hides it.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                timer.cancel();
                EditText editText1 = editText;
                InputMethodManager inputMethodManager = (InputMethodManager) editText1
                        .getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                if (action.equals("open")) {
                    inputMethodManager.showSoftInput(editText,
                            InputMethodManager.SHOW_FORCED);
                } else {
                    inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }

            }
        }, 300);
    }


    public static void show() {
        final MainActivity activity = MainActivity.getInstance();
        if (activity != null) {
            final FragmentManager fm = activity.getSupportFragmentManager();
            final Fragment fragment = sInstance;
            // Running pending transactions first makes isAdded reflect any add that was just
            // committed, so two quick calls do not add the shared instance twice.
            fm.executePendingTransactions();
            if (fragment.isAdded()) {
                return;
            }
            // The current time in milliseconds gives each opening its own fragment tag and
            // back-stack name.
            final String fragmentTag = "onekeyhead_id" + System.currentTimeMillis();
            fm.beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .add(R.id.fragment_container, fragment, fragmentTag)
                    .addToBackStack(fragmentTag)
                    .commit();
        }
    }

    private void setupToolbar(View rootView) {
        toolbar = (Toolbar)rootView.findViewById(R.id.onekey_content_toolbar);
        String str = getContext().getResources().getString(R.string.onekeydiy_title);
        toolbar.setTitle(str);
        toolbar.setSubtitleTextColor(Color.BLACK);
        toolbar.bringToFront();

        MainActivity.getInstance().setSupportActionBar(toolbar);
        MainActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Requests options-menu callbacks for this fragment while it is attached.
        setHasOptionsMenu(true);
    }


    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared here so the shared instance starts with no text the next time it is shown.
        inputText = null;
        if(inputField != null){
            inputField.setText("");
        }

        // Restores the bottom bar visibility recorded in onCreateView.
        MainActivity.getInstance().setBottomBarVisible(previousFullscreen);
        if(MyItemDetailFragment.isNotDiyCustomTop()) {
            MainActivity.getInstance().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }


}

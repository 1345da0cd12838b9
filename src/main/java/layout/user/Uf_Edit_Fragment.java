/*
 * Edits one profile field (nickname, signature or gender) in a full-screen page pushed over the
 * main activity. It reports the chosen value by popping itself off the back stack and sending a
 * local broadcast whose action is the eventName it was opened with. show() builds the fragment
 * through newInstance(), which stores the title, current value and event name both in fields and
 * in the arguments Bundle that onCreate reads back. onCreateView picks the text box or the two
 * gender rows by eventName, sets a length cap per event, and wires the confirm button and gender
 * rows to returnResult(). For the nickname event, confirm first saves through DataLayer and
 * returns the result only once the server accepts it.
 */
package layout.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.data.TYUserPublicInfo;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.utils.ThreadUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Uf_Edit_Fragment extends Fragment {

    public String title;
    public TYUserPublicInfo userInfo;
    /**
     * Starting text for the editor; for the gender event it also decides which option row starts
     * selected.
     */
    public String currentValue;
    /**
     * Chooses the editing mode and text limit, and is also the action of the result broadcast sent
     * by returnResult.
     */
    public String eventName;
    /**
     * Captures the bottom bar's visibility before onCreateView hides it.
     */
    boolean wasBottomBarVisible = false;

    Toolbar toolbar;
    EditText editText;
    Button confirmButton;

    RelativeLayout maleLayout ;
    RelativeLayout femaleLayout ;
    ImageView femaleIcon ;
    ImageView maleIcon ;
    LinearLayout sexLayout;
    LinearLayout itemLayout;

    /**
     * Builds a new two-item list, male row first, so onCreateView can attach one click handler to
     * both; the rows must already be looked up, or the list holds nulls.
     */
    public List<RelativeLayout> getRadioLayouts() {
        List<RelativeLayout> lists = new ArrayList<>();
        lists.add(maleLayout);
        lists.add(femaleLayout);
        return lists;
    }

    /**
     * Holds the latest instance from newInstance without keeping it reachable.
     */
    static WeakReference<Uf_Edit_Fragment> instanceRef;

    /**
     * Values are set on the fields and also copied into the arguments Bundle, because only the
     * Bundle survives when the system recreates the fragment.
     */
    public static Uf_Edit_Fragment newInstance(String title, String value, String eventName) {

        if (instanceRef != null) {
            instanceRef.get();
        }

        Uf_Edit_Fragment instance = new Uf_Edit_Fragment();
        instanceRef = new WeakReference<>(instance);

        instance.title = title;
        instance.currentValue = value;
        instance.eventName = eventName;
        instance.userInfo = DataLayer.getInstance().getUserInfo();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("value", value);
        args.putString("eventName", eventName);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every item already in the options menu, so this page's toolbar shows only the up
        // arrow.
        menu.clear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the three strings from arguments, since fields set in newInstance are gone
        // after the fragment is recreated.
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("title");
            currentValue = args.getString("value");
            eventName = args.getString("eventName");
        }
        // userInfo is not in the Bundle, so it is fetched again from DataLayer when missing.
        if (userInfo == null) {
            userInfo = DataLayer.getInstance().getUserInfo();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // set full screen
        MainActivity.getInstance().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The bar's current state is read before it is hidden.
        wasBottomBarVisible = MainActivity.getInstance().isBottomBarVisible();
        MainActivity.getInstance().setBottomBarVisible(false);

        View view = inflater.inflate(R.layout.userinfo_edit, container, false);

        itemLayout = (LinearLayout) view.findViewById(R.id.update_item);
        sexLayout = (LinearLayout) view.findViewById(R.id.update_sex);
        // Gender editing swaps the text row for the two-option layout; for other events the
        // visibilities from the layout file are left unchanged.
        if (eventName.equals("UPDATEGD_CONFIRM_EVENT")) {
            sexLayout.setVisibility(View.VISIBLE);
            itemLayout.setVisibility(View.GONE);

        }
        setHasOptionsMenu(true);
        toolbar = (Toolbar) view.findViewById(R.id.ufEdit_toolbar);
        editText = (EditText) view.findViewById(R.id.ufEdit_text);

        maleLayout = (RelativeLayout) view.findViewById(R.id.RadioLayout_m) ;
        femaleLayout = (RelativeLayout) view.findViewById(R.id.RadioLayout_f) ;
        maleIcon = (ImageView) view.findViewById(R.id.RadioButton_m) ;
        femaleIcon = (ImageView) view.findViewById(R.id.RadioButton_f) ;
        // currentValue must be non-null here. Only an exact match with this literal preselects the
        // male row; any other value preselects the female row, which is visible only for the
        // gender event.
        if (currentValue.equals("男")) {
            maleLayout.setSelected(true);
            maleIcon.setSelected(true);
        } else {
            femaleLayout.setSelected(true);
            femaleIcon.setSelected(true);
        }

        // Nickname input is capped at 12 characters and signature input at 25. setFilters replaces
        // any filters from the layout. The gender event gets no filter because its text box is
        // hidden.
        if (eventName.equals("UPDATENK_CONFIRM_EVENT")) {
            editText.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(12)
            });
        } else if (eventName.equals("UPDATESN_CONFIRM_EVENT")) {
            editText.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(25)
            });
        }

        confirmButton = (Button) view.findViewById(R.id.ufEdit_confirm);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle("修改" + title);
        // The text is set after the filters are installed, so a current value longer than the cap
        // is cut to the limit.
        editText.setText(currentValue);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nickname edits are saved to the server before leaving, because a name can be
                // rejected. Every other event, or a nickname edit with no userInfo, returns the
                // text immediately.
                if (eventName.equals("UPDATENK_CONFIRM_EVENT") && userInfo != null) {
                    userInfo.nickName = editText.getText().toString();
                    DataLayer.getInstance().updateUserPublicInfo(userInfo, new DataLayer.LoadCallback() {
                        @Override
                        public void onFinish(Object result, int from) {
                            handleResult((Boolean) result, from);
                        }

                        @Override
                        public void onFailed(HttpManage.eTYNetworkStatus status, Exception e, int from) {

                        }

                        @Override
                        public void onProgress(String path, long progress, long cntToal, int from) {

                        }

                        // On true, the profile-updated broadcast is posted to the main thread,
                        // then the keyboard is hidden and the text is returned under eventName. On
                        // false, a toast asks for a different nickname and the page stays open.
                        public void handleResult(Boolean result, int from) {
                            final Context context = getContext();
                            if (result) {
                                ThreadUtils.runOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent recIntent = new Intent("UPDATEUS_CONFIRM_EVENT");
                                        LocalBroadcastManager.getInstance(MainActivity.getInstance()).sendBroadcast(recIntent);
                                    }
                                });
                                // The context was captured before the async work. If the fragment
                                // has detached by the time the server answers, the broadcast still
                                // goes out but the keyboard and back-stack steps are skipped.
                                if (context == null) {
                                    return;
                                }
                                InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                                returnResult(eventName, editText.getText().toString());
                            } else if (context != null) {
                                ThreadUtils.runOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, "昵称已被使用，请重新修改", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    });
                } else {
                    InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(getContext().INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    returnResult(eventName, editText.getText().toString());
                }
            }
        });

        // Both rows share one listener; onGenderClick tells them apart by view id.
        for (RelativeLayout r: getRadioLayouts()) {
            r.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onGenderClick(v);
                }
            });
        }

        // The keyboard is raised by a one-shot timer 100 ms later, giving the view time to attach.
        // The task cancels its own Timer so the timer thread ends, and it exits if the fragment no
        // longer has an activity.
        editText.requestFocus();
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                Context context = getActivity();
                if (context == null) {
                    return;
                }
                InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
                inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        }, 100);

        return view;
    }

    /**
     * Sets both the row and the icon so exactly one option appears chosen, then immediately
     * returns "m" or "f" under eventName. A click from any other view id does nothing.
     */
    public void onGenderClick(View view) {
        switch (view.getId()) {
            case R.id.RadioLayout_m:
                maleLayout.setSelected(true);
                femaleLayout.setSelected(false);
                maleIcon.setSelected(true);
                femaleIcon.setSelected(false);
                returnResult(eventName, "m");
                break;
            case R.id.RadioLayout_f:
                maleLayout.setSelected(false);
                femaleLayout.setSelected(true);
                maleIcon.setSelected(false);
                femaleIcon.setSelected(true);
                returnResult(eventName, "f");
                break;
        }

    }

    /**
     * Adds a new instance over fragment_container with slide animations and records it on the back
     * stack under a time-based tag, so returnResult's popBackStack removes it. Does nothing when
     * MainActivity has no instance.
     */
    public static void show(String title, String value, String eventName) {
        MainActivity activity = MainActivity.getInstance();
        if (activity != null) {
            FragmentManager manager = activity.getSupportFragmentManager();
            Fragment fragment = newInstance(title, value, eventName);
            String tag = "userinfo" + System.currentTimeMillis();

            manager.beginTransaction().setCustomAnimations(R.anim.slide_in_right,
                    R.anim.slide_out_left, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                    .add(R.id.fragment_container, fragment, tag)
                    .addToBackStack(tag)
                    .commit();


        }
    }

    /**
     * Pops the top back-stack entry, then broadcasts the value under the "result" extra, which
     * UserInfoFragment's receiver reads.
     */
    private void returnResult(String eventName, String values) {

        getFragmentManager()
                .popBackStack();

        Intent intent = new Intent(eventName);
        intent.putExtra("result", values);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Hides the keyboard using the activity window's token as the fragment leaves.
        InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(getContext().INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);

    }


}

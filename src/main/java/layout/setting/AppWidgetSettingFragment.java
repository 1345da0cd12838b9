/*
 * Shows a settings screen whose switch turns EmojiAppWidgetService on or off, with a help link and
 * a system guide entry beside it. The stored "AppWidget_open" config value sets the switch's first
 * state and decides whether the service is started or stopped while the view is built. After that,
 * each toggle starts or stops the service and writes the new value back. onResume unchecks the
 * switch when the stored value has become something other than "true". onPause compares the switch
 * with its state at view creation and starts or stops the service again if they differ; show()
 * pushes the screen onto MainActivity's fragment container.
 */
package layout.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.mode.AppSettings;
import com.sellelix.snapemoji.service.EmojiAppWidgetService;

import java.util.List;

import layout.tab_me;

public class AppWidgetSettingFragment extends Fragment {

    Toolbar toolbar;
    ToggleButton appWidgetSwitch;

    LinearLayout helpCourseLayout;

    TextView linkText;
    TextView systemGuideText;
    /**
     * Switch state captured once in onCreateView, right after the config is applied; onPause
     * compares against it and never updates it.
     */
    boolean wasChecked;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_appwidget_setting, container, false);
        MainActivity context = (MainActivity) getActivity();
        // Full-screen mode and the hidden bottom bar are set on the shared MainActivity, so they
        // remain in effect after this fragment is gone unless another screen resets them.
        MainActivity.getInstance().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Required for onCreateOptionsMenu to be called on this fragment.
        setHasOptionsMenu(true);
        MainActivity.getInstance().setBottomBarVisible(false);

        // Initializing toolbar
        toolbar = (Toolbar) view.findViewById(R.id.setting_toolbar);
        context.setSupportToolbar(toolbar);
        context.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle("悬浮窗设置");

        appWidgetSwitch = (ToggleButton) view.findViewById(R.id.mCheckSwithcButton);
        String appWidgetSetting = AppSettings.getInstance().getConfigValue("AppWidget_open");
        // A null or empty value counts as on: the service is started and the switch checked, but
        // nothing is stored, so the key stays empty until the user first toggles.
        if (TextUtils.isEmpty(appWidgetSetting)) {
            //default open
            Intent appWidgetServiceStart = new Intent(MainActivity.getInstance(), EmojiAppWidgetService.class);
            getActivity().startService(appWidgetServiceStart);
            appWidgetSwitch.setChecked(true);
        } else {
            if (appWidgetSetting.equals("true")){
                Intent appWidgetServiceStart = new Intent(MainActivity.getInstance(), EmojiAppWidgetService.class);
                getActivity().startService(appWidgetServiceStart);
                appWidgetSwitch.setChecked(true);
            } else {
                // Any non-empty value other than "true", for example "false", stops the service
                // and leaves the switch off.
                EmojiAppWidgetService.getInstance().stopSelf();
                appWidgetSwitch.setChecked(false);
            }
        }
        wasChecked = appWidgetSwitch.isChecked();
        // Attached only after the initial setChecked calls, so restoring the state from the config
        // neither reruns this logic nor rewrites the config. From here on, each user toggle starts
        // or stops the service and stores "true" or "false".
        appWidgetSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    Intent appWidgetServiceStart = new Intent(MainActivity.getInstance(), EmojiAppWidgetService.class);
                    getActivity().startService(appWidgetServiceStart);
                    AppSettings.getInstance().setConfig("AppWidget_open", "true");
                } else {
                    EmojiAppWidgetService.getInstance().stopSelf();
                    AppSettings.getInstance().setConfig("AppWidget_open", "false");
                }
            }
        });

        helpCourseLayout = (LinearLayout) view.findViewById(R.id.help_course);
        // The help section is hidden here and nothing in this fragment shows it again.
        helpCourseLayout.setVisibility(View.GONE);

        linkText = (TextView) view.findViewById(R.id.link_text);
        linkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The page is opened in whichever app handles a view intent, with the device model
                // appended as the os query parameter.
                String url ="http://www.baidu.com?os=" + android.os.Build.MODEL;

                String phoneInfo = "Product Model: " + android.os.Build.MODEL + ","
                        + android.os.Build.VERSION.SDK + ","
                        + android.os.Build.VERSION.RELEASE;

                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        systemGuideText = (TextView) view.findViewById(R.id.systemguide);
        systemGuideText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppWidgetSetting appWidgetSetting = new AppWidgetSetting();
                appWidgetSetting.showGuide(getContext());
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        String appWidgetSetting = AppSettings.getInstance().getConfigValue("AppWidget_open");
        // Only a stored non-empty value other than "true" unchecks the switch; an empty value
        // leaves it untouched. The listener is attached by now, so unchecking a checked switch
        // also runs its stop-and-store branch.
        if (!TextUtils.isEmpty(appWidgetSetting) &&
                !appWidgetSetting.equals("true")) {
            appWidgetSwitch.setChecked(false);
        }
    }

    @Override
    public void onPause() {
        // start or stop the service if the switch changed
        if (wasChecked != appWidgetSwitch.isChecked()) {
            // Example: the switch was checked when the view was created and is off now, so
            // stopService is sent. The reverse case sends startService, and an unchanged switch
            // sends nothing.
            if (appWidgetSwitch.isChecked()) {
                Intent appWidgetServiceStart = new Intent(MainActivity.getInstance(), EmojiAppWidgetService.class);
                getActivity().startService(appWidgetServiceStart);
            } else {
                Intent appWidgetServiceStop = new Intent(MainActivity.getInstance(), EmojiAppWidgetService.class);
                getActivity().stopService(appWidgetServiceStop);
            }
        }

        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Empties the options menu so items added by the activity or other fragments do not appear
        // on this screen.
        menu.clear();
    }

    /**
     * Does nothing when MainActivity has no current instance. Otherwise it adds a new instance on
     * top of fragment_container, leaving the screen beneath in place. The tag and back-stack name
     * share one timestamped string, so pressing back removes this screen.
     */
    public static void show() {
        MainActivity context = MainActivity.getInstance();
        if (context != null) {
            FragmentManager fragmentManager = context.getSupportFragmentManager();
            List<Fragment> fragments = fragmentManager.getFragments();
            int pos = fragments.indexOf(tab_me.class);
            if (pos > 0) {
            }

            AppWidgetSettingFragment appWidgetSettingFragment = new AppWidgetSettingFragment();
            String title = "AppWidgetSetting" + System.currentTimeMillis();
            fragmentManager.beginTransaction().setCustomAnimations(
                    android.R.anim.fade_in, android.R.anim.fade_out).add(R.id.fragment_container, appWidgetSettingFragment, title)
                    .addToBackStack(title).commit();
        }
    }
}

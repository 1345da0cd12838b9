/*
 * Hosts the widget's search fragment in a transparent window. onCreate stores a weak reference to
 * itself for getInstance. It then reuses the fragment kept under the tag "appwidgetmainactivity"
 * or creates one, and passes it the packetName extra as its search source. Only a newly created
 * fragment triggers the statistics report and the add transaction. Resume and pause are forwarded
 * to the analytics agent.
 */
package com.sellelix.snapemoji.appwidget;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.mode.Statistics;
import com.sellelix.snapemoji.utils.ui.ActionBarHelper;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;

import layout.appwidget.AppWidgetSearchFeatureFragment;

public class AppWidgetActivity extends AppCompatActivity {

    private AppWidgetSearchFeatureFragment searchFragment;
    /**
     * Because the reference is weak, a destroyed activity can still be garbage-collected, and
     * getInstance then returns null.
     */
    static WeakReference<AppWidgetActivity> instance;

    /**
     * Current instance of AppWidgetActivity.
     * @return AppWidgetActivity instance, or null if none.
     */
    public static AppWidgetActivity getInstance(){
        return instance != null ? instance.get() : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = new WeakReference<>(this);
        setContentView(R.layout.appwidget_activity);

        String packetName = getIntent().getStringExtra("packetName");
        searchFragment = (AppWidgetSearchFeatureFragment) getSupportFragmentManager()
                .findFragmentByTag("appwidgetmainactivity");
        // After recreation, the fragment manager restores the fragment itself. It is then found by
        // tag and must not be added a second time.
        boolean isNewFragment = searchFragment == null;
        if (isNewFragment) {
            searchFragment = new AppWidgetSearchFeatureFragment();
        }
        // This runs for both new and restored fragments, so the search source follows the current
        // intent.
        searchFragment.setSearchSource(packetName);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (isNewFragment) {
            Statistics.getInstance().reportWidgetLevel1("appwidget_onclick_press","SearchPage",packetName);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.fragment_container, searchFragment, "appwidgetmainactivity").commit();
        }
    }

    public void setSupportToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    public ActionBarHelper getActionBarHelper() {
        // Each call returns a new helper bound to this activity.
        return new ActionBarHelper(this);
    }

    @Override
    protected void onStart() {
        Log.e("AppWidgetActivity","onStart");
        super.onStart();
    }

    @Override
    protected void onRestart() {
        Log.e("AppWidgetActivity","onStart");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Log.e("AppWidgetActivity","onResume");
        MobclickAgent.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.e("AppWidgetActivity","onPause");
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        Log.e("AppWidgetActivity","onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.e("AppWidgetActivity","onDestroy");
        super.onDestroy();
    }
}

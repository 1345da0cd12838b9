/*
 * Drives the floating emoji widget services under Robolectric. Setup starts the app, marks its own
 * task as the top one and clears three AppSettings keys. inFront feeds fake usage stats, so the
 * service's polling sees a chosen package as last used. Each test builds a service and keeps its
 * controller in running so that the After method can destroy it. The assertions cover the window
 * views and how their visibility follows the front package, the intent a tap starts, the stop
 * setting, a long press, and the monitor service starting and stopping the widget service.
 */
package com.sellelix.snapemoji.service;

import android.app.ActivityManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.sellelix.snapemoji.AppHarness;
import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.appwidget.AppWidgetActivity;
import com.sellelix.snapemoji.mode.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FloatingWidgetTest {

    Application app;
    /**
     * Set by whichever test builds a service, so that stop() can destroy it.
     */
    ServiceController<?> running;
    /**
     * A fake usage clock that starts a minute in the past; each inFront call moves it a second
     * forward, so the newest entry is always the one just added.
     */
    long clock = System.currentTimeMillis() - 60000;

    @Before
    public void start() {
        MainActivity main = AppHarness.start();
        app = main.getApplication();
        // Android names the app's own task as the top one; Robolectric has to be told.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, MainActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // AppSettings keeps its preferences across the tests of a JVM.
        for (String key : new String[] {"remind_text_show", "appwidget_stop", "prevthirdpacket"}) {
            AppSettings.getInstance().setConfig(key, null);
        }
    }

    @After
    public void stop() {
        // Destroys, through its controller, the service the test built.
        running.destroy();
    }

    /** The app last used is packageName (the usage stats the widget polls). */
    void inFront(String packageName) {
        // Advancing first keeps entries strictly ordered: the first call covers the minute-ago
        // mark up to one second later.
        clock += 1000;
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // Each entry is added to the daily interval, with its first, last and last-used times
        // inside the latest second.
        shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(packageName).setFirstTimeStamp(clock - 1000).setLastTimeStamp(clock)
                .setLastTimeUsed(clock).build());
    }

    static MotionEvent touch(int action) {
        // A single-pointer event at (10, 10) with zero down and event times; a down followed by an
        // up acts as a tap on the button.
        return MotionEvent.obtain(0, 0, action, 10, 10, 0);
    }

    EmojiAppWidgetService widget() {
        // The controller is stored before create() so that teardown can still reach it if creation
        // throws.
        ServiceController<EmojiAppWidgetService> controller = Robolectric.buildService(EmojiAppWidgetService.class);
        running = controller;
        return controller.create().get();
    }

    static View reminder(EmojiAppWidgetService service) {
        // The reminder text sits inside a container that is added to the window, so its visibility
        // is read from the parent.
        return (View) service.remindTextView.getParent();
    }

    @Test
    public void theWidgetShowsOverAShareAppHidesOtherwiseAndATapOpensTheSearchForThatApp() {
        final EmojiAppWidgetService service = widget();
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // Both the widget layout and the reminder container are in the window manager from
        // creation, but the widget starts hidden.
        assertTrue(wm.getViews().contains(service.widgetLayout));
        assertTrue(wm.getViews().contains(reminder(service)));
        assertEquals(View.GONE, service.widgetLayout.getVisibility());

        inFront("com.tencent.mm");
        // Visibility changes come from the service's polling, so the test waits instead of
        // asserting at once.
        AppHarness.waitFor("the widget", () -> service.widgetLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, reminder(service).getVisibility());
        // The service stores the front package under prevthirdpacket.
        assertEquals("com.tencent.mm", AppSettings.getInstance().getConfigValue("prevthirdpacket"));

        service.widgetButton.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        service.widgetButton.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        // The tap starts AppWidgetActivity with the stored package in the packetName extra.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(AppWidgetActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("com.tencent.mm", open.getStringExtra("packetName"));

        inFront("com.android.chrome");
        AppHarness.waitFor("the widget to hide", () -> service.widgetLayout.getVisibility() == View.GONE);
    }

    /** appwidget_stop hides it over a share app too; a dismissed reminder stays away. */
    @Test
    public void theStopSettingHidesTheWidgetAndADismissedReminderStaysHidden() {
        final EmojiAppWidgetService service = widget();
        inFront("com.sina.weibo");
        AppHarness.waitFor("the widget", () -> service.widgetLayout.getVisibility() == View.VISIBLE);
        // Clicking the reminder text hides its container.
        service.remindTextView.performClick();
        assertEquals(View.GONE, reminder(service).getVisibility());

        // Setting appwidget_stop hides the widget even though the same package stays in front;
        // clearing it brings the widget back, but the dismissed reminder stays hidden.
        AppSettings.getInstance().setConfig("appwidget_stop", "true");
        AppHarness.waitFor("the widget to hide", () -> service.widgetLayout.getVisibility() == View.GONE);
        AppSettings.getInstance().setConfig("appwidget_stop", "false");
        AppHarness.waitFor("the widget", () -> service.widgetLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, reminder(service).getVisibility());
    }

    @Test
    public void aLongPressSwitchesTheWidgetOff() {
        EmojiAppWidgetService service = widget();
        // A long press writes "false" under AppWidget_open, and the service stops itself.
        service.widgetButton.performLongClick();
        assertEquals("false", AppSettings.getInstance().getConfigValue("AppWidget_open"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** The monitor starts the widget service for a share app and stops it otherwise. */
    @Test
    public void theMonitorStartsTheWidgetServiceOverAShareAppAndStopsItOtherwise() {
        ServiceController<MonitorAppWidgetService> monitor = Robolectric.buildService(MonitorAppWidgetService.class);
        running = monitor;
        monitor.create();
        inFront("com.tencent.mobileqq");
        // peek leaves the intent queued for the get that follows.
        AppHarness.waitFor("the widget service", () -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(EmojiAppWidgetService.class.getName(), started.getComponent().getClassName());
        // The monitor passes the package under packetname in lower case, while the activity intent
        // above uses packetName.
        assertEquals("com.tencent.mobileqq", started.getStringExtra("packetname"));

        inFront("com.android.chrome");
        // A package the widget does not serve must make the monitor stop the widget service.
        AppHarness.waitFor("the stop", () -> shadowOf(app).getNextStoppedService() != null);
    }
}

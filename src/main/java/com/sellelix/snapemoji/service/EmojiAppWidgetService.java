/*
 * Shows a draggable floating button over other apps, plus a one-time reminder overlay, while one
 * of the share-target packages from AppSettings is in the foreground. onCreate calls startMonitor,
 * which adds both overlays to the WindowManager hidden and starts a one-second Timer running
 * AppCheckTask. On each run the task posts a message to statusHandler, which toggles the overlays
 * on the main thread and records the matched package in currentPacketName. Tapping the button
 * opens AppWidgetActivity for that package, and a long press turns the widget off and stops the
 * service. The touch, click and long-click listeners share startX, startY and canClick to tell a
 * tap from a drag.
 */
package com.sellelix.snapemoji.service;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.appwidget.AppWidgetActivity;
import com.sellelix.snapemoji.mode.AppSettings;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class EmojiAppWidgetService extends Service{
    WindowManager windowManager;
    WindowManager.LayoutParams widgetParams;
    LinearLayout widgetLayout;
    ImageButton widgetButton;
    /**
     * Window position at the end of the last gesture; a release within 10 px of it counts as a
     * tap.
     */
    float startX;
    float startY;
    ImageView remindTextView;
    private float rawX;
    private float rawY;
    /**
     * Touch point inside the button at ACTION_DOWN, subtracted from raw coordinates so the button
     * keeps its offset under the finger while dragged.
     */
    private float touchStartX;
    private float touchStartY;
    private LinearLayout remindLayout;
    private WindowManager.LayoutParams remindParams;
    private boolean preLollipop = true;
    private long touchTime = -1;
    /**
     * Cleared by a drag of more than 10 px or by a long press, so the ACTION_UP that follows does
     * not also open the activity; each ACTION_UP sets it back to true.
     */
    private boolean canClick = true;
    FloatingWidgetWindow widgetViewFactory;
    /**
     * Until onCreate replaces it with the running service, getInstance returns this object, which
     * was built with new rather than started by the system.
     */
    private static EmojiAppWidgetService instance = new EmojiAppWidgetService();
    private Handler toastHandler;
    private Timer timer;

    public static EmojiAppWidgetService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // AppSettings must be initialised before startMonitor, because the timer task and the
        // listeners read and write its config from then on.
        AppSettings.getInstance().init(this);
        instance = this;
        Log.i("EmojiAppWidgetService", this.toString() + " onCreate");
        startMonitor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("EmojiAppWidgetService", this.toString() + " onStartCommand");
        if (intent != null) {
            // Remembers the package passed by the starter so a tap can hand it to
            // AppWidgetActivity before the first timer check has matched one.
            currentPacketName = intent.getStringExtra("packetname");
            return  super.onStartCommand(intent, flags, startId);
        } else {
            // With no intent the service asks to be restarted with its last intent redelivered.
            return Service.START_REDELIVER_INTENT;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.e("EmojiAppWidgetService", this.toString() + " onBind");
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("EmojiAppWidgetService", this.toString() + " onUnbind");
        return super.onUnbind(intent);
    }

    public void startMonitor() {
        try {
            // If initViews or scheduling throws, the exception is only logged and the timer may
            // never be created, so the service keeps running with no overlays and no checks.
            initViews();
            timer = new Timer();
            // First check runs at once, then every 1000 ms on the Timer's own background thread,
            // which is why results go through statusHandler.
            timer.schedule(new AppCheckTask(), 0, 1000);
            preLollipop = isPreLollipop();
        } catch (Exception e) {
            Log.e("EmojiAppWidgetService", "没有权限创建悬浮窗");
        }

    }

    private boolean isPreLollipop() {
        String currentapiVersion = Build.VERSION.RELEASE;
        Log.e("EmojiAppWidgetService", "currentapiVersion is" + currentapiVersion);
        // An empty release string sends the service down the usage-stats path even on an old
        // platform.
        if (TextUtils.isEmpty(currentapiVersion)) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares the full class name of the front task's top activity with cmdName; it is false when
     * the task list is null or empty.
     */
    public static boolean isTopActivity(Context context, String cmdName) {
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfoList = manager.getRunningTasks(1);
        if (runningTaskInfoList != null && runningTaskInfoList.size() > 0) {
            if (cmdName.equals(runningTaskInfoList.get(0).topActivity
                    .getClassName())) {
                return true;
            }
        }
        return false;
    }
    private void initViews(){
        widgetViewFactory = new FloatingWidgetWindow();
        widgetViewFactory.attachToApplication(getApplication());
        widgetParams = widgetViewFactory.getWidgetParams();
        widgetLayout = widgetViewFactory.getWidgetView();
        remindParams = widgetViewFactory.getRemindParams();
        remindLayout = widgetViewFactory.getRemindView();
        // Both overlays start hidden; only a what == 1 message from the timer check makes them
        // visible.
        widgetLayout.setVisibility(View.GONE);
        remindLayout.setVisibility(View.GONE);
        windowManager = widgetViewFactory.getWindowManager();
        windowManager.addView(widgetLayout, widgetParams);
        windowManager.addView(remindLayout, remindParams);
        // Seeds the tap reference with the initial window position so the first gesture can be
        // judged.
        startX = widgetParams.x;
        startY = widgetParams.y;
        remindTextView = (ImageView )remindLayout.findViewById(R.id.remind_text);
        remindTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                remindLayout.setVisibility(View.GONE);
                AppSettings appSession = AppSettings.getInstance();
                // Any non-empty value stops statusHandler from showing the reminder again.
                appSession.setConfig("remind_text_show", "first");
            }
        });
        widgetButton = (ImageButton) widgetLayout.findViewById(R.id.appwidget_id);
        // Measures with no size limits so the layout has measured dimensions before it is first
        // drawn.
        widgetLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        /** 设置监听浮动窗口的触摸移动 */
        widgetButton.setOnTouchListener(new View.OnTouchListener() {

            /**
             * 	移动的时候调用这个函数，需要重新设置y值和x值
             */
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //获取相对屏幕的坐标，即以屏幕左上角为原点

                Resources resources = getResources();
                int resourceId = resources.getIdentifier("status_bar_height",
                        "dimen", "android");
                int statusBarHeight = 0;
                // The status bar height comes from the platform dimen resource when it exists.
                if (resourceId > 0) {
                    // 根据资源ID获取响应的尺寸值
                    statusBarHeight = resources.getDimensionPixelSize(resourceId);
                } else {
                    // When the resource is missing, rawY ends up 1 px larger than the raw touch
                    // value.
                    statusBarHeight = -1;
                }

                rawX = event.getRawX();
                // Raw y is shifted up by the status bar height; with a 72 px bar a raw y of 600
                // becomes 528.
                rawY = event.getRawY() - statusBarHeight;

                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        touchTime = System.currentTimeMillis();
                        touchStartX = event.getX();
                        touchStartY = event.getY();
                        Log.i("startP",   "startX" + touchStartX + "====startY" + touchStartY);
                        break;
                    case MotionEvent.ACTION_UP:
                        // A tap needs the window to have moved less than 10 px on both axes and no
                        // drag or long press; e.g. startX 100 and x 106 still counts.
                        if ((Math.abs(startX - widgetParams.x) < 10 && Math.abs(startY - widgetParams.y) < 10 && canClick) ) {
                            try {
                                //判断当前的activity是否为appWidget的activity
                                if (isTopActivity(EmojiAppWidgetService.this, "com.sellelix.snapemoji.appwidget.AppWidgetActivity")) {
                                    AppWidgetActivity activity = AppWidgetActivity.getInstance();
                                    if (activity != null) {
                                        activity.finish();
                                    }
                                }
                                Intent intent = new Intent(EmojiAppWidgetService.this, AppWidgetActivity.class);
                                intent.putExtra("packetName", currentPacketName);
                                // A service is not an activity context, so the new task flag is
                                // needed for startActivity.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        }
                        // The position after every release, tap or drag, becomes the reference for
                        // the next gesture.
                        startX = widgetParams.x;
                        startY = widgetParams.y;
                        canClick = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        try {
                            updateWidgetPosition();
                            windowManager.updateViewLayout(widgetLayout, widgetParams);
                            // Once the window strays more than 10 px the gesture cannot end as a
                            // tap.
                            if (Math.abs(startX - widgetParams.x) > 10 || Math.abs(startY - widgetParams.y) > 10) {
                                canClick = false;
                            }
                        } catch (Exception e) {
                        }
                        break;
                }
                // Returning false leaves the event unconsumed so the button's long-click detection
                // still runs.
                return false;
            }

            private void updateWidgetPosition() {
                // New window origin is the finger position minus the offset inside the button,
                // e.g. rawX 500 minus touchStartX 40 gives x 460.
                widgetParams.x = (int) (rawX - touchStartX);
                widgetParams.y = (int) (rawY - touchStartY);
            }
        });

        widgetButton.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // The guard skips the long press when a drag has already cleared canClick.
                if (canClick) {
                    try {
                        ((Vibrator)MainActivity.getInstance().getSystemService(Service.VIBRATOR_SERVICE)).vibrate(500);
                    } catch (Exception e) {

                    }
                    canClick = false;
                    // The toast is posted to the main looper so it shows on the UI thread.
                    toastHandler = new Handler(Looper.getMainLooper());
                    toastHandler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), "悬浮窗已关闭，可在表情in的设置中打开", Toast.LENGTH_LONG).show();
                        }
                    });
                    AppSettings.getInstance().setConfig("AppWidget_open", "false");
                    // stopSelf leads to onDestroy, which cancels the timer and removes the
                    // overlays.
                    stopSelf();
                }
                return true;
            }
        });
    }
    @Override
    public void onDestroy() {
        Log.e("EmojiAppWidgetService", this.toString() + " onDestroy");
        // The timer is cancelled before the views are removed, so no later check tries to show
        // views that are gone.
        if (timer != null) {
            timer.cancel();
        }
        if (widgetViewFactory != null) {
            widgetViewFactory.removeViews();
        }

        AppWidgetActivity activity = AppWidgetActivity.getInstance();
        if (activity != null) {
            activity.finish();
        }
        super.onDestroy();
    }
    // 根据定时检查的结果显示或隐藏悬浮窗
    private Handler statusHandler = new Handler() {
        // Runs on the main thread, which created this Handler with the service; what == 0 hides
        // both overlays and what == 1 shows the button.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            // A non-null package name replaces currentPacketName and, if non-empty, is saved under
            // prevthirdpacket.
            if (null != bundle && null != bundle.getCharSequence("packetname")) {
                currentPacketName = bundle.getCharSequence("packetname").toString();
                if (!TextUtils.isEmpty(currentPacketName)) {
                    AppSettings.getInstance().setConfig("prevthirdpacket", currentPacketName);
                }
            }
            if (msg.what == 0) {
                widgetLayout.setVisibility(View.GONE);
                remindLayout.setVisibility(View.GONE);
            }
            else if (msg.what == 1) {
                // The reminder shows only while remind_text_show has never been set, that is until
                // the user taps it once.
                String showReminder = AppSettings.getInstance().getConfigValue("remind_text_show");
                if (TextUtils.isEmpty(showReminder)) {
                    remindLayout.setVisibility(View.VISIBLE);
                } else {
                    remindLayout.setVisibility(View.GONE);
                }
                widgetLayout.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Package passed to AppWidgetActivity on a tap; set by onStartCommand and by statusHandler.
     */
    String currentPacketName = null;

    /**
     * One instance is reused by the Timer, so its fields keep their values between runs.
     */
    class AppCheckTask extends TimerTask {
        String previousPackage = null;
        /**
         * Set only on a match and never cleared, so a what == 0 message still carries the last
         * matched package.
         */
        String matchedPackage = null;
        @Override
        public void run() {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            if (preLollipop) {
                if(isTopAppInList()){
                    msg.what = 1;
                } else {
                    msg.what = 0;
                }
            } else {
                if (this.isAnyListedAppUsed(EmojiAppWidgetService.this)) {
                    msg.what = 1;
                } else {
                    msg.what = 0;
                }
            }
            // An appwidget_stop value of "true" forces the hide message whatever the check found.
            String isStop = AppSettings.getInstance().getConfigValue("appwidget_stop");
            if (!TextUtils.isEmpty(isStop) && isStop.equals("true")) {
                msg.what = 0;
            }
            bundle.putCharSequence("packetname", matchedPackage);
            msg.setData(bundle);
            statusHandler.sendMessage(msg);
        }

        /**
         * Older path: looks at the top activity of the front task and matches it against the
         * share-target list.
         */
        private boolean isTopAppInList() {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> runningTaskInfoList = manager.getRunningTasks(1);
            if (null != runningTaskInfoList && !runningTaskInfoList.isEmpty()) {
                Log.e("EmojiAppWidgetService", runningTaskInfoList.get(0).topActivity.getClassName());
                List<String> packageNames = AppSettings.getInstance().getShareTargetPackages();
                for(int index = 0; index < packageNames.size(); index++) {
                    String currentPackageName = runningTaskInfoList.get(0).topActivity.getClassName();
                    // Matching is by substring, so any class name containing a listed package
                    // counts, and the first matching entry in list order wins.
                    if (!TextUtils.isEmpty(currentPackageName) && currentPackageName.contains(packageNames.get(index))) {
                        matchedPackage = packageNames.get(index);
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Returns true for the first listed package that isAppUsedRecently reports, so a list of N
         * packages can run N usage queries per check.
         */
        private boolean isAnyListedAppUsed(Context context) {
            boolean result = false;
            if (null != context) {
                List<String> packageNames = AppSettings.getInstance().getShareTargetPackages();
                for(int index = 0; index < packageNames.size(); index++) {
                    if (isAppUsedRecently(context, packageNames.get(index))) {
                        result = true;
                        matchedPackage = packageNames.get(index);
                        break;
                    }
                }
            }

            return result;
        }

        @TargetApi(21) private UsageStatsManager getUsageStatsManager(Context context) {
            UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            return usm;
        }

        /**
         * Newer path: asks whether packageName is the most recently used app in the daily usage
         * stats of the past year.
         */
        @TargetApi(21) public boolean isAppUsedRecently(Context context, String packageName) {
            boolean appUsedRecentlyResult = false;
            UsageStatsManager usm = getUsageStatsManager(context);
            Calendar calendar = Calendar.getInstance();
            long endTime = calendar.getTimeInMillis();
            calendar.add(Calendar.YEAR, -1);
            long startTime = calendar.getTimeInMillis();
            List < UsageStats > stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, startTime, endTime);
            if (stats != null) {
                // An empty stats list gives false, so no listed app ever counts as in front and
                // the overlays stay hidden.
                if (stats.size() == 0) {
                    return false;
                }

                class UsageStatsComparator implements Comparator {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareLastUsed((UsageStats)lhs,(UsageStats)rhs);
                    }
                    public int compareLastUsed(UsageStats s1, UsageStats s2) {
                        if (s1.getLastTimeUsed() > s2.getLastTimeUsed()) {
                            return -1;
                        } else if (s1.getLastTimeUsed() == s2.getLastTimeUsed()) {
                            return 0;
                        } else {
                            return 1;
                        }
                    }
                }

                // Sorts newest first by last-used time, so entry 0 is the most recently used
                // package.
                Collections.sort(stats, new UsageStatsComparator());
                // A substring match, so a package whose name contains packageName also counts.
                if (stats.get(0).getPackageName().contains(packageName)) {
                    appUsedRecentlyResult = true;
                }
            }
            return appUsedRecentlyResult;
        }
    }
}

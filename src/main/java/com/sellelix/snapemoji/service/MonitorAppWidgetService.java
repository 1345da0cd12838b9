/*
 * Checks once a second whether a configured share-target app is in the foreground and starts or
 * stops EmojiAppWidgetService to show or hide the emoji widget. onCreate schedules
 * ForegroundCheckTask on a Timer thread; each run chooses a detection method by API level, using
 * the top running task before Lollipop and usage statistics from Lollipop on. A stored
 * "appwidget_stop" value of "true" overrides the result. The run posts a message whose what is 1
 * for show or 0 for hide; serviceHandler handles it on its own looper thread, saves the matched
 * package as "prevthirdpacket" and passes it to the service as an extra.
 */
package com.sellelix.snapemoji.service;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.sellelix.snapemoji.mode.AppSettings;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MonitorAppWidgetService extends Service {

    private static MonitorAppWidgetService sInstance = new MonitorAppWidgetService();
    /**
     * Selects the detection path in ForegroundCheckTask; onCreate sets it from isPreLollipop.
     */
    private boolean isLegacyApi = true;
    private Timer timer;

    /**
     * 线程Handler
     */
    private Handler serviceHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // A new explicit intent is built for each message, so the packetname extra is present
            // only when the tick carried a non-empty package.
            Intent intent = new Intent(MonitorAppWidgetService.this, EmojiAppWidgetService.class);
            Bundle bundle = msg.getData();
            // The bundle holds null until some target has matched, because matchedPackage starts
            // as null; after that it keeps the last match, so hide messages also carry it.
            if(bundle !=null && bundle.getCharSequence("packetname")!=null) {
                String packetname = bundle.getCharSequence("packetname").toString();
                if(!TextUtils.isEmpty(packetname)) {
                    intent.putExtra("packetname", packetname);
                    AppSettings.getInstance().setConfig("prevthirdpacket", packetname);
                }
            }
            // 0 stops the widget service and 1 starts it, so while a target app stays in front the
            // widget service receives a start request every second.
            if (msg.what == 0) {
                //隐藏
                stopService(intent);

            } else if (msg.what == 1) {
                //显示
                startService(intent);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        TimerTask task = new ForegroundCheckTask();
        timer = new Timer();
        // The first check runs at once and then every 1000 ms on the Timer's own background
        // thread, which is why results travel through serviceHandler.
        timer.schedule(task, 0, 1000);
        isLegacyApi = isPreLollipop();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("MonitorAppWidgetService", this.toString() + " onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.e("MonitorAppWidgetService", this.toString() + "  onBind");
        // Returning null makes the service unbindable; it runs only when started.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("MonitorAppWidgetService", this.toString() + "  onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Log.e("MonitorAppWidgetService", this.toString() + "  onDestroy");
        // Stops further checks; a run that is already in progress can still post one last message.
        timer.cancel();
        super.onDestroy();
    }


    /**
     * Periodically checks whether one of the target apps is in the foreground.
     */
    class ForegroundCheckTask extends TimerTask {
        String lastPackage = null;
        /**
         * Written by both detection helpers and read by run; it is never reset when nothing
         * matches, so it keeps the previous match.
         */
        String matchedPackage = null;

        @Override
        public void run() {

            Message msg = new Message();
            Bundle bundle = new Bundle();

            if (isLegacyApi) {
                if (isTopActivityInList()) {
                    // show emoji
                    msg.what = 1;
                } else {
                    msg.what = 0;
                }
            } else {
                if(isAnyAppUsedRecently(MonitorAppWidgetService.this)) {
                    msg.what = 1;
                }else {
                    msg.what = 0;
                }
            }

            // Only the exact string "true" forces a hide; any other or empty value leaves the
            // detection result as it is.
            String isStop = AppSettings.getInstance().getConfigValue("appwidget_stop");
            if(!TextUtils.isEmpty(isStop) && isStop.equals("true")) {
                msg.what = 0;
            }

            bundle.putCharSequence("packetname", matchedPackage);
            msg.setData(bundle);

            serviceHandler.sendMessage(msg);
        }


        /**
         * For versions before 5.0
         */
        private boolean isTopActivityInList() {
            boolean result = false;
            // getRunningTasks(1) returns just the top task. The targets are tried in list order,
            // and the first one contained in the top activity's class name wins, so a target
            // "com.app" also matches "com.app2.MainActivity".
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            @SuppressWarnings("deprecation")
            List<ActivityManager.RunningTaskInfo> forGroundActivity =
                    activityManager.getRunningTasks(1);
            if (forGroundActivity != null && !forGroundActivity.isEmpty()) {
                Log.e("MonitorAppWidgetService", forGroundActivity.get(0).topActivity.getClassName());
                List<String> targetPackages = AppSettings.getInstance().getShareTargetPackages();
                for (int i = 0; i < targetPackages.size(); i++) {

                    String currentClassName = forGroundActivity.get(0).topActivity.getClassName();
                    if (!TextUtils.isEmpty(currentClassName) && currentClassName.contains(targetPackages.get(i))) {
                        result = true;
                        matchedPackage = targetPackages.get(i);
                        break;
                    }
                }
            }
            return result;
        }

        /**
         * For 5.0 and later
         */
        private boolean isAnyAppUsedRecently(Context context) {
            boolean result = false;
            if (context != null) {
                // Each target costs one usage-stats query per tick; the first target in list order
                // that passes ends the loop.
                List<String> targetPackages = AppSettings.getInstance().getShareTargetPackages();
                for (int i = 0; i < targetPackages.size(); i++) {
                    if (isAppRecentlyUsed(context, targetPackages.get(i))) {
                        result = true;
                        matchedPackage = targetPackages.get(i);
                        break;
                    }
                }
            }
            return result;
        }

        private UsageStatsManager getUsageStatsManager(Context context) {
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            return usageStatsManager;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public boolean isAppRecentlyUsed(Context context, String appName) {
            boolean result = false;

            // Queries daily buckets for the past year, sorts them newest-first by last use and
            // checks only the top entry, so a target counts as recently used only if it is
            // contained in the name of the package used most recently.
            UsageStatsManager usageStatsManager = getUsageStatsManager(context);
            Calendar calendar = Calendar.getInstance();
            long currentMillis = calendar.getTimeInMillis();
            calendar.add(Calendar.YEAR, -1);
            long yearAgoMillis = calendar.getTimeInMillis();

            List<UsageStats> usageStatsList;
            usageStatsList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, yearAgoMillis, currentMillis);

            // An empty or null result, as when usage access has not been granted, gives false.
            if (null == usageStatsList || usageStatsList.size() == 0) {
                return result;
            }

            // Sorting reorders the returned list in place; the comparator puts the latest
            // getLastTimeUsed first.
            Collections.sort(usageStatsList, new LastUsedComparator());

            UsageStats recentStats = usageStatsList.get(0);

            String last = recentStats.getPackageName();
            // contains rather than equals, so target "com.app" also matches "com.app.lite".
            if (last.contains(appName)) {
                result = true;
            }
            return result;
        }

        class LastUsedComparator implements Comparator<UsageStats> {
            @Override
            public int compare(UsageStats lhs, UsageStats rhs) {
                return compareLastTimeUsed(lhs, rhs);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public int compareLastTimeUsed(UsageStats lhs, UsageStats rhs) {
                // Orders newest first: lhs 2000 against rhs 1000 gives -1, so lhs sorts ahead.
                // Explicit comparisons avoid the overflow that narrowing a long difference to int
                // could cause.
                return (lhs.getLastTimeUsed() > rhs.getLastTimeUsed() ? -1 : (lhs.getLastTimeUsed() == rhs.getLastTimeUsed() ? 0 : 1));
            }
        }

    }

    /**
     * True below API 21 (5.0), where UsageStatsManager does not exist. An empty release gives
     * false.
     */
    private boolean isPreLollipop() {
        String release = Build.VERSION.RELEASE;
        Log.e("MonitorAppWidgetService", "currentapiVersion is" + release);
        if (!TextUtils.isEmpty(release) && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        return false;
    }
}

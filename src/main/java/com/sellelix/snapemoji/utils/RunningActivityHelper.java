/*
 * Returns the class name of the top activity in the most recent running task, or null when the
 * context or the activity manager is null.
 */
package com.sellelix.snapemoji.utils;

import android.app.ActivityManager;
import android.content.Context;

public class RunningActivityHelper {

    public String getTopActivityClassName(Context context) {
        if(context != null) {

            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if(activityManager != null) {
                return activityManager.getRunningTasks(1).get(0).topActivity.getClassName();
            }
        }
        return null;
    }
}

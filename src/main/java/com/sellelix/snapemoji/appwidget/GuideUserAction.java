package com.sellelix.snapemoji.appwidget;

import android.text.TextUtils;
import android.util.Log;

import com.sellelix.snapemoji.mode.AppSettings;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Field:
 * userSecondMClick: set to true once the guide check has run for the first time
 * userLastClickDate: the last recorded click date of user
 * userClickMark: if the user already have chance to send emoji(set to true)
 * Explanation:
 * The first time the check runs, userSecondMClick is set to true and the date is recorded
 * in userLastClickDate. After that the guide is only shown again if the recorded date is at least one week old;
 * once userClickMark is set to true, the guide is not shown at all.
 */
public class GuideUserAction {
    private final String tag = "GuideUserAction";
    /**
     * The same pattern formats and parses userLastClickDate. Changing it makes stored dates
     * unparsable, which hides the guide.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * The first run records the date and still returns true. A userSecondMClick value other than
     * "true" leaves needShow true without a date check.
     */
    public boolean canShowGuide()
    {
        boolean needShow = false;
        needShow = isClickMarkUnset();
        //需要展示时：首次记录日期并展示，之后仅在距上次记录超过一周时展示
        if(needShow)
        {
            String second = AppSettings.getInstance().getConfigValue("userSecondMClick");
            if(TextUtils.isEmpty(second)) {
                String nowDate = dateFormat.format(new Date());
                AppSettings.getInstance().setConfig("userSecondMClick", "true");
                AppSettings.getInstance().setConfig("userLastClickDate", nowDate);
            }
            else {
                if (second.equals("true"))
                    needShow = isLastClickOverWeekAgo();
            }
        }
        return needShow;
    }
    //判断上次记录日期是否超过一周时间
    private boolean isLastClickOverWeekAgo()
    {
        boolean needUpdate = true;
        String lastDate = AppSettings.getInstance().getConfigValue("userLastClickDate");
        // A missing date counts as more than a week old, so the guide shows.
        if (!TextUtils.isEmpty(lastDate))
        {
            try {
                Date date = dateFormat.parse(lastDate);
                // Whole days, truncated. 6 days 23 hours gives 6, so it is not shown yet. A date
                // in the future gives a negative value, which also hides it.
                long diff = (new Date().getTime() - date.getTime()) / (24L * 60 * 60 * 1000);
                if (diff < 7) {
                    needUpdate = false;
                }
            }
            catch (Exception e) {
                Log.e(tag, "compare date exception");
                // An unparsable date hides the guide instead of showing it.
                needUpdate = false;
            }
        }
        return needUpdate;
    }
    //判断用户是否有点击emoji item
    private boolean isClickMarkUnset()
    {
        String mark = AppSettings.getInstance().getConfigValue("userClickMark");
        if(TextUtils.isEmpty(mark))
            return true;
        // Any value other than "true", "false" included, counts as unset.
        return mark.equals("true") ? false:true;
    }
    //记录用户此次启动日期，便于之后计算
    public void recordClickDate()
    {
        // Restarts the one-week wait from now.
        String todayDate = dateFormat.format(new Date());
        AppSettings.getInstance().setConfig("userLastClickDate", todayDate);
    }
}

/*
 * Collects app usage counters in a process-wide singleton and sends them as analytics events, most
 * of them tagged with a region label read from AppSettings. Call setContext before any report,
 * because every event call passes the stored context. Share reporting links several methods:
 * countEvent bumps a counter that reportShare drains through consumeShareCount.
 * shareCountPerSession builds up between per-person sends, which loadShareSettings and reportShare
 * both trigger once 12 hours have passed since lastSendTime. Action counts run on a worker pool
 * and feed reportActionFrequency, which keeps per-action timestamps and day counts in AppSettings
 * config keys.
 */
package com.sellelix.snapemoji.mode;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.sellelix.snapemoji.data.MyEmojiItem;
import com.sellelix.snapemoji.data.eMyEmojiImageType;
import com.sellelix.snapemoji.utils.DeviceUtils;
import com.sellelix.snapemoji.utils.ThreadUtils;
import com.sellelix.snapemoji.utils.WeekUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.HashSet;

public class Statistics {
    /**
     * Created eagerly when the class loads; getInstance returns this same object, so all fields
     * below are shared app-wide.
     */
    public static Statistics instance = new Statistics();
    /**
     * Running total bumped by countEvent; unlike shareCount it is not drained by
     * consumeShareCount.
     */
    int eventCount = 0;

    public static Statistics getInstance()
    {
        return instance;
    }

    /**
     * Number of distinct keys seen by countUniqueShare.
     */
    int uniqueShareCount = 0;
    long startTime = System.currentTimeMillis();
    /**
     * Set through setContext and passed to every analytics call, so it must be assigned before any
     * report method runs.
     */
    Context context;
    /**
     * Events counted since the last reportShare; consumeShareCount resets it to 0.
     */
    int shareCount;
    /**
     * Shares since the last per-person send; seeded from the sharecountperday config value, reset
     * to 0 after each send and incremented at the end of reportShare.
     */
    int shareCountPerSession;
    /**
     * Time of the last per-person send in epoch ms; starts at construction, so the first 12-hour
     * window counts from then unless loadShareSettings replaces it with a stored value.
     */
    long lastSendTime = System.currentTimeMillis();

    public void setContext(Context context)
    {
        this.context = context;
    }

    /**
     * Keys already counted by countUniqueShare; held only in memory, so uniqueness lasts for the
     * process only.
     */
    HashSet<String> sharedItems = new HashSet<String>();

    /**
     * Restores the per-person counter from config synchronously, then fetches the stored last-send
     * time through a callback; if 12 hours or more have passed, it sends the pending count at
     * once.
     */
    public void loadShareSettings()
    {
        final String shareCountPerDayKey = "sharecountperday";

        String str = AppSettings.getInstance().getConfigValue(shareCountPerDayKey);
        // A missing or empty value leaves the counter as it is; a non-numeric one is logged and
        // also ignored.
        if(str!=null && str.length()>0)
        {
            try
            {
                shareCountPerSession = Integer.parseInt(str);
            }
            catch (Exception e)
            {
                Log.e("MyStatictis", "initWithContext: failed to parse mShareCountPerSession", e);
            }
        }

        final String lastSendShareCountTimeKey = "lastsendsharecounttime";
        AppSettings.getInstance().fetchConfig(lastSendShareCountTimeKey, new AppSettings.ResultCallback<String>() {
            @Override
            public void onResult(String setting) {
                try
                {
                    // An empty setting keeps the in-memory lastSendTime, which is the construction
                    // time unless something updated it.
                    if(setting!=null && setting.length()>0)
                    {
                        lastSendTime = Long.parseLong(setting);
                    }

                    // 0.5*24*60*60*1000 = 43,200,000 ms, i.e. 12 hours; e.g. a stored time 13
                    // hours ago sends now, one 11 hours ago waits for a later share.
                    if(System.currentTimeMillis() - lastSendTime >= 0.5*24*60*60*1000)
                    {
                        HashMap labels = new HashMap();
                        labels.put("region", AppSettings.getInstance().getWeiboKey());
                        labels.put("uid", DataLayer.getInstance().getUserId());
                        MobclickAgent.onEventValue(context, "sharecountperpeopleday", labels, shareCountPerSession);

                        // The new time is kept in memory only; this method writes nothing back to
                        // the config.
                        lastSendTime = System.currentTimeMillis();
                        shareCountPerSession = 0;
                    }
                }
                catch (Exception e)
                {
                    Log.e("MyStatictis", "getSettingByKey.onFinish: " + lastSendShareCountTimeKey, e);
                }

            }
        });
    }


    /**
     * Set membership makes a repeated key count once; e.g. keys a, b, a leave uniqueShareCount at
     * 2.
     */
    public void countUniqueShare(String key)
    {
        if(!sharedItems.contains(key))
        {
            sharedItems.add(key);
            uniqueShareCount++;
        }
    }

    /**
     * Called per share-related event; the next reportShare sends the accumulated shareCount and
     * zeroes it.
     */
    public void countEvent()
    {
        shareCount ++;
        eventCount ++;
    }

    /**
     * Read-and-reset, so each reportShare sends only events counted since the previous one; e.g.
     * three countEvent calls then reportShare send 3, and a second reportShare right after sends
     * 0.
     */
    int consumeShareCount()
    {
        int result = shareCount;
        shareCount= 0;
        return result;

    }

    /**
     * Maps the item's image type to the label text sent with share events; any other type,
     * including null, yields the fallback label.
     */
    String imageTypeName(eMyEmojiImageType t)
    {
        if(t == eMyEmojiImageType.eMyEmojiImageType_AnimatedImage)
        {
            return "动图";
        }
        else if(t == eMyEmojiImageType.eMyEmojiImageType_StaticImage)
        {
            return  "静图";
        }
        return "未知";
    }
    /**
     * Per share, sends a category event and a value event carrying the drained shareCount. Once 12
     * hours have passed since lastSendTime it also sends the per-person total, then counts this
     * share toward the next one.
     */
    public void  reportShare(MyEmojiItem item,String platform,String source)
    {
        HashMap labels = new HashMap();
        labels.put("platform", platform);
        labels.put("imagetype", imageTypeName(item.imageType));
        labels.put("region", AppSettings.getInstance().getWeiboKey());
        // Only the first category is used; a null or empty list sends an empty string.
        String catagory = "";
        if(item.catagories!=null && item.catagories.size()>0)
        {
            catagory = item.catagories.get(0);
        }
        labels.put("catagory", catagory);

        MobclickAgent.onEvent(context, "分享统计", catagory);

        int shareCountPEventForReport = consumeShareCount();
        //上报
        MobclickAgent.onEventValue(context, "搜索分享", labels, shareCountPEventForReport);




        // Same 12-hour check as in loadShareSettings; the send comes before the increment below,
        // so this share counts toward the next window.
        if(System.currentTimeMillis() - lastSendTime >= 0.5*24*60*60*1000)
        {
            HashMap labels2 = new HashMap();
            labels2.put("region", AppSettings.getInstance().getWeiboKey());
            labels2.put("uid", DataLayer.getInstance().getUserId());
            MobclickAgent.onEventValue(context, "sharecountperpeopleday", labels2, shareCountPerSession);

            lastSendTime = System.currentTimeMillis();
            shareCountPerSession = 0;
        }
        shareCountPerSession ++;
    }

    /**
     * The four widget-level methods differ only in event name; a null extra becomes empty, so e.g.
     * ("open", null) gives actionname "open_".
     */
    public void reportWidgetLevel1(String item,String extra,String platform)
    {
        HashMap labels = new HashMap();
        if(extra==null)extra = "";

        labels.put("actionname", item+"_"+extra);
        labels.put("where", extra);
        labels.put("fromplatform", platform);
        labels.put("region", AppSettings.getInstance().getWeiboKey());
        MobclickAgent.onEvent(context, "appwidgetactionleve1", labels);
    }

    public void reportWidgetLevel2(String item,String extra,String platform)
    {
        HashMap labels = new HashMap();
        if(extra==null)extra = "";
        labels.put("actionname", item+"_"+extra);
        labels.put("where", extra);
        labels.put("fromplatform", platform);
        labels.put("region", AppSettings.getInstance().getWeiboKey());
        MobclickAgent.onEvent(context, "appwidgetactionleve2", labels);
    }
    public void reportWidgetLevel3(String item,String extra,String platform)
    {
        HashMap labels = new HashMap();
        if(extra==null)extra = "";

        labels.put("actionname", item+"_"+extra);
        labels.put("where", extra);
        labels.put("fromplatform", platform);
        labels.put("region", AppSettings.getInstance().getWeiboKey());
        MobclickAgent.onEvent(context, "appwidgetactionleve3", labels);
    }

    public void reportWidgetLevel4(String item,String extra,String platform)
    {
        HashMap labels = new HashMap();
        if(extra==null)extra = "";
        labels.put("actionname", item+"_"+extra);
        labels.put("where", extra);
        labels.put("fromplatform", platform);
        labels.put("region", AppSettings.getInstance().getWeiboKey());
        MobclickAgent.onEvent(context, "appwidgetactionleve4", labels);
    }

    /**
     * Unlike the widget reports, from is not null-checked and is sent as given.
     */
    public void reportDiyAction(String actionName,String from)
    {
        HashMap labels = new HashMap();
        labels.put("diyactionname", actionName);
        labels.put("pageview", from);
        labels.put("region", AppSettings.getInstance().getWeiboKey());
        MobclickAgent.onEvent(context, "diypictrueactionlevel1", labels);
    }



    /**
     * Returns 0 for null or non-numeric input instead of throwing, logging the failure;
     * reportActionFrequency therefore sees a missing value as time zero or count zero.
     */
    public static long parseLongSafely(String l)
    {
        long lastTime = 0;
        try
        {
            lastTime = Long.parseLong(l);
        }
        catch (Exception e)
        {
            Log.e("MyStatictis", "longFrongStringWithoutException: "+l,e);
        }
        return lastTime;
    }

    /**
     * Both maps are keyed by the action key and filled only by registerActionFrequency; an
     * unregistered key makes reportActionFrequency return early.
     */
    HashMap<String, String> freqKeyMap = new HashMap<String, String>();
    HashMap<String, String> interKeyMap = new HashMap<String, String>();

    /**
     * Derives event names by suffix, e.g. eventName "search" gives "search_freq" and
     * "search_inter"; registering the same key again replaces both.
     */
    public void registerActionFrequency(String key,String eventName)
    {
        String interKey = eventName+"_inter";
        String freqKey = eventName+"_freq";
        freqKeyMap.put(key, freqKey);
        interKeyMap.put(key, interKey);
    }

    /**
     * Stores the last action time and a running day count per key. It sends the minutes since the
     * previous action as the interval event, and sends the frequency event only when the gap
     * breaks the current streak.
     */
    public void reportActionFrequency(String key)
    {
        try
        {
            String freqKey = freqKeyMap.get(key);
            String interKey = interKeyMap.get(key);

            if(TextUtils.isEmpty(freqKey))
            {
                return;
            }

            // These config keys derive from the action key itself, not from the registered event
            // name.
            String key_duration = key+"_duration";
            String key_count = key+"_count";


            String lastTime = AppSettings.getInstance().getConfigValue(key_duration);
            String count = AppSettings.getInstance().getConfigValue(key_count);

            final long currentTime = System.currentTimeMillis();
            long dayCount = 1;
            // Stored day count; missing or invalid becomes 0.
            long lastWeekDay = parseLongSafely(count);


            long lastTimeValue = parseLongSafely(lastTime);
            // minutes since the last recorded action
            long inter = (currentTime -lastTimeValue)  / (1*60*1000);
            // When no time was stored, lastTimeValue is 0, so inter is minutes since the epoch and
            // the check below falls to the else branch.
            MobclickAgent.onEventValue(context, interKey,null,(int)inter);
            // Whole days in the gap, e.g. 3,000 minutes / 1,440 = 2 days.
            long convertedFreq = (inter) / (24*60);
            // The streak continues only if the gap is under 7 days and no larger than the value
            // WeekUtils.getCurrentWeekDay returns; e.g. a 2-day gap with a value of 4 adds one to
            // the stored count, while an 8-day gap goes to the else branch.
            if(convertedFreq < 7 && WeekUtils.getCurrentWeekDay()-convertedFreq>=0)
            {
                dayCount  = lastWeekDay + 1;
            }
            else
            {
                // Streak broken: dayCount stays 1 and the gap in minutes is sent as the frequency
                // value.
                MobclickAgent.onEventValue(context, freqKey,null,(int)inter);
            }


            // Saved after the reports, so the next call measures from this action.
            AppSettings.getInstance().setConfig(key_duration, String.format("%d",currentTime));
            AppSettings.getInstance().setConfig(key_count,String.format("%d", dayCount));
        }
        catch (Exception e)
        {
            Log.e("MyStatictis", "doActionFrequcey",e);
        }

    }


    /**
     * Builds actionname as name_extra (a null extra becomes empty) and runs the count event and
     * frequency tracking on a worker thread. The frequency lookup uses that combined string, so
     * registerActionFrequency must be called with it as key.
     */
    public void reportActionCount(final String name,final String extra)
    {
        final String whereName = extra==null?"":extra;
        final String actionName = name + "_" + whereName;

        Runnable r = new Runnable() {
            public void run() {
                HashMap labels = new HashMap();
                labels.put("actionname", actionName);
                labels.put("where", whereName);
                labels.put("region", AppSettings.getInstance().getWeiboKey());
                MobclickAgent.onEvent(context, "actioncount", labels);

                reportActionFrequency(actionName);
            }
        };

        ThreadUtils.getWorkerPool().execute(r);
    }


    /**
     * Unlike reportActionCount, the where part comes first and is dropped when empty: ("tap",
     * "home") gives "home_tap", ("tap", null) gives "tap".
     */
    public void reportAaClick(final String name, final String extra)
    {
        String whereName = extra;
        String actionName = "";
        if(TextUtils.isEmpty(whereName))
        {
            whereName = "";
            actionName = name;
        }
        else
        {
            actionName = whereName+"_"+name;
        }

        final String whereName_f = whereName;
        final String actionName_f = actionName;

        Runnable r = new Runnable() {
            public void run() {
                HashMap labels = new HashMap();
                labels.put("actionname", actionName_f);
                labels.put("where", whereName_f);

                labels.put("region", AppSettings.getInstance().getWeiboKey());
                MobclickAgent.onEvent(context, "aa_click_event", labels);
            }
        };

        ThreadUtils.getWorkerPool().execute(r);
    }

    /**
     * Same naming rule as reportAaClick, sent under the share event name.
     */
    public void reportAaShare(String name,String extra)
    {
        String whereName = extra;
        String actionName = "";
        if(TextUtils.isEmpty(whereName))
        {
            whereName = "";
            actionName = name;
        }
        else
        {
            actionName = whereName+"_"+name;
        }

        final String whereName_f = whereName;
        final String actionName_f = actionName;
        Runnable r = new Runnable() {
            public void run() {
                HashMap labels = new HashMap();
                labels.put("actionname", actionName_f);
                labels.put("where", whereName_f);
                labels.put("region", AppSettings.getInstance().getWeiboKey());
                MobclickAgent.onEvent(context, "aa_share_event", labels);
            }
        };
        ThreadUtils.getWorkerPool().execute(r);
    }


    public void reportSearchResultCount(int count)
    {
        HashMap labels = new HashMap();
        labels.put("region", AppSettings.getInstance().getWeiboKey());
        MobclickAgent.onEventValue(context, "resultcountpersearch", labels, count);
    }

    /**
     * Network type is read when this method is called, not when the download ran.
     */
    public void reportListDownloadTime(String listType,int duration)
    {
        String networkType = DeviceUtils.getNetworkType(context);

        HashMap labels = new HashMap();
        labels.put("region", AppSettings.getInstance().getWeiboKey());
        labels.put("networktype", networkType);
        labels.put("listtype", listType);

        MobclickAgent.onEventValue(context, "datalistdownload_timeconsume", labels, duration);
    }

    /**
     * A null errCode is sent as "unknown", so the errtype label is always present.
     */
    public void reportListNetworkError(String listType,String errCode)
    {
        String networkType = DeviceUtils.getNetworkType(context);

        HashMap labels = new HashMap();
        labels.put("region", AppSettings.getInstance().getWeiboKey());
        labels.put("networktype", networkType);
        labels.put("listtype", listType);
        labels.put("errtype", errCode==null?"unknown":errCode);
        MobclickAgent.onEvent(context, "datalistdownload_networkerrorcount", labels);
    }

    public void reportImageNetworkError(String quality,String errCode)
    {
        String networkType = DeviceUtils.getNetworkType(context);

        HashMap labels = new HashMap();
        labels.put("region", AppSettings.getInstance().getWeiboKey());
        labels.put("networktype", networkType);
        labels.put("imgquality", quality);
        labels.put("errtype", errCode==null?"unknown":errCode);
        MobclickAgent.onEvent(context, "imagedownload_networkerrorcount", labels);
    }

    public void reportImageDownloadTime(int duration, String imgQuality)
    {
        String networkType = DeviceUtils.getNetworkType(context);
        HashMap labels = new HashMap();
        labels.put("region", AppSettings.getInstance().getWeiboKey());
        labels.put("networktype", networkType);
        labels.put("imgquality", imgQuality);
        MobclickAgent.onEventValue(context, "imagedownload_timeconsume", labels, duration);
    }

    public void reportOneKeyStart(String item,String extra,String platform)
    {
        HashMap labels = new HashMap();
        if(extra==null)extra = "";
        labels.put("actionname", item+"_"+extra);
        labels.put("where", extra);
        labels.put("fromplatform", platform);
        labels.put("region", AppSettings.getInstance().getWeiboKey());
        MobclickAgent.onEvent(context, "onekeystart", labels);
    }

    /**
     * Shares the login_result event name with reportLoginProvider, and the result argument goes
     * into the provider label.
     */
    public void reportLoginResult(String action,String where,String result)
    {
        HashMap labels = new HashMap();
        if(where==null)where = "";

        labels.put("actionname", action + "_" + where);
        labels.put("where", where);
        labels.put("provider", result);
        labels.put("region", AppSettings.getInstance().getWeiboKey());
        MobclickAgent.onEvent(context, "login_result", labels);
    }

    public void reportLoginProvider(String action,String where,String provider)
    {
        HashMap labels = new HashMap();
        if(where==null)where = "";
        labels.put("actionname", action + "_" + where);
        labels.put("where", where);
        labels.put("provider", provider);
        labels.put("region", AppSettings.getInstance().getWeiboKey());
        MobclickAgent.onEvent(context, "login_result", labels);
    }

    public void reportUpdateDialogChoice(String action,String where)
    {
        HashMap labels = new HashMap();
        if(where==null)where="";
        labels.put("actionname", action + "_" + where);
        labels.put("where", where);
        labels.put("region", AppSettings.getInstance().getWeiboKey());
        MobclickAgent.onEvent(context, "updata_dialog_choice", labels);
    }
}

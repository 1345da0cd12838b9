package com.sellelix.snapemoji.mode;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import com.sellelix.snapemoji.data.MyCommentItem;
import com.sellelix.snapemoji.data.MyEmojiItem;
import com.sellelix.snapemoji.data.MyEmojiPageCache;
import com.sellelix.snapemoji.data.MyEmojiTemplateFeautureReturn;
import com.sellelix.snapemoji.data.MyEmojiTemplateSearchResult;
import com.sellelix.snapemoji.data.MyFeatureResourceTag;
import com.sellelix.snapemoji.data.MyHttpResList;
import com.sellelix.snapemoji.data.MyStickerFeautureItem;
import com.sellelix.snapemoji.data.TYExternalLoginData;
import com.sellelix.snapemoji.data.TYLoginReturnData;
import com.sellelix.snapemoji.data.TYUserPublicInfo;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.utils.KeywordUtils;
import com.sellelix.snapemoji.utils.ThreadUtils;
import com.snappydb.SnappydbException;
import com.umeng.message.PushAgent;
import com.vincentbrison.openlibraries.android.dualcache.DualCache;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class DataLayer {

    public interface StringListener {
        void onValue(String value);
    }

    public interface PairCallback {
        void onKeyValue(String key, String value);
    }
    public interface ResultListener {
        void onMessage(String message);
        void onDone();
    }

    /**
     * size() is 0 while items is null, so callers need not null-check items.
     */
    public static class PageResult<T> {
        public List<T> items;
        public int page;
        public long stamp;

        public PageResult(int aPage, long aStamp) {
            page = aPage;
            stamp = aStamp;
        }

        public int size() {
            return items != null ? items.size() : 0;
        }
    }

    /**
     * task is the IO-pool job and refreshTask is the HTTP request started inside it. refreshTask
     * is null until the request starts and again after it completes. The fetch methods return this
     * holder as a plain Object.
     */
    class FutureHolder {
        public Future task;
        public Future refreshTask;
    }

    static class TimeRange {
        public long start;
        public long end;

        public TimeRange(long aStart, long aEnd) {
            start = aStart;
            end = aEnd;
        }
    }

    static class DrawableHolder {
        public Drawable icon;
    }

    public class CacheRecord {
        public String key;
        public String label;
        public String path;
        public boolean enabled;
    }

    final String cacheKey;
    final int cacheVersion;
    Context context;
    HttpManage httpManage;

    //minimum time in milliseconds between server refreshes of the cached feature tags
    public int hotRefreshInterval;
    int diskCacheSize;

    public interface LoadCallback<T> {
        void onProgress(String path, long current, long total, int type);

        void onFinish(T result, int progress);

        void onFailed(HttpManage.eTYNetworkStatus status, Exception exception, int progress);
    }

    DualCache<MyHttpResList<String>> stringCache;
    DualCache<DrawableHolder> drawableCache;
    com.snappydb.a_2 snappyDb;

    private String accountId;

    DualCache<MyHttpResList<MyFeatureResourceTag>> featureTagCache;

    DualCache<MyHttpResList<MyEmojiTemplateFeautureReturn>> templateFeatureCache;



    /**
     * Reads only the cache, on the caller's thread. A missing or empty list yields null, never an
     * empty list.
     */
    public List<String> getZbTemplateCategories() {
        String key = String.format("emojizbtemplate%sallcatagories", accountId);
        key = toValidCacheKey(key);
        MyHttpResList<String> cache = getCached(stringCache, key);
        if (cache != null && cache.resList != null && cache.resList.size() > 0) {
            return cache.resList;
        } else {
            return null;
        }
    }

    /**
     * Delivers the cached category list first, if it is non-empty, then asks the server. The
     * server list is delivered and stored only when it differs from the cache. An empty or failed
     * server answer leaves the cache untouched.
     */
    public Object fetchEmojiCategories(final LoadCallback<List<String>> callback) {
        final String key = toValidCacheKey(String.format("emoji%sallcatagories", accountId));
        final FutureHolder futureHolder = new FutureHolder();
        futureHolder.task = ThreadUtils.getIoPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    MyHttpResList<String> cache = getCached(stringCache, key);
                    if (cache != null) {
                        final long previousStamp = cache.stamp;
                        final List<String> resList = cache.resList;
                        if (cache.resList != null && cache.resList.size() > 0 && callback != null) {
                            ThreadUtils.runOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFinish(resList, 1);
                                }
                            });
                        }
                    }
                    final long currentTimeMillis = System.currentTimeMillis();
                    futureHolder.refreshTask = httpManage.getEmojiCategories(new HttpManage.HttpCallback<List<String>>() {
                        @Override
                        public void onSuccess(final List<String> list) {
                            boolean save = false;
                            long interval = System.currentTimeMillis() - currentTimeMillis;
                            Statistics.getInstance().reportListDownloadTime("catalist", (int)interval);
                            if (list != null && list.size() > 0) {
                                // The server list only replaces the cache if its membership
                                // differs; order is ignored. For example, cached [a, b] and server
                                // [b, a] cause no save and no second callback. Because indexOf
                                // only tests presence, [a, a, b] and [a, b, b] also count as
                                // equal.
                                if (cache != null && cache.resList != null && cache.resList.size() > 0) {
                                    if (list.size() != cache.resList.size()) {
                                        save = true;
                                    } else {
                                        for (String l : cache.resList) {
                                            if (list.indexOf(l) < 0) {
                                                save = true;
                                                break;
                                            }
                                        }
                                        if (!save) {
                                            for (String l : list) {
                                                if (cache.resList.indexOf(l) < 0) {
                                                    save = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // Reached only with a non-empty server list and no usable
                                    // cache, so this is always true.
                                    save = list != null && list.size() > 0;
                                }
                                if (save) {
                                    // The new entry gets a fresh MyHttpResList, so any stamp on
                                    // the old cached entry is not carried over.
                                    final MyHttpResList<String> dst = new MyHttpResList<>();
                                    if (list != null && list.size() > 0) {
                                        dst.resList = new ArrayList<>();
                                        dst.resList.addAll(list);
                                    }
                                    stringCache.put(key, dst);
                                    if (callback != null) {
                                        ThreadUtils.runOnMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Both the cached and the fresh delivery use
                                                // progress 1, so the listener cannot tell them apart
                                                // by progress.
                                                callback.onFinish(list, 1);
                                            }
                                        });
                                    }
                                }
                            }
                            // Cleared whether or not anything was saved, so a non-null refreshTask
                            // means a request is still running.
                            futureHolder.refreshTask = null;
                        }

                        @Override
                        public void onFailed(HttpManage.eTYNetworkStatus status, Exception e) {
                            Statistics.getInstance().reportListNetworkError("catalist", getStatusMessage(status));
                            futureHolder.refreshTask = null;
                            Log.d("MyDataLayer", "onFailed: get catagories, status:" + status, e);
                        }

                        @Override
                        public void onProgress(String path, long current, long total) {

                        }
                    });
                } catch (Exception ex) {
                    // An exception here is only printed. The listener gets no onFailed call from
                    // this method.
                    ex.printStackTrace();
                }
            }
        });
        return futureHolder;
    }

    /**
     * Delivers cached tags at once. The server is then asked for changes since the cached stamp,
     * unless the last successful refresh is younger than hotRefreshInterval.
     */
    public Object fetchFeatureTags(final LoadCallback<List<com.sellelix.snapemoji.data.MyFeatureResourceTag>> callback) {

        final String key = String.format("emoji%sallfeaturetags", accountId);
        final FutureHolder futureHolder = new FutureHolder();
        futureHolder.task = ThreadUtils.getIoPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    long lastStamp = 0;
                    boolean hasValue = false;
                    MyHttpResList<MyFeatureResourceTag> cache = getCached(featureTagCache, key);
                    if (cache != null) {
                        lastStamp = cache.stamp;
                        if (cache.resList != null && cache.resList.size() > 0) {
                            final List<MyFeatureResourceTag> force = cache.resList;
                            hasValue = true;
                            if (callback != null) {
                                ThreadUtils.runOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onFinish(force, 1);
                                    }
                                });
                            }
                        }
                        // Inside the hot-refresh window no request is made. The listener gets
                        // onFinish(null, 1), possibly right after the cached list, so a null
                        // result here means "no newer data", not a failure. refreshDate is only
                        // set after a successful fetch, so a failing server never opens this
                        // window.
                        if ((System.currentTimeMillis() - cache.refreshDate) < hotRefreshInterval) {
                            if (callback != null) {
                                ThreadUtils.runOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onFinish(null, 1);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    final long stamp = lastStamp;
                    // Counts the deliveries already made. It is 1 if the cached list was shown and
                    // 0 if not. The network result then arrives with progress 2 or 1, and a
                    // failure reports 1 or 0.
                    final int typeOffset = hasValue ? 1 : 0;
                    long currentTimeMillis = System.currentTimeMillis();
                    futureHolder.refreshTask = httpManage.getFeatureTags(null, lastStamp, new HttpManage.HttpCallback<MyHttpResList<com.sellelix.snapemoji.data.MyFeatureResourceTag>>() {
                        @Override
                        public void onSuccess(MyHttpResList<com.sellelix.snapemoji.data.MyFeatureResourceTag> list) {
                            MyHttpResList<com.sellelix.snapemoji.data.MyFeatureResourceTag> val;
                            if (list == null) {
                                val = new MyHttpResList<>();
                            } else {
                                val = list;
                            }
                            // The elapsed milliseconds are cast to int for the report; in practice
                            // this stays far below the int range.
                            long intreval = System.currentTimeMillis() - currentTimeMillis;
                            Statistics.getInstance().reportListDownloadTime("featuretaglist", (int)intreval);
                            // Relative image URLs become absolute only when the response carries a
                            // non-empty baseUrl; empty image URLs are left empty. For example,
                            // baseUrl "img/" and imageUrl "a.png" give "img/a.png". The list is
                            // stored after this step, so cached entries must not be prefixed
                            // again.
                            if (val.baseUrl != null && val.baseUrl.length() > 0 && val.resList != null) {
                                for (com.sellelix.snapemoji.data.MyFeatureResourceTag tag : val.resList) {
                                    if (tag.imageUrl != null && tag.imageUrl.length() > 0) {
                                        tag.imageUrl = val.baseUrl + tag.imageUrl;
                                    }
                                }
                            }

                            // A same stamp means the server has nothing newer, so the cached list
                            // (whose image URLs were already prefixed when stored) is passed on
                            // instead. It is still saved below with a new refreshDate, which
                            // restarts the hot-refresh window.
                            if (stamp == val.stamp && cache != null) {
                                val = cache;
                            }
                            if (callback != null) {
                                final List<MyFeatureResourceTag> result = val.resList;
                                ThreadUtils.runOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onFinish(result, typeOffset + 1);
                                    }
                                });
                            }
                            // Stamped after the listener is scheduled. Only this write moves the
                            // start of the hot-refresh window.
                            val.refreshDate = System.currentTimeMillis();
                            featureTagCache.put(key, val);
                        }

                        @Override
                        public void onFailed(HttpManage.eTYNetworkStatus status, Exception e) {
                            Statistics.getInstance().reportListNetworkError("featuretaglist", getStatusMessage(status));
                            Log.e("MyDataLayer", "onFailed: get feature taglists,status:" + status, e);
                            if (callback != null) {
                                // This is called directly on the thread that runs the HTTP
                                // callback, not posted to the main thread like onFinish.
                                callback.onFailed(status, e, typeOffset);
                            }
                        }

                        @Override
                        public void onProgress(String path, long current, long total) {
                        }
                    });
                } catch (Exception ex) {
                    if (callback != null) {
                        // A failure before the request starts reaches the listener on the IO
                        // thread, with a null status and progress 1.
                        callback.onFailed(null, ex, 1);
                    }
                    ex.printStackTrace();
                }
            }
        });
        return futureHolder;

    }

    DualCache<MyHttpResList<com.sellelix.snapemoji.data.MyEmojiItem>> emojiCache;

    DualCache<MyEmojiPageCache> pageCache;

    DualCache<MyHttpResList<MyStickerFeautureItem>> stickerCache2;

    DualCache<MyEmojiTemplateSearchResult> searchCache;

    DualCache<ArrayList<String>> listCache;

    DualCache<MyHttpResList<MyCommentItem>> commentCache;

    void openKeywordDb() {
        try {
            if (snappyDb != null) {
                snappyDb.a();
            }
            // All keyword sets share this one file; only their key prefixes keep them apart.
            snappyDb = new com.snappydb.c.a_2(context).a("allinone.db").a();
        } catch (SnappydbException e) {
            Log.e("MyDataLayer", "initSettingDB: ", e);
        }
    }

    void prepareKeywords() {
    }

    /**
     * A null key yields the bare prefix. "etautokws" does not start with "autokws", so a prefix
     * search for one keyword set never picks up entries from the other.
     */
    String emojiKeywordKey(String key) {
        return key != null ? "autokws" + key : "autokws";
    }

    String zbKeywordKey(String key) {
        return key != null ? "etautokws" + key : "etautokws";
    }


    /**
     * Each keyword is stored under its own form, its simplified or traditional form, its full
     * pinyin and its pinyin initials. Every entry maps back to a display keyword. For a keyword K
     * with pinyin P, this writes "etautokws"+K and "etautokws"+P, both mapping to K. A null or
     * empty list returns true and writes nothing. A missing database returns false. An exception,
     * for example a null entry failing at trim, returns false but keeps the entries already
     * written.
     */
    boolean saveZbTemplateKeywords(List<String> list) {
        prepareKeywords();
        boolean ret = false;
        if (snappyDb == null) {
            Log.e("MyDataLayer", "saveEmojiTemplateKeywordsIntoDB: null mKeywordsDB");
        } else if (list == null || list.size() < 1) {
            ret = true;
        } else {
            try {
                for (String key : list) {
                    key = key.trim();
                    saveToDb(zbKeywordKey(key), key, false);
                    String alt = KeywordUtils.toSimplified(key, context);
                    if (alt != null) {
                        String src = key;
                        // When the simplified form differs, it is looked up as an alias of the
                        // original keyword. Otherwise the traditional form, if different, replaces
                        // the keyword, so the pinyin entries below point to the traditional form.
                        if (!alt.equals(key)) {
                            saveToDb(zbKeywordKey(alt), src, false);
                        } else {
                            alt = KeywordUtils.toTraditional(key, context);
                            if (alt != null && !alt.equals(key)) {
                                key = alt;
                                saveToDb(zbKeywordKey(key), key, false);
                            }
                        }
                    }
                    // toPinyin and toPinyinInitials are expected to return non-null here; an empty
                    // result writes no entry.
                    alt = KeywordUtils.toPinyin(key);
                    if (alt.length() > 0) {
                        saveToDb(zbKeywordKey(alt), key, false);
                    }
                    alt = KeywordUtils.toPinyinInitials(key);
                    if (alt.length() > 0) {
                        saveToDb(zbKeywordKey(alt), key, false);
                    }
                }
                ret = true;
            } catch (Exception e) {
                Log.e("MyDataLayer", "saveEmojiZBTemplateKeywordsIntoDB: ", e);
            }
        }
        return ret;
    }

    /**
     * Same expansion as saveZbTemplateKeywords, but under the "autokws" prefix.
     */
    boolean saveEmojiKeywords(List<String> list) {
        prepareKeywords();
        boolean ret = false;
        if (snappyDb == null) {
            Log.e("MyDataLayer", "saveEmojiKeywordsIntoDB: null mKeywordsDB");
        } else if (list == null || list.size() < 1) {
            ret = true;
        } else {
            try {
                for (String key : list) {
                    key = key.trim();
                    saveToDb(emojiKeywordKey(key), key, false);
                    String alt = KeywordUtils.toSimplified(key, context);
                    if (alt != null) {
                        String src = key;
                        if (!alt.equals(key)) {
                            saveToDb(emojiKeywordKey(alt), src, false);
                        } else {
                            alt = KeywordUtils.toTraditional(key, context);
                            if (alt != null && !alt.equals(key)) {
                                key = alt;
                                saveToDb(emojiKeywordKey(key), key, false);
                            }
                        }
                    }
                    alt = KeywordUtils.toPinyin(key);
                    if (alt.length() > 0) {
                        saveToDb(emojiKeywordKey(alt), key, false);
                    }
                    alt = KeywordUtils.toPinyinInitials(key);
                    if (alt.length() > 0) {
                        saveToDb(emojiKeywordKey(alt), key, false);
                    }
                }
                ret = true;
            } catch (Exception e) {
                Log.e("MyDataLayer", "saveKeywordsIntoDB: ", e);
            }
        }
        return ret;
    }

    /**
     * Sends the stamp of the last cached response (0 if none), so the server can answer with
     * changes only. Keywords from a non-empty answer go to the keyword database. Only the stamp
     * and refreshDate are cached, because resList is dropped before the put. An empty answer
     * caches nothing, so the old stamp is sent again next time.
     */
    void fetchEmojiSuggestKeywords() {

        final String key = "emojitempautosuggustlist";
        MyHttpResList<String> cache = getCached(stringCache, key);

        long stamp = cache != null ? cache.stamp : 0;
        final long currentTimeMillis = System.currentTimeMillis();
        httpManage.getEmojiTemplateSuggestKeywords(stamp, new HttpManage.HttpCallback<MyHttpResList<String>>() {
            @Override
            public void onSuccess(MyHttpResList<String> list) {
                MyHttpResList<String> cache;
                if (list == null) {
                    cache = new MyHttpResList<>();
                } else {
                    cache = list;
                }
                long intreval = System.currentTimeMillis() - currentTimeMillis;
                Statistics.getInstance().reportListDownloadTime("emojitemplate.suggestkeywords", (int)intreval);
                if (cache.resList != null && cache.resList.size() > 0) {
                    saveZbTemplateKeywords(cache.resList);
                    // The keywords already live in the keyword database; dropping them keeps the
                    // cached entry small.
                    cache.resList = null;
                    cache.refreshDate = System.currentTimeMillis();
                    stringCache.put(key, cache);
                }
            }

            @Override
            public void onFailed(HttpManage.eTYNetworkStatus status, Exception e) {
                Log.e("MyDataLayer", "onFailed: get auto suggest keywords from server, status" + status, e);
                Statistics.getInstance().reportListNetworkError("emojitemplate.suggestkeywords", getStatusMessage(status));
            }

            @Override
            public void onProgress(String path, long current, long total) {

            }
        });

    }

    /**
     * Same flow as fetchEmojiSuggestKeywords, under its own cache key and statistics name.
     */
    void fetchZbSuggestKeywords() {

        final String key = "emojizbtempautosuggustlist";
        MyHttpResList<String> cache = getCached(stringCache, key);

        long stamp = cache != null ? cache.stamp : 0;
        final long currentTimeMillis = System.currentTimeMillis();
        httpManage.getEmojiZbTemplateSuggestKeywords(stamp, new HttpManage.HttpCallback<MyHttpResList<String>>() {
            @Override
            public void onSuccess(MyHttpResList<String> list) {
                MyHttpResList<String> cache;
                if (list == null) {
                    cache = new MyHttpResList<>();
                } else {
                    cache = list;
                }
                long intreval = System.currentTimeMillis() - currentTimeMillis;
                Statistics.getInstance().reportListDownloadTime("emojizbtemplate.suggestkeywords", (int)intreval);
                if (cache.resList != null && cache.resList.size() > 0) {
                    saveZbTemplateKeywords(cache.resList);
                    cache.resList = null;
                    cache.refreshDate = System.currentTimeMillis();
                    stringCache.put(key, cache);
                }
            }

            @Override
            public void onFailed(HttpManage.eTYNetworkStatus status, Exception e) {
                Log.e("MyDataLayer", "onFailed: get auto suggest keywords from server, status" + status, e);
                Statistics.getInstance().reportListNetworkError("emojizbtemplate.suggestkeywords", getStatusMessage(status));
            }

            @Override
            public void onProgress(String path, long current, long total) {

            }
        });

    }



    /**
     * Same flow as fetchEmojiSuggestKeywords, but the keywords are written through
     * saveEmojiKeywords.
     */
    void fetchSuggestKeywords() {

        final String key = "emojiautosuggustlist";
        MyHttpResList<String> cache = getCached(stringCache, key);

        long stamp = cache != null ? cache.stamp : 0;
        final long currentTimeMillis = System.currentTimeMillis();
        httpManage.getEmojiSuggestKeywords(stamp, new HttpManage.HttpCallback<MyHttpResList<String>>() {
            @Override
            public void onSuccess(MyHttpResList<String> list) {
                MyHttpResList<String> cache;
                if (list == null) {
                    cache = new MyHttpResList<>();
                } else {
                    cache = list;
                }
                long intreval = System.currentTimeMillis() - currentTimeMillis;
                Statistics.getInstance().reportListDownloadTime("suggestkeywords", (int)intreval);
                if (cache.resList != null && cache.resList.size() > 0) {
                    saveEmojiKeywords(cache.resList);
                    cache.resList = null;
                    cache.refreshDate = System.currentTimeMillis();
                    stringCache.put(key, cache);
                }
            }

            @Override
            public void onFailed(HttpManage.eTYNetworkStatus status, Exception e) {
                Log.e("MyDataLayer", "onFailed: get auto suggest keywords from server, status" + status, e);
                Statistics.getInstance().reportListNetworkError("suggestkeywords", getStatusMessage(status));
            }

            @Override
            public void onProgress(String path, long current, long total) {

            }
        });

    }

    public String getUserId() {
        return httpManage.getUserId();
    }


    /**
     * Same flow as fetchEmojiCategories, but under a sticker key and its own statistics name.
     */
    public Object fetchStickerCategories(final LoadCallback<List<String>> callback) {
        String key = String.format("sticker%sallcatagories", accountId);
        key = toValidCacheKey(key);
        final FutureHolder futureHolder = new FutureHolder();
        // This local cacheKey hides the field of the same name for the rest of the method.
        final String cacheKey = key;
        futureHolder.task = ThreadUtils.getIoPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    MyHttpResList<String> cache = getCached(stringCache, cacheKey);
                    if (cache != null) {
                        final long previousStamp = cache.stamp;
                        final List<String> resList = cache.resList;
                        if (cache.resList != null && cache.resList.size() > 0 && callback != null) {
                            ThreadUtils.runOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFinish(resList, 1);
                                }
                            });
                        }
                    }
                    final long currentTimeMillis = System.currentTimeMillis();
                    futureHolder.refreshTask = httpManage.getStickerCategories(new HttpManage.HttpCallback<List<String>>() {
                        @Override
                        public void onSuccess(final List<String> list) {
                            boolean save = false;
                            long interval = System.currentTimeMillis() - currentTimeMillis;
                            Statistics.getInstance().reportListDownloadTime("sticker.catalist", (int)interval);
                            if (list != null && list.size() > 0) {
                                if (cache != null && cache.resList != null && cache.resList.size() > 0) {
                                    if (list.size() != cache.resList.size()) {
                                        save = true;
                                    } else {
                                        for (String l : cache.resList) {
                                            if (list.indexOf(l) < 0) {
                                                save = true;
                                                break;
                                            }
                                        }
                                        if (!save) {
                                            for (String l : list) {
                                                if (cache.resList.indexOf(l) < 0) {
                                                    save = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    save = list != null && list.size() > 0;
                                }
                                if (save) {
                                    final MyHttpResList<String> dst = new MyHttpResList<>();
                                    if (list != null && list.size() > 0) {
                                        dst.resList = new ArrayList<>();
                                        dst.resList.addAll(list);
                                    }
                                    stringCache.put(cacheKey, dst);
                                    if (callback != null) {
                                        ThreadUtils.runOnMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                callback.onFinish(list, 1);
                                            }
                                        });
                                    }
                                }
                            }
                            futureHolder.refreshTask = null;
                        }

                        @Override
                        public void onFailed(HttpManage.eTYNetworkStatus status, Exception e) {
                            Statistics.getInstance().reportListNetworkError("sticker.catalist", getStatusMessage(status));
                            futureHolder.refreshTask = null;
                            Log.d("MyDataLayer", "onFailed: get catagories, status:" + status, e);
                        }

                        @Override
                        public void onProgress(String path, long current, long total) {

                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        return futureHolder;
    }

    public void logout() {
        httpManage.logout();
    }

    public TYUserPublicInfo getUserInfo() {
        return httpManage.getUserPublicInfo();
    }

    public boolean isLoggedIn() {
        return httpManage.isLoggedIn();
    }

    /**
     * The listener is called on the HTTP callback thread, not posted to the main thread, and
     * always with progress 1.
     */
    public Future externalLogin(TYExternalLoginData data, final LoadCallback<TYLoginReturnData> callback) {
        return httpManage.externalLogin(data, new HttpManage.HttpCallback<TYLoginReturnData>() {
            @Override
            public void onSuccess(TYLoginReturnData data) {
                if (callback != null) {
                    callback.onFinish(data, 1);
                }
            }

            @Override
            public void onFailed(HttpManage.eTYNetworkStatus status, Exception e) {
                if (callback != null) {
                    callback.onFailed(status, e, 1);
                }
            }

            @Override
            public void onProgress(String path, long current, long total) {

            }
        });
    }

    /**
     * The user id is read before login so it can be compared with the id the login returns. The
     * push alias is set only when there was no id or it changed. The suggest-keyword fetches run
     * only after a successful login; a failed login does nothing.
     */
    void onLoggedIn() {
        final String currentUserId = httpManage.getUserId();
        httpManage.login(new HttpManage.HttpCallback<TYLoginReturnData>() {
            @Override
            public void onSuccess(final TYLoginReturnData loginReturnData) {
                fetchSuggestKeywords();
                fetchEmojiSuggestKeywords();
                fetchZbSuggestKeywords();
                final String userId = loginReturnData.userId;
                if (currentUserId == null || !currentUserId.equals(userId)) {
                    // The alias is set on the worker pool, away from the HTTP callback thread.
                    ThreadUtils.getWorkerPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            PushAgent.getInstance(context).setAlias(userId, "Anonymous");
                        }
                    });
                }
            }

            @Override
            public void onFailed(HttpManage.eTYNetworkStatus status, Exception e) {

            }

            @Override
            public void onProgress(String path, long current, long total) {

            }
        });
    }

    /**
     * The first entry is always the keyword itself. For a keyword containing Chinese, the full
     * pinyin and the pinyin initials are added, and characters without pinyin are kept unchanged.
     * For example, two characters giving "ni" and "hao" produce the keyword, "nihao" and "nh".
     * Duplicates are skipped. On an exception, whatever was collected so far is returned.
     */
    List<String> generateSearchVariants(String keyword) {
        List<String> results = new ArrayList<>();
        results.add(keyword);
        try {
            if (KeywordUtils.containsChinese(keyword)) {
                StringBuilder strPY = new StringBuilder();
                StringBuilder headOfPY = new StringBuilder();
                for (int i = 0, count = keyword.length(); i < count; ++i) {
                    char ch = keyword.charAt(i);
                    String py = KeywordUtils.charToPinyin(ch);
                    if (py != null && py.length() > 0) {
                        strPY.append(py);
                    } else {
                        strPY.append(ch);
                    }
                    py = KeywordUtils.charToPinyin(ch);
                    if (py != null && py.length() > 0) {
                        headOfPY.append(py.charAt(0));
                    } else {
                        headOfPY.append(ch);
                    }
                }
                String kw = strPY.toString();
                if (results.indexOf(kw) < 0) {
                    results.add(kw);
                }
                kw = headOfPY.toString();
                if (results.indexOf(kw) < 0) {
                    results.add(kw);
                }
            }
        } catch (Exception e) {
            Log.e("MyDataLayer", "generateAllPossibleSearchs: keyword=" + keyword, e);
        }
        return results;
    }

}

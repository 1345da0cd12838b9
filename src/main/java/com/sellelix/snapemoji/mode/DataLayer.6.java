package com.sellelix.snapemoji.mode;

import android.graphics.drawable.Drawable;
import android.util.Log;
import com.sellelix.snapemoji.data.MyEmojiItem;
import com.sellelix.snapemoji.data.MyEmojiTemplate;
import com.sellelix.snapemoji.data.MyEmojiTemplateFeautureReturn;
import com.sellelix.snapemoji.data.MyEmojiTemplateSearchResult;
import com.sellelix.snapemoji.data.MyEmojiZBTemplate;
import com.sellelix.snapemoji.data.MyHttpResList;
import com.sellelix.snapemoji.data.MyStickerFeautureItem;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.utils.HashUtils;
import com.sellelix.snapemoji.utils.ThreadUtils;
import com.vincentbrison.openlibraries.android.dualcache.DualCache;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;

public class DataLayer {
    /**
     * Server block size. Every request fetches this many items, and every itemsPerPage must divide
     * it exactly.
     */
    private static final int PAGED_UPDATE_COUNT = 50;
    /**
     * Maps plain cache keys to their lowercase hashes; see toValidCacheKey.
     */
    static HashMap<String, String> keyCache = new HashMap<>();
    HttpManage httpManage;
    public int newRefreshInterval;//cache TTL in milliseconds
    public int hotRefreshInterval;//cache TTL in milliseconds
    final String cacheKey;


    /**
     * DataLayer posts every call on these through ThreadUtils to the main thread. numOfFinished
     * counts deliveries for one load, and onFailed gets one more than the deliveries already made.
     */
    public interface LoadCallback<T> {
        void onFailed(HttpManage.eTYNetworkStatus status, Exception ex, int numOfFinished);

        void onFinish(T items, int numOfFinished);

        void onProgress(String message, long progress, long total, int numOfFinished);
    }

    public interface PairCallback {//a callback that passes back 2 strings
        void onKeyValue(String key, String value);
    }

    public interface ResultListener {
        void onMessage(String message);

        void onDone();
    }

    public static class PageResult<T> {
        public List<T> items;
        public int page;
        public long stamp;

        public PageResult(int page, long stamp) {
            this.page = page;
            this.stamp = stamp;
        }

        /**
         * Null items count as an empty page.
         */
        public int size() {
            if (items != null) {
                return items.size();
            } else {
                return 0;
            }
        }
    }

    /**
     * Hashes a plain cache key and memoizes the result, so repeated page loads do not hash the
     * same text again.
     */
    public static String toValidCacheKey(String plainKey) {//use cache for hashed key
        // keyCache is static and shared by every instance, so each read and write holds its lock.
        synchronized (keyCache) {
            String ret = keyCache.get(plainKey);
            // A cached empty string counts as a miss and is hashed again.
            if (ret == null || ret.length() <= 0) {
                try {
                    String hashed = HashUtils.hashString(plainKey);
                    if (hashed != null && hashed.length() > 0) {
                        ret = hashed.toLowerCase();
                        // Clearing the whole map once it passes 1000 entries caps it at 1001
                        // entries. The cost is that every key gets hashed again afterwards.
                        if (keyCache.size() > 1000) {
                            keyCache.clear();
                        }
                        keyCache.put(plainKey, ret);
                        return ret;
                    }
                } catch (Exception ex) {
                    Log.e("MyDataLayer", "getUniqueAndValidCacheKey: ", ex);
                }
                // If hashing throws or returns nothing, the plain key is used unhashed and is not
                // memoized, so the next call tries hashing again.
                ret = plainKey;
            }
            return ret;
        }
    }

    static class TimeRange {
        public TimeRange(long start, long end) {
            this.start = start;
            this.end = end;
        }

        public long start;
        public long end;
    }

    /**
     * task is the pool job that reads the cache; refreshTask is the network request that job
     * starts. task is set to null when a fresh cache ends the job early.
     */
    class FutureHolder {
        public Future task, refreshTask;
    }

    static class DrawableHolder {
        public Drawable icon;
    }

    public class CacheRecord {
        public String label;
        public boolean enabled;
        public String key;
        public String path;
    }

    DualCache<MyHttpResList<MyEmojiTemplate>> emojiTemplateCache;
    DualCache<MyHttpResList<MyEmojiZBTemplate>> zbTemplateCache;
    DualCache<MyHttpResList<MyEmojiTemplateFeautureReturn>> templateFeatureCache;
    DualCache<MyEmojiTemplateSearchResult> searchCache;
    DualCache<MyHttpResList<MyEmojiItem>> emojiCache;
    DualCache<MyHttpResList<MyStickerFeautureItem>> stickerCache2;

    /**
     * Loads one page of new templates. A cached page is delivered first, and the network is asked
     * only when that block is older than newRefreshInterval or onlyCache is set.
     */
    public Object getNewTemplates(final int page, final int itemsPerPage, final String searchWords, boolean onlyCache, final LoadCallback<List<MyEmojiTemplate>> callback) {
        FutureHolder ret = null;
        try {
            // A UI page is cut out of a 50-item server block. For page 7 with 10 items per page,
            // start is 70, httpPage is 1, httpStart is 50 and offset is 20, so items 20 to 29 of
            // block 1 are shown.
            final int start = page * itemsPerPage;
            final int httpPage = start / PAGED_UPDATE_COUNT;
            final int httpStart = httpPage * PAGED_UPDATE_COUNT;
            final int offset = start - httpStart;
            final boolean onlyCacheNew = onlyCache;
            // Because 50 must be a multiple of itemsPerPage, offset plus itemsPerPage never passes
            // 50 and no page spans two blocks. For example, 20 items per page fails here since 50
            // % 20 is 10. An itemsPerPage of 0 throws ArithmeticException instead; both end in the
            // catch below.
            if (PAGED_UPDATE_COUNT % itemsPerPage != 0) {
                throw new InvalidParameterException("itemsperpage is wrong,itemspage:" + itemsPerPage);
            }
            // There is one cache entry per search text and server block, and null search words
            // count as empty text. The fixed count and block number are joined without a
            // separator, so block 12 gives "5012".
            final String key = toValidCacheKey(String.format("emojitemplate%snewlist%d%d", searchWords != null ? searchWords : "", PAGED_UPDATE_COUNT, httpPage));
            ret = new FutureHolder();
            final FutureHolder current = ret;
            ret.task = ThreadUtils.getIoPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        final MyHttpResList<MyEmojiTemplate> cached = getCached(emojiTemplateCache, key);
                        long prestamp = 0;
                        int firedcount = 0;
                        {
                            // The cached block is used only when it has at least one item at this
                            // page's offset. Otherwise prestamp stays 0 and the network reply is
                            // delivered as the first result.
                            final List<MyEmojiTemplate> list = copyPage(cached, offset, itemsPerPage);
                            if (cached != null && list.size() > 0) {
                                prestamp = cached.stamp;
                                // With onlyCache set, the cached page is not shown first and the
                                // age check is skipped, so the network is always asked and its
                                // reply always delivered.
                                if (!onlyCacheNew) {
                                    firedcount = 1;
                                    if (callback != null) {
                                        ThreadUtils.runOnMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                callback.onFinish(list, 1);
                                            }
                                        });
                                    }
                                    // A block younger than newRefreshInterval milliseconds ends
                                    // the job here, so refreshTask stays null.
                                    if (System.currentTimeMillis() - cached.refreshDate < newRefreshInterval){
                                        current.task = null;
                                        return;
                                    }
                                }
                            }
                        }

                        final long startTime = System.currentTimeMillis();
                        final long finalPrestamp = prestamp;
                        final int finalFiredcount = firedcount;
                        // The cached stamp is sent along so the reply can be compared with it; a
                        // reply with the same stamp keeps the cached block.
                        current.refreshTask = httpManage.requestNewTemplates(searchWords, httpStart, PAGED_UPDATE_COUNT, prestamp, new HttpManage.ResultCallback<MyHttpResList<MyEmojiTemplate>>() {
                            @Override
                            public void onSuccess(MyHttpResList<MyEmojiTemplate> emojiTemplateMyHttpResList) {
                                long end = System.currentTimeMillis();
                                long time = end - startTime;
                                Statistics.getInstance().reportSuccess("emojitemplatenewlist", (int) time);

                                final MyHttpResList<MyEmojiTemplate> result;
                                // A reply replaces the cache only when its stamp differs from the
                                // one sent and it carries a list. Otherwise the cached block is
                                // reused, which is null when nothing was cached.
                                if (finalPrestamp != emojiTemplateMyHttpResList.stamp && emojiTemplateMyHttpResList.resList != null) {
                                    result = emojiTemplateMyHttpResList;
                                    // Relative paths are made absolute before the block is stored,
                                    // so blocks reused from the cache are never prefixed again. A
                                    // path that already contains "http" is left as it is.
                                    if (result.baseUrl != null && result.baseUrl.length() > 0) {
                                        for (MyEmojiTemplate emoji : result.resList) {
                                            if (emoji.imageUrl != null && emoji.imageUrl.length() > 0 && !emoji.imageUrl.contains("http")) {
                                                emoji.imageUrl = result.baseUrl + emoji.imageUrl;
                                            }
                                            if (emoji.previewUrl != null && emoji.previewUrl.length() > 0 && !emoji.previewUrl.contains("http")) {
                                                emoji.previewUrl = result.baseUrl + emoji.previewUrl;
                                            }
                                            if (emoji.webpUrl != null && emoji.webpUrl.length() > 32 && !emoji.webpUrl.contains("http")) {//valid webpAddress at least 32 bytes
                                                emoji.webpUrl = result.baseUrl + emoji.webpUrl;
                                            }
                                            if (emoji.webpPreviewUrl != null && emoji.webpPreviewUrl.length() > 32 && !emoji.webpPreviewUrl.contains("http")) {//valid webpAddress at least 32 bytes
                                                emoji.webpPreviewUrl = result.baseUrl + emoji.webpPreviewUrl;
                                            }
                                        }
                                    }
                                } else {
                                    result = cached;
                                }
                                // firedcount is 1 only when the cached page was already shown, so
                                // this delivers just when nothing has been shown yet and
                                // numOfFinished is then 1.
                                if (finalFiredcount < 1 || onlyCacheNew){
                                    final List<MyEmojiTemplate> list = copyPage(result, offset, itemsPerPage);
                                    if (callback != null) {
                                        ThreadUtils.runOnMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                callback.onFinish(list, finalFiredcount + 1);
                                            }
                                        });
                                    }
                                }
                                // refreshDate is stamped even when the cached block is reused,
                                // which restarts the freshness window for an unchanged block.
                                result.refreshDate = System.currentTimeMillis();
                                emojiTemplateCache.put(key, result);
                            }

                            @Override
                            public void onFailure(HttpManage.eTYNetworkStatus eTYNetworkStatus, final Exception e) {
                                Statistics.getInstance().reportFailure("emojitemplatenewlist", getStatusMessage(eTYNetworkStatus));
                                if (callback != null) {
                                    ThreadUtils.runOnMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            // After a cached page was shown this reports 2, so the
                                            // caller can tell that a page is already on screen.
                                            callback.onFailed(eTYNetworkStatus, e, finalFiredcount + 1);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onProgress(String s, long l, long l1) {

                            }
                        });
                    } catch (Exception ex) {
                        // Errors inside the pool job are only printed; the callback is not told.
                        ex.printStackTrace();
                    }
                }
            });
        }catch (final Exception ex){
            // Setup errors, including a bad itemsPerPage, reach the callback as onFailed with
            // numOfFinished 1, and the method returns null.
            ex.printStackTrace();
            if (callback != null) {
                ThreadUtils.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailed(HttpManage.eTYNetworkStatus.Fail, ex, 1);
                    }
                });
            }
            ret = null;
        }
        // The holder gives the caller the queued job and, once started, the network request; it is
        // null when setup failed.
        return ret;
    }

    /**
     * Same flow as getNewTemplates for hot templates, with hotRefreshInterval as the freshness
     * window and isRefresh in place of onlyCache.
     */
    public Object getHotTemplates(final int page, final int itemsPerPage, boolean isRefresh, final String searchWords, final LoadCallback<List<MyEmojiTemplate>> callback) throws InvalidParameterException {
        FutureHolder ret = null;
        try {
            final int start = page * itemsPerPage;
            final int httpPage = start / PAGED_UPDATE_COUNT;
            final int httpStart = httpPage * PAGED_UPDATE_COUNT;

            final int offset = start - httpStart;
            final boolean onlyCacheNew = isRefresh;
            if (PAGED_UPDATE_COUNT % itemsPerPage != 0) {
                throw new InvalidParameterException("itemsperpage is wrong,itemspage:" + itemsPerPage);
            }
            // Hot and new template lists share emojiTemplateCache but use different key prefixes,
            // so their blocks never mix.
            final String key = toValidCacheKey(String.format("emojitemplate%shotlist%d%d", searchWords != null ? searchWords : "", PAGED_UPDATE_COUNT, httpPage));
            ret = new FutureHolder();
            final FutureHolder current = ret;
            ret.task = ThreadUtils.getIoPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        final MyHttpResList<MyEmojiTemplate> cached = getCached(emojiTemplateCache, key);
                        long prestamp = 0;
                        int firedcount = 0;
                        {
                            final List<MyEmojiTemplate> list = copyPage(cached, offset, itemsPerPage);
                            if (cached != null && list.size() > 0) {
                                prestamp = cached.stamp;
                                if (!onlyCacheNew) {
                                    if (callback != null) {
                                        // firedcount is set only when a callback exists, so
                                        // without one the network reply still passes through the
                                        // delivery branch.
                                        firedcount = 1;
                                        // A zero delay still posts to the main thread, so onFinish
                                        // runs after this job has moved on.
                                        ThreadUtils.runOnMainDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                callback.onFinish(list, 1);
                                            }
                                        }, 0L);
                                    }
                                    if (System.currentTimeMillis() - cached.refreshDate < hotRefreshInterval){
                                        current.task = null;
                                        return;
                                    }
                                }
                            }
                        }

                        final long startTime = System.currentTimeMillis();
                        final long finalPrestamp = prestamp;
                        final int finalFiredcount = firedcount;
                        current.refreshTask = httpManage.requestHotTemplates(searchWords, httpStart, PAGED_UPDATE_COUNT, prestamp, new HttpManage.ResultCallback<MyHttpResList<MyEmojiTemplate>>() {
                            @Override
                            public void onSuccess(MyHttpResList<MyEmojiTemplate> emojiTemplateMyHttpResList) {
                                long end = System.currentTimeMillis();
                                long time = end - startTime;
                                Statistics.getInstance().reportSuccess("emojitemplatehotlist", (int) time);

                                final MyHttpResList<MyEmojiTemplate> result;

                                if (finalPrestamp != emojiTemplateMyHttpResList.stamp && emojiTemplateMyHttpResList.resList != null) {
                                    result = emojiTemplateMyHttpResList;
                                    if (result.baseUrl != null && result.baseUrl.length() > 0) {
                                        for (MyEmojiTemplate emoji : result.resList) {
                                            // Image and preview paths here are prefixed whenever
                                            // they are non-empty, with no "http" check, unlike the
                                            // webp paths below.
                                            if (emoji.imageUrl != null && emoji.imageUrl.length() > 0) {
                                                emoji.imageUrl = result.baseUrl + emoji.imageUrl;
                                            }
                                            if (emoji.previewUrl != null && emoji.previewUrl.length() > 0) {
                                                emoji.previewUrl = result.baseUrl + emoji.previewUrl;
                                            }
                                            if (emoji.webpUrl != null && emoji.webpUrl.length() > 32 && !emoji.webpUrl.contains("http")) {//valid webpAddress at least 32 bytes
                                                emoji.webpUrl = result.baseUrl + emoji.webpUrl;
                                            }
                                            if (emoji.webpPreviewUrl != null && emoji.webpPreviewUrl.length() > 32 && !emoji.webpPreviewUrl.contains("http")) {//valid webpAddress at least 32 bytes
                                                emoji.webpPreviewUrl = result.baseUrl + emoji.webpPreviewUrl;
                                            }
                                        }
                                    }
                                } else {
                                    result = cached;
                                }

                                // Reached with firedcount 0 only, so the fresh page goes out with
                                // numOfFinished 1.
                                if (finalFiredcount < 1 || onlyCacheNew){
                                    final List<MyEmojiTemplate> list = copyPage(result, offset, itemsPerPage);
                                    if (callback != null) {
                                        ThreadUtils.runOnMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                callback.onFinish(list, finalFiredcount + 1);
                                            }
                                        });
                                    }
                                }
                                // Writing back the reused cached block also renews its
                                // refreshDate.
                                result.refreshDate = System.currentTimeMillis();
                                emojiTemplateCache.put(key, result);
                            }

                            @Override
                            public void onFailure(HttpManage.eTYNetworkStatus eTYNetworkStatus, final Exception e) {
                                Statistics.getInstance().reportFailure("emojitemplatehotlist", getStatusMessage(eTYNetworkStatus));
                                if (callback != null) {
                                    ThreadUtils.runOnMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onFailed(eTYNetworkStatus, e, finalFiredcount + 1);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onProgress(String s, long l, long l1) {

                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

        }catch (final Exception ex){
            ex.printStackTrace();
            if (callback != null) {
                ThreadUtils.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailed(HttpManage.eTYNetworkStatus.Fail, ex, 1);
                    }
                });
            }
            ret = null;
        }
        return ret;
    }

    /**
     * Hot ZB templates follow the same flow, with their own cache and key prefix.
     */
    public Object getHotZbTemplates(final int page, final int itemsPerPage, boolean isRefresh, final String searchWords, final LoadCallback<List<MyEmojiZBTemplate>> callback) throws InvalidParameterException {
        FutureHolder ret = null;
        try {
            final int start = page * itemsPerPage;
            final int httpPage = start / PAGED_UPDATE_COUNT;
            final int httpStart = httpPage * PAGED_UPDATE_COUNT;

            final int offset = start - httpStart;
            final boolean onlyCacheNew = isRefresh;
            if (PAGED_UPDATE_COUNT % itemsPerPage != 0) {
                throw new InvalidParameterException("itemsperpage is wrong,itemspage:" + itemsPerPage);
            }
            final String key = toValidCacheKey(String.format("emojizbtemplate%shotlist%d%d", searchWords != null ? searchWords : "", PAGED_UPDATE_COUNT, httpPage));
            ret = new FutureHolder();
            final FutureHolder current = ret;
            ret.task = ThreadUtils.getIoPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        final MyHttpResList<MyEmojiZBTemplate> cached = getCached(zbTemplateCache, key);
                        long prestamp = 0;
                        int firedcount = 0;
                        {
                            final List<MyEmojiZBTemplate> list = copyPage(cached, offset, itemsPerPage);
                            if (cached != null && list.size() > 0) {
                                prestamp = cached.stamp;
                                if (!onlyCacheNew) {
                                    if (callback != null) {
                                        firedcount = 1;
                                        ThreadUtils.runOnMainDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                callback.onFinish(list, 1);
                                            }
                                        }, 0L);
                                    }
                                    // The ZB list shares hotRefreshInterval with the hot template
                                    // and emoji lists.
                                    if (System.currentTimeMillis() - cached.refreshDate < hotRefreshInterval){
                                        current.task = null;
                                        return;
                                    }
                                }
                            }
                        }

                        final long startTime = System.currentTimeMillis();
                        final long finalPrestamp = prestamp;
                        final int finalFiredcount = firedcount;
                        current.refreshTask = httpManage.requestHotZbTemplates(searchWords, httpStart, PAGED_UPDATE_COUNT, prestamp, new HttpManage.ResultCallback<MyHttpResList<MyEmojiZBTemplate>>() {
                            @Override
                            public void onSuccess(MyHttpResList<MyEmojiZBTemplate> emojiTemplateMyHttpResList) {
                                long end = System.currentTimeMillis();
                                long time = end - startTime;
                                Statistics.getInstance().reportSuccess("emojizbtemplatehotlist", (int) time);

                                final MyHttpResList<MyEmojiZBTemplate> result;

                                if (finalPrestamp != emojiTemplateMyHttpResList.stamp && emojiTemplateMyHttpResList.resList != null) {
                                    result = emojiTemplateMyHttpResList;
                                    if (result.baseUrl != null && result.baseUrl.length() > 0) {
                                        for (MyEmojiZBTemplate emoji : result.resList) {
                                            // Only the image and preview paths are prefixed for ZB
                                            // templates, each whenever non-empty.
                                            if (emoji.imageUrl != null && emoji.imageUrl.length() > 0) {
                                                emoji.imageUrl = result.baseUrl + emoji.imageUrl;
                                            }
                                            if (emoji.previewUrl != null && emoji.previewUrl.length() > 0) {
                                                emoji.previewUrl = result.baseUrl + emoji.previewUrl;
                                            }
                                        }
                                    }
                                } else {
                                    result = cached;
                                }

                                if (finalFiredcount < 1 || onlyCacheNew){
                                    final List<MyEmojiZBTemplate> list = copyPage(result, offset, itemsPerPage);
                                    if (callback != null) {
                                        ThreadUtils.runOnMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                callback.onFinish(list, finalFiredcount + 1);
                                            }
                                        });
                                    }
                                }
                                // A fresh block is stored under the same key that was read,
                                // replacing the whole 50-item block.
                                result.refreshDate = System.currentTimeMillis();
                                zbTemplateCache.put(key, result);
                            }

                            @Override
                            public void onFailure(HttpManage.eTYNetworkStatus eTYNetworkStatus, final Exception e) {
                                Statistics.getInstance().reportFailure("emojizbtemplatehotlist", getStatusMessage(eTYNetworkStatus));
                                if (callback != null) {
                                    ThreadUtils.runOnMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onFailed(eTYNetworkStatus, e, finalFiredcount + 1);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onProgress(String s, long l, long l1) {

                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

        }catch (final Exception ex){
            ex.printStackTrace();
            if (callback != null) {
                ThreadUtils.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailed(HttpManage.eTYNetworkStatus.Fail, ex, 1);
                    }
                });
            }
            ret = null;
        }
        return ret;
    }

    /**
     * Loads one page of hot emojis and registers each shown item's resId under the block key
     * through addUniqueToList.
     */
    public Object getHotEmojis(final int page, final int itemsPerPage, boolean isRefresh, final String searchWords, final LoadCallback<List<MyEmojiItem>> callback) throws InvalidParameterException {
        FutureHolder ret = null;
        try {
            final int start = page * itemsPerPage;
            final int httpPage = start / PAGED_UPDATE_COUNT;
            final int httpStart = httpPage * PAGED_UPDATE_COUNT;

            final int offset = start - httpStart;
            final boolean onlyCacheNew = isRefresh;
            if (PAGED_UPDATE_COUNT % itemsPerPage != 0) {
                throw new InvalidParameterException("itemsperpage is wrong,itemspage:" + itemsPerPage);
            }
            // Emoji blocks live in emojiCache, apart from the template caches.
            final String key = toValidCacheKey(String.format("emoji%shotlist%d%d", searchWords != null ? searchWords : "", PAGED_UPDATE_COUNT, httpPage));
            ret = new FutureHolder();
            final FutureHolder current = ret;
            ret.task = ThreadUtils.getIoPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        long prestamp = 0;
                        final MyHttpResList<MyEmojiItem> cached = getCached(emojiCache, key);
                        int firedcount = 0;
                        {
                            final List<MyEmojiItem> list = copyPage(cached, offset, itemsPerPage);
                            if (cached != null && list.size() > 0) {
                                prestamp = cached.stamp;
                                if (!onlyCacheNew) {
                                    // Cached items are registered only when the cached page is
                                    // actually delivered, not in refresh mode.
                                    for (MyEmojiItem emoji : list) {
                                        addUniqueToList(emoji.resId, key);
                                    }
                                    if (callback != null) {
                                        firedcount = 1;
                                        ThreadUtils.runOnMainDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                callback.onFinish(list, 1);
                                            }
                                        }, 0L);
                                    }
                                    // A fresh block ends the job here after its items were
                                    // registered and delivered.
                                    if (System.currentTimeMillis() - cached.refreshDate < hotRefreshInterval){
                                        current.task = null;
                                        return;
                                    }
                                }
                            }
                        }

                        final long startTime = System.currentTimeMillis();
                        final long finalPrestamp = prestamp;
                        final int finalFiredcount = firedcount;
                        current.refreshTask = httpManage.requestHotEmojis(searchWords, httpStart, PAGED_UPDATE_COUNT, prestamp, new HttpManage.ResultCallback<MyHttpResList<MyEmojiItem>>() {
                            @Override
                            public void onSuccess(MyHttpResList<MyEmojiItem> emojiTemplateMyHttpResList) {
                                long end = System.currentTimeMillis();
                                long time = end - startTime;
                                Statistics.getInstance().reportSuccess("hotlist", (int) time);

                                final MyHttpResList<MyEmojiItem> result;

                                if (finalPrestamp != emojiTemplateMyHttpResList.stamp && emojiTemplateMyHttpResList.resList != null) {
                                    result = emojiTemplateMyHttpResList;
                                    if (result.baseUrl != null && result.baseUrl.length() > 0) {
                                        for (MyEmojiItem emoji : result.resList) {
                                            // Network items are registered inside the baseUrl
                                            // check, so a reply without baseUrl registers none of
                                            // them.
                                            addUniqueToList(emoji.resId, key);
                                            // All five paths skip values that already contain
                                            // "http". The webp paths also need more than 32
                                            // characters.
                                            if (emoji.hqImageUrl != null && emoji.hqImageUrl.length() > 0 && !emoji.hqImageUrl.contains("http")) {
                                                emoji.hqImageUrl = result.baseUrl + emoji.hqImageUrl;
                                            }
                                            if (emoji.mdImageUrl != null && emoji.mdImageUrl.length() > 0 && !emoji.mdImageUrl.contains("http")) {
                                                emoji.mdImageUrl = result.baseUrl + emoji.mdImageUrl;
                                            }
                                            if (emoji.ldImageUrl != null && emoji.ldImageUrl.length() > 0 && !emoji.ldImageUrl.contains("http")) {
                                                emoji.ldImageUrl = result.baseUrl + emoji.ldImageUrl;
                                            }
                                            if (emoji.webpUrl != null && emoji.webpUrl.length() > 32 && !emoji.webpUrl.contains("http")) {//valid webpAddress at least 32 bytes
                                                emoji.webpUrl = result.baseUrl + emoji.webpUrl;
                                            }
                                            if (emoji.webpPreviewUrl != null && emoji.webpPreviewUrl.length() > 32 && !emoji.webpPreviewUrl.contains("http")) {//valid webpAddress at least 32 bytes
                                                emoji.webpPreviewUrl = result.baseUrl + emoji.webpPreviewUrl;
                                            }
                                        }
                                    }
                                } else {
                                    result = cached;
                                }

                                if (finalFiredcount < 1 || onlyCacheNew){
                                    final List<MyEmojiItem> list = copyPage(result, offset, itemsPerPage);
                                    if (callback != null) {
                                        ThreadUtils.runOnMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                callback.onFinish(list, finalFiredcount + 1);
                                            }
                                        });
                                    }
                                }
                                // result is null when nothing was cached and the reply failed the
                                // stamp check; the null is still passed to emojiCache.put.
                                if (result != null) {
                                    result.refreshDate = System.currentTimeMillis();
                                }
                                emojiCache.put(key, result);
                            }

                            @Override
                            public void onFailure(HttpManage.eTYNetworkStatus eTYNetworkStatus, final Exception e) {
                                // Failures are reported under the "hotlist" name, the same one
                                // used for success timing above.
                                Statistics.getInstance().reportFailure("hotlist", getStatusMessage(eTYNetworkStatus));
                                if (callback != null) {
                                    ThreadUtils.runOnMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onFailed(eTYNetworkStatus, e, finalFiredcount + 1);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onProgress(String s, long l, long l1) {

                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

        }catch (final Exception ex){
            ex.printStackTrace();
            if (callback != null) {
                ThreadUtils.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        // Delivered with numOfFinished 1 since nothing can have been shown before
                        // setup failed.
                        callback.onFailed(HttpManage.eTYNetworkStatus.Fail, ex, 1);
                    }
                });
            }
            ret = null;
        }

        return ret;
    }


}

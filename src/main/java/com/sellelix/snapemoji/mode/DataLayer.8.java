package com.sellelix.snapemoji.mode;

import android.graphics.drawable.Drawable;
import android.util.Log;
import com.sellelix.snapemoji.data.MyCommentItem;
import com.sellelix.snapemoji.data.MyEmojiItem;
import com.sellelix.snapemoji.data.MyEmojiTemplateFeautureReturn;
import com.sellelix.snapemoji.data.MyEmojiTemplateSearchResult;
import com.sellelix.snapemoji.data.MyHttpResList;
import com.sellelix.snapemoji.data.MyStickerFeautureItem;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.utils.ThreadUtils;
import com.vincentbrison.openlibraries.android.dualcache.DualCache;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Loads comment, emoji and category lists cache first: cached data goes to the callback, then the
 * network refreshes the cache. Cache reads and request setup run on the IO pool, and every
 * callback is posted to the main thread.
 */
public class DataLayer {
    static final String TAG = "MyDataLayer";

    /**
     * Size of the server block fetched and cached as one unit. The itemsPerPage passed to the
     * comment loaders must divide it.
     */
    public static final int COMMENT_ITEM_IN_PAGE = 50;
    /**
     * Same role for the emoji list; itemsPerPage passed to loadNewEmojis must divide it.
     */
    public static final int EMOJI_ITEM_IN_PAGE = 50;

    HttpManage httpManage;

    final String cacheKey;
    DualCache<MyHttpResList<MyStickerFeautureItem>> stickerCache2;
    DualCache<MyEmojiTemplateSearchResult> searchCache;
    DualCache<MyHttpResList<MyEmojiItem>> emojiCache;
    DualCache<MyHttpResList<MyCommentItem>> commentCache;
    DualCache<MyHttpResList<MyEmojiTemplateFeautureReturn>> templateFeatureCache;
    DualCache<ArrayList<String>> listCache;
    DualCache<MyHttpResList<String>> stringCache;

    private String accountId;
    /**
     * Minimum age in milliseconds of a cached emoji block before loadNewEmojis asks the server
     * again.
     */
    public int newRefreshInterval;

    class FutureHolder {
        public Future task, refreshTask;
    }

    /**
     * All methods are called on the main thread. onFailed's retried tells whether cached data was
     * delivered before the failure.
     */
    public interface LoadCallback<T> {
        void onFinish(T data, int page);
        void onProgress(String msg, long current, long total, int retried);
        void onFailed(HttpManage.eTYNetworkStatus status, Exception ex, int retried);
    }

    /**
     * Non-static, so each instance keeps a reference to its DataLayer.
     */
    public class TextRecord {
        public String first;
        public String second;
        public String third;
        public boolean flag;
    }

    public interface PairListener {
        void onResult(String first, String second);
    }

    public interface ResultListener {
        void onResult();

        void onResult(String message);
    }

    /**
     * size() treats a null item list as empty.
     */
    public static class PagedList<T> {
        public List<T> items;
        public int page;
        public long stamp;

        public PagedList(int page, long stamp) {
            this.page = page;
            this.stamp = stamp;
        }

        public int size() {
            return items != null ? items.size() : 0;
        }
    }

    static class LongPair {
        public long first;
        public long second;

        public LongPair(long first, long second) {
            this.first = first;
            this.second = second;
        }
    }

    static class DrawableHolder {
        public Drawable drawable;
    }

    public Object loadNewComments(final int itemPage, final int itemsPerPage, final String resId, final boolean freshData, final LoadCallback<List<MyCommentItem>> callback) {
        try {
            // Maps the caller's page onto a fixed server block of COMMENT_ITEM_IN_PAGE items,
            // which is the unit that is fetched and cached. Example: itemsPerPage 10 and itemPage
            // 7 give offset 70, pageIndex 1 and offset2 50, so the caller's page is items 20 to 29
            // of the second block.
            final int offset = itemsPerPage * itemPage;
            final int pageIndex = (offset / COMMENT_ITEM_IN_PAGE);
            final int offset2 = pageIndex * COMMENT_ITEM_IN_PAGE;
            // Because itemsPerPage must divide the block size evenly, a caller's page never
            // straddles two cached blocks. An itemsPerPage of 0 makes this modulo throw
            // ArithmeticException. That lands in the outer catch and is reported through onFailed,
            // like the explicit InvalidParameterException.
            if (0 != COMMENT_ITEM_IN_PAGE % itemsPerPage) {
                throw new InvalidParameterException("itemsperpage is wrong,itemspage:" + itemsPerPage);
            }

            // The block size is part of the key, so blocks cached under a different
            // COMMENT_ITEM_IN_PAGE are never mixed with current ones. New and hot lists share
            // commentCache and differ only by the key text.
            final String key = toValidCacheKey(String.format("feature%snewcommentlist%d%d", resId, COMMENT_ITEM_IN_PAGE, pageIndex));
            final FutureHolder holder = new FutureHolder();
            holder.task = ThreadUtils.getIoPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        //get from local
                        MyHttpResList<MyCommentItem> ret = getCached(commentCache, key);
                        long stamp = 0;
                        int source = 0;
                        // Slices the caller's page out of the cached block. offset - offset2 is
                        // the start within the block, 20 in the example above.
                        final ArrayList<MyCommentItem> resList = copyPage(ret, offset - offset2, itemsPerPage);
                        // An empty slice counts as no cache. The stamp then stays 0 and a full
                        // block is requested.
                        if (null != ret && resList.size() > 0) {
                            stamp = ret.stamp;
                            for (MyCommentItem i : resList) {
                                addUniqueToList(i.resId,key);
                            }
                            //report cache data
                            if (!freshData) {
                                source = 1;
                                if (callback != null) {
                                    ThreadUtils.runOnMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onFinish(resList, 1);
                                        }
                                    });
                                }
                            }
                        }

                        final long begin = System.currentTimeMillis();
                        final int sourceCopy = source;
                        final long oldstamp = stamp;
                        //get webdata if necessary
                        holder.refreshTask = httpManage.getNewCommentList(resId, offset2, COMMENT_ITEM_IN_PAGE, stamp, new HttpManage.HttpCallback<MyHttpResList<MyCommentItem>>() {
                            @Override
                            public void onSuccess(MyHttpResList<MyCommentItem> res) {
                                if (null == res) {
                                    res = new MyHttpResList<MyCommentItem>();
                                }
                                long duration = System.currentTimeMillis() - begin;
                                Statistics.getInstance().reportDuration("newcommentlist", (int)duration);
                                int source = sourceCopy;
                                ArrayList<MyCommentItem> abc = null;
                                // The stamp of the cached block was sent with the request. An
                                // equal stamp coming back means the server data is unchanged, so
                                // the cached block is kept instead of the response body.
                                if (oldstamp != res.stamp) {
                                    // Relative media paths are joined to baseUrl only when the
                                    // response has items and a non-empty baseUrl. Otherwise the
                                    // URLs are cached exactly as received.
                                    if (null != res.resList && res.resList.size() > 0 && null != res.baseUrl && res.baseUrl.length() > 0) {
                                        for (final MyCommentItem i : res.resList) {
                                            addUniqueToList(i.resId,key);

                                            if (i.commentMediaUrl != null && i.commentMediaUrl.length() > 0) {
                                                i.commentMediaUrl = (res.baseUrl + i.commentMediaUrl);
                                            }
                                            if (i.commentMediaPreviewUrl != null && i.commentMediaPreviewUrl.length() > 0) {
                                                i.commentMediaPreviewUrl = (res.baseUrl + i.commentMediaPreviewUrl);
                                            }
                                        }
                                    }
                                } else {
                                    res = ret;
                                }

                                // source is 1 only when a cached page was already delivered, and
                                // that happens only when freshData is false. So network data
                                // reaches the callback only when nothing was shown from cache.
                                // Otherwise the fresh block is just written to the cache for the
                                // next load.
                                if (source < 1 || freshData) {
                                    abc = copyPage(res, offset - offset2, itemsPerPage);
                                    final ArrayList<MyCommentItem> abcCopy = abc;

                                    final int sourceCopy = source;
                                    if (null != callback) {
                                        ThreadUtils.runOnMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                callback.onFinish(abcCopy, sourceCopy + 1);
                                            }
                                        });
                                    }
                                }
                                // Setting refreshDate and writing back even an unchanged block
                                // records when the server was last checked.
                                res.refreshDate = System.currentTimeMillis();
                                //fetch end
                                commentCache.put(key, res);
                            }

                            @Override
                            public void onFailed(final HttpManage.eTYNetworkStatus status, final Exception ex2) {
                                Statistics.getInstance().reportFailure("newcommentlist", getStatusMessage(status));
                                // retried is 2 when a cached page was already delivered and 1 when
                                // the caller has seen nothing yet, so the caller can tell whether
                                // it still has data on screen.
                                final int retryCopy = sourceCopy + 1;
                                if (null != callback) {
                                    ThreadUtils.runOnMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onFailed(status, ex2, retryCopy);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onProgress(String string, long downloaded, long total) {
                            }
                        });
                    } catch (final Exception ex1) {
                        ex1.printStackTrace();
                    }
                }
            });
            // The holder gives the caller both the IO task and the network request. refreshTask is
            // filled in only once the IO task has run.
            return holder;
        } catch (final Exception ex1) {
            ex1.printStackTrace();
            if (callback != null) {
                ThreadUtils.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailed(HttpManage.eTYNetworkStatus.Fail, ex1, 1);
                    }
                });
            }
            return null;
        }
    }

    /**
     * Same paging, caching and stamp rules as loadNewComments, but for the hot list and under its
     * own key.
     */
    public Object loadHotComments(final int itemPage, final int itemsPerPage, final String resId, final boolean freshData, final LoadCallback<List<MyCommentItem>> callback) {
        try {
            final int offset = itemsPerPage * itemPage;
            final int pageIndex = (offset / COMMENT_ITEM_IN_PAGE);
            final int offset2 = pageIndex * COMMENT_ITEM_IN_PAGE;
            if (0 != COMMENT_ITEM_IN_PAGE % itemsPerPage) {
                throw new InvalidParameterException("itemsperpage is wrong,itemspage:" + itemsPerPage);
            }
            final String key = toValidCacheKey(String.format("feature%shotcommentlist%d%d", resId, COMMENT_ITEM_IN_PAGE, pageIndex));

            final FutureHolder holder = new FutureHolder();
            holder.task = ThreadUtils.getIoPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        //get from local
                        MyHttpResList<MyCommentItem> ret = commentCache.get(key);
                        long stamp = 0;
                        int source = 0;
                        final ArrayList<MyCommentItem> resList = copyPage(ret, offset - offset2, itemsPerPage);
                        if (null != ret && resList.size() > 0) {
                            stamp = ret.stamp;
                            for (MyCommentItem i : resList) {
                                addUniqueToList(i.resId,key);
                            }
                            //report cache data
                            if (!freshData) {
                                source = 1;
                                if (callback != null) {
                                    ThreadUtils.runOnMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onFinish(resList, 1);
                                        }
                                    });
                                }
                            }
                        }

                        final long begin = System.currentTimeMillis();
                        final int sourceCopy = source;
                        final long oldstamp = stamp;
                        //get webdata if necessary
                        holder.refreshTask = httpManage.getHotCommentList(resId, offset2, COMMENT_ITEM_IN_PAGE, stamp, new HttpManage.HttpCallback<MyHttpResList<MyCommentItem>>() {
                            @Override
                            public void onSuccess(MyHttpResList<MyCommentItem> res) {
                                if (null == res) {
                                    res = new MyHttpResList<MyCommentItem>();
                                }
                                long duration = System.currentTimeMillis() - begin;
                                Statistics.getInstance().reportDuration("hotcommentlist", (int)duration);
                                int source = sourceCopy;
                                ArrayList<MyCommentItem> abc = null;
                                if (oldstamp != res.stamp) {
                                    if (null != res.resList && res.resList.size() > 0 && res.baseUrl != null && res.baseUrl.length() > 0) {
                                        for (final MyCommentItem i : res.resList) {
                                            addUniqueToList(i.resId,key);

                                            if (i.commentMediaUrl != null && i.commentMediaUrl.length() > 0) {
                                                i.commentMediaUrl = (res.baseUrl + i.commentMediaUrl);
                                            }
                                            if (i.commentMediaPreviewUrl != null && i.commentMediaPreviewUrl.length() > 0) {
                                                i.commentMediaPreviewUrl = (res.baseUrl + i.commentMediaPreviewUrl);
                                            }
                                        }
                                    }
                                } else {
                                    res = ret;
                                }
                                if (source < 1 || freshData) {
                                    abc = copyPage(res, offset - offset2, itemsPerPage);
                                    final ArrayList<MyCommentItem> abcCopy = abc;

                                    final int sourceCopy = source;
                                    if (null != callback) {
                                        ThreadUtils.runOnMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                callback.onFinish(abcCopy, sourceCopy + 1);
                                            }
                                        });
                                    }
                                }
                                res.refreshDate = System.currentTimeMillis();
                                //fetch end
                                commentCache.put(key, res);
                            }

                            @Override
                            public void onFailed(final HttpManage.eTYNetworkStatus status, final Exception ex2) {
                                Statistics.getInstance().reportFailure("hotcommentlist", getStatusMessage(status));
                                final int retryCopy = sourceCopy + 1;
                                if (null != callback) {
                                    ThreadUtils.runOnMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onFailed(status, ex2, retryCopy);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onProgress(String string, long downloaded, long total) {
                            }
                        });
                    } catch (final Exception ex1) {
                        ex1.printStackTrace();
                    }
                }
            });
            return holder;
        } catch (final Exception ex1) {
            ex1.printStackTrace();
            if (callback != null) {
                ThreadUtils.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailed(HttpManage.eTYNetworkStatus.Fail, ex1, 1);
                    }
                });
            }
            return null;
        }
    }

    /**
     * Same paging and stamp rules as the comment loaders, with EMOJI_ITEM_IN_PAGE blocks and a
     * refresh interval that can skip the network call.
     */
    public Object loadNewEmojis(final int itemPage, final int itemsPerPage, final String category, final boolean freshData, final LoadCallback<List<MyEmojiItem>> callback) {
        try {
            final int offset = itemsPerPage * itemPage;
            final int pageIndex = (offset / EMOJI_ITEM_IN_PAGE);
            final int offset2 = pageIndex * EMOJI_ITEM_IN_PAGE;
            if (0 != EMOJI_ITEM_IN_PAGE % itemsPerPage) {
                throw new InvalidParameterException("itemsperpage is wrong,itemspage:" + itemsPerPage);
            }
            // A null category gets the same key as an empty one, while the request still receives
            // the category as passed.
            final String key = toValidCacheKey(String.format("emoji%snewlist%d%d", category != null ? category : "", EMOJI_ITEM_IN_PAGE, pageIndex));
            final FutureHolder holder = new FutureHolder();
            holder.task = ThreadUtils.getIoPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        //get from local
                        MyHttpResList<MyEmojiItem> ret = getCached(emojiCache, key);
                        long stamp = 0;
                        int source = 0;
                        final ArrayList<MyEmojiItem> resList = copyPage(ret, offset - offset2, itemsPerPage);
                        if (null != ret && resList.size() > 0) {
                            stamp = ret.stamp;
                            //report cache data
                            if (!freshData) {
                                source = 1;
                                // Unlike the comment loaders, cached ids are registered only when
                                // the cached page is actually delivered.
                                for (MyEmojiItem i : resList) {
                                    addUniqueToList(i.resId,key);
                                }
                                if (callback != null) {
                                    ThreadUtils.runOnMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onFinish(resList, 1);
                                        }
                                    });
                                }
                                //check time to update
                                if ((System.currentTimeMillis() - ret.refreshDate) < newRefreshInterval) {
                                    holder.task = null;
                                    return;
                                }
                            }
                        }

                        final long begin = System.currentTimeMillis();
                        final int sourceCopy = source;
                        final long oldstamp = stamp;
                        //get webdata if necessary
                        holder.refreshTask = httpManage.getNewEmojiList(category, offset2, EMOJI_ITEM_IN_PAGE, stamp, new HttpManage.HttpCallback<MyHttpResList<MyEmojiItem>>() {
                            @Override
                            public void onSuccess(MyHttpResList<MyEmojiItem> res) {
                                if (null == res) {
                                    res = new MyHttpResList<MyEmojiItem>();
                                }
                                long duration = System.currentTimeMillis() - begin;
                                Statistics.getInstance().reportDuration("newlist", (int)duration);
                                int source = sourceCopy;
                                ArrayList<MyEmojiItem> abc = null;
                                // A changed stamp with a null list is handled like an unchanged
                                // stamp, and the cached block is reused.
                                if (oldstamp != res.stamp && null != res.resList) {
                                    if (null != res.baseUrl && res.baseUrl.length() > 0) {
                                        for (final MyEmojiItem i : res.resList) {
                                            addUniqueToList(i.resId,key);
                                            // Paths that already contain "http" are treated as
                                            // absolute and left alone, so baseUrl is never
                                            // prepended twice.
                                            if (i.hqImageUrl != null && i.hqImageUrl.length() > 0 && !i.hqImageUrl.contains("http")) {
                                                i.hqImageUrl = (res.baseUrl + i.hqImageUrl);
                                            }
                                            if (i.mdImageUrl != null && i.mdImageUrl.length() > 0 && !i.mdImageUrl.contains("http")) {
                                                i.mdImageUrl = (res.baseUrl + i.mdImageUrl);
                                            }
                                            if (i.ldImageUrl != null && i.ldImageUrl.length() > 0 && !i.ldImageUrl.contains("http")) {
                                                i.ldImageUrl = (res.baseUrl + i.ldImageUrl);
                                            }
                                            // webp paths of 32 characters or fewer are left as
                                            // received.
                                            if (i.webpUrl != null && i.webpUrl.length() > 32 && !i.webpUrl.contains("http")) {
                                                i.webpUrl = (res.baseUrl + i.webpUrl);
                                            }

                                            if (i.webpPreviewUrl != null && i.webpPreviewUrl.length() > 32 && !i.webpPreviewUrl.contains("http")) {
                                                i.webpPreviewUrl = (res.baseUrl + i.webpPreviewUrl);
                                            }
                                        }
                                    }
                                } else {
                                    res = ret;
                                }
                                if (source < 1 || freshData) {
                                    abc = copyPage(res, offset - offset2, itemsPerPage);
                                    final ArrayList<MyEmojiItem> abcCopy = abc;

                                    final int sourceCopy = source;
                                    if (callback != null) {
                                        ThreadUtils.runOnMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                callback.onFinish(abcCopy, sourceCopy + 1);
                                            }
                                        });
                                    }
                                }
                                res.refreshDate = System.currentTimeMillis();
                                //fetch end
                                emojiCache.put(key, res);
                            }

                            @Override
                            public void onFailed(final HttpManage.eTYNetworkStatus status, final Exception ex2) {
                                Statistics.getInstance().reportFailure("newlist", getStatusMessage(status));
                                final int retryCopy = sourceCopy + 1;
                                if (callback != null) {
                                    ThreadUtils.runOnMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onFailed(status, ex2, retryCopy);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onProgress(String string, long downloaded, long total) {
                            }
                        });
                    } catch (final Exception ex1) {
                        ex1.printStackTrace();
                    }
                }
            });
            return holder;
        } catch (final Exception ex1) {
            ex1.printStackTrace();
            if (callback != null) {
                ThreadUtils.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailed(HttpManage.eTYNetworkStatus.Fail, ex1, 1);
                    }
                });
            }
            return null;
        }
    }

    public Object loadEmojiCategories(final LoadCallback<List<String>> callback) {
        // Keyed per accountId. getTemplateCategories reads this same key.
        final String key = toValidCacheKey(String.format("emojitemplate%sallcatagories", accountId));
        final FutureHolder holder = new FutureHolder();
        holder.task = ThreadUtils.getIoPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    //get cache first
                    MyHttpResList<String> ret = getCached(stringCache, key);
                    // Cached categories are delivered first. onFinish can therefore fire twice:
                    // once from cache and once more when the network list differs.
                    if (null != ret) {
                        final long stamp = ret.stamp;
                        final List<String> resList = ret.resList;
                        //report cache data to client
                        if (ret.resList != null && ret.resList.size() > 0 && callback != null) {
                            ThreadUtils.runOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFinish(resList, 1);
                                }
                            });
                        }
                    }
                    //get from network to update
                    final long begin = System.currentTimeMillis();
                    holder.refreshTask = httpManage.getTemplateCategories(new HttpManage.HttpCallback<List<String>>() {
                        @Override
                        public void onSuccess(List<String> res) {
                            long duration = System.currentTimeMillis() - begin;
                            Statistics.getInstance().reportDuration("emojitemplate.catalist", (int)duration);
                            boolean changed = false;
                            // A null or empty network list leaves both the cache and the callback
                            // untouched, so cached categories are kept.
                            if (res != null && res.size() > 0) {
                                if (ret != null && ret.resList != null && ret.resList.size() > 0) {
                                    if (res.size() != ret.resList.size()) {
                                        //not equal
                                        changed = true;
                                    } else {
                                        //size is same, but contains different items?
                                        for (String s : ret.resList) {
                                            // The lists are compared as sets in both directions. A
                                            // change in order alone does not count as a change,
                                            // and then nothing is cached or sent to the callback.
                                            if (res.indexOf(s) < 0) {
                                                changed = true;
                                                break;
                                            }
                                        }
                                        //further
                                        if (!changed) {
                                            for (String s : res) {
                                                if (ret.resList.indexOf(s) < 0) {
                                                    changed = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    if (null == res || res.size() <= 0) {
                                        changed = false;
                                    } else {
                                        changed = true;
                                    }
                                }
                                if (changed) {
                                    // The cache gets its own copy of the list and no stamp is set
                                    // on it. The callback receives the network list itself.
                                    MyHttpResList<String> obj = new MyHttpResList<String>();
                                    if (res != null && res.size() > 0) {
                                        obj.resList = new ArrayList<String>();
                                        obj.resList.addAll(res);
                                    }
                                    //update cache
                                    stringCache.put(key, obj);
                                    if (null != callback) {
                                        ThreadUtils.runOnMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                callback.onFinish(res, 1);
                                            }
                                        });
                                    }
                                }
                            }
                            // refreshTask is cleared when the request finishes, whether it
                            // succeeded or failed.
                            holder.refreshTask= null;
                        }

                        @Override
                        public void onFailed(HttpManage.eTYNetworkStatus status, Exception ex2) {
                            Statistics.getInstance().reportFailure("emojitemplate.catalist", getStatusMessage(status));
                            holder.refreshTask= null;
                            Log.d(TAG, "onFailed: get catagories, status:" + status, ex2);
                        }

                        @Override
                        public void onProgress(String str, long downloadedBlocks, long totalBlocks) {
                        }
                    });
                    //end network listener
                } catch (final Exception ex1) {
                    ex1.printStackTrace();
                }
            }
        });
        return holder;
    }

    public Object loadEmojiTemplateCategories(final LoadCallback<List<String>> callback) {
        // Same flow as loadEmojiCategories, but with its own key and request.
        final String key = toValidCacheKey(String.format("emojizbtemplate%sallcatagories", accountId));
        final FutureHolder holder = new FutureHolder();
        holder.task = ThreadUtils.getIoPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    //get cache first
                    final MyHttpResList<String> ret = getCached(stringCache, key);
                    if (null != ret) {
                        final List<String> resList = ret.resList;
                        //report cache data to client
                        if (ret.resList != null && ret.resList.size() > 0 && callback != null) {
                            ThreadUtils.runOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFinish(resList, 1);
                                }
                            });
                        }
                    }
                    //get from network to update
                    final long begin = System.currentTimeMillis();
                    holder.refreshTask = httpManage.getZbTemplateCategories(new HttpManage.HttpCallback<List<String>>() {
                        @Override
                        public void onSuccess(List<String> res) {
                            long duration = System.currentTimeMillis() - begin;
                            Statistics.getInstance().reportDuration("emojizbtemplate.catalist", (int) duration);
                            boolean changed = false;
                            if (res != null && res.size() > 0) {
                                if (ret != null && ret.resList != null && ret.resList.size() > 0) {
                                    if (res.size() != ret.resList.size()) {
                                        //not equal
                                        changed = true;
                                    } else {
                                        //size is same, but contains different items?
                                        for (String s : ret.resList) {
                                            if (res.indexOf(s) < 0) {
                                                changed = true;
                                                break;
                                            }
                                        }
                                        //further
                                        if (!changed) {
                                            for (String s : res) {
                                                if (ret.resList.indexOf(s) < 0) {
                                                    changed = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    if (null == res || res.size() <= 0) {
                                        changed = false;
                                    } else {
                                        changed = true;
                                    }
                                }
                                if (changed) {
                                    MyHttpResList<String> obj = new MyHttpResList<String>();
                                    if (res != null && res.size() > 0) {
                                        obj.resList = new ArrayList<String>();
                                        obj.resList.addAll(res);
                                    }
                                    //update cache
                                    stringCache.put(key, obj);
                                    if (null != callback) {
                                        ThreadUtils.runOnMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                callback.onFinish(res, 1);
                                            }
                                        });
                                    }
                                }
                            }
                            holder.refreshTask= null;
                        }

                        @Override
                        public void onFailed(HttpManage.eTYNetworkStatus status, Exception ex2) {
                            Statistics.getInstance().reportFailure("emojizbtemplate.catalist", getStatusMessage(status));
                            holder.refreshTask= null;
                            Log.d(TAG, "onFailed: get catagories, status:" + status, ex2);
                        }

                        @Override
                        public void onProgress(String str, long downloadedBlocks, long totalBlocks) {
                        }
                    });
                    //end network listener
                } catch (final Exception ex1) {
                    ex1.printStackTrace();
                }
            }
        });
        return holder;
    }

    /**
     * Reads only the cache, on the calling thread. A null result stands for both a missing list
     * and an empty one.
     */
    public List<String> getEmojiCategories(){
        final String key = toValidCacheKey(String.format("emoji%sallcatagories", accountId));
        MyHttpResList<String> ret = getCached(stringCache, key);
        return ret != null && ret.resList != null && ret.resList.size() > 0? ret.resList: null;
    }

    /**
     * Same cache-only read as getEmojiCategories, under the sticker key.
     */
    public List<String> getStickerCategories(){
        final String key = toValidCacheKey(String.format("emojisticker%sallcatagories", accountId));
        MyHttpResList<String> ret = getCached(stringCache, key);
        return ret != null && ret.resList != null && ret.resList.size() > 0? ret.resList: null;
    }

    /**
     * Reads the key that loadEmojiCategories writes.
     */
    public List<String> getTemplateCategories(){
        final String key = toValidCacheKey(String.format("emojitemplate%sallcatagories", accountId));
        MyHttpResList<String> ret = getCached(stringCache, key);
        return ret != null && ret.resList != null && ret.resList.size() > 0? ret.resList: null;
    }

}

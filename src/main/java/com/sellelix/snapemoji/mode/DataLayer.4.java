package com.sellelix.snapemoji.mode;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import com.sellelix.snapemoji.data.MyEmojiFeatureItem;
import com.sellelix.snapemoji.data.MyEmojiItem;
import com.sellelix.snapemoji.data.MyEmojiPageCache;
import com.sellelix.snapemoji.data.MyEmojiTemplateFeautureReturn;
import com.sellelix.snapemoji.data.MyEmojiTemplateSearchResult;
import com.sellelix.snapemoji.data.MyHttpResList;
import com.sellelix.snapemoji.data.MyHttpReturnValue;
import com.sellelix.snapemoji.data.MyStickerFeautureItem;
import com.sellelix.snapemoji.data.MyStickerItem;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.network.HttpManage.HttpCallback;
import com.sellelix.snapemoji.network.HttpManage.eTYNetworkStatus;
import com.sellelix.snapemoji.utils.ThreadUtils;
import com.vincentbrison.openlibraries.android.dualcache.DualCache;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Loads emoji, feature and sticker lists from DualCache and the network on the IO pool, posts most
 * results to the main thread, and writes fresh lists back to cache. Most load methods return a
 * FutureHolder as Object, or null if setup failed.
 */
public class DataLayer {
    Context context;
    public int hotRefreshInterval;
    public int newRefreshInterval;

    DualCache<MyEmojiPageCache> pageCache;
    DualCache<MyHttpResList<MyEmojiItem>> emojiCache;
    DualCache<MyHttpResList<MyStickerItem>> stickerCache;
    DualCache<MyHttpResList<MyStickerFeautureItem>> stickerCache2;
    DualCache<ArrayList<String>> listCache;
    DualCache<MyHttpResList<MyEmojiTemplateFeautureReturn>> templateFeatureCache;
    DualCache<MyEmojiTemplateSearchResult> searchCache;
    HttpManage httpManage;
    final String cacheKey;

    private String accountId;


    public interface StringListener {
        void onValue(String value);
    }

    public interface StringPairListener {
        void onValues(String first, String second);
    }

    public interface CompletionListener {
        void onResult();

        void onResult(String value);
    }

    /**
     * task is the IO-pool job and refreshTask the network request it starts. task is set to null
     * once work moves to the network or ends early.
     */
    class FutureHolder {
        public Future task;
        public Future refreshTask;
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

    /**
     * order is 1 for a first delivery; sticker loads pass 2 for a network result or failure that
     * follows an already delivered cached page.
     */
    public interface LoadCallback<T>{
        void onFinish(T result,int order);
        void onFailed(eTYNetworkStatus status, Exception e, int order);
        void onProgress(String key, long c, long d, int order);
    }

    /**
     * result may be left null for an empty page; size() then returns 0.
     */
    public static class PageResult<T> {
        public int page;
        public List<T> result;
        public long laststampe;
        public PageResult(int page, long stamp){
            this.page = page;
            this.laststampe = stamp;
        }
        public int size(){
            return result !=null? result.size():0;
        }
    }

    public Object loadFeatureList(final LoadCallback<PageResult<MyEmojiFeatureItem>> callback){
        final FutureHolder holder = new FutureHolder();
        // This key must match the one in loadFeatureRange so both read the same per-account page
        // cache.
        final String key = toValidCacheKey(String.format("emojifeaturelist2%s",accountId));
        holder.task = ThreadUtils.getIoPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    final MyEmojiPageCache<MyEmojiFeatureItem> cache = loadPageCache(key);
                    final long start = System.currentTimeMillis();
                    // Without a cached page the stamp sent is 0.
                    long stamp = cache!=null?cache.laststamp:0;
                     // The cache read is done; from here the holder tracks the network request
                     // through refreshTask.
                     holder.task = null;

                    holder.refreshTask = httpManage.getFeatureList(accountId, stamp, new HttpCallback<MyHttpResList<MyEmojiFeatureItem>>() {
                        @Override
                        public void onFailure(eTYNetworkStatus status, Exception e) {
                            Statistics.getInstance().reportListNetworkError("featurelist", getStatusMessage(status));
                            if (callback !=null) {
                                ThreadUtils.runOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onFailed(status,e,1);
                                    }
                                },0);
                            }
                        }

                        @Override
                        public void onProgress(String url, long downloaded, long size) {

                        }

                        @Override
                        public void onSuccess(MyHttpResList<MyEmojiFeatureItem> value) {
                            final long time = System.currentTimeMillis();
                            final long interval = time-start;
                            Statistics.getInstance().reportListDownloadTime("featurelist", (int) interval);
                            if (value !=null && value.resList !=null && value.resList.size()>=1){
                                prependBaseUrl(value);
                                for (MyEmojiItem ev:value.resList){
                                    // Registers this list's key under each item id, the index
                                    // updateLikeCount reads to find every cached list holding that
                                    // item.
                                    addUniqueToList(ev.resId,key);
                                }
                                MyEmojiPageCache<MyEmojiFeatureItem> c = cache;

                                // laststamp becomes the server's stamp, which the next
                                // loadFeatureList call sends.
                                c.laststamp = value.stamp;
                                c.cachedPages.add(0,value);
                                // Only the newest getSpanCount() pages are kept: the fresh page
                                // goes to the head and the oldest page at the tail is dropped.
                                if (c.cachedPages.size() > getSpanCount())
                                    c.cachedPages.remove(c.cachedPages.size()-1);
                                final PageResult<MyEmojiFeatureItem> result = new PageResult<MyEmojiFeatureItem>(0,value.stamp);
                                result.result = new ArrayList<MyEmojiFeatureItem>(value.resList);
                                if (callback !=null) {
                                    ThreadUtils.runOnMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onFinish(result,1);
                                        }
                                    },0);
                                }
                                // The page is posted to the callback before it is written to
                                // pageCache.
                                pageCache.put(key,c);
                            } else{
                                // An empty reply still completes with an empty page that carries
                                // the server's stamp, or 0 for a null reply; size() reports 0 for
                                // it.
                                final long since =value !=null?value.stamp:0;

                                if (callback !=null) {
                                    ThreadUtils.runOnMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onFinish(new PageResult<MyEmojiFeatureItem>(0,since), 1);
                                        }
                                    }, 0);
                                }
                            }
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                    if (callback!=null){
                        // This failure path calls the callback directly on the IO thread, not
                        // through runOnMain.
                        callback.onFailed(eTYNetworkStatus.Fail,e,1);
                    }
                }
            }
        });
        return holder;
    }

    /**
     * Looks up a neighbouring page in the feature cache, whose pages run newest first because
     * loadFeatureList inserts at index 0. since wins over max when both are positive. Null means
     * there is no usable neighbour and sends the caller to the network.
     */
    PageResult<MyEmojiFeatureItem> findCachedPage(int page, final long since,final  long max, MyEmojiPageCache<MyEmojiFeatureItem> value) {
            if (value !=null && value.cachedPages !=null && value.cachedPages.size()>0){
                if (since >0){
                    // i is incremented before the match test, so on a hit it already points one
                    // past the match. For stamps [30, 20, 10] and since 20, i is 2 and the page
                    // stamped 10 is returned; a match on the last page yields null.
                    int i = 0;
                    boolean found = false;
                    for (MyHttpResList<MyEmojiFeatureItem> item :value.cachedPages){
                        i++;
                        if (item.stamp == since){
                            found = true;
                            break;
                        }
                    }
                    if (found){
                        // the page right after the one with the given stamp
                        if (i<value.cachedPages.size()) {

                                final MyHttpResList<MyEmojiFeatureItem> list = value.cachedPages.get(i);
                                final PageResult<MyEmojiFeatureItem> result = new PageResult<MyEmojiFeatureItem>(page, list.stamp);
                                result.result = new ArrayList<MyEmojiFeatureItem>(list.resList);

                            return result;
                        }
                    }
                    return null;
                }else if (max >0){
                    // Here i is incremented after the test, so it is the match's own index. For
                    // max 20 in [30, 20, 10], i is 1 and the page stamped 30 at index 0 is
                    // returned; a match at index 0 yields null.
                    int i = 0;
                    boolean found= false;
                    for (MyHttpResList<MyEmojiFeatureItem> item :value.cachedPages){
                        if (item.stamp == max){
                            found = true;
                            break;
                        }
                        i++;
                    }
                    if (found){
                        // the page right before the one with the given stamp
                        if (i-1 >-1) {
                            final MyHttpResList<MyEmojiFeatureItem> list = value.cachedPages.get(i-1);
                            final PageResult<MyEmojiFeatureItem> result = new PageResult<MyEmojiFeatureItem>(page, list.stamp);
                            result.result = new ArrayList<MyEmojiFeatureItem>(list.resList);
                                return result;
                            }
                        }
                    }
                }
            return null;
        }

    public Object loadFeatureRange(final int page,final  long since, final long max, final LoadCallback<PageResult<MyEmojiFeatureItem>> callback){
        final FutureHolder task = new FutureHolder();
        final String key = toValidCacheKey(String.format("emojifeaturelist2%s",accountId));
        task.task = ThreadUtils.getIoPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    final MyEmojiPageCache<MyEmojiFeatureItem> cache = loadPageCache(key);
                    // A cached neighbour is served without any network request.
                    final PageResult<MyEmojiFeatureItem> result = findCachedPage(page,since,max,cache);
                    if (result!=null){
                        if (callback!=null) {
                            ThreadUtils.runOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFinish(result, 1);
                                }
                            });
                        }
                        return;
                    }
                    final long start = System.currentTimeMillis();
                    task.task = null;
                    task.refreshTask = httpManage.getFeatureListPage(accountId, since,max ,new HttpCallback<MyHttpResList<MyEmojiFeatureItem>>() {
                        @Override
                        public void onFailure(eTYNetworkStatus status, Exception e) {
                            Statistics.getInstance().reportListNetworkError("featurelist", getStatusMessage(status));
                            if (callback !=null) {
                                ThreadUtils.runOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onFailed(status,e,1);
                                    }
                                },0);
                            }
                        }

                        @Override
                        public void onProgress(String url, long downloaded, long size) {
                        }

                        @Override
                        public void onSuccess(MyHttpResList<MyEmojiFeatureItem> value) {
                            final long time = System.currentTimeMillis();
                            final long interval = time-start;
                            Statistics.getInstance().reportListDownloadTime("featurelist",(int) interval);
                            if (value !=null && value.resList!=null && value.resList.size()>=1){
                                prependBaseUrl(value);

                                for (MyEmojiItem ev:value.resList){
                                    addUniqueToList(ev.resId,key);
                                }
                                MyEmojiPageCache<MyEmojiFeatureItem> c = cache;
                                boolean put = false;
                                // An empty cache takes the fetched page as its only page and is
                                // persisted. Below getSpanCount() pages, the page is attached only
                                // where it joins the cached run: at the head when the newest stamp
                                // equals max, at the tail when the oldest stamp equals since.
                                // Otherwise, and whenever the cache is full, it is delivered
                                // without being stored.
                                if (c.cachedPages.size()<1){//in case no cache
                                    c.cachedPages.add(value);
                                    put = true;
                                }else if (c.cachedPages.size() < getSpanCount()){
                                    MyHttpResList top = c.cachedPages.get(0);
                                    if (top.stamp == max){
                                        c.cachedPages.add(0,value);
                                    }else {
                                        MyHttpResList last= c.cachedPages.get(c.cachedPages.size()-1);
                                        if (last.stamp == since){
                                            c.cachedPages.add(value);
                                        }
                                    }
                                }
                                final PageResult<MyEmojiFeatureItem> newpage = new PageResult<MyEmojiFeatureItem>(page,value.stamp);
                                newpage.result = new ArrayList<MyEmojiFeatureItem>(value.resList);
                                if (callback!=null) {
                                    ThreadUtils.runOnMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onFinish(newpage,1);
                                        }
                                    },0);
                                }
                                if (put)
                                    pageCache.put(key,c);
                            }else{
                                if (callback !=null) {
                                    ThreadUtils.runOnMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A range with no items completes with an empty page
                                            // whose stamp is 0.
                                            callback.onFinish(new PageResult<MyEmojiFeatureItem>(page, 0), 1);
                                        }
                                    }, 0);
                                }
                            }
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();

                    if (callback!=null){
                        callback.onFailed(eTYNetworkStatus.Fail,e,1);
                    }
                }
            }
        });
        return task;
    }

    public Object loadHotStickers(final int page, final int itemspage, final boolean forcenetwork, final String category,final LoadCallback<List<MyStickerItem>> callback) throws InvalidParameterException{
        try {
        // Requests are served from shared windows of 50 items. With itemspage 10 and page 7, start
        // is 70, sharedpage 1 and sharedstart 50, so the page is items 20 to 29 of the second
        // window.
        final int start= page*itemspage;
        final int sharedpage = start/50;
        final int sharedstart = sharedpage*50;
        // Requiring itemspage to divide 50 keeps every page inside one window; with 20, page 2
        // would start at 40 and run past item 49. An itemspage of 0 fails here with
        // ArithmeticException. Either exception lands in the outer catch, so the caller gets
        // onFailed with order 1 and a null return rather than a thrown exception.
        if (50%itemspage !=0)
            throw new InvalidParameterException("itemsperpage is wrong,itemspage:" + itemspage);
        //key to collect request go to 1 web page
        final  String key = toValidCacheKey(String.format("MyStickerItem%shotlist%d%d",category!=null?category:"",50,sharedpage));
        final FutureHolder task = new FutureHolder();
        task.task = ThreadUtils.getIoPool().submit(
                new Runnable() {
                    @Override
                    public void run() {
                            try {
                                MyHttpResList<MyStickerItem> value = getCached(stickerCache, key);
                                // 1 once the cached page has been delivered to the callback
                                int delivered = 0;
                                List<MyStickerItem> result = copyPage(value, start - sharedstart, itemspage);
                                long since = 0;
                                // A cached window with no items at this offset counts as a miss:
                                // since stays 0 and nothing is delivered from cache.
                                if (value != null && result.size() > 0) {
                                        since = value.stamp;
                                        // With forcenetwork the cached page is not shown, but its
                                        // stamp is still sent, so a reply with the same stamp
                                        // falls back to the cached list.
                                        if (!forcenetwork) {
                                            if (callback != null) {
                                                delivered = 1;
                                                final List<MyStickerItem> myresultFinal = result;
                                                ThreadUtils.runOnMain(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        callback.onFinish(myresultFinal, 1);
                                                    }
                                                }, 0);
                                            }

                                            // hotRefreshInterval is in milliseconds and is
                                            // compared with the age of the cached window. Within
                                            // it, the request ends after the cached delivery with
                                            // no network call, and task is cleared.
                                            if ((System.currentTimeMillis() - value.refreshDate) < hotRefreshInterval) {
                                                task.task = null;
                                                return;
                                            }
                                        }
                                }
                                final long stamp = since;
                                final MyHttpResList<MyStickerItem> myValueFinal = value;
                                final long startTime = System.currentTimeMillis();
                                final int isvalid = delivered;
                                task.refreshTask = httpManage.getHotStickers(category, sharedstart, 50, since, new HttpCallback<MyHttpResList<MyStickerItem>>() {
                                    @Override
                                    public void onFailure(eTYNetworkStatus status, Exception e) {
                                        Statistics.getInstance().reportListNetworkError("mystickerhotlist", getStatusMessage(status));
                                        if (callback != null) {
                                            ThreadUtils.runOnMain(new Runnable() {
                                                @Override
                                                public void run() {
                                                    callback.onFailed(status, e, isvalid + 1);
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onProgress(String url, long downloaded, long size) {

                                    }

                                    @Override
                                    public void onSuccess(MyHttpResList<MyStickerItem> value) {
                                        MyHttpResList<MyStickerItem> data = null;
                                        List<MyStickerItem> results = null;
                                        final long time = System.currentTimeMillis();
                                        final long interval = time - startTime;
                                        Statistics.getInstance().reportListDownloadTime("stickerhotlist", (int) interval);
                                        // The cached stamp is sent as since; a reply carrying the
                                        // same stamp keeps the cached list. New data gets baseUrl
                                        // prefixed onto each non-empty imageUrl. Without a baseUrl
                                        // the cached list is kept if it has items, otherwise the
                                        // raw reply is used.
                                        if (stamp != value.stamp && value.resList != null) {
                                            if (value.baseUrl != null && value.baseUrl.length() > 0) {
                                                for (MyStickerItem item : value.resList) {
                                                    if (item.imageUrl != null && item.imageUrl.length() > 0)
                                                        item.imageUrl = value.baseUrl + item.imageUrl;
                                                }
                                                data = value;
                                            } else if (myValueFinal != null && myValueFinal.resList != null && myValueFinal.resList.size() > 0) {
                                                data = myValueFinal;
                                            } else {
                                                data = value;
                                            }
                                        } else {
                                            data = myValueFinal;
                                        }

                                        // If the cached page was already shown, this reply only
                                        // refreshes the cache; a forced network load always
                                        // delivers. The order is 1 when nothing was shown before
                                        // and 2 when this follows a cached delivery.
                                        if (isvalid < 1 || forcenetwork) {
                                            results = copyPage(data, start - sharedstart, itemspage);
                                            if (callback != null) {
                                                final List<MyStickerItem> myresultFinal = results;
                                                ThreadUtils.runOnMain(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        callback.onFinish(myresultFinal, isvalid + 1);
                                                    }
                                                });
                                            }
                                        }
                                        // Stamping refreshDate on save restarts the refresh
                                        // window, so cached reads within it skip the network.
                                        data.refreshDate = System.currentTimeMillis();
                                        stickerCache.put(key, data);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            }
                    }
        );
        return task;
    } catch (Exception ev){
        ev.printStackTrace();
        final Exception e = ev;
        if (callback!=null) {
            ThreadUtils.runOnMain(new Runnable() {
                @Override
                public void run() {
                    callback.onFailed(eTYNetworkStatus.Fail, e, 1);
                }
            });
        }
        return null;
    }

    }

    public Object loadNewStickers(final int page, final int itemspage, final String category,final boolean forcenetwork,final LoadCallback<List<MyStickerItem>> callback){
        try {
            final int start= page*itemspage;
            final int sharedpage = start/50;
            final int sharedstart = sharedpage*50;
            if (50%itemspage !=0)
                throw new InvalidParameterException("itemsperpage is wrong,itemspage:" + itemspage);
            //key to collect request go to 1 web page
            final  String key = toValidCacheKey(String.format("mysticker%snewlist%d%d",category!=null?category:"",50,sharedpage));
            final FutureHolder task = new FutureHolder();
            task.task = ThreadUtils.getIoPool().submit(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                MyHttpResList<MyStickerItem> value = getCached(stickerCache, key);
                                long since = 0;
                                // 1 once the cached page has been served without forcing the network
                                int delivered = 0;
                                List<MyStickerItem> result = copyPage(value,start - sharedstart, itemspage);
                                if (value!=null && result.size()>0){
                                        since = value.stamp;
                                        if (!forcenetwork) {
                                            delivered = 1;
                                            if (callback != null) {
                                                final List<MyStickerItem> myresultFinal = result;
                                                ThreadUtils.runOnMain(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        callback.onFinish(myresultFinal, 1);
                                                    }
                                                });
                                            }

                                            // Within newRefreshInterval milliseconds of the last
                                            // save, the cached page is all the caller gets and no
                                            // request is made.
                                            if ((System.currentTimeMillis()-value.refreshDate)<newRefreshInterval) {
                                                task.task =null;
                                                return;
                                            }
                                        }
                                }
                                final long stamp = since;
                                final MyHttpResList<MyStickerItem> myValueFinal = value;
                                final long startTime = System.currentTimeMillis();
                                final int isvalid = delivered;
                                task.refreshTask = httpManage.getNewStickers(category, sharedstart, 50,since, new HttpCallback<MyHttpResList<MyStickerItem>>() {
                                    @Override
                                    public void onFailure(eTYNetworkStatus status, Exception e) {
                                        Statistics.getInstance().reportListNetworkError("mystickernewlist", getStatusMessage(status));
                                        if (callback !=null) {
                                            ThreadUtils.runOnMain(new Runnable() {
                                                @Override
                                                public void run() {
                                                    callback.onFailed(status,e,isvalid+1);
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onProgress(String url, long downloaded, long size) {

                                    }

                                    @Override
                                    public void onSuccess(MyHttpResList<MyStickerItem> value) {
                                        MyHttpResList<MyStickerItem> data =null;
                                        List<MyStickerItem> results = null;
                                        final long time = System.currentTimeMillis();
                                        final long interval = time-startTime;
                                        Statistics.getInstance().reportListDownloadTime("mystickernewlist",(int) interval);
                                        // Same stamp rule as the hot list. Image URLs already
                                        // containing "http" are left as they are, so a URL that
                                        // already carries a base is not prefixed twice.
                                        if (stamp != value.stamp && value.resList != null) {
                                            if (value.baseUrl !=null && value.baseUrl.length()>0){
                                                for (MyStickerItem item:value.resList){
                                                    if (item.imageUrl!=null &&item.imageUrl.length()>0
                                                            && !item.imageUrl.contains("http"))
                                                        item.imageUrl = value.baseUrl + item.imageUrl;
                                                }
                                            }
                                            data = value;
                                        }else {
                                            data = myValueFinal;
                                        }

                                        // Delivered only when no cached page was served or the
                                        // network was forced; order 2 marks a result that follows
                                        // a cached one.
                                        if (isvalid < 1||forcenetwork) {
                                            results = copyPage(data, start - sharedstart, itemspage);
                                            if (callback != null) {
                                                final List<MyStickerItem> myresultFinal = results;
                                                ThreadUtils.runOnMain(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        callback.onFinish(myresultFinal, isvalid+1);
                                                    }
                                                });
                                            }
                                        }
                                        data.refreshDate = System.currentTimeMillis();
                                        // Stamping refreshDate on save restarts the
                                        // newRefreshInterval window for this category and window.
                                        stickerCache.put(key, data);
                                    }
                                });
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
            );
            return task;
        }catch (Exception ev){
            ev.printStackTrace();
            final Exception e = ev;
            if (callback!=null) {
                ThreadUtils.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailed(eTYNetworkStatus.Fail, e, 1);
                    }
                });
            }
            return null;
        }

    }

    public class CacheRecord{
        public String key;
        public String path;
        public String label;
        public boolean enabled;
    }


    public void setEmojiLiked(final MyEmojiItem emoji,final boolean value, final LoadCallback<Integer> callback){
        ThreadUtils.getIoPool().execute(new Runnable() {
            @Override
            public void run() {
            try {
                MyHttpResList<MyEmojiItem> obj = getCached(emojiCache,"emojiuserlikelist");
                if (obj==null)
                    obj = new MyHttpResList<MyEmojiItem>();
                if (obj.resList==null)
                    obj.resList = new ArrayList<>();
                int index = -1;
                for (int i=0;i<obj.resList.size();i++){
                    MyEmojiItem current = obj.resList.get(i);
                    if (current!=null && current.resId.equals(emoji.resId)){
                        index = i;
                        break;
                    }
                }
                if (index!=-1){
                    MyEmojiItem item = obj.resList.remove(index);
                }
                // Liking moves the emoji to the front of the local liked list and adds 1 only if
                // it was not already there. Unliking drops it and subtracts 1 only if it was
                // present. Repeating the same call leaves the count unchanged.
                if (value){
                    if (index==-1)
                        emoji.likeCount +=1;
                    obj.resList.add(0,emoji);
                }else{
                    if (index!=-1)
                        emoji.likeCount -=1;
                }
                emojiCache.put("emojiuserlikelist",obj);
                // The liked list was just saved, so it is excluded here; every other cached list
                // holding this id gets the local count.
                updateLikeCount(emoji.resId, "emojiuserlikelist", emoji.likeCount);
                     {
                        // Receivers get the id under "resid" and the new state under "value";
                        // LocalBroadcastManager keeps the event inside this process.
                        Intent intent = new Intent("RES_LIKE_CHANGE_EVENT");
                        intent.putExtra("resid", emoji.resId);
                        intent.putExtra("value", value);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }catch (Exception e ){
                    e.printStackTrace();
                }
               // The server request is sent even if the local update above threw.
               httpManage.setLike(emoji.resId, value, new HttpCallback<MyHttpReturnValue<Integer>>() {
                    @Override
                    public void onFailure(eTYNetworkStatus status, Exception e) {
                         if (callback!=null)
                             callback.onFailed(status,e,1);
                    }

                    @Override
                    public void onProgress(String url, long downloaded, long size) {

                    }

                    @Override
                    public void onSuccess(MyHttpReturnValue<Integer> myHttpReturnValue) {
                         // Only statuscode 1 counts as success. The server's count then overwrites
                         // every cached list, the liked list included, since exclude is null.
                         // These callbacks are not posted through runOnMain.
                         if (myHttpReturnValue!=null && myHttpReturnValue.statuscode==1){
                             int newvalue = myHttpReturnValue.value;
                             updateLikeCount(emoji.resId, null, newvalue);
                             if (callback!=null) {
                                 callback.onFinish(myHttpReturnValue.value, 1);
                             }
                         }else{
                             if (callback!=null)
                                 callback.onFailed(eTYNetworkStatus.Fail,new Exception(myHttpReturnValue!=null?myHttpReturnValue.statusdesc:null),1);
                         }
                    }

                });

            }
        });

    }

    /**
     * Sets the like count of resId in every cached emoji list recorded for that id, except the
     * list named by exclude; a null exclude matches no key, so all lists are updated. A list is
     * saved only when a count changed, and a failure on one list does not stop the rest.
     */
    void updateLikeCount(String resId, String exclude, int newvalue ) {
        try {
            ArrayList<String> emojiids = getCached(listCache, toValidCacheKey(resId));

            if (emojiids != null) {
                synchronized (emojiids) {
                    for (String key : emojiids) {
                        if (!key.equals(exclude)) {
                            try {
                                MyHttpResList<MyEmojiItem> list = getCached(emojiCache, key);
                                boolean update = false;
                                if (list != null && list.resList != null) {
                                    // only the first item with this id is checked
                                    for (MyEmojiItem ev : list.resList) {
                                        if (ev.resId.equals(resId)) {
                                            if (ev.likeCount != newvalue) {
                                                ev.likeCount = newvalue;
                                                update = true;
                                            }
                                            break;
                                        }
                                    }
                                    if (update)
                                        emojiCache.put(key, list);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }catch (Exception e ){
            e.printStackTrace();
        }
    }

    /**
     * Returns the Future itself, not a FutureHolder. A missing cache entry delivers an empty list
     * rather than null, and each liked id is registered again under the liked list's key.
     */
    public Object loadUserLikedEmojis(final LoadCallback<List<MyEmojiItem>> callback){
        return ThreadUtils.getIoPool().submit(new Runnable() {
            @Override
            public void run() {
                MyHttpResList<MyEmojiItem> obj = getCached(emojiCache,"emojiuserlikelist");
                if (obj==null)
                    obj = new MyHttpResList<MyEmojiItem>();
                if (obj.resList==null)
                    obj.resList = new ArrayList<>();
                for (MyEmojiItem ev:obj.resList){
                    DataLayer.this.addUniqueToList(ev.resId,"emojiuserlikelist");
                }
                if (callback!=null){
                    final List<MyEmojiItem> resList = obj.resList;
                    ThreadUtils.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFinish(resList,1);
                        }
                    }, 0);
                }
            }
        });

    }



}

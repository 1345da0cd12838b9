package com.sellelix.snapemoji.mode;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import com.sellelix.snapemoji.data.MyCommentItem;
import com.sellelix.snapemoji.data.MyCommentNoticeItem;
import com.sellelix.snapemoji.data.MyEmojiItem;
import com.sellelix.snapemoji.data.MyEmojiPageCache;
import com.sellelix.snapemoji.data.MyEmojiTemplateFeautureReturn;
import com.sellelix.snapemoji.data.MyEmojiTemplateSearchResult;
import com.sellelix.snapemoji.data.MyEmojiZBTemplate;
import com.sellelix.snapemoji.data.MyHttpResList;
import com.sellelix.snapemoji.data.MyHttpReturnValue;
import com.sellelix.snapemoji.data.MyStickerFeautureItem;
import com.sellelix.snapemoji.data.TYJsonStatusRes;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.network.HttpManage.eTYNetworkStatus;
import com.sellelix.snapemoji.utils.ThreadUtils;
import com.vincentbrison.openlibraries.android.dualcache.DualCache;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class DataLayer {
    private static final String TAG = "MyDataLayer";
    /**
     * Size of the blocks requested from the server and cached; page sizes must divide it.
     */
    private static final int MAXITEMSPERPAGE = 50;

    private static final String zbtemplatednewlistkey = "emojizbtemplatenewlist";
    private static final String emojicommentuserlikekey = "emojicommentuserlikelist";
    private static final String emojicommentlistkey = "feature%snewcommentlist%d%d";
    private static final String featurecommentnoticekey = "featurecommentnoticelist";

    HttpManage httpManage;
    DualCache<MyHttpResList<MyEmojiZBTemplate>> zbTemplateCache;
    DualCache<MyHttpResList<MyStickerFeautureItem>> stickerCache2;
    DualCache<MyHttpResList<MyEmojiTemplateFeautureReturn>> templateFeatureCache;
    DualCache<MyHttpResList<MyEmojiItem>> emojiCache;
    DualCache<MyHttpResList<MyCommentItem>> commentCache;
    DualCache<MyHttpResList<MyCommentNoticeItem>> commentNoticeCache;
    DualCache<ArrayList<String>> listCache;
    DualCache<MyEmojiPageCache> pageCache;
    DualCache<MyEmojiTemplateSearchResult> searchCache;
    Context context;
    String commentNoticeStampKey;
    private static final String FEATURENEWCOMMENTNOTIFYCOUNTEVENT = "NewFeatureCommentNoticeEvent";

    final String cacheKey;
    /**
     * Milliseconds a cached template block counts as fresh.
     */
    public int newRefreshInterval;
    /**
     * Guards the comment notice cache against overlapping read, merge and write.
     */
    Object lock;

    static class DrawableHolder{
        public Drawable icon;
    }

    /**
     * task is the background job; refreshTask is the network request started from it.
     */
    class FutureHolder{
        public Future task;
        public Future refreshTask;
    }


    public class CacheRecord{
        public String key,label,path;
        public boolean enabled;
    }

    public static class PageResult<T>{
        public PageResult(int page,long stamp){
            this.page = page;
            this.stamp = stamp;
        }
        public int size(){
            return items != null?items.size():0;
        }
        public int page;
        public long stamp;
        public List<T> items;

    }

    public interface LoadCallback<T>
    {
        // the int argument is 1 for the first result and 2 for a network result that follows cached data
        void onFinish(T val,int fromnetwork);
        void onFailed(eTYNetworkStatus status, Exception ex,int fromnetwork);
        void onProgress(String msg,long current,long total,int fromnetwork);
    }
    public interface ResultListener
    {
        void onDone();
        void onMessage(String msg);
    }
    public interface PairCallback
    {
        void onKeyValue(String key,String value);
    }
    public interface StringListener
    {
        void onValue(String v);
    }

    static class TimeRange{
        public TimeRange(long s,long e){
            start = s;
            end = e;
        }
        public long start,end;
    }

    /**
     * Returns a FutureHolder for the background work, or null when the page size is rejected.
     */
    public Object loadZbTemplates(final int page, final int itemsPerPage , final String keyword, final boolean force, final LoadCallback<List<MyEmojiZBTemplate>> listener){
        final FutureHolder holder = new FutureHolder();
        try {
            // Requests are mapped onto fixed 50-item blocks that are fetched and cached whole. For
            // example, page 7 with 10 per page gives offset 70, which is block 1 starting at item
            // 50, and the slice starts 20 items into that block.
            final int offset = page * itemsPerPage;
            final int s2 = offset / MAXITEMSPERPAGE;
            final int offset2 = s2 * MAXITEMSPERPAGE;
            // Because the page size must divide 50, a page never straddles two blocks. A page size
            // of 0 also throws here. In both cases the outer catch reports Fail and the method
            // returns null.
            if (MAXITEMSPERPAGE % itemsPerPage != 0) {
                throw new InvalidParameterException("itemsperpage is wrong,itemspage:" + itemsPerPage);
            }
            // There is one cache entry per keyword and block, and a null keyword shares the entry
            // of an empty keyword.
            final String datakey = toValidCacheKey(String.format("emojizbtemplate%snewlist%d%d",keyword != null?keyword:"",MAXITEMSPERPAGE,s2));

            holder.task = ThreadUtils.getIoPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        MyHttpResList<MyEmojiZBTemplate> list = getCached(zbTemplateCache, datakey);
                        long stamp =0;
                        int delivered = 0;
                        final ArrayList<MyEmojiZBTemplate> list2 = copyPage(list, offset - offset2, itemsPerPage);

                        // The cached stamp is sent only when this slice has cached items, so an
                        // empty slice downloads the whole block again.
                        if(list != null && list2.size()  > 0)
                        {
                            stamp = list.stamp;

                            // With force the cached slice is never delivered, so only the network
                            // result reaches the listener.
                            if(!force){
                                delivered = 1;
                                if(listener != null){
                                    ThreadUtils.runOnMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onFinish(list2, 1);
                                        }
                                    });
                                }

                                // Within newRefreshInterval milliseconds of the last refresh, the
                                // cached slice is the whole answer and no request is sent.
                                if(System.currentTimeMillis() - list.refreshDate < newRefreshInterval){
                                    holder.task =null;
                                    return ;
                                }
                            }

                        }

                        final long currentTimeMillis = System.currentTimeMillis();

                        final long cachedStamp = stamp;
                        final int cacheHit = delivered;
                        holder.refreshTask = httpManage.getZbTemplateList(keyword, offset2, MAXITEMSPERPAGE, stamp, new HttpManage.HttpCallback<MyHttpResList<MyEmojiZBTemplate>>() {
                            @Override
                            public void onFinish(MyHttpResList<MyEmojiZBTemplate> myEmojiItemMyHttpReturnValue) {
                                long elapsed = System.currentTimeMillis() - currentTimeMillis;
                                Statistics.getInstance().reportListDownloadTime(zbtemplatednewlistkey,(int)elapsed);

                                // An unchanged stamp or a missing list means nothing new arrived.
                                // The cached block is reused and saved again with a new
                                // refreshDate.
                                if(cachedStamp != myEmojiItemMyHttpReturnValue.stamp && myEmojiItemMyHttpReturnValue.resList != null) {

                                    if (myEmojiItemMyHttpReturnValue.baseUrl != null && myEmojiItemMyHttpReturnValue.baseUrl.length() > 0) {
                                        for (MyEmojiZBTemplate item : myEmojiItemMyHttpReturnValue.resList) {
                                            // Only relative URLs get the base URL prepended; a URL
                                            // containing "http" is left as is.
                                            if (item.imageUrl != null && item.imageUrl.length() > 0 && !item.imageUrl.contains("http")) {
                                                item.imageUrl = myEmojiItemMyHttpReturnValue.baseUrl + item.imageUrl;
                                            }
                                            if (item.previewUrl != null && item.previewUrl.length() > 0 && !item.previewUrl.contains("http")) {
                                                item.previewUrl = myEmojiItemMyHttpReturnValue.baseUrl + item.previewUrl;

                                            }
                                        }
                                    }

                                }
                                else {
                                    myEmojiItemMyHttpReturnValue = list;
                                }

                                // When the cache already answered, the network result is not
                                // delivered again, but the block is still cached below for the
                                // next load.
                                if(cacheHit < 1 || force) {
                                    final ArrayList<MyEmojiZBTemplate> list3 = copyPage(myEmojiItemMyHttpReturnValue, offset - offset2, itemsPerPage);
                                    if (listener != null) {
                                        ThreadUtils.runOnMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                // This branch runs only when nothing was delivered
                                                // yet, because force keeps cacheHit at 0, so the
                                                // value passed here is 1.
                                                listener.onFinish(list3, cacheHit + 1);
                                            }
                                        });
                                    }
                                }
                                // Every successful response restarts the freshness window, even
                                // when nothing changed.
                                myEmojiItemMyHttpReturnValue.refreshDate = System.currentTimeMillis();
                                zbTemplateCache.put(datakey, myEmojiItemMyHttpReturnValue);


                            }

                            @Override
                            public void onFailed(eTYNetworkStatus status, final Exception ex) {
                                Statistics.getInstance().reportListNetworkError("emojitemplatenewlist",getStatusMessage(status));

                                if(listener != null){
                                    ThreadUtils.runOnMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Reports 2 when cached data was already delivered for
                                            // this load, and 1 otherwise.
                                            listener.onFailed(status,ex,cacheHit + 1);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onProgress(String msg, long current, long total) {

                            }

                        });
                    }
                    catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            });

        }
        catch(final Exception ex) {
            ex.printStackTrace();
            if(listener != null){
                final int fromnetowrk =1;
                ThreadUtils.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailed(eTYNetworkStatus.Fail,ex,fromnetowrk);
                    }
                });
            }
            return null;
        }


        return holder;
    }

    /**
     * Only status code 1 counts as success, and a null response is a failure.
     */
    static boolean isSuccess(TYJsonStatusRes res)
    {
        return (res != null ? (res.statuscode == 1 ? true : false):false);
    }

    /**
     * Answers from the cached liked list only.
     */
    public boolean hasUserLiked(String commentId){
        boolean haslike=false;
        MyHttpResList<MyCommentItem> uerlikelist = getCached(commentCache,emojicommentuserlikekey);
        if(uerlikelist != null){
            for(int i = 0; i < uerlikelist.resList.size(); i++){
                MyCommentItem c = uerlikelist.resList.get(i);
                if(c != null && c.resId.equals(commentId)) {
                    haslike = true;
                    break;
                }
            }
        }

        return haslike;
    }

    /**
     * listCache maps a comment id to the keys of cached comment tables holding it. Each table is
     * written back only if its count actually changed.
     */
    void updateLikeCount(String commentId,int likecount){
        try {
            ArrayList<String> list = getCached(listCache, commentId);
            if(list != null && list.size()  >0){
                for(String key : list){
                    try {
                        // A failure on one key is logged, and the remaining keys are still
                        // updated.
                        MyHttpResList<MyCommentItem> table = getCached(commentCache, key);
                        if (table != null && table.resList != null) {
                            boolean changed = false;

                            for (MyCommentItem item : table.resList) {
                                if (item.resId.equals(commentId)) {
                                    if (item.likeCount != likecount) {
                                        item.likeCount = likecount;
                                        changed = true;
                                    }
                                    // Only the first matching item in each table is updated.
                                    break;
                                }
                            }

                            if (changed) {
                                commentCache.put(key, table);
                            }

                        }
                    }
                    catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * The local liked list and counts are updated first, then the request is sent. A successful
     * response overwrites the local count with the server's.
     */
    public void likeComment(final MyCommentItem comment,final boolean islike){
        ThreadUtils.getIoPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    MyHttpResList<MyCommentItem> table = getCached(commentCache, emojicommentuserlikekey);
                    if (table == null) {
                        table = new MyHttpResList<>();
                    }
                    if (table.resList == null) {
                        table.resList = new ArrayList<>();
                    }

                    int i = -1;
                    // When no match is found the loop leaves i equal to the size, which is reset
                    // to -1 below.
                    for (i = 0; i < table.resList.size(); i++) {
                        MyCommentItem c = table.resList.get(i);
                        if (c != null && c.resId.equals(comment.resId)) {
                            break;
                        }
                    }
                    if (i >= table.resList.size()) {
                        i = -1;
                    }

                    boolean changed = false;
                    if (i != -1) {
                        // Any existing entry is removed, so a like moves the comment to the front
                        // instead of duplicating it.
                        table.resList.remove(i);
                    }

                    if(islike) {
                        // The count changes only on a real transition. Liking an already liked
                        // comment, or unliking one that is not in the list, leaves the count as it
                        // is.
                        if (i == -1) {
                            ++comment.likeCount;
                            changed = true;
                        }
                        table.resList.add(0, comment);
                    }
                    else {
                        if (i != -1) {
                            --comment.likeCount;
                            changed = true;
                        }
                    }
                    // The liked list is written back even when nothing changed.
                    commentCache.put(emojicommentuserlikekey, table);
                    if (changed) {
                        updateLikeCount(comment.resId, (int) comment.likeCount);
                    }
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }



                // The request is sent even if the local update threw.
                httpManage.likeComment(comment.resId, islike, new HttpManage.HttpCallback<MyHttpReturnValue<Integer>>() {
                    @Override
                    public void onFinish(MyHttpReturnValue<Integer> xxMyHttpReturnValue) {
                        // On a failed status the locally adjusted count stays in the cache.
                        if (!isSuccess(xxMyHttpReturnValue)) {
                            Log.e(TAG, "likeComment.onFinish: " + xxMyHttpReturnValue.statusdesc);
                            return;
                        }

                        updateLikeCount(comment.resId, xxMyHttpReturnValue.value);

                        Log.d(TAG, "likeCcomment.onFinish: likeCount= " + String.valueOf(xxMyHttpReturnValue.value));
                    }

                    @Override
                    public void onFailed(eTYNetworkStatus status, Exception ex) {
                        Log.e(TAG, "onFailed: likeComment");
                        if (ex != null) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onProgress(String msg, long current, long total) {

                    }

                });
            }
        });



    }

    /**
     * Results always report 1, since no cached result is delivered first.
     */
    public Object reportComment(final MyCommentItem comment, final LoadCallback<Boolean> listener){
        return httpManage.reportComment(comment, new HttpManage.HttpCallback<Boolean>() {
            @Override
            public void onFinish(final Boolean b) {
                if(listener != null){
                    ThreadUtils.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFinish(b,1);
                        }
                    });
                }
            }

            @Override
            public void onFailed(final eTYNetworkStatus status, final Exception ex) {
                if(listener != null){
                    ThreadUtils.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailed(status,ex,1);
                        }
                    });
                }
            }

            @Override
            public void onProgress(String msg, long current, long total) {

            }
        });
    }

    /**
     * Drops the cached first block of this feature's comment list before the request, whatever its
     * outcome, so the next page 0 load goes to the network. Other blocks stay cached.
     */
    public Object removeComment(final String cId,final String fId, final LoadCallback<Boolean> listener){

        String key = toValidCacheKey(String.format(emojicommentlistkey,fId,MAXITEMSPERPAGE,0));
        commentCache.delete(key);
        return httpManage.removeComment(cId,new HttpManage.HttpCallback<Boolean>() {
            @Override
            public void onFinish(final Boolean b) {
                if(listener != null){
                    ThreadUtils.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFinish(b,1);
                        }
                    });
                }
            }

            @Override
            public void onFailed(final eTYNetworkStatus status, final Exception ex) {
                if(listener != null){
                    ThreadUtils.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailed(status,ex,1);
                        }
                    });
                }
            }

            @Override
            public void onProgress(String msg, long current, long total) {

            }
        });
    }

    /**
     * Asks for the number of notices newer than the stored stamp. A missing or unparsable stamp
     * counts as 0.
     */
    public void refreshCommentNoticeCount(){
        try
        {
            String laststr = AppSettings.getInstance().getConfigValue(commentNoticeStampKey);
            long stamp=0;
            if(!TextUtils.isEmpty(laststr)){
                try {
                    stamp = Long.parseLong(laststr);
                }
                catch(Exception ex1){
                    Log.e(TAG,"parseLong",ex1);
                }
            }

            final long startT = System.currentTimeMillis();
            httpManage.getFeatureCommentNoticeCount(stamp, new HttpManage.HttpCallback<MyHttpReturnValue<Integer>>() {
                @Override
                public void onFinish(MyHttpReturnValue<Integer> integerMyHttpReturnValue) {

                    long elapsed = System.currentTimeMillis() - startT;
                    Statistics.getInstance().reportListDownloadTime("getFeatureCommentNoticeCount",(int)elapsed);
                    if(integerMyHttpReturnValue != null && integerMyHttpReturnValue.value > 0) {

                        // Broadcast only for a positive count, and only inside this process
                        // through LocalBroadcastManager.
                        Intent intent =  new Intent(FEATURENEWCOMMENTNOTIFYCOUNTEVENT);
                        intent.putExtra("count",integerMyHttpReturnValue.value);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }

                @Override
                public void onFailed(eTYNetworkStatus status, Exception ex) {
                    Statistics.getInstance().reportListNetworkError(featurecommentnoticekey,getStatusMessage(status));
                }

                @Override
                public void onProgress(String msg, long current, long total) {

                }
            });
        }
        catch(Exception ex1)
        {
            Log.e(TAG,"refreshFeatureCommentNotice",ex1);
        }
    }

    /**
     * Page 0 merges new notices from the network into the cache, and later pages read only from
     * the cache. Returns the holder, or null when the page size is rejected.
     */
    public Object loadCommentNotices(final int page, final int itemsPerPage ,  final LoadCallback<List<MyCommentNoticeItem>> listener){
        FutureHolder holder = null;

        final int offset = page * itemsPerPage;
        try {
            // Same divisibility rule as the templates, although notices are not split into blocks.
            if (MAXITEMSPERPAGE % itemsPerPage != 0) {
                throw new InvalidParameterException("itemsperpage is wrong,itemspage:" + itemsPerPage);
            }

            // All notice pages share this one cache entry, unlike the per-block template keys. The
            // format call has no arguments.
            final String key = toValidCacheKey(String.format(featurecommentnoticekey));

            holder = new FutureHolder();

            final FutureHolder holderRef = holder;
            holder.task = ThreadUtils.getIoPool().submit(new Runnable() {
                @Override
                public void run() {

                    long stamp =0;
                    try {
                        // The lock makes the stamp read here and the read, merge and write in the
                        // callbacks exclusive, so two overlapping loads cannot overwrite each
                        // other's merge.
                        synchronized (lock){
                            MyHttpResList<MyCommentNoticeItem> table = getCached(commentNoticeCache,key);
                            if(table != null){
                                stamp = table.stamp;
                            }
                            // later pages are served from the cache only
                            if(page > 0){
                                // A missing or empty cache yields an empty list for later pages,
                                // not a failure.
                                if(table !=null && table.resList != null && table.resList.size() >0){
                                    final ArrayList<MyCommentNoticeItem> list = copyPage(table,offset,itemsPerPage);
                                    if(listener != null){
                                        ThreadUtils.runOnMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                listener.onFinish(list,1/*fromnetwork*/);
                                            }
                                        });
                                    }
                                }
                                else {
                                    if(listener != null){
                                        ThreadUtils.runOnMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                listener.onFinish(new ArrayList<MyCommentNoticeItem>(0),1/*fromnetwork*/);
                                            }
                                        });
                                    }
                                }
                                return ;
                            }
                        }


                        final long currentTimeMillis = System.currentTimeMillis();

                        final long cachedStamp = stamp;

                        holderRef.refreshTask = httpManage.getFeatureCommentNotices(stamp, new HttpManage.HttpCallback<MyHttpResList<MyCommentNoticeItem>>(){

                            @Override
                            public void onFinish(MyHttpResList<MyCommentNoticeItem> xxMyHttpResList) {

                                long newstamp  = 0;

                                synchronized (lock){
                                    if(xxMyHttpResList !=null && xxMyHttpResList.stamp != 0){
                                        newstamp = xxMyHttpResList.stamp;

                                    }

                                    long elapsed = System.currentTimeMillis() - currentTimeMillis;
                                    Statistics.getInstance().reportListDownloadTime(featurecommentnoticekey,(int)elapsed);

                                    MyHttpResList<MyCommentNoticeItem> table = getCached(commentNoticeCache,key);

                                    if(table == null){
                                        table = new MyHttpResList<>();
                                    }
                                    if(table.resList == null){
                                        table.resList = new ArrayList<>();
                                    }

                                    // Notices are merged only when the stamp differs, is nonzero
                                    // and the list is nonempty; otherwise the cached table is
                                    // delivered unchanged.
                                    if(cachedStamp != xxMyHttpResList.stamp && xxMyHttpResList.stamp !=0 && xxMyHttpResList.resList != null && xxMyHttpResList.resList.size() > 0){

                                        // merge new notices to the front, skipping ones already cached
                                        for(int i = xxMyHttpResList.resList.size() - 1; i >= 0; i--){
                                            // Walking the server list backwards and inserting each
                                            // item at index 0 keeps the server's order at the
                                            // head. For example, server [A, B] on cached [C] gives
                                            // [B, C], then [A, B, C].
                                            MyCommentNoticeItem item = xxMyHttpResList.resList.get(i);

                                            int j=0;
                                            for(j = 0; j < table.resList.size(); j++){
                                                MyCommentNoticeItem c = table.resList.get(j);
                                                if(c.resId != null && c.resId.equals(item.resId)){
                                                    break;
                                                }
                                            }
                                            // A notice is added only if no cached notice has the
                                            // same resId.
                                            if(j == table.resList.size()) {
                                                table.resList.add(0, item);
                                            }
                                        }

                                        // The stored stamp advances only after a merge.
                                        table.stamp = xxMyHttpResList.stamp;

                                    }

                                    // Page 0 is always delivered from the merged table, even when
                                    // nothing new arrived.
                                    final ArrayList<MyCommentNoticeItem> list = copyPage(table,offset,itemsPerPage);

                                    if(listener != null){
                                        ThreadUtils.runOnMain(new Runnable() {
                                            @Override
                                            public void run() {

                                                listener.onFinish(list, 1);
                                            }
                                        });
                                    }
                                    table.refreshDate = System.currentTimeMillis();
                                    commentNoticeCache.put(key, table);
                                }

                                if(newstamp != 0){
                                    // The stamp is saved after the lock is released, and only when
                                    // the server returned a nonzero one.
                                    AppSettings.getInstance().setConfig("featurecommmentnoticelaststamp",String.format("%d",newstamp));
                                }

                            }

                            @Override
                            public void onFailed(eTYNetworkStatus status, final Exception ex) {

                                    synchronized (lock) {
                                        Statistics.getInstance().reportListNetworkError(featurecommentnoticekey, getStatusMessage(status));
                                        MyHttpResList<MyCommentNoticeItem> table = getCached(commentNoticeCache, key);
                                        // On failure a nonempty cache is delivered as a normal
                                        // finish. onFailed is called only when the cache has
                                        // nothing.
                                        if (table != null && table.resList != null && table.resList.size() > 0) {
                                            final ArrayList<MyCommentNoticeItem> result = copyPage(table, offset, itemsPerPage);

                                            if(listener != null){
                                                ThreadUtils.runOnMain(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        listener.onFinish(result, 1);
                                                    }
                                                });
                                            }
                                            return;
                                        }

                                        if(listener != null){
                                            ThreadUtils.runOnMain(new Runnable() {

                                                @Override
                                                public void run() {
                                                    listener.onFailed(status, ex, 1);
                                                }
                                            });
                                        }
                                    }

                            }

                            @Override
                            public void onProgress(String msg, long current, long total) {

                            }
                        });
                    }
                    catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            });

            return holder;
        }
        catch(final Exception ex) {
            ex.printStackTrace();
            if(listener != null){
                ThreadUtils.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailed(eTYNetworkStatus.Fail,ex,1);
                    }
                });
            }
            holder = null;
        }

        return holder;
    }
}

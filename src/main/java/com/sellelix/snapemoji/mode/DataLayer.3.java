package com.sellelix.snapemoji.mode;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import com.sellelix.snapemoji.data.MyEmojiFeatureItem;
import com.sellelix.snapemoji.data.MyEmojiItem;
import com.sellelix.snapemoji.data.MyEmojiPageCache;
import com.sellelix.snapemoji.data.MyEmojiTemplateFeautureReturn;
import com.sellelix.snapemoji.data.MyEmojiTemplateSearchResult;
import com.sellelix.snapemoji.data.MyHttpResList;
import com.sellelix.snapemoji.data.MyStickerFeautureItem;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.utils.FileUtils;
import com.sellelix.snapemoji.utils.ThreadUtils;
import com.vincentbrison.openlibraries.android.dualcache.Builder;
import com.vincentbrison.openlibraries.android.dualcache.DualCache;
import com.vincentbrison.openlibraries.android.dualcache.SizeOf;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Future;

public class DataLayer {
    public int hotRefreshInterval;

    private StringListener listener;

    final String cacheKey;

    Context context;
    private String accountId;

    public interface PairCallback {
        void onKeyValue(String key, String value);
    }

    public interface ResultListener {
        void onMessage(String message);

        void onDone();
    }

    public interface StringListener
    {
        void onValue(String value);
    }


    HttpManage httpManage;
    /**
     * 图片磁盘缓存上限
     */
    long largeCacheLimit;
    /**
     * 模板特征点缓存
     */
    DualCache<MyHttpResList<MyEmojiTemplateFeautureReturn>> templateFeatureCache;

    /**
     * 模板贴纸特征点缓存
     */
    DualCache<MyHttpResList<MyStickerFeautureItem>> stickerCache2;

    /**
     * 模板搜索结果缓存
     */
    DualCache<MyEmojiTemplateSearchResult> searchCache;

    /**
     * hot缓存生成的结果
     */
    DualCache<MyEmojiPageCache> pageCache;

    DualCache<MyHttpResList<String>> stringListResCache;

    /**
     * The wrapper lets the drawable sit in a RAM-only cache held by reference.
     */
    static class DrawableHolder {
        public Drawable icon;
    }

    /**
     * 字符串数组缓存，用于数组缓存
     */
    DualCache<ArrayList<String>> listCache;
    /**
     * drawable缓存，只支持ram缓存
     */
    DualCache<DrawableHolder> drawableCache;

    /**
     * 此类需要在初始化后才能使用
     *
     * @param activity
     */
    public void setup(Activity activity) {
        // context is assigned first because the periodic cleanup started in initImageDiskCache
        // reads this.context to find the images directory.
        this.context = activity;
        initCaches();
        initTemplateCaches();
        initZbTemplateCaches();
        initDrawableCache();

        openKeywordDb();
        initImageDiskCache();

        // The HTTP client is initialized before onLoggedIn and before any load method uses
        // httpManage.
        httpManage = HttpManage.getInstance();
        httpManage.init(activity, null);
        onLoggedIn();
    }

    public boolean isStaleTempFile(File file) {
        try {
            // Files that do not end in ".tmp" give true. For ".tmp" files the result comes from
            // comparing lastModified with one hour ago. Any exception gives false.
            if (file.getName().endsWith(".tmp")) {
                long mk = file.lastModified();
                Date dateList = new Date(mk);

                //不考虑夏令时，这个肯定够了
                Calendar calendar = Calendar.getInstance();
                // Subtracting one hour is done on a Calendar, so DST shifts are ignored, as the
                // comment notes.
                calendar.add(Calendar.HOUR, -1);
                Date date = calendar.getTime();
                if (dateList.compareTo(date) == 1) {
                    return true;
                }
                return false;
            }
            return true;
        } catch (Exception d) {
            d.printStackTrace();
        }
        return false;
    }

    /**
     * 清理图片缓存目录，并重新安排定时清理
     */
    void cleanOnLowSpace() {
        try {

            if (this.cleanupTimer != null) {
                this.cleanupTimer.cancel();
                this.cleanupTimer = null;
            }
            String imgDir = FileUtils.getImagesDir(this.context);
            File dir = new File(imgDir);
            File[] cached = dir.listFiles();
            long free = dir.getFreeSpace();


            HashMap<String, TimeRange> timeOfCachedImages = new HashMap<String, TimeRange>();
            long totalUsed = 0;

            // Each file's lastModified and size are captured once, so the sort and the delete loop
            // use the same values even if files change during the pass.
            ArrayList<File> cachedList = new ArrayList<File>(Arrays.asList(cached));
            for (int i = 0; i < cachedList.size(); i++) {
                File item = cachedList.get(i);
                long fileSize = item.length();
                totalUsed += fileSize;

                TimeRange timeRange = new TimeRange(item.lastModified(), fileSize);
                timeOfCachedImages.put(item.getAbsolutePath(), timeRange);
            }
            // 100 MB, that is 104,857,600 bytes, of free space on the images volume.
            long minfree = 100 * 1024 * 1024;
            if (free < minfree) {
                totalUsed = 0;
            }

            long maxsize = largeCacheLimit;
            // Deletion runs only while the bytes used exceed largeCacheLimit. tobefree is the
            // excess that must go.
            long tobefree = totalUsed - maxsize;
            if (tobefree > 0) {

                try {
                    //按时间排序，把所有可能的文件放进去

                    Collections.sort(cachedList, new Comparator() {
                        @Override
                        public int compare(Object object1, Object object2) {
                            return compareFiles((File) object1, (File) object2);
                        }

                        public int compareFiles(File lhs, File rhs) {
                            TimeRange r1 = timeOfCachedImages.get(lhs.getAbsolutePath());
                            TimeRange r2 = timeOfCachedImages.get(rhs.getAbsolutePath());

                            Long left = r1 != null ? r1.start : lhs.lastModified();
                            Long right = r2 != null ? r2.start : rhs.lastModified();
                            return left.compareTo(right);
                        }
                    });
                } catch (Exception sortsome) {
                    sortsome.printStackTrace();
                }

                long ostart = 0;

                // The first and last entries are compared only to log whether the sort came out
                // ascending. Nothing depends on the result.
                if (cachedList.size() > 0) {
                    File first = cachedList.get(0);
                    File next = cachedList.get(cachedList.size() - 1);
                    ostart = first.lastModified();
                    long oend = next.lastModified();

                    if (ostart <= oend) {
                        Log.d("MyDataLayer", "cleanExpiredImageOnLowSpace: right");
                    } else {
                        Log.e("MyDataLayer", "cleanExpiredImageOnLowSpace: error sort!");
                    }
                }

                //从最老的开始删除
                long freed = 0;
                for (int i = 0; i < cachedList.size(); i++) {
                    try {
                        File item = cachedList.get(i);
                        TimeRange d = timeOfCachedImages.get(item.getAbsolutePath());
                        // TimeRange.end holds the file size here, so freed adds up bytes removed.
                        long itemtime = d.end;

                        // Only files for which isStaleTempFile returns true are deleted. The loop
                        // stops once freed covers tobefree.
                        boolean istemp = isStaleTempFile(item);
                        if (istemp) {
                            boolean deleted = item.delete();
                        } else {
                            continue;
                        }
                        freed += itemtime;


                        if (freed >= tobefree) {
                            break;
                        }
                    } catch (Exception innererror) {
                        Log.e("MyDataLayer", "cleanExpiredImageOnLowSpace: ", innererror);
                    }
                }

            }
        } catch (Exception p) {
            Log.e("MyDataLayer", "cleanExpiredImageOnLowSpace: ", p);

        }

        // The cleanup timer is rebuilt after every pass, and cleanupTimer is cancelled at the top
        // first, so only one schedule is active. It runs on a daemon thread: first after 1 second,
        // then every 5 minutes.
        this.cleanupTimer = new Timer("test", true);
        //每5分钟删一次
        this.cleanupTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                cleanOnLowSpace();
            }
        }, 1000, 1000 * 60 * 5);
    }

    Timer cleanupTimer;

    /**
     * 初始化磁盘缓存，每5分钟清除一次
     */
    void initImageDiskCache() {
        try {
            if (this.cleanupTimer != null) {
                this.cleanupTimer.cancel();
            }
            // Any earlier timer is cancelled so that repeated setup calls do not stack cleanup
            // schedules.
            this.cleanupTimer = new Timer("test", true);
            //每5分钟删一次
            this.cleanupTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    cleanOnLowSpace();
                }
            }, 1000, 1000 * 60 * 5);
        } catch (Exception p) {
            Log.e("MyDataLayer", "initImageDiskCache: ", p);
        }

    }


    void initDrawableCache() {
        // The RAM budget is one eighth of the JVM's free memory at setup time, with 1 MB as the
        // base when that reads as 1 byte or less.
        long maxSimultaneousBitmap = Runtime.getRuntime().freeMemory();
        if (maxSimultaneousBitmap <= 1) {
            maxSimultaneousBitmap = 1 * 1024 * 1024;
        }

        //use 1 / 8th of the available memory for this memory cache.
        final int cacheSize = (int) maxSimultaneousBitmap / 8;
        drawableCache = new Builder<DrawableHolder>("drawablecache", 2 /* App version */, DrawableHolder.class)
                .useReferenceInRam(cacheSize, new SizeOf() {
                    //So here, we estimate the cost of an empty bitmap to be 60 bytes.
                    final int overhead = 60;

                    @Override
                    public int sizeOf(Object data1) {
                        return sizeOfDrawable((DrawableHolder) data1);
                    }

                    public int sizeOfDrawable(DrawableHolder data) {
                        // The cost is 4 bytes per pixel plus 60. A 100x100 icon counts as 60 + 4 *
                        // 10,000 = 40,060.
                        int size = overhead + 4 * data.icon.getIntrinsicHeight() * data.icon.getIntrinsicWidth();
                        return size;
                    }
                })
                .noDisk()
                .build();

    }

    public void cancelTask(Object some) {
        if (some != null) {
            if (some instanceof Future) {
                httpManage.cancelRequest(some);
            } else if (some instanceof FutureHolder) {
                FutureHolder future = (FutureHolder) some;
                // A running refresh request is cancelled first. The initial cache task is
                // cancelled only when no refresh is pending or the refresh has already ended.
                if (future.refreshTask == null || future.refreshTask.isDone() || future.refreshTask.isCancelled()) {
                    if (future.task != null && !future.task.isDone() && !future.task.isCancelled()) {
                        future.task.cancel(true);
                    }
                } else {
                    future.refreshTask.cancel(true);
                }

            }
        }

    }

    class FutureHolder {
        public Future task;
        public Future refreshTask;
    }

    /**
     * Items from start up to start + hintlen are copied, capped at the list end. A null result, a
     * null list or a start past the end gives an empty list, never null.
     */
    ArrayList copyPage(MyHttpResList cacheReses, int start, int hintlen) {
        ArrayList data = new ArrayList();
        if (cacheReses != null) {
            if (cacheReses.resList != null) {
                int listsize = cacheReses.resList.size();
                int to = Math.min(start + hintlen, listsize);
                for (int i = start; i < to; i++) {
                    data.add(cacheReses.resList.get(i));
                }
            }
        }
        return data;
    }

    <T> T getCached(DualCache cache, String key) {
        // A read that throws, for example on an entry that cannot be deserialized, deletes that
        // key so later reads do not fail again. A null cache also ends here and yields null.
        try {
            return (T) cache.get(key);
        } catch (Exception d) {
            if (cache != null && key != null) {
                cache.delete(key);
            }
        }
        return null;
    }

    /**
     * In cleanup, start holds the file's lastModified and end holds its size in bytes.
     */
    static class TimeRange {
        public long start;
        public long end;

        public TimeRange(long start, long end) {
            this.start = start;
            this.end = end;
        }
    }

    public interface LoadCallback<T> {

        void onProgress(String key, long c, long total, int ops);

        void onFinish(T data, int page);


        void onFailed(HttpManage.eTYNetworkStatus status, Exception code, int page);
    }


    /**
     * 表情模板特征列表，按50条一段整体缓存，再按页截取
     */

    public Object loadEmojiTemplates(final int page, final int pageSize, final boolean forceRefresh,
                                     final LoadCallback<List<MyEmojiTemplateFeautureReturn>> callback) {
        // The template list is fetched and cached in fixed 50-item segments, and one page is cut
        // out of a segment. For page 7 with pageSize 10: offset 70, rangeStartPage 1,
        // currentOffset 20, so items 20 to 29 of the second segment are returned.
        int pagePerLoad = 50;
        int offset = page * pageSize;
        int rangeStartPage = offset / pagePerLoad;

        final int currentOffset = offset - rangeStartPage * pagePerLoad;
        final int itemsperpage = pageSize;
        // pageSize must divide 50 so a page never spans two segments; 10 or 25 pass, 15 throws
        // here. A pageSize of 0 fails with ArithmeticException on the modulo. Both exceptions
        // reach the caller directly, before any task is submitted.
        if (pagePerLoad % itemsperpage != 0) {
            throw new InvalidParameterException("itemsperpage is wrong,itemspage:" + itemsperpage);
        }

        // The key includes accountId and the segment index, so each account and each 50-item
        // segment has its own cache entry.
        String focuskey = String.format("%s%s%d%d", "emojitemplatefeaturelist", accountId, pagePerLoad, rangeStartPage);
        final String templateKey = toValidCacheKey(focuskey);
        final FutureHolder holder = new FutureHolder();


        holder.task = ThreadUtils.getIoPool().submit(new Runnable() {
            @Override
            public void run() {
                try {

                    MyHttpResList oldCache = getCached(templateFeatureCache, templateKey);
                    final ArrayList oldData = copyPage(oldCache, currentOffset, itemsperpage);

                    // immediateOps counts results already delivered from cache. The network result
                    // is then reported with page 1 + immediateOps, so a callback can tell a
                    // second, fresher delivery from the first one.
                    int immediateOps = 0;
                    Long toStamp = 0l;
                    if (oldCache != null) {
                        toStamp = oldCache.stamp;
                        if (!forceRefresh) {
                            long refreshDate = oldCache.refreshDate;
                            long now = System.currentTimeMillis();
                            float delta = now - refreshDate;
                            if (callback != null) {
                                ThreadUtils.runOnMain(new Runnable() {
                                    @Override
                                    public void run() {

                                        callback.onFinish(oldData, 1);

                                    }
                                });
                                immediateOps++;
                            }

                            // delta is in milliseconds since the last refresh of this segment.
                            // While it stays within hotRefreshInterval, the cached copy already
                            // sent is final and no request is made.
                            if (delta <= hotRefreshInterval) {
                                holder.task = null;
                                return;
                            }
                        }
                    }

                    final long currentTimeMillis = System.currentTimeMillis();
                    final MyHttpResList oldCache2 = oldCache;
                    // task is cleared before the request starts, so cancelTask goes to refreshTask
                    // from here on.
                    holder.task = null;
                    // The stamp of the cached segment is sent with the request. A response
                    // carrying the same stamp means the segment is unchanged.
                    final long settostamp = toStamp;
                    final int iops = immediateOps;
                    holder.refreshTask = httpManage.fetchTemplateFeatureList(accountId, settostamp, rangeStartPage * pagePerLoad, pagePerLoad, new HttpManage.HttpCallback<MyHttpResList<MyEmojiTemplateFeautureReturn>>() {
                        @Override
                        public void onProgress(String url, long c, long d) {
                        }

                        @Override
                        public void onSuccess(MyHttpResList<MyEmojiTemplateFeautureReturn> responsedata) {

                            long time = System.currentTimeMillis() - currentTimeMillis;
                            Statistics.getInstance().reportListDownloadTime("emojitemplatefeaturelist", (int) time);
                            if (
                                    responsedata != null &&
                                            responsedata.baseUrl != null &&
                                            responsedata.baseUrl.length() > 0 &&
                                            responsedata.resList != null) {
                                for (MyEmojiTemplateFeautureReturn wdd : responsedata.resList) {
                                    if (wdd.imageUrl != null && wdd.imageUrl.length() > 0) {
                                        wdd.imageUrl = responsedata.baseUrl + wdd.imageUrl;
                                    }
                                    if (wdd.previewUrl != null && wdd.previewUrl.length() > 0) {
                                        wdd.previewUrl = responsedata.baseUrl + wdd.previewUrl;
                                    }
                                    // webp paths get the base URL only when they are longer than
                                    // 32 characters and contain no "http", so absolute URLs are
                                    // left as they are. imageUrl and previewUrl are prefixed
                                    // whenever they are non-empty.
                                    if (wdd.webpUrl != null && wdd.webpUrl.length() > 32 && !wdd.webpUrl.contains("http")) {
                                        wdd.webpUrl = responsedata.baseUrl + wdd.webpUrl;
                                    }
                                    if (wdd.webpPreviewUrl != null && wdd.webpPreviewUrl.length() > 32 && !wdd.webpPreviewUrl.contains("http")) {
                                        wdd.webpPreviewUrl = responsedata.baseUrl + wdd.webpPreviewUrl;
                                    }
                                }
                            }
                            ArrayList<MyEmojiTemplateFeautureReturn> data = oldData;
                            if (responsedata == null) {
                            } else {
                                // A new stamp replaces the cached segment and re-cuts the page
                                // from the response. An equal stamp keeps the old data and only
                                // moves refreshDate forward, which restarts the hotRefreshInterval
                                // window.
                                if (responsedata.stamp != settostamp) {
                                    data = copyPage(responsedata, currentOffset, itemsperpage);
                                    responsedata.refreshDate = System.currentTimeMillis();
                                    templateFeatureCache.put(templateKey, responsedata);
                                } else {
                                    if (oldCache2 != null) {
                                        oldCache2.refreshDate = System.currentTimeMillis();
                                        templateFeatureCache.put(templateKey, oldCache2);
                                    } else {
                                        Log.e("MyDataLayer", "onFinish: get featurelist,null cacherese");
                                    }
                                }
                            }

                            if (callback != null) {
                                final ArrayList finalData = data;
                                ThreadUtils.runOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onFinish(finalData, 1 + iops);
                                    }
                                }, 0);
                            }

                        }

                        @Override
                        public void onFailure(HttpManage.eTYNetworkStatus ercode, Exception error) {
                            Statistics.getInstance().reportListNetworkError("emojitemplatefeaturelist", getStatusMessage(ercode));
                            if (callback != null) {
                                ThreadUtils.runOnMain(new Runnable() {
                                    @Override
                                    public void run() {

                                        callback.onFailed(ercode, error, 1 + iops);
                                    }
                                }, 0);
                            }
                        }
                    });


                } catch (Exception d) {
                    d.printStackTrace();
                    if (callback != null) {
                        callback.onFailed(HttpManage.eTYNetworkStatus.Fail, d, 1);
                    }
                }
            }
        });

        return holder;
    }

    public static class CountHolder {
        public int pageNo;
    }

    public static class PageResult<T> {
        public PageResult(int pageno, long stamp) {
            this.page = pageno;
            this.stamp = stamp;
        }

        public List<T> items;
        public int page;
        /**
         * The stamp identifies the server data version of this page and is 0 when none was
         * returned.
         */
        public long stamp;// 在 page,pagesize 唯一决定时，使用stamp

        public int size() {
            return this.items != null ? this.items.size() : 0;
        }
    }

    void addUniqueToList(String key, String val) {
        try {
            String key2 = toValidCacheKey(key);
            ArrayList<String> ids = getCached(listCache, key2);
            if (ids == null) {
                ids = new ArrayList<String>();
            }
            boolean add = false;
            // Only a new value triggers a write. The list is stored back as a whole under the
            // sanitized key.
            synchronized (ids) {
                if (ids.contains(val) == false) {
                    add = true;
                    ids.add(val);
                }
            }
            if (add) {
                listCache.put(key2, ids);
            }
        } catch (Exception d) {
            d.printStackTrace();
        }
    }

    int getSpanCount() {
        return 4;
    }

    int pageOffset(CountHolder holder, int querypagesize) {
        // A null holder is treated as page 0.
        return holder == null ? 0 : holder.pageNo * querypagesize;
    }

    void prependBaseUrl(MyHttpResList<MyEmojiFeatureItem> dat) {
        if (
                dat.baseUrl != null &&
                        dat.baseUrl.length() > 0 &&
                        dat.resList != null) {
            for (int i = 0; i < dat.resList.size(); i++) {
                MyEmojiFeatureItem wdd = (MyEmojiFeatureItem) dat.resList.get(i);
                if (wdd.hqImageUrl != null && wdd.hqImageUrl.length() > 0) {
                    wdd.hqImageUrl = dat.baseUrl + wdd.hqImageUrl;
                }
                if (wdd.mdImageUrl != null && wdd.mdImageUrl.length() > 0) {
                    wdd.mdImageUrl = dat.baseUrl + wdd.mdImageUrl;
                }
                if (wdd.ldImageUrl != null && wdd.ldImageUrl.length() > 0) {
                    wdd.ldImageUrl = dat.baseUrl + wdd.ldImageUrl;
                }
                if (wdd.webpUrl != null && wdd.webpUrl.length() > 32 && !wdd.webpUrl.contains("http")) {
                    wdd.webpUrl = dat.baseUrl + wdd.webpUrl;
                }
                if (wdd.webpPreviewUrl != null && wdd.webpPreviewUrl.length() > 32 && !wdd.webpPreviewUrl.contains("http")) {
                    wdd.webpPreviewUrl = dat.baseUrl + wdd.webpPreviewUrl;
                }
            }
        }
    }

    /**
     * 从页缓存中取第pageNo页，页号不小于maxPage或该页为空时返回null
     */
    <T> PageResult<T> getCachedPage(CountHolder pageinfo, MyEmojiPageCache<T> cache, int maxPage) throws Exception {
        PageResult result = null;
        if (cache != null && pageinfo != null) {
            // Pages at or past maxPage, pages not yet cached, and cached pages with no items all
            // give null. A null result sends the caller to the network.
            if (pageinfo.pageNo < maxPage && pageinfo.pageNo < cache.cachedPages.size()) {
                MyHttpResList page = cache.cachedPages.get(pageinfo.pageNo);
                if (page != null) {
                    result = new PageResult<>(pageinfo.pageNo, page.stamp);
                    if (page.resList != null && page.resList.size() >= 1) {
                        result.items = page.resList;
                    } else {
                        result = null;
                    }
                }
            }
        }
        return result;
    }

    MyEmojiPageCache<MyEmojiFeatureItem> loadPageCache(String key) {
        // This never returns null: a missing entry or a null page list is replaced with empty
        // ones, so callers can append without checks.
        MyEmojiPageCache cache = getCached(pageCache, key);
        if (cache == null) {
            cache = new MyEmojiPageCache<>();
        }
        if (cache.cachedPages == null) {
            cache.cachedPages = new ArrayList<>();
        }
        return cache;
    }

    /**
     * The cached page is picked by p % 50. Offsets from pageOffset step by 50 per page, so the
     * index is 0 for every page. For example, pageNo 3 gives offset 150, and 150 % 50 = 0. The
     * stamp of page 0 is therefore what the request carries.
     */
    long pageStamp(int p, MyEmojiPageCache<MyEmojiFeatureItem> pageCache2) {
        if (pageCache2 == null || pageCache2.cachedPages == null || pageCache2.cachedPages.size() < 1) {
            return 0;
        }
        int baseUrlRemainder = p % 50;
        if (baseUrlRemainder < pageCache2.cachedPages.size()) {
            return pageCache2.cachedPages.get(baseUrlRemainder).stamp;
        }
        return 0;
    }

    /**
     * 热门列表，每页50条，最多缓存10页
     * 已缓存的页直接从缓存返回，否则从网络加载
     */
    public Object loadHotFeatureList(final CountHolder pageinfo, final LoadCallback<PageResult<MyEmojiFeatureItem>> callback) throws InvalidParameterException {
        int pagePerLoad = 50;
        try {
            String focuskey = String.format("%s%d", "emojifeaturehotlist", pagePerLoad);
            final String hotKey = toValidCacheKey(focuskey);
            final FutureHolder task = new FutureHolder();
            task.task = ThreadUtils.getIoPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        MyEmojiPageCache oldCache = loadPageCache(hotKey);
                        //缓存直接返回
                        final PageResult result2 = getCachedPage(pageinfo, oldCache, 10);
                        if (result2 != null) {
                            if (callback != null) {
                                ThreadUtils.runOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onFinish(result2, 1);
                                    }
                                });
                            }
                            return;
                        }

                        final long currentTimeMillis = System.currentTimeMillis();
                        final int o = pageOffset(pageinfo, pagePerLoad);
                        final long stamp2 = pageStamp(o, oldCache);
                        final int p = pageinfo != null ? pageinfo.pageNo : 0;
                        task.task = null;
                        task.refreshTask = httpManage.fetchHotFeatureList(o, pagePerLoad, stamp2, new HttpManage.HttpCallback<MyHttpResList<MyEmojiFeatureItem>>() {
                            @Override
                            public void onProgress(String url, long a, long b) {
                            }

                            @Override
                            public void onSuccess(MyHttpResList<MyEmojiFeatureItem> responsedata) {
                                long time = System.currentTimeMillis() - currentTimeMillis;
                                Statistics.getInstance().reportListDownloadTime("hotfeaturelist", (int) time);
                                if (responsedata == null) {
                                    if (callback != null) {
                                        ThreadUtils.runOnMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                callback.onFinish(new PageResult(p, 0), 1);
                                            }
                                        }, 0);
                                    }
                                    return;
                                }

                                // The response is stored when there was no stamp to compare, when
                                // the stamp changed, or when nothing is cached yet. Otherwise the
                                // server data is taken as unchanged.
                                if (stamp2 == 0 || stamp2 != responsedata.stamp || oldCache == null || oldCache.cachedPages == null || oldCache.cachedPages.size() <= 0) {
                                    if (responsedata.resList == null || responsedata.resList.size() < 1) {
                                        final long stamp = responsedata.stamp;
                                        if (callback != null) {
                                            ThreadUtils.runOnMain(new Runnable() {
                                                @Override
                                                public void run() {
                                                    callback.onFinish(new PageResult(p, stamp), 1);
                                                }
                                            }, 0);
                                        }

                                        return;

                                    }
                                    prependBaseUrl(responsedata);


                                    for (MyEmojiItem dt : responsedata.resList) {
                                        // Each resource id records the hot list key under it. A
                                        // key is added once only.
                                        addUniqueToList(dt.resId, hotKey);
                                    }

                                    //重刷
                                    if (o == 0) {
                                        oldCache.laststamp = responsedata.stamp;
                                    }

                                    if (o == 0) {
                                        oldCache.cachedPages.clear();
                                        oldCache.cachedPages.add(responsedata);
                                    } else if (p < 10 && p <= oldCache.cachedPages.size()) {
                                        oldCache.cachedPages.add(responsedata);
                                    }

                                    final PageResult<MyEmojiFeatureItem> result = new PageResult(p, responsedata.stamp);
                                    result.items = responsedata.resList;
                                    if (callback != null) {
                                        ThreadUtils.runOnMain(new Runnable() {
                                            @Override
                                            public void run() {

                                                callback.onFinish(result, 1);

                                            }
                                        }, 0);
                                    }
                                    pageCache.put(hotKey, oldCache);
                                } else {
                                    // The stamp is unchanged, so cached page 0 is returned, with
                                    // page code 2 marking this path.
                                    final PageResult<MyEmojiFeatureItem> result = new PageResult(p, responsedata.stamp);
                                    final MyHttpResList res = oldCache.cachedPages.size() > 0 ? (MyHttpResList) oldCache.cachedPages.get(0) : null;
                                    result.items = res != null ? res.resList : null;

                                    if (callback != null) {
                                        ThreadUtils.runOnMain(new Runnable() {
                                            @Override
                                            public void run() {

                                                callback.onFinish(result, 2);

                                            }
                                        }, 0);
                                    }
                                }

                            }

                            @Override
                            public void onFailure(HttpManage.eTYNetworkStatus ercode, Exception error) {
                                Statistics.getInstance().reportListNetworkError("hotlist", getStatusMessage(ercode));
                                if (callback != null) {
                                    ThreadUtils.runOnMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onFailed(ercode, error, 1);
                                        }
                                    });
                                }
                            }


                        });


                    } catch (Exception d2) {
                        d2.printStackTrace();
                        if (callback != null) {
                            ThreadUtils.runOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFailed(HttpManage.eTYNetworkStatus.Fail, d2, 1);

                                }
                            });
                        }

                    }
                }
            });

            return task;
        } catch (
                Exception d)

        {
            d.printStackTrace();
            if (callback != null) {
                ThreadUtils.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailed(HttpManage.eTYNetworkStatus.Fail, d, 1);

                    }
                });
            }
        }

        return null;
    }
}

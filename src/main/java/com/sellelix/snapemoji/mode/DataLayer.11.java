package com.sellelix.snapemoji.mode;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.common.internal.Preconditions;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.data.MyEmojiItem;
import com.sellelix.snapemoji.data.MyEmojiPageCache;
import com.sellelix.snapemoji.data.MyEmojiSearchItem;
import com.sellelix.snapemoji.data.MyEmojiSearchResult;
import com.sellelix.snapemoji.data.MyEmojiTemplateFeautureReturn;
import com.sellelix.snapemoji.data.MyEmojiTemplateSearchItem;
import com.sellelix.snapemoji.data.MyEmojiTemplateSearchResult;
import com.sellelix.snapemoji.data.MyFeatureResourceTag;
import com.sellelix.snapemoji.data.MyHttpResList;
import com.sellelix.snapemoji.data.MyStickerFeautureItem;
import com.sellelix.snapemoji.data.QiNiuUploadUrlItem;
import com.sellelix.snapemoji.data.TYUserPublicInfo;
import com.sellelix.snapemoji.data.UploadInputInfo;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.network.HttpManage.HttpCallback;
import com.sellelix.snapemoji.network.HttpManage.eTYNetworkStatus;
import com.sellelix.snapemoji.utils.FileUtils;
import com.sellelix.snapemoji.utils.HashUtils;
import com.sellelix.snapemoji.utils.ThreadUtils;
import com.vincentbrison.openlibraries.android.dualcache.DualCache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class DataLayer {
    private static final String TAG = "MyDataLayer";

    public interface ResultListener {
        void onDone();
        void onMessage(String actionName);
    }


    public interface StringListener {
        void onValue(String value);
    }

    public interface PairCallback {
        void onKeyValue(String key, String value);
    }

    /**
     * Every call in this class passes 1 as source.
     */
    public interface LoadCallback<T> {
        void onFailed(eTYNetworkStatus status, Exception ex, int source);

        void onFinish(T result, int source);

        void onProgress(String remote, long written, long total, int source);
    }


    public class CacheRecord {
        public String key;
        public String label;
        public String path;
        public boolean enabled;
    }

    /**
     * size() is 0 when items is null.
     */
    public static class PageResult<T> {
        public int page;
        public long stamp;
        public List<T> items;

        public PageResult(int page1, long stamp1) {
            page = page1;
            stamp = stamp1;
        }

        public int size() {
            return items != null ? items.size() : 0;
        }
    }

    public static class CountHolder {
        public int pageNo;
    }

    /**
     * task is the IO pool job. refreshTask is the HTTP request that job starts, and it stays null
     * until the job runs.
     */
    class FutureHolder {
        public Future task;
        public Future refreshTask;
    }

    static class TimeRange {
        public long start, end;

        public TimeRange(long start1, long end1) {
            start = start1;
            end = end1;
        }
    }

    static class DrawableHolder {
        public Drawable icon;
    }

    public String category;
    private StringListener listener;
    HttpManage httpManage;
    Context context;
    String lastError;
    DualCache<MyHttpResList<MyEmojiItem>> emojiCache;
    DualCache<MyHttpResList<MyStickerFeautureItem>> stickerCache2;
    DualCache<MyEmojiSearchResult> searchCache2;             //表情搜索缓存
    DualCache<MyEmojiPageCache> pageCache;
    DualCache<MyHttpResList<MyEmojiTemplateFeautureReturn>> templateFeatureCache;
    DualCache<MyEmojiTemplateSearchResult> searchCache;      //一键更换缓存
    DualCache<MyHttpResList<String>> stringCache;
    DualCache<ArrayList<String>> listCache;
    final String cacheKey;

    /**
     * Searches one-key templates by keyword in pages of 50 on the IO pool. Results and failures
     * reach the callback on the main thread with source 1.
     */
    public Object searchEmojiTemplateOnekeyByKeyword(final String kw
            , final int pagetNo, final LoadCallback<List<MyEmojiTemplateSearchItem>> callback) {

        assert pagetNo >= 0;
        final FutureHolder holder = new FutureHolder();

        // Here client and server pages are both 50, so pageNum always equals pagetNo and offset is
        // always 0. Example: pagetNo 3 gives start 150, pageNum 3, offset 0.
        final int start = pagetNo * 50;
        final int pageNum = start / 50;
        final int offset = start % 50;
        holder.task = ThreadUtils.getIoPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    String ssch = "";
                    // The first page sends an empty handle. Later pages send the start position as
                    // the handle, kept in lastError.
                    if (pageNum <= 0) {
                        //首次搜索
                        lastError = "";
                    } else {
                        //搜索更多时，以起始位置作为搜索句柄
                        lastError = String.valueOf(start);
                        ssch = lastError;
                    }
                    final long t1 = System.currentTimeMillis();
                    holder.refreshTask = httpManage.searchEmojiTemplateOnekey(kw, ssch, new HttpCallback<MyEmojiTemplateSearchResult>() {
                        @Override
                        public void onFinish(MyEmojiTemplateSearchResult res) {
                            try {
                                long t2 = System.currentTimeMillis();
                                long dt = (t2 - t1);
                                // The elapsed milliseconds are cast to int for the report.
                                Statistics.getInstance().reportListDownloadTime("emojitemplateonkey.searchlist", (int) dt);

                                final ArrayList<MyEmojiTemplateSearchItem> res2 = new ArrayList<>();
                                if (res != null && res.resources != null && res.resources.size() > 0) {
                                    Statistics.getInstance().reportSearchResultCount(res.resources.size());
                                    String preUrl = res.baseurl;
                                    if (preUrl != null && preUrl.length() > 0) {
                                        for (final MyEmojiTemplateSearchItem item : res.resources) {
                                            // Only paths with no "http" anywhere in them get the
                                            // base URL prefixed. Nothing is prefixed when baseurl
                                            // is null or empty.
                                            if (item.imageUrl != null && !item.imageUrl.contains("http")) {
                                                item.imageUrl = preUrl + item.imageUrl;
                                            }
                                            if (item.previewImageUrl != null && !item.previewImageUrl.contains("http")) {
                                                item.previewImageUrl = preUrl + item.previewImageUrl;
                                            }
                                            if (item.webpUrl != null && !item.webpUrl.contains("http")){
                                                item.webpUrl = preUrl + item.webpUrl;
                                            }
                                            if (item.webpPreviewUrl != null && !item.webpPreviewUrl.contains("http")){
                                                item.webpPreviewUrl = preUrl + item.webpPreviewUrl;
                                            }
                                        }
                                    }

                                    res.refreshDate = System.currentTimeMillis();
                                    // The count is clamped to 0..50, e.g. 30 resources with offset
                                    // 0 gives 30 items.
                                    int toadd = Math.min(50
                                            , (res.resources.size() - offset) > 0 ? (res.resources.size() - offset) : 0);
                                    if (toadd > 0)
                                        res2.addAll(res.resources.subList(offset, toadd + offset));
                                } else {
                                    Statistics.getInstance().reportSearchResultCount(0);
                                }

                                //保存SearchHandle，用于搜索更多
                                if (res != null) {
                                    // After a response, lastError holds the server's searchHandle
                                    // in place of the start position.
                                    lastError = res.searchHandle;
                                }

                                if (callback != null) {
                                    ThreadUtils.runOnMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onFinish(res2, 1);
                                        }
                                    });
                                }
                            } catch (Exception ex) {
                                Log.e(TAG, "searchEmojiTemplateOnekeyByKeyword.onFinish: " + kw, ex);
                                final Exception ex2 = ex;
                                if (callback != null) {
                                    ThreadUtils.runOnMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onFailed(eTYNetworkStatus.Fail, ex2, 1);
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void onFailed(eTYNetworkStatus stat, Exception ex) {
                            Statistics.getInstance().reportListNetworkError("emojitemplateonekey.searchlist", getStatusMessage(stat));
                            final eTYNetworkStatus stat2 = stat;
                            final Exception ex2 = ex;
                            if (callback != null) {
                                ThreadUtils.runOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onFailed(stat2, ex2, 1);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onProgress(String remote, long written, long total) {

                        }
                    });

                } catch (Exception ex) {
                    Log.e(TAG, "searchEmojiTemplateOnekeyByKeyword: ", ex);
                    final Exception ex2 = ex;
                    if (callback != null) {
                        ThreadUtils.runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailed(eTYNetworkStatus.Fail, ex2, 1);
                            }
                        });
                    }
                }
            }
        });
        // The holder is returned before the request starts, so refreshTask may still be null.
        return holder;
    }

    /**
     * Searches emojis by keyword and type, serving 50-item pages cut from a 100-item server page
     * that is cached for 12 minutes. Callbacks run on the main thread with source 1.
     */
    public Object searchEmojiByKeyword(final String keyword, final int type,final int pagetNo, final LoadCallback<List<MyEmojiSearchItem>> callback) {
        assert pagetNo >= 0;
        final FutureHolder holder = new FutureHolder();

        // Client pages hold 50 items but each server page holds 100, so two client pages share one
        // server page. Example: pagetNo 3 gives start 150, server page 1 and offset 50, i.e. items
        // 50 to 99 of that page.
        final int start = pagetNo * 50 ;
        final int pageNum = start / 100;
        final int offset = start % 100;
        holder.task = ThreadUtils.getIoPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    //检查缓存是否有效
                    String key = toValidCacheKey("emojisearch" + keyword + type + "pn" + pageNum);
                    MyEmojiSearchResult result = getCached(searchCache2, key);
                    // An entry with no resources counts as a miss, so an empty result cached below
                    // always leads to a new request.
                    if (result != null
                            && result.resources != null
                            && result.resources.size() > 0) {
                        long dt = System.currentTimeMillis() - result.refreshDate;

                        //第一个表情作为表情预览图
                        MyEmojiSearchItem item = result.resources.get(0);
                        final MyFeatureResourceTag tag = new MyFeatureResourceTag();
                        tag.catagory = category;
                        tag.tagName =keyword;

                        tag.imageUrl = AppSettings.getInstance().getPreviewUrl(DataLayer.toEmojiItem(item));

                        if (dt < 720000L) {      //缓存有效时间，12分钟
                            // A negative count means the offset lies past the cached items, e.g.
                            // 30 items with offset 50 gives -20. An empty list is sent, and the
                            // keyword is not added to the recent tags.
                            int toadd = Math.min(50, result.resources.size() - offset);
                            if (toadd < 0) {
                                final ArrayList<MyEmojiSearchItem> res = new ArrayList<>();
                                ThreadUtils.runOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onFinish(res, 1);
                                    }
                                });
                                return;
                            }

                            final ArrayList<MyEmojiSearchItem> res = new ArrayList<>(toadd);
                            if (toadd > 0) {
                                res.addAll(result.resources.subList(offset, toadd + offset));
                            }

                            if (callback != null) {
                                ThreadUtils.runOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onFinish(res, 1);
                                    }
                                });
                            }

                            addRecentTag(tag);      //将搜索的关键字保存

                            return;
                        }
                    }
                        // A later server page needs the searchHandle returned with the previous
                        // one, read from the cache entry for pageNum - 1. If that entry is gone,
                        // the request goes out with an empty handle.
                        String ssch = "";       //searchHandle 用于搜索更多
                        if (pageNum > 0) {
                            //从上一页的缓存中取searchHandle
                            String key2 = toValidCacheKey("emojisearch" + keyword + type +"pn" + (pageNum - 1));
                            MyEmojiSearchResult res2 = searchCache2.get(key2);
                            if (res2 != null) {
                                ssch = res2.searchHandle;
                            }
                        }
                        final long t1 = System.currentTimeMillis();
                        holder.refreshTask = httpManage.searchEmoji(keyword, type, ssch, new HttpCallback<MyEmojiSearchResult>() {
                            @Override
                            public void onFinish(MyEmojiSearchResult res) {
                                try {
                                    long t2 = System.currentTimeMillis();
                                    long dt = (t2 - t1);
                                    Statistics.getInstance().reportListDownloadTime("searchlist", (int) dt);

                                    final MyFeatureResourceTag tag = new MyFeatureResourceTag();
                                    tag.catagory = category;
                                    tag.tagName = keyword;

                                    final ArrayList<MyEmojiSearchItem> res2 = new ArrayList<>();
                                    if (res != null && res.resources != null && res.resources.size() > 0) {
                                        Statistics.getInstance().reportSearchResultCount(res.resources.size());
                                        String preUrl = res.baseurl;
                                        if (preUrl != null && preUrl.length() > 0) {
                                            // Same rule as in the template search: relative paths
                                            // get baseurl prepended, and only when baseurl is
                                            // non-empty.
                                            for (final MyEmojiSearchItem item : res.resources) {
                                                if (item.hqImageUrl != null && !item.hqImageUrl.contains("http")) {
                                                    item.hqImageUrl = preUrl + item.hqImageUrl;
                                                }
                                                if (item.mdImageUrl != null && !item.mdImageUrl.contains("http")) {
                                                    item.mdImageUrl = preUrl + item.mdImageUrl;
                                                }
                                                if (item.ldImageUrl != null && !item.ldImageUrl.contains("http")) {
                                                    item.ldImageUrl = preUrl + item.ldImageUrl;
                                                }
                                                if (item.webpUrl != null && !item.webpUrl.contains("http")) {
                                                    item.webpUrl = preUrl + item.webpUrl;
                                                }
                                                if (item.webpPreviewUrl != null && !item.webpPreviewUrl.contains("http")) {
                                                    item.webpPreviewUrl = preUrl + item.webpPreviewUrl;
                                                }
                                            }
                                        }
                                        // The tag preview is the first resource, taken after its
                                        // URLs were made absolute.
                                        tag.imageUrl = AppSettings.getInstance().getSearchImageUrl(res.resources.get(0));

                                        // The 12-minute check on read measures from this stamp,
                                        // which is set only when there are resources.
                                        res.refreshDate = System.currentTimeMillis();
                                        int toadd = Math.min(50, res.resources.size() - offset);
                                        if (toadd > 0)
                                            res2.addAll(res.resources.subList(offset, toadd + offset));
                                    } else {
                                        Statistics.getInstance().reportSearchResultCount(0);
                                    }
                                    // The whole server page is cached, not just the 50-item slice,
                                    // so the other client page can be cut from it without a
                                    // request.
                                    if (res != null)
                                        searchCache2.put(key, res);

                                    if (callback != null) {
                                        ThreadUtils.runOnMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                callback.onFinish(res2, 1);
                                            }
                                        });
                                    }

                                    // The keyword is recorded on success and also on network
                                    // failure below, but its preview image is set only when
                                    // results exist.
                                    addRecentTag(tag);      //将搜索的关键字保存
                                } catch (Exception ex) {
                                    Log.e(TAG, "searchEmojiByKeyword.onFinish: " + keyword, ex);
                                    final Exception ex2 = ex;
                                    if (callback != null) {
                                        ThreadUtils.runOnMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                callback.onFailed(eTYNetworkStatus.Fail, ex2, 1);
                                            }
                                        });
                                    }
                                }
                            }

                            @Override
                            public void onFailed(eTYNetworkStatus stat, Exception ex) {
                                Statistics.getInstance().reportListNetworkError("searchlist", getStatusMessage(stat));

                                final MyFeatureResourceTag tag = new MyFeatureResourceTag();
                                tag.catagory = category;
                                tag.tagName = keyword;

                                // The keyword is recorded even though the search failed.
                                addRecentTag(tag);      //将搜索的关键字保存


                                final eTYNetworkStatus stat2 = stat;
                                final Exception ex2 = ex;
                                if (callback != null) {
                                    ThreadUtils.runOnMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onFailed(stat2, ex2, 1);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onProgress(String remote, long written, long total) {

                            }
                        });
                    } catch(Exception ex){
                        Log.e(TAG, "searchEmojiByKeyword: ", ex);
                        final Exception ex2 = ex;
                        if (callback != null) {
                            ThreadUtils.runOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFailed(eTYNetworkStatus.Fail, ex2, 1);
                                }
                            });
                        }
                    }
                }
            });
            return holder;
    }


    public static String cacheKeyFromUrl(String url) {
        String url2 = null;
        if (url != null && url.length() >= 4) {
            String query = url.substring(0, 4).toLowerCase();
            try {
                url2 = query.equals("http") ? HashUtils.hashString(url.substring(4)) : HashUtils.hashString(url);
            } catch (Exception ex) {
                Log.e(TAG, "cacheKeyFromUrl: " + url, ex);
                url2 = null;
            }
        }
        return url2;
    }

    public boolean fileExistsInCache(String url) {
        boolean retval = false;
        String key = cacheKeyFromUrl(url);
        if (key != null && key.length() >= 1) {
            String dirPath = FileUtils.getCacheRoot(context) + "/images/";
            try {
                File filePath = new File(dirPath);
                // mkdir creates only the last directory, so the cache root must already exist.
                // When the folder had to be created, the file is not looked up and false is
                // returned.
                if (!filePath.isDirectory()) {
                    filePath.mkdir();
                } else {
                    String filename = dirPath + key;
                    File localFile = new File(filename);
                    retval = localFile.exists();
                }
            } catch (Exception ex) {
                Log.e(TAG, "fileExistsInCache: url=" + url, ex);
                retval = false;
            }
        }
        return retval;
    }

    public static boolean isHttpUrl(String url) {
        boolean result = false;
        // The prefix check ignores case, so "https" and "HTTP" URLs also match.
        if (url != null && url.length() >= 4 && url.substring(0, 4).toLowerCase().equals("http")) {
            result = true;
        }
        return result;
    }

    public String getLocalFilePathFromUrl(String url) {
        String result = url;

        // Non-http input, such as a local path, is returned unchanged. Null input returns null.
        if (!isHttpUrl(url)) {
            return result;
        }
        String key = cacheKeyFromUrl(url);

        if (key == null || key.length() < 1) {
            result = null;
        } else {
            String dirPath = FileUtils.getCacheRoot(context) + "/images/";
            try {
                File filePath = new File(dirPath);
                if (!filePath.isDirectory()) {
                    filePath.mkdir();
                }
                result = dirPath + key;
            } catch (Exception ex) {
                Log.e(TAG, "getLocalFilePathFromUrl: url=" + url, ex);
                result = null;
            }
        }
        return result;
    }

    public String getLocalFilePathWithExtension(String url, String ext) {
        String result = url;

        if (!isHttpUrl(url))
            return result;

        // With no ext given, the suffix is taken from the last dot in the URL, e.g. ".../a.gif"
        // gives ".gif". A bare "png" becomes ".png".
        if (TextUtils.isEmpty(ext)) ext = url.substring(url.lastIndexOf("."));
        if (!TextUtils.isEmpty(ext) && !ext.startsWith(".")) ext = "." + ext;

        String key = cacheKeyFromUrl(url);

        if (key == null || key.length() < 1) {
            result = null;
        } else {
            String dirPath = FileUtils.getCacheRoot(context) + "/images/";
            try {
                File filePath = new File(dirPath);
                if (!filePath.isDirectory()) {
                    filePath.mkdir();
                }
                result = dirPath + key;
                result += ext;
            } catch (Exception ex) {
                Log.e(TAG, "getLocalFilePathFromUrl: url=" + url, ex);
                result = null;
            }
        }
        return result;
    }

    public Future updateUserPublicInfo(TYUserPublicInfo info, final LoadCallback<Boolean> callback) {
        // Results are handed on as they arrive and are not posted to the main thread.
        Future future = this.httpManage.updateUserPublicInfo(info, new HttpCallback<Boolean>() {
            @Override
            public void onFinish(Boolean retval) {
                if (callback != null) {
                    callback.onFinish(retval, 1);
                }
            }

            @Override
            public void onFailed(eTYNetworkStatus stat, Exception ex) {
                if (callback != null) {
                    callback.onFailed(stat, ex, 1);
                }
            }

            @Override
            public void onProgress(String remote, long written, long total) {

            }
        });
        return future;
    }


    public Object getUploadInfo(String md5, String ext, final LoadCallback<CacheRecord> callback) {
        // md5 and ext must both be non-empty, or IllegalArgumentException is thrown before any
        // request.
        Preconditions.checkArgument(md5 != null && md5.length() > 0 && ext != null && ext.length() > 0);
        UploadInputInfo inputInfo = new UploadInputInfo();
        inputInfo.ext = ext;
        inputInfo.fileType = "image";
        inputInfo.md5 = md5;
        ArrayList<UploadInputInfo> uil = new ArrayList<>();
        uil.add(inputInfo);
        return httpManage.getUploadUrls(uil, new HttpCallback<List<QiNiuUploadUrlItem>>() {
            @Override
            public void onFinish(List<QiNiuUploadUrlItem> retval) {
                // Exactly one item is expected, since exactly one file was requested. Any other
                // count is reported as a failure.
                if (retval != null && retval.size() == 1) {
                    CacheRecord result = new CacheRecord();
                    QiNiuUploadUrlItem item = retval.get(0);
                    // CacheRecord fields are reused here: key holds the upload token, label the
                    // data store URL, path the saved key, and enabled whether the file already
                    // exists on the server.
                    result.key = item.uploadToken;
                    result.label = item.dataStoreUrl;
                    result.enabled = item.alreadyExists;
                    result.path = item.savedKey;
                    if (callback != null) {
                        callback.onFinish(result, 1);
                    }
                } else if (callback != null) {
                    callback.onFailed(eTYNetworkStatus.Fail, new Exception("Failed to get upload info"), 1);
                }
            }

            @Override
            public void onFailed(eTYNetworkStatus stat, Exception ex) {
                if (callback != null) {
                    callback.onFailed(stat, ex, 1);
                }
            }

            @Override
            public void onProgress(String remote, long written, long total) {

            }
        });
    }

    /**
     * 下载的时候，会判断本地是否有缓存，本地仅当文件存在，文件大于0，地址可读时，才会直接从缓存中直接读取
     * */
    public Object downloadFile(final String url, final LoadCallback<String> callback) {
        Future future = null;
        if (url == null || url.length() < 1) {
            Log.e(TAG, "downloadFile: null url");
        } else {
            String dstPath = getLocalFilePathFromUrl(url);
            File localFile = new File(dstPath);
            boolean canRead = localFile.canRead();
            long len = localFile.length();
            // A cache hit needs the file to exist, be non-empty and be readable. Then onFinish
            // runs at once on the calling thread, and the returned future is null.
            if (localFile.exists() && len > 0 && canRead) {
                //读取本地缓存
                localFile.setLastModified(System.currentTimeMillis());
                if (callback != null) {
                    callback.onFinish(dstPath, 1);
                }
            } else if (isHttpUrl(url)) {
                //网络请求下载图片，这里直接下载原图片
                localFile.delete();

                final long begtime = System.currentTimeMillis();
                Log.e(TAG, "sharePictrue begtime is [" + begtime + "]");

                future = httpManage.downloadFile(url, dstPath, new HttpCallback<String>() {
                    @Override
                    public void onFinish(String result) {
                        long timeconsumed = System.currentTimeMillis() - begtime;
                        Log.e(TAG, "sharePictrue timeconsumed is [" + timeconsumed + "]");

                        // Download time is reported under "md" when the URL contains "md" or "MD",
                        // otherwise under "hq".
                        Statistics.getInstance().reportImageDownloadTime((int) timeconsumed, url.contains("md") || url.contains("MD") ? "md" : "hq");

                        Log.d(TAG, "onFinish: url=" + url + ";localpath" + result);
                        if (callback != null) {
                            final String result2 = result;
                            ThreadUtils.runOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onFinish(result2, 1);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailed(eTYNetworkStatus stat, Exception ex) {

                        Statistics.getInstance().reportImageNetworkError(url.contains("md") || url.contains("MD") ? "md" : "hq"
                                , getStatusMessage(stat));

                        if (callback != null) {
                            final Exception ex2 = ex;
                            final eTYNetworkStatus stat2 = stat;
                            ThreadUtils.runOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onFailed(stat2, ex2, 1);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onProgress(final String totalBytesAsString, final long current, final long total) {
                        if (callback != null) {
                            if (callback != null) {
                                callback.onProgress(totalBytesAsString, current, total, 1);
                            }
                        }
                    }
                });
            } else {
                // Reached for a non-http URL whose local file is missing, empty or unreadable. The
                // callback gets null.
                if (callback != null) {
                    callback.onFinish(null, 1);
                }
            }
        }
        return future;
    }



    public String getStatusMessage(eTYNetworkStatus stat) {
        // Statuses not listed give an empty string. EmptyUploadFile shares the upload-failed text,
        // and ServerReturnErrorCode shares the internal-error text.
        String result = "";
        switch (stat) {
            case Ok:
                result = context.getResources().getString(R.string.status_success);
                break;
            case Fail:
                result = context != null ? context.getResources().getString(R.string.status_faile) : "Failed";
                break;
            case NeedRegister:
                result = context.getResources().getString(R.string.status_needregister);
                break;
            case FailRegister:
                result = context.getResources().getString(R.string.status_failregister);
                break;
            case NeedLogin:
                result = context.getResources().getString(R.string.status_needlogin);
                break;
            case FailLogin:
                result = context.getResources().getString(R.string.status_faillogin);
                break;
            case ServerTimeout:
                result = context.getResources().getString(R.string.status_timeout);
                break;
            case InternalError:
                result = context.getResources().getString(R.string.status_internalerror);
                break;
            case NetworkOff:
                result = context.getResources().getString(R.string.status_networkoff);
                break;
            case ParseFailed:
                result = context.getResources().getString(R.string.status_parsefail);
                break;
            case UploadFailed:
                result = context.getResources().getString(R.string.status_failedupload);
                break;
            case FailedMoveFile:
                result = context.getResources().getString(R.string.status_failcpfile);
                break;
            case UploadAuthExpired:
                result = context.getResources().getString(R.string.status_uploadexpired);
                break;
            case EmptyUploadFile:
                result = context.getResources().getString(R.string.status_failedupload);
                break;
            case ServerReturnErrorCode:
                result = context.getResources().getString(R.string.status_internalerror);
                break;
            case NotFound:
                result = context.getResources().getString(R.string.status_notfound);
                break;
            case UserCancel:
                result = context.getResources().getString(R.string.status_usercancel);
                break;
        }
        return result;
    }

    public static boolean isServiceRunning(Context context, String serviceClassName) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first 40 running services are checked, and matching is on the simple class
        // name. For example, "com.x.MyService" matches "MyService", while a name containing a dot
        // never matches.
        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(40);
        boolean isRunning = false;
        if (services.size() > 0) {
            for (int i = 0; i < services.size(); i++) {
                String[] ss = services.get(i).service.getClassName().toString().split("\\.");
                if (ss.length > 0 && ss[ss.length - 1].equals(serviceClassName)) {
                    isRunning = true;
                    break;
                }
            }
        }
        return isRunning;
    }
}

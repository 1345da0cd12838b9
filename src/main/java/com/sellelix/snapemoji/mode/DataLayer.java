package com.sellelix.snapemoji.mode;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;
import com.facebook.common.internal.Preconditions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.data.MyCommentItem;
import com.sellelix.snapemoji.data.MyCommentNoticeItem;
import com.sellelix.snapemoji.data.MyEmojiFeatureItem;
import com.sellelix.snapemoji.data.MyEmojiItem;
import com.sellelix.snapemoji.data.MyEmojiPageCache;
import com.sellelix.snapemoji.data.MyEmojiSearchItem;
import com.sellelix.snapemoji.data.MyEmojiSearchResult;
import com.sellelix.snapemoji.data.MyEmojiSettingsResult;
import com.sellelix.snapemoji.data.MyEmojiTemplate;
import com.sellelix.snapemoji.data.MyEmojiTemplateFeautureReturn;
import com.sellelix.snapemoji.data.MyEmojiTemplateSearchItem;
import com.sellelix.snapemoji.data.MyEmojiTemplateSearchResult;
import com.sellelix.snapemoji.data.MyEmojiZBTemplate;
import com.sellelix.snapemoji.data.MyEmojiZBTemplateClass;
import com.sellelix.snapemoji.data.MyEmojiZBTemplateFeautureReturn;
import com.sellelix.snapemoji.data.MyEmojiZBTemplateSearchResult;
import com.sellelix.snapemoji.data.MyFeatureResourceTag;
import com.sellelix.snapemoji.data.MyHotExpressItem;
import com.sellelix.snapemoji.data.MyHttpResList;
import com.sellelix.snapemoji.data.MyHttpReturnValue;
import com.sellelix.snapemoji.data.MySettingItem;
import com.sellelix.snapemoji.data.MySize;
import com.sellelix.snapemoji.data.MyStickerFeautureItem;
import com.sellelix.snapemoji.data.MyStickerItem;
import com.sellelix.snapemoji.data.MyTag;
import com.sellelix.snapemoji.data.QiNiuUploadUrlItem;
import com.sellelix.snapemoji.data.TYExternalLoginData;
import com.sellelix.snapemoji.data.TYJsonStatusRes;
import com.sellelix.snapemoji.data.TYLoginReturnData;
import com.sellelix.snapemoji.data.TYUserPublicInfo;
import com.sellelix.snapemoji.data.UploadInputInfo;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.network.HttpManage.HttpCallback;
import com.sellelix.snapemoji.network.HttpManage.eTYNetworkStatus;
import com.sellelix.snapemoji.utils.FileUtils;
import com.sellelix.snapemoji.utils.HashUtils;
import com.sellelix.snapemoji.utils.KeywordUtils;
import com.sellelix.snapemoji.utils.ThreadUtils;
import com.sellelix.snapemoji.utils.WeiboShareManager;
import com.sellelix.snapemoji.utils.WeixinShareManager;
import com.sellelix.snapemoji.utils.XorUtils;
import com.sellelix.snapemoji.utils.b.QQShareManager;
import com.sellelix.snapemoji.utils.b.QzoneShareManager;
import com.snappydb.DB;
import com.snappydb.SnappydbException;
import com.umeng.message.PushAgent;
import com.vincentbrison.openlibraries.android.dualcache.Builder;
import com.vincentbrison.openlibraries.android.dualcache.CacheSerializer;
import com.vincentbrison.openlibraries.android.dualcache.DualCache;
import com.vincentbrison.openlibraries.android.dualcache.SizeOf;
import layout.MyProgressDialogFragment;
import java.io.File;
import java.lang.reflect.Type;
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

/**
 * Loads emoji, feature and sticker lists from DualCache and the network on the IO pool, posts most
 * results to the main thread, and writes fresh lists back to cache. Most load methods return a
 * FutureHolder as Object, or null if setup failed.
 * <p>
 * Keeps the user's used, favourite and DIY emoji lists and used stickers in DualCache. Every read
 * and write runs on the IO pool, and every result is posted back to the main thread.
 * <p>
 * Loads comment, emoji and category lists cache first: cached data goes to the callback, then the
 * network refreshes the cache. Cache reads and request setup run on the IO pool, and every
 * callback is posted to the main thread.
 */
public class DataLayer {
    private static final String TAG = "MyDataLayer";

    private static DataLayer instance = new DataLayer();
    /**
     * Server block size. Every request fetches this many items, and every itemsPerPage must divide
     * it exactly.
     */
    private static final int PAGED_UPDATE_COUNT = 50;
    /**
     * Maps plain cache keys to their lowercase hashes; see toValidCacheKey.
     */
    static HashMap<String, String> keyCache = new HashMap<>();
    /**
     * Size of the blocks requested from the server and cached; page sizes must divide it.
     */
    private static final int MAXITEMSPERPAGE = 50;

    private static final String zbtemplatednewlistkey = "emojizbtemplatenewlist";
    private static final String emojicommentuserlikekey = "emojicommentuserlikelist";
    private static final String emojicommentlistkey = "feature%snewcommentlist%d%d";
    private static final String featurecommentnoticekey = "featurecommentnoticelist";
    private static final String FEATURENEWCOMMENTNOTIFYCOUNTEVENT = "NewFeatureCommentNoticeEvent";

    /**
     * Size of the server block fetched and cached as one unit. The itemsPerPage passed to the
     * comment loaders must divide it.
     */
    public static final int COMMENT_ITEM_IN_PAGE = 50;
    /**
     * Same role for the emoji list; itemsPerPage passed to loadNewEmojis must divide it.
     */
    public static final int EMOJI_ITEM_IN_PAGE = 50;

    public interface StringListener
    {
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
     * DataLayer posts every call on these through ThreadUtils to the main thread. numOfFinished
     * counts deliveries for one load, and onFailed gets one more than the deliveries already made.
     */
    public interface LoadCallback<T> {
        void onFailed(HttpManage.eTYNetworkStatus status, Exception ex, int numOfFinished);

        void onFinish(T items, int numOfFinished);

        void onProgress(String message, long progress, long total, int numOfFinished);
    }


    /**
     * Being non-static, a CacheRecord can only be created through a DataLayer instance.
     */
    public class CacheRecord {
        public String key;
        public String label;
        public String path;
        public boolean enabled;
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

    public static class CountHolder {
        public int pageNo;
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

    /**
     * The wrapper lets the drawable sit in a RAM-only cache held by reference.
     */
    static class DrawableHolder {
        public Drawable icon;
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

    com.snappydb.DB snappyDb;//数据库
    Context context;

    HttpManage httpManage;//http管理
    String lastKeyword;
    String lastError;
    DualCache<MyHttpResList<MyEmojiTemplate>> emojiTemplateCache;//Emoji模板列表缓存

    DualCache<MyHttpResList<MyEmojiZBTemplate>> zbTemplateCache;

    DualCache<MyHttpResList<MyEmojiZBTemplateClass>> zbTemplateClassCache;

    /**
     * 模板特征点缓存
     */
    DualCache<MyHttpResList<MyEmojiTemplateFeautureReturn>> templateFeatureCache;

    DualCache<MyHttpResList<MyEmojiZBTemplateFeautureReturn>> featureZbTemplateCache;

    /**
     * 模板搜索结果缓存
     */
    DualCache<MyEmojiTemplateSearchResult> searchCache;//Emoji模板搜索列表缓存

    DualCache<MyEmojiZBTemplateSearchResult> zbTemplateSearchCache;

    /**
     * hot缓存生成的结果
     */
    DualCache<MyEmojiPageCache> pageCache;//页面缓存

    DualCache<MyHttpResList<MyEmojiItem>> emojiCache;//Emoji列表缓存

    DualCache<MyHttpResList<MyStickerItem>> stickerCache;//Sticker列表缓存

    /**
     * 模板贴纸特征点缓存
     */
    DualCache<MyHttpResList<MyStickerFeautureItem>> stickerCache2;

    DualCache<MyHttpResList<MyFeatureResourceTag>> featureTagCache;//标签缓存

    DualCache<MyHttpResList<String>> stringCache;//string缓存

    DualCache<MyEmojiSearchResult> searchCache2;//Emoji搜索缓存

    DualCache<MyEmojiSettingsResult> emojiSettingsCache;

    DualCache<MyHttpResList<MyCommentItem>> commentCache;//评论内容

    DualCache<MyHttpResList<MyCommentNoticeItem>> commentNoticeCache;//评论提醒

    /**
     * 字符串数组缓存，用于数组缓存
     */
    DualCache<ArrayList<String>> listCache;

    /**
     * drawable缓存，只支持ram缓存
     */
    DualCache<DrawableHolder> drawableCache;

    int diskCacheSize = 10485760;//10 * 1024 * 1024

    /**
     * 图片磁盘缓存上限
     */
    long largeCacheLimit = 209715200L;// 200 * 1024 * 1024

    private String accountId = "";

    final int cacheVersion = 2;

    /**
     * Each list method declares its own local cacheKey, which shadows this field.
     */
    final String cacheKey = "";

    //minimum time in milliseconds between server refreshes of the cached lists (cache TTL)
    public int hotRefreshInterval = 5 * 60 * 1000;

    /**
     * Milliseconds a cached block counts as fresh.
     */
    public int newRefreshInterval = 30 * 1000;

    /**
     * Guards the comment notice cache against overlapping read, merge and write.
     */
    Object lock = new Object();
    String commentNoticeStampKey = "featurecommmentnoticelaststamp";

    Timer cleanupTimer;

    long settingsFetchTime;

    public String category;

    String cacheLanguage;
    private StringListener listener;


    private DataLayer() {
        category = "";
        cacheLanguage = null;

    }

    public static DataLayer getInstance() {
        return instance;
    }

    public void setListener(DataLayer.StringListener listener) {
        this.listener = listener;
    }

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

    void initCaches(){

        // each cache may keep up to a fifteenth of the free heap in RAM
        long costLimit = Runtime.getRuntime().freeMemory();
        if (costLimit <= 1)
            costLimit = 1024 * 1024;

        File cacheFile = context.getDatabasePath("emojis");
        {
            String cacheName = "httpemojireslist";
            int cacheVersion = 2;
            int itemSize = 40;
            emojiCache = new Builder<MyHttpResList<MyEmojiItem>>(cacheName, cacheVersion)
                    .useReferenceInRam((int) costLimit / 15, new SizeOf<MyHttpResList<MyEmojiItem>>() {
                        final int size = itemSize;

                        @Override
                        public int sizeOf(MyHttpResList<MyEmojiItem> data) {
                            return computeSize(data);
                        }

                        public int computeSize(final MyHttpResList<MyEmojiItem> data) {
                            if (data != null && data.resList != null)
                                return (data.resList.size() + 1) * size;

                            return size;
                        }
                    })
                    .useSerializerInDisk(diskCacheSize, cacheFile, new CacheSerializer<MyHttpResList<MyEmojiItem>>() {
                        @Override
                        public String toString(MyHttpResList<MyEmojiItem> data) {
                            return serialize(data);
                        }

                        @Override
                        public MyHttpResList<MyEmojiItem> fromString(String src) {
                            return deserialize(src);
                        }

                        public MyHttpResList<MyEmojiItem> deserialize(String src) {
                            MyHttpResList<MyEmojiItem> out = null;
                            try {
                                src = XorUtils.xorEncrypt(src, "");
                                final com.google.gson.Gson gson = new com.google.gson.Gson();
                                out = gson.fromJson(src, new com.google.gson.reflect.TypeToken<MyHttpResList<MyEmojiItem>>() {
                                }.getType());
                            } catch (Exception ex) {
                                Log.e("MyDataLayer", String.format("Failed to fromJson,src:%s", src), ex);
                            }
                            return out;
                        }


                        public String serialize(MyHttpResList<MyEmojiItem> data) {
                            String out = null;
                            try {
                                final com.google.gson.Gson gson = new com.google.gson.Gson();
                                String json = gson.toJson(data, new com.google.gson.reflect.TypeToken<MyHttpResList<MyEmojiItem>>() {
                                }.getType());

                                out = XorUtils.xorEncrypt(json, "");
                            } catch (Exception ex) {
                                Log.e("MyDataLayer", String.format("Failed to toString"), ex);
                            }
                            return out;
                        }
                    })
                    .build();
        }

        {
            String cacheName = "httpfeaturereslist";
            int cacheVersion = 2;
            int itemSize = 40;
            pageCache = new Builder<MyEmojiPageCache>(cacheName, cacheVersion)
                    .useReferenceInRam((int) costLimit / 15, new SizeOf<MyEmojiPageCache>() {
                        final int size = itemSize;

                        @Override
                        public int sizeOf(MyEmojiPageCache data) {
                            return computeSize(data);
                        }

                        public int computeSize(final MyEmojiPageCache<MyEmojiFeatureItem> data) {
                            if (data != null && data.cachedPages != null)
                                return (data.cachedPages.size() + 1) * size;

                            return size;
                        }
                    })
                    .useSerializerInDisk(diskCacheSize, cacheFile, new CacheSerializer<MyEmojiPageCache>() {
                        @Override
                        public String toString(MyEmojiPageCache data) {
                            return serialize(data);
                        }

                        @Override
                        public MyEmojiPageCache fromString(String src) {
                            return deserialize(src);
                        }

                        public MyEmojiPageCache<MyEmojiFeatureItem> deserialize(String src) {
                            MyEmojiPageCache<MyEmojiFeatureItem> out = null;
                            try {
                                src = XorUtils.xorEncrypt(src, "");
                                final com.google.gson.Gson gson = new com.google.gson.Gson();
                                out = gson.fromJson(src, new com.google.gson.reflect.TypeToken<MyEmojiPageCache<MyEmojiFeatureItem>>() {
                                }.getType());
                            } catch (Exception ex) {
                                Log.e("MyDataLayer", String.format("Failed to fromJson,src:%s", src), ex);
                            }
                            return out;
                        }


                        public String serialize(MyEmojiPageCache<MyEmojiFeatureItem> data) {
                            String out = null;
                            try {
                                final com.google.gson.Gson gson = new com.google.gson.Gson();
                                String json = gson.toJson(data, new com.google.gson.reflect.TypeToken<MyEmojiPageCache<MyEmojiFeatureItem>>() {
                                }.getType());

                                out = XorUtils.xorEncrypt(json, "");
                            } catch (Exception ex) {
                                Log.e("MyDataLayer", String.format("Failed to toString"), ex);
                            }
                            return out;
                        }
                    })
                    .build();
        }

        {
            String cacheName = "";
            int cacheVersion = 2;
            int itemSize = 40;
            listCache = new Builder<ArrayList<String>>(cacheName, cacheVersion)
                    .useReferenceInRam((int) costLimit / 15, new SizeOf<ArrayList<String>>() {
                        final int size = itemSize;

                        @Override
                        public int sizeOf(ArrayList<String> data) {
                            return computeSize(data);
                        }

                        public int computeSize(final ArrayList<String> data) {
                            if (data != null) {
                                int count = 0;
                                for (String item : data)
                                    count += item.length();
                                return count * 2 + size;
                            }
                            return size;
                        }
                    })
                    .useSerializerInDisk(diskCacheSize, cacheFile, new CacheSerializer<ArrayList<String>>() {
                        @Override
                        public String toString(ArrayList<String> data) {
                            return serialize(data);
                        }

                        @Override
                        public ArrayList<String> fromString(String src) {
                            return deserialize(src);
                        }

                        public ArrayList<String> deserialize(String src) {
                            ArrayList<String> out = null;
                            try {
                                src = XorUtils.xorEncrypt(src, "");
                                final com.google.gson.Gson gson = new com.google.gson.Gson();
                                out = gson.fromJson(src, new com.google.gson.reflect.TypeToken<ArrayList<String>>() {
                                }.getType());
                            } catch (Exception ex) {
                                Log.e("MyDataLayer", String.format("Failed to fromJson,src:%s", src), ex);
                            }
                            return out;
                        }


                        public String serialize(ArrayList<String> data) {
                            String out = null;
                            try {
                                final com.google.gson.Gson gson = new com.google.gson.Gson();
                                String json = gson.toJson(data, new com.google.gson.reflect.TypeToken<ArrayList<String>>() {
                                }.getType());

                                out = XorUtils.xorEncrypt(json, "");
                            } catch (Exception ex) {
                                Log.e("MyDataLayer", String.format("Failed to toString"), ex);
                            }
                            return out;
                        }
                    })
                    .build();
        }

        {
            String cacheName = "httpstickerreslist";
            int cacheVersion = 2;
            int itemSize = 50;
            stickerCache = new Builder<MyHttpResList<MyStickerItem>>(cacheName, cacheVersion)
                    .useReferenceInRam((int) costLimit / 15, new SizeOf<MyHttpResList<MyStickerItem>>() {
                        final int size = itemSize;

                        @Override
                        public int sizeOf(MyHttpResList<MyStickerItem> data) {
                            return computeSize(data);
                        }

                        public int computeSize(final MyHttpResList<MyStickerItem> data) {
                            if (data != null && data.resList != null)
                                return (data.resList.size() + 1) * size;

                            return size;
                        }
                    })
                    .useSerializerInDisk(diskCacheSize, cacheFile, new CacheSerializer<MyHttpResList<MyStickerItem>>() {
                        @Override
                        public String toString(MyHttpResList<MyStickerItem> data) {
                            return serialize(data);
                        }

                        @Override
                        public MyHttpResList<MyStickerItem> fromString(String src) {
                            return deserialize(src);
                        }

                        public MyHttpResList<MyStickerItem> deserialize(String src) {
                            MyHttpResList<MyStickerItem> out = null;
                            try {
                                src = XorUtils.xorEncrypt(src, "");
                                final com.google.gson.Gson gson = new com.google.gson.Gson();
                                out = gson.fromJson(src, new com.google.gson.reflect.TypeToken<MyHttpResList<MyStickerItem>>() {
                                }.getType());
                            } catch (Exception ex) {
                                Log.e("MyDataLayer", String.format("Failed to fromJson,src:%s", src), ex);
                            }
                            return out;
                        }


                        public String serialize(MyHttpResList<MyStickerItem> data) {
                            String out = null;
                            try {
                                final com.google.gson.Gson gson = new com.google.gson.Gson();
                                String json = gson.toJson(data, new com.google.gson.reflect.TypeToken<MyHttpResList<MyStickerItem>>() {
                                }.getType());

                                out = XorUtils.xorEncrypt(json, "");
                            } catch (Exception ex) {
                                Log.e("MyDataLayer", String.format("Failed to toString"), ex);
                            }
                            return out;
                        }
                    })
                    .build();
        }

        {
            String cacheName = "httpstickerfeaturereslist";
            int cacheVersion = 2;
            int itemSize = 50;
            stickerCache2 = new Builder<MyHttpResList<MyStickerFeautureItem>>(cacheName, cacheVersion)
                    .useReferenceInRam((int) costLimit / 15, new SizeOf<MyHttpResList<MyStickerFeautureItem>>() {
                        final int size = itemSize;

                        @Override
                        public int sizeOf(MyHttpResList<MyStickerFeautureItem> data) {
                            return computeSize(data);
                        }

                        public int computeSize(final MyHttpResList<MyStickerFeautureItem> data) {
                            if (data != null && data.resList != null)
                                return (data.resList.size() + 1) * size;

                            return size;
                        }
                    })
                    .useSerializerInDisk(diskCacheSize, cacheFile, new CacheSerializer<MyHttpResList<MyStickerFeautureItem>>() {
                        @Override
                        public String toString(MyHttpResList<MyStickerFeautureItem> data) {
                            return serialize(data);
                        }

                        @Override
                        public MyHttpResList<MyStickerFeautureItem> fromString(String src) {
                            return deserialize(src);
                        }

                        public MyHttpResList<MyStickerFeautureItem> deserialize(String src) {
                            MyHttpResList<MyStickerFeautureItem> out = null;
                            try {
                                src = XorUtils.xorEncrypt(src, "");
                                final com.google.gson.Gson gson = new com.google.gson.Gson();
                                out = gson.fromJson(src, new com.google.gson.reflect.TypeToken<MyHttpResList<MyStickerFeautureItem>>() {
                                }.getType());
                            } catch (Exception ex) {
                                Log.e("MyDataLayer", String.format("Failed to fromJson,src:%s", src), ex);
                            }
                            return out;
                        }


                        public String serialize(MyHttpResList<MyStickerFeautureItem> data) {
                            String out = null;
                            try {
                                final com.google.gson.Gson gson = new com.google.gson.Gson();
                                String json = gson.toJson(data, new com.google.gson.reflect.TypeToken<MyHttpResList<MyStickerFeautureItem>>() {
                                }.getType());

                                out = XorUtils.xorEncrypt(json, "");
                            } catch (Exception ex) {
                                Log.e("MyDataLayer", String.format("Failed to toString"), ex);
                            }
                            return out;
                        }
                    })
                    .build();
        }

        {
            String cacheName = "httpfeaturecommentreslist";
            int cacheVersion = 2;
            int itemSize = 100;
            commentCache = new Builder<MyHttpResList<MyCommentItem>>(cacheName, cacheVersion)
                    .useReferenceInRam((int) costLimit / 15, new SizeOf<MyHttpResList<MyCommentItem>>() {
                        final int size = itemSize;

                        @Override
                        public int sizeOf(MyHttpResList<MyCommentItem> data) {
                            return computeSize(data);
                        }

                        public int computeSize(final MyHttpResList<MyCommentItem> data) {
                            if (data != null && data.resList != null)
                                return (data.resList.size() + 1) * size;

                            return size;
                        }
                    })
                    .useSerializerInDisk(diskCacheSize, cacheFile, new CacheSerializer<MyHttpResList<MyCommentItem>>() {
                        @Override
                        public String toString(MyHttpResList<MyCommentItem> data) {
                            return serialize(data);
                        }

                        @Override
                        public MyHttpResList<MyCommentItem> fromString(String src) {
                            return deserialize(src);
                        }

                        public MyHttpResList<MyCommentItem> deserialize(String src) {
                            MyHttpResList<MyCommentItem> out = null;
                            try {
                                src = XorUtils.xorEncrypt(src, "");
                                final com.google.gson.Gson gson = new com.google.gson.Gson();
                                out = gson.fromJson(src, new com.google.gson.reflect.TypeToken<MyHttpResList<MyCommentItem>>() {
                                }.getType());
                            } catch (Exception ex) {
                                Log.e("MyDataLayer", String.format("Failed to fromJson,src:%s", src), ex);
                            }
                            return out;
                        }


                        public String serialize(MyHttpResList<MyCommentItem> data) {
                            String out = null;
                            try {
                                final com.google.gson.Gson gson = new com.google.gson.Gson();
                                String json = gson.toJson(data, new com.google.gson.reflect.TypeToken<MyHttpResList<MyCommentItem>>() {
                                }.getType());

                                out = XorUtils.xorEncrypt(json, "");
                            } catch (Exception ex) {
                                Log.e("MyDataLayer", String.format("Failed to toString"), ex);
                            }
                            return out;
                        }
                    })
                    .build();
        }

        {
            String cacheName = "featureCommentNoticeCacheName";
            int cacheVersion = 2;
            int itemSize = 100;
            commentNoticeCache = new Builder<MyHttpResList<MyCommentNoticeItem>>(cacheName, cacheVersion)
                    .useReferenceInRam((int) costLimit / 15, new SizeOf<MyHttpResList<MyCommentNoticeItem>>() {
                        final int size = itemSize;

                        @Override
                        public int sizeOf(MyHttpResList<MyCommentNoticeItem> data) {
                            return computeSize(data);
                        }

                        public int computeSize(final MyHttpResList<MyCommentNoticeItem> data) {
                            if (data != null && data.resList != null)
                                return (data.resList.size() + 1) * size;

                            return size;
                        }
                    })
                    .useSerializerInDisk(diskCacheSize, cacheFile, new CacheSerializer<MyHttpResList<MyCommentNoticeItem>>() {
                        @Override
                        public String toString(MyHttpResList<MyCommentNoticeItem> data) {
                            return serialize(data);
                        }

                        @Override
                        public MyHttpResList<MyCommentNoticeItem> fromString(String src) {
                            return deserialize(src);
                        }

                        public MyHttpResList<MyCommentNoticeItem> deserialize(String src) {
                            MyHttpResList<MyCommentNoticeItem> out = null;
                            try {
                                src = XorUtils.xorEncrypt(src, "");
                                final com.google.gson.Gson gson = new com.google.gson.Gson();
                                out = gson.fromJson(src, new com.google.gson.reflect.TypeToken<MyHttpResList<MyCommentNoticeItem>>() {
                                }.getType());
                            } catch (Exception ex) {
                                Log.e("MyDataLayer", String.format("Failed to fromJson,src:%s", src), ex);
                            }
                            return out;
                        }


                        public String serialize(MyHttpResList<MyCommentNoticeItem> data) {
                            String out = null;
                            try {
                                final com.google.gson.Gson gson = new com.google.gson.Gson();
                                String json = gson.toJson(data, new com.google.gson.reflect.TypeToken<MyHttpResList<MyCommentNoticeItem>>() {
                                }.getType());

                                out = XorUtils.xorEncrypt(json, "");
                            } catch (Exception ex) {
                                Log.e("MyDataLayer", String.format("Failed to toString"), ex);
                            }
                            return out;
                        }
                    })
                    .build();
        }

        {
            String cacheName = "httpfeaturetaglist";
            int cacheVersion = 2;
            int itemSize = 20;
            featureTagCache = new Builder<MyHttpResList<MyFeatureResourceTag>>(cacheName, cacheVersion)
                    .useReferenceInRam((int) costLimit / 15, new SizeOf<MyHttpResList<MyFeatureResourceTag>>() {
                        final int size = itemSize;

                        @Override
                        public int sizeOf(MyHttpResList<MyFeatureResourceTag> data) {
                            return computeSize(data);
                        }

                        public int computeSize(final MyHttpResList<MyFeatureResourceTag> data) {
                            if (data != null && data.resList != null)
                                return (data.resList.size() + 1) * size;

                            return size;
                        }
                    })
                    .useSerializerInDisk(diskCacheSize, cacheFile, new CacheSerializer<MyHttpResList<MyFeatureResourceTag>>() {
                        @Override
                        public String toString(MyHttpResList<MyFeatureResourceTag> data) {
                            return serialize(data);
                        }

                        @Override
                        public MyHttpResList<MyFeatureResourceTag> fromString(String src) {
                            return deserialize(src);
                        }

                        public MyHttpResList<MyFeatureResourceTag> deserialize(String src) {
                            MyHttpResList<MyFeatureResourceTag> out = null;
                            try {
                                src = XorUtils.xorEncrypt(src, "");
                                final com.google.gson.Gson gson = new com.google.gson.Gson();
                                out = gson.fromJson(src, new com.google.gson.reflect.TypeToken<MyHttpResList<MyFeatureResourceTag>>() {
                                }.getType());
                            } catch (Exception ex) {
                                Log.e("MyDataLayer", String.format("Failed to fromJson,src:%s", src), ex);
                            }
                            return out;
                        }


                        public String serialize(MyHttpResList<MyFeatureResourceTag> data) {
                            String out = null;
                            try {
                                final com.google.gson.Gson gson = new com.google.gson.Gson();
                                String json = gson.toJson(data, new com.google.gson.reflect.TypeToken<MyHttpResList<MyFeatureResourceTag>>() {
                                }.getType());

                                out = XorUtils.xorEncrypt(json, "");
                            } catch (Exception ex) {
                                Log.e("MyDataLayer", String.format("Failed to toString"), ex);
                            }
                            return out;
                        }
                    })
                    .build();
        }

            {
            String cacheName = "httpautokeywordlist";
            int cacheVersion = 2;
            stringCache = new Builder<MyHttpResList<String>>(cacheName, cacheVersion)
                    .useReferenceInRam((int) costLimit / 15, new SizeOf<MyHttpResList<String>>() {
                        @Override
                        public int sizeOf(MyHttpResList<String> data) {
                            return computeSize(data);
                        }

                        public int computeSize(final MyHttpResList<String> data) {
                            if (data != null && data.resList != null) {
                                int count = 0;
                                for (String name : data.resList)
                                    count += name.length();
                                return count + 20;
                            }
                            return 20;
                        }
                    })
                    .useSerializerInDisk(diskCacheSize, cacheFile, new CacheSerializer<MyHttpResList<String>>() {
                        @Override
                        public String toString(MyHttpResList<String> data) {
                            return serialize(data);
                        }

                        @Override
                        public MyHttpResList<String> fromString(String src) {
                            return deserialize(src);
                        }

                        public MyHttpResList<String> deserialize(String src) {
                            MyHttpResList<String> out = null;
                            try {
                                src = XorUtils.xorEncrypt(src, "");
                                final com.google.gson.Gson gson = new com.google.gson.Gson();
                                out = gson.fromJson(src, new com.google.gson.reflect.TypeToken<MyHttpResList<String>>() {
                                }.getType());
                            } catch (Exception ex) {
                                Log.e("MyDataLayer", String.format("Failed to fromJson,src:%s", src), ex);
                            }
                            return out;
                        }


                        public String serialize(MyHttpResList<String> data) {
                            String out = null;
                            try {
                                final com.google.gson.Gson gson = new com.google.gson.Gson();
                                String json = gson.toJson(data, new com.google.gson.reflect.TypeToken<MyHttpResList<String>>() {
                                }.getType());

                                out = XorUtils.xorEncrypt(json, "");
                            } catch (Exception ex) {
                                Log.e("MyDataLayer", String.format("Failed to toString"), ex);
                            }
                            return out;
                        }
                    })
                    .build();
        }

        {
            String cacheName = "httpsearchcache";
            int cacheVersion = 2;
            int itemSize = 30;
            searchCache2 = new Builder<MyEmojiSearchResult>(cacheName, cacheVersion)
                    .useReferenceInRam((int) costLimit / 15, new SizeOf<MyEmojiSearchResult>() {
                        final int size = itemSize;

                        @Override
                        public int sizeOf(MyEmojiSearchResult data) {
                            return computeSize(data);
                        }

                        public int computeSize(final MyEmojiSearchResult data) {
                            if (data != null && data.resources != null)
                                return (data.resources.size() + 1) * size;

                            return size;
                        }
                    })
                    .useSerializerInDisk(diskCacheSize, true, new CacheSerializer<MyEmojiSearchResult>() {
                        @Override
                        public String toString(MyEmojiSearchResult data) {
                            return serialize(data);
                        }

                        @Override
                        public MyEmojiSearchResult fromString(String src) {
                            return deserialize(src);
                        }

                        public MyEmojiSearchResult deserialize(String src) {
                            MyEmojiSearchResult out = null;
                            try {
                                src = XorUtils.xorEncrypt(src, "");
                                com.google.gson.Gson gson = new com.google.gson.Gson();
                                out = gson.fromJson(src, MyEmojiSearchResult.class);
                            } catch (Exception ex) {
                                Log.e("MyDataLayer", String.format("Failed to fromJson,src:%s", src), ex);
                            }
                            return out;
                        }

                        public String serialize(MyEmojiSearchResult data) {
                            String out = null;
                            try {
                                com.google.gson.Gson gson = new com.google.gson.Gson();

                                String json = gson.toJson(data);

                                out = XorUtils.xorEncrypt(json, "");
                            } catch (Exception ex) {
                                Log.e("MyDataLayer", String.format("Failed to toString"), ex);
                            }
                            return out;
                        }
                    }, context)
                    .build();
        }

        {
            String cacheName = "httpsettinglistcache";
            int cacheVersion = 2;
            int itemSize = 10;
            emojiSettingsCache = new Builder<MyEmojiSettingsResult>(cacheName, cacheVersion)
                    .useReferenceInRam((int) costLimit / 15, new SizeOf<MyEmojiSettingsResult>() {
                        final int size = itemSize;

                        @Override
                        public int sizeOf(MyEmojiSettingsResult data) {
                            return computeSize(data);
                        }

                        public int computeSize(final MyEmojiSettingsResult data) {
                            if (data != null && data.key2values != null)
                                return (data.key2values.size() + 1) * size;

                            return size;
                        }
                    })
                    .useSerializerInDisk(diskCacheSize, cacheFile, new CacheSerializer<MyEmojiSettingsResult>() {
                        @Override
                        public String toString(MyEmojiSettingsResult data) {
                            return serialize(data);
                        }

                        @Override
                        public MyEmojiSettingsResult fromString(String src) {
                            return deserialize(src);
                        }

                        public MyEmojiSettingsResult deserialize(String src) {
                            MyEmojiSettingsResult out = null;
                            try {
                                src = XorUtils.xorEncrypt(src, "");
                                com.google.gson.Gson gson = new com.google.gson.Gson();
                                out = gson.fromJson(src, MyEmojiSettingsResult.class);
                            } catch (Exception ex) {
                                Log.e("MyDataLayer", String.format("Failed to fromJson,src:%s", src), ex);
                            }
                            return out;
                        }

                        public String serialize(MyEmojiSettingsResult data) {
                            String out = null;
                            try {
                                com.google.gson.Gson gson = new com.google.gson.Gson();

                                String json = gson.toJson(data);

                                out = XorUtils.xorEncrypt(json, "");
                            } catch (Exception ex) {
                                Log.e("MyDataLayer", String.format("Failed to toString"), ex);
                            }
                            return out;
                        }
                    })
                    .build();
        }
    }

    void initTemplateCaches() {
        long f = Runtime.getRuntime().freeMemory();
        if (f <= 1) {
            f = 1048576L;//1024 * 1024;
        }

        File file = context.getDatabasePath("emojitemplates");
        // MyHttpResList<MyEmojiTemplate>
        emojiTemplateCache = new Builder("httpemojitemplatereslist", 2).useReferenceInRam((int) f / 15, new SizeOf() {
            final int unitSize = 40;

            @Override
            public int sizeOf(Object object) {
                return computeSize((MyHttpResList) object);
            }

            public int computeSize(MyHttpResList<MyEmojiTemplate> list) {
                return list != null && list.resList != null ? (list.resList.size() + 1) * 40 : 40;
            }
        }).useSerializerInDisk(diskCacheSize, file, new CacheSerializer() {

            @Override
            public Object fromString(String data) {
                return deserialize(data);
            }

            @Override
            public String toString(Object object) {
                return serialize((MyHttpResList) object);
            }

            public MyHttpResList<MyEmojiTemplate> deserialize(String data) {
                MyHttpResList list = null;
                try {
                    data = XorUtils.xorEncrypt(data, "");
                    Type type = new TypeToken<MyHttpResList<MyEmojiTemplate>>() {
                    }.getType();
                    list = (MyHttpResList<MyEmojiTemplate>) new Gson().fromJson(data, type);
                } catch (Exception e) {
                    Log.e("MyDataLayer", String.format("Failed to fromJson,src:%s", new Object[]{data}), e);
                }
                return list;
            }

            public String serialize(MyHttpResList<MyEmojiTemplate> list) {
                String str = null;

                try {
                    Type type = new TypeToken<MyHttpResList<MyEmojiTemplate>>() {
                    }.getType();
                    Gson gson = new Gson();
                    String json = gson.toJson(list, type);
                    str = XorUtils.xorEncrypt(json, "");
                } catch (Exception e) {
                    Log.e("MyDataLayer", String.format("Failed to toString"), e);
                }

                return str;
            }
        }).build();
        templateFeatureCache = new Builder("httpfeatureemojitemplatereslist", 2).useReferenceInRam((int) f / 15, new SizeOf() {
            final int unitSize;

            {
                unitSize = 50;
            }

            @Override
            public int sizeOf(Object object) {
                return computeSize((MyHttpResList) object);
            }

            public int computeSize(MyHttpResList<MyEmojiTemplateFeautureReturn> list) {
                return list != null && list.resList != null ? (list.resList.size() + 1) * 50 : 50;
            }
        }).useSerializerInDisk(diskCacheSize, file, new CacheSerializer() {

            @Override
            public Object fromString(String data) {
                return deserialize(data);
            }

            @Override
            public String toString(Object object) {
                return serialize((MyHttpResList) object);
            }

            public MyHttpResList<MyEmojiTemplateFeautureReturn> deserialize(String data) {
                MyHttpResList list = null;
                try {
                    data = XorUtils.xorEncrypt(data, "");
                    Type type = new TypeToken<MyHttpResList<MyEmojiTemplateFeautureReturn>>() {
                    }.getType();
                    list = (MyHttpResList<MyEmojiTemplateFeautureReturn>) new Gson().fromJson(data, type);
                } catch (Exception e) {
                    Log.e("MyDataLayer", String.format("Failed to fromJson,src:%s", new Object[]{data}), e);
                }
                return list;
            }

            public String serialize(MyHttpResList<MyEmojiTemplateFeautureReturn> list) {
                String str = null;

                try {
                    Type type = new TypeToken<MyHttpResList<MyEmojiTemplateFeautureReturn>>() {
                    }.getType();
                    Gson gson = new Gson();
                    String json = gson.toJson(list, type);
                    str = XorUtils.xorEncrypt(json, "");
                } catch (Exception e) {
                    Log.e("MyDataLayer", String.format("Failed to toString"), e);
                }

                return str;
            }
        }).build();
        searchCache = new Builder("httpemojitemplatesearchcache", 2).useReferenceInRam((int) f / 15, new SizeOf() {
            final int unitSize = 30;

            @Override
            public int sizeOf(Object object) {
                return computeSize((MyEmojiTemplateSearchResult) object);
            }

            public int computeSize(MyEmojiTemplateSearchResult result) {
                return result != null && result.resources != null ? (result.resources.size() + 1) * 30 : 30;
            }
        }).useSerializerInDisk(diskCacheSize, true, new CacheSerializer() {

            @Override
            public Object fromString(String data) {
                return deserialize(data);
            }

            @Override
            public String toString(Object object) {
                return serialize((MyEmojiTemplateSearchResult) object);
            }

            public MyEmojiTemplateSearchResult deserialize(String data) {
                MyEmojiTemplateSearchResult result = null;
                try {
                    data = XorUtils.xorEncrypt(data, "");
                    result = (MyEmojiTemplateSearchResult) new Gson().fromJson(data, MyEmojiTemplateSearchResult.class);
                } catch (Exception e) {
                    Log.e("MyDataLayer", String.format("Failed to fromJson,src:%s", new Object[]{data}), e);
                }
                return result;
            }

            public String serialize(MyEmojiTemplateSearchResult result) {
                String str = null;
                try {
                    Gson gson = new Gson();
                    String json = gson.toJson(result);
                    str = XorUtils.xorEncrypt(json, "");
                } catch (Exception e) {
                    Log.e("MyDataLayer", String.format("Failed to toString"), e);
                }
                return str;
            }
        }, context).build();
    }

    void initZbTemplateCaches() {
        long f = Runtime.getRuntime().freeMemory();
        if (f <= 1) {
            f = 1048576L;//1024 * 1024;
        }

        File file = context.getDatabasePath("emojizbtemplates");
        zbTemplateCache = new Builder("httpemojizbtemplatereslist", 2).useReferenceInRam((int) f / 15, new SizeOf() {
            final int unitSize = 40;

            @Override
            public int sizeOf(Object object) {
                return computeSize((MyHttpResList) object);
            }

            public int computeSize(MyHttpResList<MyEmojiZBTemplate> list) {
                return list != null && list.resList != null ? (list.resList.size() + 1) * 40 : 40;
            }
        }).useSerializerInDisk(diskCacheSize, file, new CacheSerializer() {

            @Override
            public Object fromString(String data) {
                return deserialize(data);
            }

            @Override
            public String toString(Object object) {
                return serialize((MyHttpResList) object);
            }

            public MyHttpResList<MyEmojiZBTemplate> deserialize(String data) {
                MyHttpResList list = null;

                try {
                    data = XorUtils.xorEncrypt(data, "");
                    Type type = new TypeToken<MyHttpResList<MyEmojiZBTemplate>>() {
                    }.getType();
                    list = (MyHttpResList) new Gson().fromJson(data, type);
                } catch (Exception e) {
                    Log.e("MyDataLayer", String.format("Failed to fromJson,src:%s", new Object[]{data}), e);
                }
                return list;
            }

            public String serialize(MyHttpResList<MyEmojiZBTemplate> list) {
                String str = null;
                try {
                    Type type = new TypeToken<MyHttpResList<MyEmojiZBTemplate>>() {
                    }.getType();
                    Gson gson = new Gson();
                    String json = gson.toJson(list, type);
                    str = XorUtils.xorEncrypt(json, "");
                } catch (Exception e) {
                    Log.e("MyDataLayer", String.format("Failed to toString"), e);
                }

                return str;
            }
        }).build();
        zbTemplateClassCache = new Builder("httpemojizbtemplatereslist", 2).useReferenceInRam((int) f / 15, new SizeOf() {
            final int unitSize = 40;

            @Override
            public int sizeOf(Object object) {
                return computeSize((MyHttpResList) object);
            }

            public int computeSize(MyHttpResList<MyEmojiZBTemplateClass> list) {
                return list != null && list.resList != null ? (list.resList.size() + 1) * 40 : 40;
            }
        }).useSerializerInDisk(diskCacheSize, file, new CacheSerializer() {

            @Override
            public Object fromString(String data) {
                return deserialize(data);
            }

            @Override
            public String toString(Object object) {
                return serialize((MyHttpResList) object);
            }

            public MyHttpResList<MyEmojiZBTemplateClass> deserialize(String data) {
                MyHttpResList list = null;

                try {
                    data = XorUtils.xorEncrypt(data, "");
                    Type type = new TypeToken<MyHttpResList<MyEmojiZBTemplateClass>>() {
                    }.getType();
                    list = (MyHttpResList) new Gson().fromJson(data, type);
                } catch (Exception e) {
                    Log.e("MyDataLayer", String.format("Failed to fromJson,src:%s", new Object[]{data}), e);
                }
                return list;
            }

            public String serialize(MyHttpResList<MyEmojiZBTemplateClass> list) {
                String str = null;

                try {
                    Type type = new TypeToken<MyHttpResList<MyEmojiZBTemplateClass>>() {
                    }.getType();
                    Gson gson = new Gson();
                    String json = gson.toJson(list, type);
                    str = XorUtils.xorEncrypt(json, "");
                } catch (Exception e) {
                    Log.e("MyDataLayer", String.format("Failed to toString"), e);
                }

                return str;
            }
        }).build();
        featureZbTemplateCache = new Builder("httpfeatureemojizbtemplatereslist", 2).useReferenceInRam((int) f / 15, new SizeOf() {
            final int unitSize = 50;

            @Override
            public int sizeOf(Object object) {
                return computeSize((MyHttpResList) object);
            }

            public int computeSize(MyHttpResList<MyEmojiZBTemplateFeautureReturn> list) {
                return list != null && list.resList != null ? (list.resList.size() + 1) * 50 : 50;
            }
        }).useSerializerInDisk(diskCacheSize, file, new CacheSerializer() {

            @Override
            public Object fromString(String data) {
                return deserialize(data);
            }

            @Override
            public String toString(Object object) {
                return serialize((MyHttpResList) object);
            }

            public MyHttpResList<MyEmojiZBTemplateFeautureReturn> deserialize(String data) {
                MyHttpResList list = null;

                try {
                    data = XorUtils.xorEncrypt(data, "");
                    Type type = new TypeToken<MyHttpResList<MyEmojiZBTemplateFeautureReturn>>() {
                    }.getType();
                    list = (MyHttpResList<MyEmojiZBTemplateFeautureReturn>) new Gson().fromJson(data, type);
                } catch (Exception e) {
                    Log.e("MyDataLayer", String.format("Failed to fromJson,src:%s", new Object[]{data}), e);
                }
                return list;
            }

            public String serialize(MyHttpResList<MyEmojiZBTemplateFeautureReturn> list) {
                String str = null;

                try {
                    Type type = new TypeToken<MyHttpResList<MyEmojiZBTemplateFeautureReturn>>() {
                    }.getType();
                    Gson gson = new Gson();
                    String json = gson.toJson(list, type);
                    str = XorUtils.xorEncrypt(json, "");
                } catch (Exception e) {
                    Log.e("MyDataLayer", String.format("Failed to toString"), e);
                }

                return str;
            }
        }).build();
        zbTemplateSearchCache = new Builder("httpemojizbtemplatesearchcache", 2).useReferenceInRam((int) f / 15, new SizeOf() {
            final int unitSize = 30;

            @Override
            public int sizeOf(Object object) {
                return computeSize((MyEmojiZBTemplateSearchResult) object);
            }

            public int computeSize(MyEmojiZBTemplateSearchResult result) {
                return result != null && result.resources != null ? (result.resources.size() + 1) * 30 : 30;
            }
        }).useSerializerInDisk(diskCacheSize, true, new CacheSerializer() {

            @Override
            public Object fromString(String data) {
                return deserialize(data);
            }

            @Override
            public String toString(Object object) {
                return serialize((MyEmojiZBTemplateSearchResult) object);
            }

            public MyEmojiZBTemplateSearchResult deserialize(String data) {
                MyEmojiZBTemplateSearchResult result = null;
                try {
                    data = XorUtils.xorEncrypt(data, "");
                    result = (MyEmojiZBTemplateSearchResult) new Gson().fromJson(data, MyEmojiZBTemplateSearchResult.class);
                } catch (Exception e) {
                    Log.e("MyDataLayer", String.format("Failed to fromJson,src:%s", new Object[]{data}), e);
                }
                return result;
            }

            public String serialize(MyEmojiZBTemplateSearchResult result) {
                String str = null;
                try {
                    Gson gson = new Gson();
                    String json = gson.toJson(result);
                    str = XorUtils.xorEncrypt(json, "");
                } catch (Exception e) {
                    Log.e("MyDataLayer", String.format("Failed to toString"), e);
                }
                return str;
            }
        }, context).build();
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
        drawableCache = new Builder<DrawableHolder>("drawablecache", 2 /* App version */)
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
            if (free >= minfree) {
                totalUsed = 0;
            }

            long maxsize = largeCacheLimit;
            // Deletion runs only while free space is under minfree and the bytes used exceed
            // largeCacheLimit. tobefree is the excess that must go.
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

    public boolean isStaleTempFile(File file) {
        try {
            // Files that do not end in ".tmp" give true. A ".tmp" file is stale when it was last
            // modified more than one hour ago. Any exception gives false.
            if (file.getName().endsWith(".tmp")) {
                long mk = file.lastModified();
                Date dateList = new Date(mk);

                //不考虑夏令时，这个肯定够了
                Calendar calendar = Calendar.getInstance();
                // Subtracting one hour is done on a Calendar, so DST shifts are ignored, as the
                // comment notes.
                calendar.add(Calendar.HOUR, -1);
                Date date = calendar.getTime();
                if (dateList.compareTo(date) < 0) {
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

    public void cancelTask(Object some) {
        if (some != null) {
            if (some instanceof Future) {
                httpManage.cancelFuture(some);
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
                    holder.refreshTask = httpManage.getTemplateFeatureList(accountId, settostamp, rangeStartPage * pagePerLoad, pagePerLoad, new HttpManage.HttpCallback<MyHttpResList<MyEmojiTemplateFeautureReturn>>() {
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
                                ThreadUtils.runOnMainDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onFinish(finalData, 1 + iops);
                                    }
                                }, 0);
                            }

                        }

                        @Override
                        public void onFailed(HttpManage.eTYNetworkStatus ercode, Exception error) {
                            Statistics.getInstance().reportListNetworkError("emojitemplatefeaturelist", getStatusMessage(ercode));
                            if (callback != null) {
                                ThreadUtils.runOnMainDelayed(new Runnable() {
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
     * The cached page is picked by p / 50. Offsets from pageOffset step by 50 per page, so the
     * index is the page number. For example, pageNo 3 gives offset 150, and 150 / 50 = 3. The
     * stamp of that page, or 0 when it is not cached, is what the request carries.
     */
    long pageStamp(int p, MyEmojiPageCache<MyEmojiFeatureItem> pageCache2) {
        if (pageCache2 == null || pageCache2.cachedPages == null || pageCache2.cachedPages.size() < 1) {
            return 0;
        }
        int baseUrlRemainder = p / 50;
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
                        task.refreshTask = httpManage.getHotFeatureList(o, pagePerLoad, stamp2, new HttpManage.HttpCallback<MyHttpResList<MyEmojiFeatureItem>>() {
                            @Override
                            public void onProgress(String url, long a, long b) {
                            }

                            @Override
                            public void onSuccess(MyHttpResList<MyEmojiFeatureItem> responsedata) {
                                long time = System.currentTimeMillis() - currentTimeMillis;
                                Statistics.getInstance().reportListDownloadTime("hotfeaturelist", (int) time);
                                if (responsedata == null) {
                                    if (callback != null) {
                                        ThreadUtils.runOnMainDelayed(new Runnable() {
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
                                            ThreadUtils.runOnMainDelayed(new Runnable() {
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
                                        ThreadUtils.runOnMainDelayed(new Runnable() {
                                            @Override
                                            public void run() {

                                                callback.onFinish(result, 1);

                                            }
                                        }, 0);
                                    }
                                    pageCache.put(hotKey, oldCache);
                                } else {
                                    // The stamp is unchanged, so the cached page p is returned,
                                    // with page code 2 marking this path.
                                    final PageResult<MyEmojiFeatureItem> result = new PageResult(p, responsedata.stamp);
                                    final MyHttpResList res = oldCache.cachedPages.size() > p ? (MyHttpResList) oldCache.cachedPages.get(p) : null;
                                    result.items = res != null ? res.resList : null;

                                    if (callback != null) {
                                        ThreadUtils.runOnMainDelayed(new Runnable() {
                                            @Override
                                            public void run() {

                                                callback.onFinish(result, 2);

                                            }
                                        }, 0);
                                    }
                                }

                            }

                            @Override
                            public void onFailed(HttpManage.eTYNetworkStatus ercode, Exception error) {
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

    public Object loadFeatureList(final LoadCallback<PageResult<MyEmojiFeatureItem>> callback){
        final FutureHolder holder = new FutureHolder();
        // This key must match the one in loadFeaturePage so both read the same per-account page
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
                        public void onFailed(eTYNetworkStatus status, Exception e) {
                            Statistics.getInstance().reportListNetworkError("featurelist", getStatusMessage(status));
                            if (callback !=null) {
                                ThreadUtils.runOnMainDelayed(new Runnable() {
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
                                result.items = new ArrayList<MyEmojiFeatureItem>(value.resList);
                                if (callback !=null) {
                                    ThreadUtils.runOnMainDelayed(new Runnable() {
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
                                    ThreadUtils.runOnMainDelayed(new Runnable() {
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
                                result.items = new ArrayList<MyEmojiFeatureItem>(list.resList);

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
                            result.items = new ArrayList<MyEmojiFeatureItem>(list.resList);
                                return result;
                            }
                        }
                    }
                }
            return null;
        }

    public Object loadFeaturePage(final int page,final  long since, final long max, final LoadCallback<PageResult<MyEmojiFeatureItem>> callback){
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
                    task.refreshTask = httpManage.getRecentHistory(accountId, since,max ,new HttpCallback<MyHttpResList<MyEmojiFeatureItem>>() {
                        @Override
                        public void onFailed(eTYNetworkStatus status, Exception e) {
                            Statistics.getInstance().reportListNetworkError("featurelist", getStatusMessage(status));
                            if (callback !=null) {
                                ThreadUtils.runOnMainDelayed(new Runnable() {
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
                                newpage.items = new ArrayList<MyEmojiFeatureItem>(value.resList);
                                if (callback!=null) {
                                    ThreadUtils.runOnMainDelayed(new Runnable() {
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
                                    ThreadUtils.runOnMainDelayed(new Runnable() {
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
                                                ThreadUtils.runOnMainDelayed(new Runnable() {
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
                                task.refreshTask = httpManage.getHotStickerList(category, sharedstart, 50, since, new HttpCallback<MyHttpResList<MyStickerItem>>() {
                                    @Override
                                    public void onFailed(eTYNetworkStatus status, Exception e) {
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
                                task.refreshTask = httpManage.getNewStickerList(category, sharedstart, 50,since, new HttpCallback<MyHttpResList<MyStickerItem>>() {
                                    @Override
                                    public void onFailed(eTYNetworkStatus status, Exception e) {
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
               httpManage.likeResource(emoji.resId, value, new HttpCallback<MyHttpReturnValue<Integer>>() {
                    @Override
                    public void onFailed(eTYNetworkStatus status, Exception e) {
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
                    ThreadUtils.runOnMainDelayed(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFinish(resList,1);
                        }
                    }, 0);
                }
            }
        });

    }




    /**
     * Reports through onFinish on every path. A failed load gives false, so callers never see
     * onFailed.
     */
    public void isEmojiInUse(final String resId, final LoadCallback<Boolean> callback){
        loadUserLikedEmojis(new LoadCallback<List<MyEmojiItem>>(){

            public void onProgress(String what, long done, long total, int stage) {

            }

            public void onFinish(List<MyEmojiItem> data, int stamp) {
                notifyResult(data, stamp);
            }

            private void notifyResult(List<MyEmojiItem> data, int index){
                boolean exist = false;
                for (MyEmojiItem item : data) {
                    if (item.resId.equals(resId)) {
                        exist = true;
                        break;
                    }
                }

                if (callback != null) {
                    callback.onFinish(exist, 1);
                }
            }

            public void onFailed(HttpManage.eTYNetworkStatus status, Exception e, int stamp) {
                if (callback != null) {
                    callback.onFinish(false, 1);
                }
            }
        });
    }


    /**
     * Loads the used-emoji list, most recent first, registers each resId under this key with
     * addUniqueToList, and delivers the list on the main thread. The returned Future lets a caller
     * cancel the load.
     */
    public Object getUsedEmojis(final LoadCallback<List<MyEmojiItem>> callback) {

        final String cacheKey = "emojiuseruselist";
        Future<?> future = ThreadUtils.getIoPool().submit(new Runnable() {
            @Override
            public void run() {
                MyHttpResList<MyEmojiItem> localList = getCached(emojiCache, cacheKey);
                // A missing cache entry or a missing list both become an empty list, so the
                // callback never receives null.
                if (localList == null) {
                    localList = new MyHttpResList<>();
                }
                if (localList.resList == null) {
                    localList.resList = new ArrayList<MyEmojiItem>();
                }
                for (MyEmojiItem item : localList.resList) {
                    addUniqueToList(item.resId, cacheKey);
                }

                if (callback != null) {
                    final List<MyEmojiItem> resList = localList.resList;
                    // A delay of 0 still moves the callback off the IO thread and onto the main
                    // thread.
                    ThreadUtils.runOnMainDelayed(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFinish(resList, 1);
                        }
                    }, 0);
                }
            }
        });
        return future;
    }


    /**
     * Removes only the first entry with this resId. The list is written back and the broadcast is
     * sent even when nothing matched.
     */
    public void removeFromUsed(final String resId) {
        final String cacheKey = "emojiuseruselist";
        ThreadUtils.getIoPool().submit(new Runnable() {
            @Override
            public void run() {
                MyHttpResList<MyEmojiItem> localList = getCached(emojiCache, cacheKey);
                if (localList == null) {
                    localList = new MyHttpResList<MyEmojiItem>();
                }
                if (localList.resList == null) {
                    localList.resList = new ArrayList<MyEmojiItem>();
                }

                for (int i=0; i<localList.resList.size(); i++){
                    MyEmojiItem item = localList.resList.get(i);
                    if(item.resId.equals(resId)){
                        localList.resList.remove(i);
                        break;
                    }
                }
                emojiCache.put(cacheKey, localList);

                // Listeners get the "resid" extra, and the same action is sent for both adds and
                // removals.
                Intent intent = new Intent("RES_USE_CHANGE_EVENT");
                intent.putExtra("resid", resId);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });
    }



    public void deleteResource(final String resId) {
        httpManage.deleteResource(resId, null);
    }

    public void uploadEmoji(MyEmojiItem item, HttpManage.HttpCallback<TYJsonStatusRes> callback) {
        httpManage.uploadEmoji(item, callback);
    }

    public void uploadTemplate(MyEmojiTemplate item, HttpManage.HttpCallback<TYJsonStatusRes> callback) {
        httpManage.uploadTemplate(item, callback);
    }


    /**
     * The cache update runs later on the IO pool, but the server report below runs at once on the
     * calling thread. The two are not ordered.
     */
    public void addToUsed(final MyEmojiItem item, String templateId, String moveMethod) {
        // 如果列表中有该ID，则将该ID移到列表头部。否则将该ID添加到列表头部。
        final String cacheKey = "emojiuseruselist";
        ThreadUtils.getIoPool().execute(new Runnable() {
            @Override
            public void run() {
                // An exception here is only printed. The cache is left as it was and no broadcast
                // is sent.
                try {
                    MyHttpResList<MyEmojiItem> localList = getCached(emojiCache, cacheKey);
                    if (localList == null) {
                        localList = new MyHttpResList<MyEmojiItem>();
                    }
                    if (localList.resList == null) {
                        localList.resList = new ArrayList<MyEmojiItem>();
                    }

                    // This registers the id before the move-to-front. A duplicate id is reported
                    // again but stored only once.
                    addUniqueToList(item.resId, cacheKey);

                    int removeIndex = -1;
                    for (int i=0; i<localList.resList.size(); i++){
                        MyEmojiItem curItem = localList.resList.get(i);
                        if (curItem != null && curItem.resId.equals(item.resId)) {
                            removeIndex = i;
                            break;
                        }
                    }

                    if(removeIndex != -1){
                        MyEmojiItem removeItem = localList.resList.remove(removeIndex);
                    }

                    // Inserting at 0 keeps the list newest first. Example: [a, b, c] used b gives
                    // [b, a, c].
                    localList.resList.add(0, item);
                    emojiCache.put(cacheKey, localList);

                    Intent intent = new Intent("RES_USE_CHANGE_EVENT");
                    intent.putExtra("resid", item.resId);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Items whose preview is not a remote URL are stored in the list but never reported.
        if (HttpManage.getInstance().isHttpUrl(AppSettings.getInstance().getPreviewUrl(item))) {
            httpManage.shareResource(item.resId, templateId, null);
        }
    }


    /**
     * Does nothing unless the preview URL is remote and the platform is one of the five names
     * below, matched case-insensitively.
     */
    public void shareEmojiFeature(final MyEmojiFeatureItem featureItem, final Bitmap bitmap, final String platform){
        String previewUrl;
        // A video feature shares its first large media URL. Otherwise the best image URL is used.
        if(featureItem.hasVideo && featureItem.mediaLargeList != null && featureItem.mediaLargeList.size() > 0){
            previewUrl = featureItem.mediaLargeList.get(0).resourcUrl;
        } else {
            previewUrl = AppSettings.getInstance().getBestImageUrl(featureItem);
        }

        if (HttpManage.getInstance().isHttpUrl(previewUrl)) {
            if(platform.equalsIgnoreCase("wechat") ||
                    platform.equalsIgnoreCase("friends") ||
                    platform.equalsIgnoreCase("qzone") ||
                    platform.equalsIgnoreCase("qq") ||
                    platform.equalsIgnoreCase("sinaweibo")) {

                final FragmentManager fragmentManager = MainActivity.getInstance().getSupportFragmentManager();
                final MyProgressDialogFragment progressDialog = new MyProgressDialogFragment();
                // The dialog is shown through the main thread, because this method may be called
                // from any thread.
                ThreadUtils.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.show(fragmentManager, "正在生成页面...");
                        }
                    }
                });

                // The share page is generated on the server before any platform call. Its value is
                // handed to the listener first, and only then does sharing start.
                httpManage.getShareResource(featureItem.resId, new HttpManage.HttpCallback<MyHttpReturnValue<String>>() {
                    @Override
                    public void onSuccess(MyHttpReturnValue<String> stringMyHttpReturnValue) {
                        listener.onValue(stringMyHttpReturnValue.value);
                        ThreadUtils.runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                // "wechat" uses scene 0 and "friends" uses scene 1. Both go
                                // through shareToWeChat with this layer's context.
                                if(platform.equalsIgnoreCase("wechat")) {
                                    DataLayer.getInstance().shareToWeChat(featureItem, bitmap, context, 0);
                                }
                                else if(platform.equalsIgnoreCase("friends")) {
                                    DataLayer.getInstance().shareToWeChat(featureItem, bitmap, context, 1);
                                }
                                else if(platform.equalsIgnoreCase("qzone")){
                                    QzoneShareManager.getInstance().share(featureItem);
                                }
                                else if(platform.equalsIgnoreCase("qq")) {
                                    QQShareManager.getInstance().share(featureItem);
                                }
                                else if(platform.equalsIgnoreCase("sinaweibo")){
                                    WeiboShareManager.getInstance().shareWebpage(featureItem, bitmap);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailed(HttpManage.eTYNetworkStatus eTYNetworkStatus, Exception e) {
                        ThreadUtils.runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                Toast.makeText(context, R.string.msg_sharefail, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onProgress(String s, long l, long l1) {
                        // Each progress update shows the dialog again on the main thread.
                        ThreadUtils.runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null) {
                                    progressDialog.show(fragmentManager, "正在生成页面...");
                                }
                            }
                        });
                    }
                });

            }
        }
    }

    /**
     * Shares the feature as a webpage made of its title, description and shareLinkUrl. The share
     * result is ignored.
     */
    public void shareToWeChat(MyEmojiFeatureItem featureItem, Bitmap bitmap, Context context, final int scene){
        String title = featureItem.title;
        String description = featureItem.resDescription;
        String url = featureItem.shareLinkUrl;
        final WeixinShareManager.WebpageShareItem shareItem = new WeixinShareManager.WebpageShareItem(title, description, url);
        WeixinShareManager.getInstance(context).shareItem(shareItem, scene, bitmap, new WeixinShareManager.ShareCallback(){
            public void onResult(boolean success) {
            }
        });
    }

    /**
     * Same flow as getUsedEmojis but for the favourites key. Each favourite's id is registered
     * under that key.
     */
    public Object getFavorites(final LoadCallback<List<MyEmojiItem>> callback) {
        final String cacheKey = "emojiuserfavlist";

        Future<?> future = ThreadUtils.getIoPool().submit(new Runnable() {
            @Override
            public void run() {
                MyHttpResList<MyEmojiItem> localList = getCached(emojiCache, cacheKey);
                if (localList == null) {
                    localList = new MyHttpResList<>();
                }
                if (localList.resList == null) {
                    localList.resList = new ArrayList<MyEmojiItem>();
                }
                for (MyEmojiItem item : localList.resList) {
                    addUniqueToList(item.resId, cacheKey);
                }

                if (callback != null) {
                    final List<MyEmojiItem> resList = localList.resList;
                    ThreadUtils.runOnMainDelayed(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFinish(resList, 1);
                        }
                    }, 0);
                }
            }
        });
        return future;
    }


    /**
     * Favourite membership is decided only from the local cache. A failed load reports false.
     */
    public void isFavorite(final String resId, final LoadCallback<Boolean> callback){
        getFavorites(new LoadCallback<List<MyEmojiItem>>(){

            public void onProgress(String what, long done, long total, int stage) {

            }

            public void onFinish(List<MyEmojiItem> data, int stamp) {
                notifyResult(data, stamp);
            }

            private void notifyResult(List<MyEmojiItem> data, int index){
                boolean exist = false;
                for (MyEmojiItem item : data) {
                    if (item.resId.equals(resId)) {
                        exist = true;
                        break;
                    }
                }

                if (callback != null) {
                    callback.onFinish(exist, 1);
                }
            }

            public void onFailed(HttpManage.eTYNetworkStatus status, Exception e, int stamp) {
                if (callback != null) {
                    callback.onFinish(false, 1);
                }
            }
        }
        );
    }

    /**
     * Any existing entry is removed first. True puts the item back at the head and false leaves it
     * out, so repeated calls never create duplicates.
     */
    public void setFavorite(final MyEmojiItem item, final boolean favValue) {
        final String cacheKey = "emojiuserfavlist";
        ThreadUtils.getIoPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    MyHttpResList<MyEmojiItem> localList = getCached(emojiCache, cacheKey);
                    if (localList == null) {
                        localList = new MyHttpResList<MyEmojiItem>();
                    }
                    if (localList.resList == null) {
                        localList.resList = new ArrayList<MyEmojiItem>();
                    }

                    int removeIndex = -1;
                    for (int i=0; i<localList.resList.size(); i++){
                        MyEmojiItem curItem = localList.resList.get(i);
                        if (curItem != null && curItem.resId.equals(item.resId)) {
                            removeIndex = i;
                            break;
                        }
                    }
                    if(removeIndex != -1){
                        localList.resList.remove(removeIndex);
                    }
                    if(favValue){
                        addUniqueToList(item.resId, cacheKey);
                        localList.resList.add(0, item);
                    }
                    emojiCache.put(cacheKey, localList);

                    // Unlike the used-list events, this event carries the new state in the "value"
                    // extra.
                    Intent intent = new Intent("RES_FAV_CHANGE_EVENT");
                    intent.putExtra("resid", item.resId);
                    intent.putExtra("value", favValue);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Reported to the server on the calling thread for every call, whatever the URL. This can
        // run before the cache task.
        httpManage.favoriteResource(item.resId, favValue, null);
    }

    /**
     * Unlike the used and favourite loaders, this one does not call addUniqueToList.
     */
    public Object getDiyEmojis(final LoadCallback<List<MyEmojiItem>> callback) {
        final String cacheKey = "emojiuserdiylist";

        Future<?> future = ThreadUtils.getIoPool().submit(new Runnable() {
            @Override
            public void run() {
                MyHttpResList<MyEmojiItem> localList = getCached(emojiCache, cacheKey);
                if (localList == null) {
                    localList = new MyHttpResList<>();
                }
                if (localList.resList == null) {
                    localList.resList = new ArrayList<MyEmojiItem>();
                }

                if (callback != null) {
                    final List<MyEmojiItem> resList = localList.resList;
                    ThreadUtils.runOnMainDelayed(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFinish(resList, 1);
                        }
                    }, 0);
                }
            }
        });
        return future;
    }

    /**
     * The DIY list is newest first. An existing entry with the same id is moved to the head rather
     * than duplicated.
     */
    public void addDiyEmoji(final MyEmojiItem item, String templateId, String moveMethod) {
        // 如果列表中有该ID，则将该ID移到列表头部。否则将该ID添加到列表头部。
        final String cacheKey = "emojiuserdiylist";
        ThreadUtils.getIoPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    MyHttpResList<MyEmojiItem> localList = getCached(emojiCache, cacheKey);
                    if (localList == null) {
                        localList = new MyHttpResList<MyEmojiItem>();
                    }
                    if (localList.resList == null) {
                        localList.resList = new ArrayList<MyEmojiItem>();
                    }

                    int removeIndex = -1;
                    for (int i=0; i<localList.resList.size(); i++){
                        MyEmojiItem curItem = localList.resList.get(i);
                        // Stored entries with a null item or a null resId are skipped instead of
                        // matched.
                        if (curItem != null && curItem.resId != null) {
                            if (curItem.resId.equals(item.resId)) {
                                removeIndex = i;
                                break;
                            }
                        }
                    }
                    if(removeIndex != -1){
                        MyEmojiItem removeItem = localList.resList.remove(removeIndex);
                    }
                    localList.resList.add(0, item);
                    emojiCache.put(cacheKey, localList);

                    Intent intent = new Intent("RES_DIY_CHANGE_EVENT");
                    intent.putExtra("resid", item.resId);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Always reported, with no remote-URL check. A failure to report is only printed, so it
        // cannot stop the local add.
        try {
            httpManage.shareResource(item.resId, templateId, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes only the first match from the DIY list, then always writes the list back and
     * broadcasts.
     */
    public void removeDiyEmoji(final String resId) {
        final String cacheKey = "emojiuserdiylist";
        ThreadUtils.getIoPool().submit(new Runnable() {
            @Override
            public void run() {
                MyHttpResList<MyEmojiItem> localList = getCached(emojiCache, cacheKey);
                if (localList == null) {
                    localList = new MyHttpResList<MyEmojiItem>();
                }
                if (localList.resList == null) {
                    localList.resList = new ArrayList<MyEmojiItem>();
                }

                for (int i=0; i<localList.resList.size(); i++){
                    MyEmojiItem item = localList.resList.get(i);
                    if(item.resId.equals(resId)){
                        localList.resList.remove(i);
                        break;
                    }
                }
                emojiCache.put(cacheKey, localList);

                Intent intent = new Intent("RES_DIY_CHANGE_EVENT");
                intent.putExtra("resid", resId);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });
    }



    /**
     * Stickers have their own cache and key but share the RES_USE_CHANGE_EVENT action with emojis.
     */
    public void addStickerToUsed(final MyStickerItem item, String templateId) {
        // 如果列表中有该ID，则将该ID移到列表头部。否则将该ID添加到列表头部。
        final String cacheKey = "stickeruseruselist";
        ThreadUtils.getIoPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    MyHttpResList<MyStickerItem> localList = getCached(stickerCache, cacheKey);
                    if (localList == null) {
                        localList = new MyHttpResList<MyStickerItem>();
                    }
                    if (localList.resList == null) {
                        localList.resList = new ArrayList<MyStickerItem>();
                    }

                    addUniqueToList(item.resId, cacheKey);

                    int removeIndex = -1;
                    for (int i=0; i<localList.resList.size(); i++){
                        MyStickerItem curItem = localList.resList.get(i);
                        if (curItem != null && curItem.resId.equals(item.resId)) {
                            removeIndex = i;
                            break;
                        }
                    }
                    if(removeIndex != -1){
                        MyStickerItem removeItem = localList.resList.remove(removeIndex);
                    }
                    localList.resList.add(0, item);
                    stickerCache.put(cacheKey, localList);

                    Intent intent = new Intent("RES_USE_CHANGE_EVENT");
                    intent.putExtra("resid", item.resId);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // For stickers, whether to report depends on imageUrl rather than on a preview URL.
        if (HttpManage.getInstance().isHttpUrl(item.imageUrl)) {
            httpManage.shareResource(item.resId, templateId, null);
        }

    }

    /**
     * Same load pattern as getUsedEmojis, using the sticker cache and key.
     */
    public Object getUsedStickers(final LoadCallback<List<MyStickerItem>> callback) {
        final String cacheKey = "stickeruseruselist";

        Future<?> future = ThreadUtils.getIoPool().submit(new Runnable() {
            @Override
            public void run() {
                MyHttpResList<MyStickerItem> localList = getCached(stickerCache, cacheKey);
                if (localList == null) {
                    localList = new MyHttpResList<>();
                }
                if (localList.resList == null) {
                    localList.resList = new ArrayList<MyStickerItem>();
                }
                for (MyStickerItem item : localList.resList) {
                    addUniqueToList(item.resId, cacheKey);
                }

                if (callback != null) {
                    final List<MyStickerItem> resList = localList.resList;
                    ThreadUtils.runOnMainDelayed(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFinish(resList, 1);
                        }
                    }, 0);
                }
            }
        });
        return future;
    }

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
                        current.refreshTask = httpManage.getNewTemplateList(searchWords, httpStart, PAGED_UPDATE_COUNT, prestamp, new HttpManage.HttpCallback<MyHttpResList<MyEmojiTemplate>>() {
                            @Override
                            public void onSuccess(MyHttpResList<MyEmojiTemplate> emojiTemplateMyHttpResList) {
                                long end = System.currentTimeMillis();
                                long time = end - startTime;
                                Statistics.getInstance().reportListDownloadTime("emojitemplatenewlist", (int) time);

                                final MyHttpResList<MyEmojiTemplate> result;
                                // A reply replaces the cache only when its stamp differs from the
                                // one sent and it carries a list. Otherwise the cached block is
                                // reused, or the reply when nothing was cached.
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
                                    result = cached != null ? cached : emojiTemplateMyHttpResList;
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
                            public void onFailed(HttpManage.eTYNetworkStatus eTYNetworkStatus, final Exception e) {
                                Statistics.getInstance().reportListNetworkError("emojitemplatenewlist", getStatusMessage(eTYNetworkStatus));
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
                        current.refreshTask = httpManage.getHotTemplateList(searchWords, httpStart, PAGED_UPDATE_COUNT, prestamp, new HttpManage.HttpCallback<MyHttpResList<MyEmojiTemplate>>() {
                            @Override
                            public void onSuccess(MyHttpResList<MyEmojiTemplate> emojiTemplateMyHttpResList) {
                                long end = System.currentTimeMillis();
                                long time = end - startTime;
                                Statistics.getInstance().reportListDownloadTime("emojitemplatehotlist", (int) time);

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
                                    result = cached != null ? cached : emojiTemplateMyHttpResList;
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
                            public void onFailed(HttpManage.eTYNetworkStatus eTYNetworkStatus, final Exception e) {
                                Statistics.getInstance().reportListNetworkError("emojitemplatehotlist", getStatusMessage(eTYNetworkStatus));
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
                        current.refreshTask = httpManage.getHotZBTemplateList(searchWords, httpStart, PAGED_UPDATE_COUNT, prestamp, new HttpManage.HttpCallback<MyHttpResList<MyEmojiZBTemplate>>() {
                            @Override
                            public void onSuccess(MyHttpResList<MyEmojiZBTemplate> emojiTemplateMyHttpResList) {
                                long end = System.currentTimeMillis();
                                long time = end - startTime;
                                Statistics.getInstance().reportListDownloadTime("emojizbtemplatehotlist", (int) time);

                                final MyHttpResList<MyEmojiZBTemplate> result;

                                if (finalPrestamp != emojiTemplateMyHttpResList.stamp && emojiTemplateMyHttpResList.resList != null) {
                                    result = emojiTemplateMyHttpResList;
                                    if (result.baseUrl != null && result.baseUrl.length() > 0) {
                                        for (MyEmojiZBTemplate emoji : result.resList) {
                                            // Only the image and preview paths are prefixed for ZB
                                            // templates, each when non-empty and not yet absolute:
                                            // HttpManage hands one result to every caller of the
                                            // same request, and each of them passes here.
                                            if (emoji.imageUrl != null && emoji.imageUrl.length() > 0 && !emoji.imageUrl.contains("http")) {
                                                emoji.imageUrl = result.baseUrl + emoji.imageUrl;
                                            }
                                            if (emoji.previewUrl != null && emoji.previewUrl.length() > 0 && !emoji.previewUrl.contains("http")) {
                                                emoji.previewUrl = result.baseUrl + emoji.previewUrl;
                                            }
                                        }
                                    }
                                } else {
                                    result = cached != null ? cached : emojiTemplateMyHttpResList;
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
                            public void onFailed(HttpManage.eTYNetworkStatus eTYNetworkStatus, final Exception e) {
                                Statistics.getInstance().reportListNetworkError("emojizbtemplatehotlist", getStatusMessage(eTYNetworkStatus));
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
                        current.refreshTask = httpManage.getHotList(searchWords, httpStart, PAGED_UPDATE_COUNT, prestamp, new HttpManage.HttpCallback<MyHttpResList<MyEmojiItem>>() {
                            @Override
                            public void onSuccess(MyHttpResList<MyEmojiItem> emojiTemplateMyHttpResList) {
                                long end = System.currentTimeMillis();
                                long time = end - startTime;
                                Statistics.getInstance().reportListDownloadTime("hotlist", (int) time);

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
                            public void onFailed(HttpManage.eTYNetworkStatus eTYNetworkStatus, final Exception e) {
                                // Failures are reported under the "hotlist" name, the same one
                                // used for success timing above.
                                Statistics.getInstance().reportListNetworkError("hotlist", getStatusMessage(eTYNetworkStatus));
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
                        holder.refreshTask = httpManage.getNewZBTemplateList(keyword, offset2, MAXITEMSPERPAGE, stamp, new HttpManage.HttpCallback<MyHttpResList<MyEmojiZBTemplate>>() {
                            @Override
                            public void onSuccess(MyHttpResList<MyEmojiZBTemplate> myEmojiItemMyHttpReturnValue) {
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
            ArrayList<String> list = getCached(listCache, toValidCacheKey(commentId));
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
                    public void onSuccess(MyHttpReturnValue<Integer> xxMyHttpReturnValue) {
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
        return httpManage.addComment(comment, new HttpManage.HttpCallback<Boolean>() {
            @Override
            public void onSuccess(final Boolean b) {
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
            public void onSuccess(final Boolean b) {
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
            httpManage.getCommentReminderCount(stamp, new HttpManage.HttpCallback<MyHttpReturnValue<Integer>>() {
                @Override
                public void onSuccess(MyHttpReturnValue<Integer> integerMyHttpReturnValue) {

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

                        holderRef.refreshTask = httpManage.getCommentNotices(stamp, new HttpManage.HttpCallback<MyHttpResList<MyCommentNoticeItem>>(){

                            @Override
                            public void onSuccess(MyHttpResList<MyCommentNoticeItem> xxMyHttpResList) {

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
                                    if(xxMyHttpResList != null && cachedStamp != xxMyHttpResList.stamp && xxMyHttpResList.stamp !=0 && xxMyHttpResList.resList != null && xxMyHttpResList.resList.size() > 0){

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
                        holder.refreshTask = httpManage.getNewComments(resId, offset2, COMMENT_ITEM_IN_PAGE, stamp, new HttpManage.HttpCallback<MyHttpResList<MyCommentItem>>() {
                            @Override
                            public void onSuccess(MyHttpResList<MyCommentItem> res) {
                                if (null == res) {
                                    res = new MyHttpResList<MyCommentItem>();
                                }
                                long duration = System.currentTimeMillis() - begin;
                                Statistics.getInstance().reportListDownloadTime("newcommentlist", (int)duration);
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
                                } else if (null != ret) {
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
                                Statistics.getInstance().reportListNetworkError("newcommentlist", getStatusMessage(status));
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
                        holder.refreshTask = httpManage.getHotComments(resId, offset2, COMMENT_ITEM_IN_PAGE, stamp, new HttpManage.HttpCallback<MyHttpResList<MyCommentItem>>() {
                            @Override
                            public void onSuccess(MyHttpResList<MyCommentItem> res) {
                                if (null == res) {
                                    res = new MyHttpResList<MyCommentItem>();
                                }
                                long duration = System.currentTimeMillis() - begin;
                                Statistics.getInstance().reportListDownloadTime("hotcommentlist", (int)duration);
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
                                } else if (null != ret) {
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
                                Statistics.getInstance().reportListNetworkError("hotcommentlist", getStatusMessage(status));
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
                        holder.refreshTask = httpManage.getNewList(category, offset2, EMOJI_ITEM_IN_PAGE, stamp, new HttpManage.HttpCallback<MyHttpResList<MyEmojiItem>>() {
                            @Override
                            public void onSuccess(MyHttpResList<MyEmojiItem> res) {
                                if (null == res) {
                                    res = new MyHttpResList<MyEmojiItem>();
                                }
                                long duration = System.currentTimeMillis() - begin;
                                Statistics.getInstance().reportListDownloadTime("newlist", (int)duration);
                                int source = sourceCopy;
                                ArrayList<MyEmojiItem> abc = null;
                                // A changed stamp with a null list is handled like an unchanged
                                // stamp, and the cached block, if any, is reused.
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
                                } else if (null != ret) {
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
                                Statistics.getInstance().reportListNetworkError("newlist", getStatusMessage(status));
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
                            Statistics.getInstance().reportListDownloadTime("emojitemplate.catalist", (int)duration);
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
                            Statistics.getInstance().reportListNetworkError("emojitemplate.catalist", getStatusMessage(status));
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
                    holder.refreshTask = httpManage.getZBTemplateCategories(new HttpManage.HttpCallback<List<String>>() {
                        @Override
                        public void onSuccess(List<String> res) {
                            long duration = System.currentTimeMillis() - begin;
                            Statistics.getInstance().reportListDownloadTime("emojizbtemplate.catalist", (int) duration);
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
                            Statistics.getInstance().reportListNetworkError("emojizbtemplate.catalist", getStatusMessage(status));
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

    void openKeywordDb() {
        try {
            if (snappyDb != null) {
                snappyDb.close();
            }
            // All keyword sets share this one file; only their key prefixes keep them apart.
            snappyDb = new com.snappydb.SnappyDB.Builder(context).name("allinone.db").build();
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
                        // The simplified form, or else the traditional form, when it differs is
                        // looked up as an alias of the original keyword.
                        if (!alt.equals(key)) {
                            saveToDb(zbKeywordKey(alt), src, false);
                        } else {
                            alt = KeywordUtils.toTraditional(key, context);
                            if (alt != null && !alt.equals(key)) {
                                saveToDb(zbKeywordKey(alt), src, false);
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
                                saveToDb(emojiKeywordKey(alt), src, false);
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
        httpManage.getTemplateSuggestions(stamp, new HttpManage.HttpCallback<MyHttpResList<String>>() {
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
        httpManage.getZBTemplateSuggestions(stamp, new HttpManage.HttpCallback<MyHttpResList<String>>() {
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
        httpManage.getEmojiSuggestions(stamp, new HttpManage.HttpCallback<MyHttpResList<String>>() {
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

    /**
     * True while only the anonymous device login holds, that is for a guest.
     */
    public boolean isAnonymous() {
        return httpManage.isAnonymous();
    }

    /**
     * The listener is called on the HTTP callback thread, not posted to the main thread, and
     * always with progress 1.
     */
    public Future externalLogin(TYExternalLoginData data, final LoadCallback<TYLoginReturnData> callback) {
        return httpManage.loginWithExternal(data, new HttpManage.HttpCallback<TYLoginReturnData>() {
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
                refreshSettings(null);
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

	public Object findKeys(String a_key, final LoadCallback<List<String>> a_sink) {
		Future task = null;

		lastKeyword = a_key;
		// An empty keyword is answered synchronously on the caller's thread and null is returned,
		// since no task is started. lastKeyword is updated even then.
		if (a_key == null || a_key.length() < 1) {
			if (a_sink != null) {
				a_sink.onFinish(new ArrayList<String>(), 1);
			}
		}
		else {
			final String key = a_key.trim().toLowerCase().replace(new String(" \t    \r\n"), "");
			if (key.length() < 1) {
				if (a_sink != null) {
					a_sink.onFinish(new ArrayList<String>(), 1);
				}
			}
			else {
				final int limit = 20;
				task = ThreadUtils.getIoPool().submit(new Runnable() {
					@Override
					public void run() {
						List<String> variants = generateSearchVariants(key);
						final ArrayList<String> records = new ArrayList<>(limit);
						for (String v: variants) {
							String[] ads = null;
							try {
								String item_key = emojiKeywordKey(v);
								// This is a prefix scan over raw database keys, capped at 20 per
								// variant. The returned keys are already in stored form, so they
								// are read back without encoding.
								ads = snappyDb.findKeys(item_key, 0, limit);
								if (ads != null && ads.length > 0) {
									for (int i = 0; i < ads.length; i++) {
										String val = loadFromDb(ads[i], false);
										// The same keyword can be reached through several
										// variants, so duplicates are dropped and first-seen order
										// is kept.
										int idx = records.indexOf(val);
										if (idx < 0) {
											records.add(val);
										}
									}
								}
								// The 20-item limit is checked only between variants, so the total
								// can pass 20. For example, 15 records plus 20 matches from the
								// next variant gives 35.
								if (records.size() < limit) {
									continue;
								} else {
									break;
								}
							}
							catch (Exception e) {
								// If one variant fails, it is logged and the remaining variants
								// are still tried.
								Log.e("MyDataLayer", "findKeys: "+v, e);
							}
						}
						if (a_sink != null) {
							ThreadUtils.runOnMain(new Runnable() {
								@Override
								public void run() {
									a_sink.onFinish(records, 1);
								}
							});
						}
					}
				});
			}
		}
		return task;
	}
	List<MyFeatureResourceTag> getRecentTags() {
		MyHttpResList<MyFeatureResourceTag> items = getCached(featureTagCache, "emojisearchrecentlist");
		// This never returns null. If nothing is cached, a new empty list is returned.
		return (items != null && items.resList != null && items.resList.size() > 0 ? items.resList : new ArrayList<MyFeatureResourceTag>());
	}

	public void clearRecentSearches() {
		featureTagCache.delete("emojisearchrecentlist");
		Intent intent = new Intent("ADD_RECENT_SEARCH_EVENT");
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public Object fetchRecentTags(final LoadCallback<List<MyFeatureResourceTag>> a_cb) {
		return ThreadUtils.getIoPool().submit(new Runnable() {
			@Override
			public void run() {
				final List<MyFeatureResourceTag> lst = getRecentTags();
				if (a_cb != null) {
					ThreadUtils.runOnMain(new Runnable() {
						@Override
						public void run() {
							a_cb.onFinish(lst, 1);
						}
					});
				}
			}
		});
	}

	public void addRecentTag(final MyFeatureResourceTag a_tag) {
		if (a_tag != null && a_tag.tagName != null && a_tag.tagName.length() >= 1) {
			ThreadUtils.getIoPool().submit(new Runnable() {
				@Override
				public void run() {
					MyHttpResList<MyFeatureResourceTag> items = getCached(featureTagCache, "emojisearchrecentlist");
					if (items == null) {
						items = new MyHttpResList<>();
					}
					if (items.resList == null) {
						items.resList = new ArrayList<>();
					}
					// When the tag is not present, pos ends up equal to the list size and nothing
					// is removed. Otherwise the old entry is removed, so the tag moves to the
					// front instead of appearing twice.
					int pos = 0;
					for (MyFeatureResourceTag t : items.resList) {
						if (t.tagName.equals(a_tag.tagName)) {
							break;
						}
						pos++;
					}
					if (pos < items.resList.size()) {
						items.resList.remove(pos);
					}
					items.resList.add(0, a_tag);
					// Tags are added one at a time, so dropping the single oldest entry keeps the
					// list at the configured maximum.
					if (items.resList.size() > AppSettings.getInstance().getMaxStickerCount()) {
						items.resList.remove(items.resList.size()-1);
					}
					featureTagCache.put("emojisearchrecentlist", items);

					// The broadcast goes out only after the list is stored, so listeners that
					// reload will see the new tag.
					Intent intent = new Intent("ADD_RECENT_SEARCH_EVENT");
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

					ArrayList<String> lst = new ArrayList<>();
					lst.add(a_tag.tagName);
					// The tag is also saved as a keyword, so later findKeys lookups can suggest
					// it.
					saveEmojiKeywords(lst);
				}
			});
		}
	}

	String buildSettingKey(String a_key) {
		// Every null key maps to the bare prefix, so all null keys share one setting entry.
		return (a_key != null ? "stis"+a_key : "stis");
	}


	public String getSettingByKey(String a_key) {
		String val = null;
		try {
			String theKey = buildSettingKey(a_key);
			val = loadFromDb(theKey, true);
		}
		catch (Exception e) {
			Log.e("MyDataLayer", "getEmojiSettingByKey: key="+a_key, e);
		}
		return val;
	}

	public String getUserRegion() {
		String region;
		// The region is read from the database once and then kept in memory. A missing value, an
		// empty value or a read error all fall back to "all". That fallback stays cached until
		// refreshSettings stores a server region.
		if (cacheLanguage != null) {
			region = cacheLanguage;
		}
		else {
			try {
				String key = buildSettingKey("emojisettinguserregionkey");
				region = loadFromDb(key, true);
				if (region != null && region.length() > 0) {
					cacheLanguage = region;
				} else {
					cacheLanguage = "all";
					region = cacheLanguage;
				}
			} catch (Exception e) {
				Log.e("MyDataLayer", "getCurrentUserSettingRegion: ", e);
				cacheLanguage = "all";
				region = cacheLanguage;
			}
		}
		return region;
	}

	public void removeSetting(final String a_key, final AppSettings.Action a_callback) {
		final String key = buildSettingKey(a_key);
		ThreadUtils.getIoPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					// deleteFromDb catches its own errors, so the callback runs even if the delete
					// fails.
					deleteFromDb(key);
					if (a_callback != null) {
						ThreadUtils.runOnMain(new Runnable() {
							@Override
							public void run() {
								a_callback.execute2();
							}
						});
					}
				}
				catch (Exception e) {
					Log.e("MyDataLayer", "putSetting.run: ",e);
				}
			}
		});
	}
	/**
	 * System Settings
	 */
	public void putSetting(final String a_key, final String a_val) {
		final String key = buildSettingKey(a_key);
		ThreadUtils.getIoPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					saveToDb(key, a_val, true);
				}
				catch (Exception e) {
					Log.e("MyDataLayer", "putSetting.run: ",e);
				}
			}
		});
	}
	public void getSetting(String a_key, final ResultListener a_sink) {
		final String key = buildSettingKey(a_key);
		ThreadUtils.getIoPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					// A missing setting is reported as null through onMessage. loadFromDb handles
					// its own errors, so onDone runs only if posting to the main thread throws.
					final String val = loadFromDb(key, true);
					ThreadUtils.runOnMain(new Runnable() {
						@Override
						public void run() {
							if (a_sink != null) {
								a_sink.onMessage(val);
							}
						}
					});
				}
				catch (Exception e) {
					Log.e("MyDataLayer", "getSetting.run: ",e);
					ThreadUtils.runOnMain(new Runnable() {
						@Override
						public void run() {
							if (a_sink != null) {
								a_sink.onDone();
							}
						}
					});
				}
			}
		});
	}

	void deleteFromDb(String a_key) {
		try {
			String encodedKey = Base64.encodeToString(a_key.trim().getBytes(), Base64.DEFAULT);
			snappyDb.del(encodedKey);
		}
		catch (Exception e) {
			Log.e("MyDataLayer", "delStringIntoDBForKey: ", e);
		}
	}

	void saveToDb( String a_key, String a_val, boolean a_encode) {
		if (snappyDb != null) {
			try {
				if (a_encode) {
					// Keys are trimmed and then Base64-encoded. deleteFromDb and loadFromDb apply
					// the same encoding, so all three resolve the same stored key. Base64.DEFAULT
					// adds a trailing newline, and that becomes part of the key.
					String encodedKey = Base64.encodeToString(a_key.trim().getBytes(), Base64.DEFAULT);
					snappyDb.put(encodedKey, a_val);
				}
				else {
					// Unencoded keys are stored exactly as given, without trimming.
					snappyDb.put(a_key, a_val);
				}
			}
			catch (Exception e) {
				Log.e("MyDataLayer", "putStringIntoDBForKey: ",e);
			}
		}
	}

	String loadFromDb(String a_key, boolean a_encode) {
		String theValue = null;
		try {
			if (snappyDb != null) {
				if (a_encode) {
					String encodedKey = Base64.encodeToString(a_key.trim().getBytes(), Base64.DEFAULT);
					theValue = snappyDb.get(encodedKey);
				} else {
					theValue = snappyDb.get(a_key);
				}
			}
		}
		catch (Exception e) {
			String err = e.getMessage();
			// A read of a missing key throws with "NotFound" in its message. That case is not
			// logged and returns null, the same as when snappyDb is null.
			if (err != null && !err.contains("NotFound")) {
				Log.e("MyDataLayer", "getStringFromDBByKey: ", e);
			}
		}
		return theValue;
	}

	public Object refreshSettings(final PairCallback a_sink) {
		Future task = null;
		try {
			// If no stamp has been saved, or the saved one is not a number, 0 is sent, which asks
			// for the settings with no previous stamp.
			long curStamp = 0;
			String key = buildSettingKey("emojisettinglastfetchtimekey");
			String val = loadFromDb(key, true);
			if (val != null && val.length() > 0) {
				try {
					curStamp = Long.parseLong(val);
				}
				catch (NumberFormatException e) {
					Log.e("MyDataLayer", "refreshEmojiSettingWithChange: parselong,val:"+val, e);
				}
			}

			final long stamp = curStamp;
			String region = getUserRegion();
			final long start = System.currentTimeMillis();
			HttpManage.HttpCallback<MyEmojiSettingsResult> callback = new HttpManage.HttpCallback<MyEmojiSettingsResult>() {

				@Override
				public void onSuccess(MyEmojiSettingsResult a_data) {
					long reqLength = System.currentTimeMillis() - start;
					Statistics.getInstance().reportListDownloadTime("settinglist", (int) reqLength);
					if (a_data != null && a_data.resList != null && a_data.resList.size() > 0) {
						// The region is taken from the first setting item only.
						final String region = (a_data.resList.get(0)).region;
						if (region != null) {
							try {
								cacheLanguage = region;
								saveToDb(buildSettingKey("emojisettinguserregionkey"), region, true);
							} catch (Exception e) {
								Log.e("MyDataLayer", "getEmojiSettings.onFinish: failed to save user setting region,"+region,e);
							}
						}
						// The stamp is rewritten only when the server returns a different value
						// from the one sent.
						if (a_data.stamp != stamp) {
							try {
								String val = String.format("%d", a_data.stamp);
								saveToDb(buildSettingKey("emojisettinglastfetchtimekey"), val, true);
							} catch (Exception e) {
								Log.e("MyDataLayer", "getEmojiSettings.onFinish: failed to save stamp,"+region,e);
							}
						}
						for (final MySettingItem item : a_data.resList) {
							try {
								// Each setting is saved before it is reported, and one main-thread
								// post is made per item. Nothing is reported when the result list
								// is empty.
								saveToDb(buildSettingKey(item.key), item.value, true);
								ThreadUtils.runOnMain(new Runnable() {
									@Override
									public void run() {
										if (a_sink != null) {
											a_sink.onKeyValue(item.key, item.value);
										}
									}
								});
							} catch (Exception e) {
								Log.e("MyDataLayer", "getEmojiSettings.onFinish: failed to save setting,key:"+item.key+";val:"+item.value,e);
							}
						}
					}
				}

				@Override
				public void onFailed(HttpManage.eTYNetworkStatus a_status, Exception a_err) {
					Log.e("MyDataLayer", "refreshEmojiSettingWithChange.getEmojiSettings.onFailed: status :"+a_status,a_err );
					Statistics.getInstance().reportListNetworkError("settinglist", getStatusMessage(a_status));
				}

				@Override
				public void onProgress(String a_arg, long a_cur, long a_rest) {
				}
			};
			if (httpManage != null) {
				// If there is no httpManage, no request is made and null is returned.
				task = httpManage.getSettings(stamp, region, callback);
			}
		}
		catch (Exception e) {
			Log.e("MyDataLayer", "refreshEmojiSettingWithChange: ",e);
		}
		return task;
	}
	public static MyEmojiItem toEmojiItem(MyEmojiSearchItem a_item) {
		MyEmojiItem dat = new MyEmojiItem();
		dat.hqImageUrl = a_item.hqImageUrl;
		dat.resId = a_item.resId;
		dat.ldImageUrl = a_item.ldImageUrl;
		dat.mdImageUrl = a_item.mdImageUrl;
		dat.webpUrl = a_item.webpUrl;
		dat.webpPreviewUrl = a_item.webpPreviewUrl;
		dat.fileExt = FileUtils.getFileExtension(a_item.hqImageUrl);
		dat.tags = new ArrayList<>();
		// If the nested size objects are absent, sizes are built from the separate width and
		// height fields. lqSize has no such fallback and stays unset.
		if (a_item.hqSize != null ) {
			dat.hqSize = a_item.hqSize;
		}
		else {
			dat.hqSize = new MySize();
			dat.hqSize.height = a_item.hdImageHeight;
			dat.hqSize.width = a_item.hdImageWidth;
		}
		if (a_item.mqSize != null) {
			dat.mqSize = a_item.mqSize;
		}
		else {
			dat.mqSize = new MySize();
			dat.mqSize.height = a_item.mdImageHeight;
			dat.mqSize.width = a_item.mdImageWidth;
		}
		if (a_item.lqSize != null) {
			dat.lqSize = a_item.lqSize;
		}

		if (a_item.tags != null && a_item.tags.size() > 0) {
			for (String s : a_item.tags) {
				MyTag tag = new MyTag();
				tag.tag = s;
				dat.tags.add(tag);
			}
		}
		return dat;
	}

	public static MyEmojiItem templateToEmojiItem(MyEmojiTemplate a_item) {
		MyEmojiItem dat = new MyEmojiItem();

		dat.hqImageUrl = a_item.imageUrl;
		dat.mdImageUrl = a_item.previewUrl;
		dat.webpUrl = a_item.webpUrl;
		dat.webpPreviewUrl = a_item.webpPreviewUrl;

		dat.resId = a_item.resId;
		dat.fileExt = a_item.fileExt;
		// The template's tag list is assigned directly, not rebuilt, so both objects refer to the
		// same list.
		dat.tags = a_item.tags;
		dat.hqSize = a_item.imageDimension;
		// Templates carry no medium size, so mqSize is left as an empty MySize.
		dat.mqSize = new MySize();
		dat.hqFileSizeInBytes = a_item.imageFileSize;
		dat.webpSize = a_item.webpSize;
		dat.webpFileSize = a_item.webpFileSize;
		return dat;
	}

	public static MyEmojiTemplate searchItemToTemplate(MyEmojiTemplateSearchItem a_item) {
		MyEmojiTemplate dat = new MyEmojiTemplate();
		dat.imageUrl = a_item.imageUrl;
		dat.resId = a_item.resId;
		dat.previewUrl = a_item.previewImageUrl;
		dat.webpUrl = a_item.webpUrl;
		dat.webpPreviewUrl = a_item.webpPreviewUrl;
		dat.webpFileSize = a_item.webpFileSize;
		dat.webpSize = new MySize();
		dat.webpSize.height = a_item.webpHeight;
		dat.webpSize.width = a_item.webpWidth;
		// The file extension is taken from the full image URL, not from the preview.
		dat.fileExt = FileUtils.getFileExtension(a_item.imageUrl);
		dat.tags = new ArrayList<>();
		dat.imageDimension = new MySize();
		dat.imageDimension.height = a_item.imageHeight;
		dat.imageDimension.width = a_item.imageWidth;
		dat.hotExpress = new ArrayList<>();
		if (a_item.hotExpress != null && a_item.hotExpress.size() > 0) {
			for (String a_s : a_item.hotExpress) {
				MyHotExpressItem dao = new MyHotExpressItem();
				dao.hotExpress = a_s;
				dat.hotExpress.add(dao);
			}
		}

		if (a_item.tags != null && a_item.tags.size() > 0) {
			for (String a_s : a_item.tags) {
				MyTag tag = new MyTag();
				tag.tag = a_s;
				dat.tags.add(tag);
			}
		}
		return dat;
	}

	public Object searchTemplates(final String a_key, final int a_tabIdx, final int a_page, final LoadCallback<List<MyEmojiTemplateSearchItem>> a_sink) {
		assert(a_page >= 0);
		final int theLimit = 50;
		// Results are cached in pages of 100 entries.
		final int pn = (a_page*theLimit)/100;
		// With 50 items per requested page, each cached block of 100 serves two pages. Page 0
		// gives pn 0, idx 0; page 1 gives pn 0, idx 50; page 3 gives pn 1, idx 50.
		final int idx = (a_page*theLimit)%100;
		final FutureHolder h = new FutureHolder();
		h.task = ThreadUtils.getIoPool().submit(new Runnable() {
			@Override
			public void run() {
				try {
					// Each block is keyed by keyword, tab index and block number, so each tab and
					// keyword pages separately. The keyword is used untrimmed.
					final String cacheKey = DataLayer.toValidCacheKey("emojitemplatesearch"+a_key+a_tabIdx+"pn"+pn);
					MyEmojiTemplateSearchResult lst = getCached(searchCache, cacheKey);
					if (lst != null && lst.resources != null && lst.resources.size() > 0) {
						long delta = System.currentTimeMillis() - lst.refreshDate;
						final MyEmojiTemplateSearchItem item = lst.resources.get(0);
						// Cached results younger than 12 minutes are served directly.
						boolean shouldRefresh = (delta >= 720000L);
						if (!shouldRefresh) {
							// If the cached block is shorter than idx, count is negative and an
							// empty page is returned. For example, 30 cached entries with idx 50
							// give -20. A count of 0 also yields an empty page.
							final int count = Math.min(theLimit, lst.resources.size()-idx);
							if (count < 0) {
								final ArrayList<MyEmojiTemplateSearchItem> lst2 = new ArrayList<>();
								ThreadUtils.runOnMain(new Runnable() {
									@Override
									public void run() {
										a_sink.onFinish(lst2, 1);
									}
								});
							}
							else {
								final ArrayList<MyEmojiTemplateSearchItem> lst2 = new ArrayList<>(count);
								if (count > 0) {
									for (MyEmojiTemplateSearchItem it : lst.resources.subList(idx, idx + count)) {
										lst2.add(it);
									}
								}
								if (a_sink != null) {
									ThreadUtils.runOnMain(new Runnable() {
										@Override
										public void run() {
											a_sink.onFinish(lst2, 1);
										}
									});
								}
							}
							return;
						}
					}
					String searchHandle = "";
					// Blocks after the first continue from the handle stored with the previous
					// block. If pn is 0 or that block is not cached, the search starts over with
					// an empty handle.
					if (pn > 0) {
						String pnCacheKey = "emojitemplatesearch"+a_key+a_tabIdx+"pn"+(pn-1);
						pnCacheKey = DataLayer.toValidCacheKey(pnCacheKey);
						MyEmojiTemplateSearchResult prevPage;
						prevPage = searchCache.get(pnCacheKey);
						if (prevPage != null) {
							searchHandle = prevPage.searchHandle;
						}
					}
					final long start = System.currentTimeMillis();
					h.refreshTask = httpManage.searchTemplate(a_key, a_tabIdx, searchHandle,
							new HttpManage.HttpCallback<MyEmojiTemplateSearchResult>() {
						@Override
						public void onSuccess(MyEmojiTemplateSearchResult a_data) {
							try {
								long elapsed = System.currentTimeMillis() - start;
								Statistics.getInstance().reportListDownloadTime("emojitemplate.searchlist", (int)elapsed);
								final ArrayList<MyEmojiTemplateSearchItem> lst = new ArrayList<>();
								// The handle is what we use to look up next page
								if (a_data != null && a_data.resources != null && a_data.resources.size() > 0) {
									Statistics.getInstance().reportSearchResultCount(a_data.resources.size());
									if (a_data != null && a_data.baseurl != null && a_data.baseurl.length() > 0) {
										for (MyEmojiTemplateSearchItem it : a_data.resources) {
											// Relative paths get the response's baseurl prepended.
											// Any value that already contains "http" is left as it
											// is.
											if (it.imageUrl != null && !it.imageUrl.contains("http")) {
												it.imageUrl = a_data.baseurl + it.imageUrl;
											}
											if (it.previewImageUrl != null && !it.previewImageUrl.contains("http")) {
												it.previewImageUrl = a_data.baseurl + it.previewImageUrl;
											}
											if (it.webpUrl != null && !it.webpUrl.contains("http")) {
												it.webpUrl = a_data.baseurl + it.webpUrl;
											}
											if (it.webpPreviewUrl != null && !it.webpPreviewUrl.contains("http")) {
												it.webpPreviewUrl = a_data.baseurl + it.webpPreviewUrl;
											}
										}
									}
									// This timestamp drives the 12-minute freshness check when the
									// block is read back from searchCache.
									a_data.refreshDate = System.currentTimeMillis();
									final int count = Math.min(theLimit, a_data.resources.size()-idx);
									if (count > 0) {
										for (MyEmojiTemplateSearchItem it : a_data.resources.subList(idx, idx + count)) {
											lst.add(it);
										}
									}
								}
								else {
									Statistics.getInstance().reportSearchResultCount(0);
								}
								// The whole block is cached under its block key, not just the
								// slice sent back. A null or empty response is cached as well.
								searchCache.put(cacheKey, a_data);
								if (a_sink != null) {
									ThreadUtils.runOnMain(new Runnable() {
										@Override
										public void run() {
											a_sink.onFinish(lst, 1);
										}
									});
								}
							}
							catch (final Exception e) {
								Log.e("MyDataLayer", "searchEmojiTemplateByKeyword.onFinish: "+a_key, e);
								if (a_sink != null) {
									ThreadUtils.runOnMain(new Runnable() {
										@Override
										public void run() {
											a_sink.onFailed(HttpManage.eTYNetworkStatus.Fail, e, 1);
										}
									});
								}
							}
						}

						@Override
						public void onProgress(String a_arg, long a_cur, long a_rest) {
						}

						@Override
						public void onFailed(final HttpManage.eTYNetworkStatus a_status, final Exception a_err) {
							Statistics.getInstance().reportListNetworkError("emojitemplate.searchlist", getStatusMessage(a_status));
							if (a_sink != null) {
								ThreadUtils.runOnMain(new Runnable() {
									@Override
									public void run() {
										a_sink.onFailed(a_status, a_err, 1);
									}
								});
							}
						}
					});
				}
				catch (final Exception e) {
					Log.e("MyDataLayer", "searchEmojiTemplateByKeyword: ",e);
					if (a_sink != null) {
						ThreadUtils.runOnMain(new Runnable() {
							@Override
							public void run() {
								a_sink.onFailed(HttpManage.eTYNetworkStatus.Fail, e, 1);
							}
						});
					}
				}
			}
		});
		// The holder is returned at once. refreshTask is only set later, on the IO thread, when a
		// network request is made, so it may still be null when the caller reads it.
		return h;
	}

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
                    holder.refreshTask = httpManage.searchTemplateOneKey(kw, ssch, new HttpCallback<MyEmojiTemplateSearchResult>() {
                        @Override
                        public void onSuccess(MyEmojiTemplateSearchResult res) {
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
                            public void onSuccess(MyEmojiSearchResult res) {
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
        Future future = this.httpManage.updateUserInfo(info, new HttpCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean retval) {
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
        return httpManage.getQiniuUploadUrls(uil, new HttpCallback<List<QiNiuUploadUrlItem>>() {
            @Override
            public void onSuccess(List<QiNiuUploadUrlItem> retval) {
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

                future = httpManage.downloadFileAsync(url, dstPath, new HttpCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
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

package com.sellelix.snapemoji.mode;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sellelix.snapemoji.data.MyCommentItem;
import com.sellelix.snapemoji.data.MyCommentNoticeItem;
import com.sellelix.snapemoji.data.MyEmojiItem;
import com.sellelix.snapemoji.data.MyEmojiPageCache;
import com.sellelix.snapemoji.data.MyEmojiSearchResult;
import com.sellelix.snapemoji.data.MyEmojiSettingsResult;
import com.sellelix.snapemoji.data.MyEmojiTemplate;
import com.sellelix.snapemoji.data.MyEmojiTemplateFeautureReturn;
import com.sellelix.snapemoji.data.MyEmojiTemplateSearchResult;
import com.sellelix.snapemoji.data.MyEmojiZBTemplate;
import com.sellelix.snapemoji.data.MyEmojiZBTemplateClass;
import com.sellelix.snapemoji.data.MyEmojiZBTemplateFeautureReturn;
import com.sellelix.snapemoji.data.MyEmojiZBTemplateSearchResult;
import com.sellelix.snapemoji.data.MyFeatureResourceTag;
import com.sellelix.snapemoji.data.MyHttpResList;
import com.sellelix.snapemoji.data.MyStickerFeautureItem;
import com.sellelix.snapemoji.data.MyStickerItem;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.utils.XorUtils;
import com.vincentbrison.openlibraries.android.dualcache.Builder;
import com.vincentbrison.openlibraries.android.dualcache.CacheSerializer;
import com.vincentbrison.openlibraries.android.dualcache.DualCache;
import com.vincentbrison.openlibraries.android.dualcache.SizeOf;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

public class DataLayer {

    public class CacheRecord {

        public String url;

        public String key;

        public String token;

        public boolean fetchIfMissing;
    }

    public interface PairCallback {


        void onResult(String first, String second);
    }

    public interface StringListener {
        void onResult(String value);
    }

    public static class PageResult<T> {

        public List<T> items;//结果

        public int page;

        public long updateTime;

        public PageResult(int page, long updateTime) {
            this.page = page;
            this.updateTime = updateTime;
        }

        public int count() {
            return items != null ? items.size() : 0;
        }
    }

    static class TimeRange {

        public long start;//开始

        public long end;//结束

        public TimeRange(long start, long end) {
            this.start = start;
            this.end = end;
        }
    }

    static class DrawableHolder {

        public Drawable drawable;
    }

    private static DataLayer instance = new DataLayer();
    static HashMap<String, String> stringMap = new HashMap<>();

    com.snappydb.a_2 snappyDb;//数据库
    Context context;

    HttpManage httpManage;//http管理
    String lastKeyword;
    String lastValue;
    DualCache<MyHttpResList<MyEmojiTemplate>> templateCache;//Emoji模板列表缓存

    DualCache<MyHttpResList<MyEmojiZBTemplate>> zbTemplateCache;

    DualCache<MyHttpResList<MyEmojiZBTemplateClass>> zbTemplateClassCache;

    DualCache<MyHttpResList<MyEmojiTemplateFeautureReturn>> featureTemplateCache;

    DualCache<MyHttpResList<MyEmojiZBTemplateFeautureReturn>> featureZbTemplateCache;

    DualCache<MyEmojiTemplateSearchResult> templateSearchCache;//Emoji模板搜索列表缓存

    DualCache<MyEmojiZBTemplateSearchResult> zbTemplateSearchCache;

    DualCache<MyEmojiPageCache> pageCache;//页面缓存

    DualCache<MyHttpResList<MyEmojiItem>> emojiCache;//Emoji列表缓存

    DualCache<MyHttpResList<MyStickerItem>> stickerCache;//Sticker列表缓存

    DualCache<MyHttpResList<MyStickerFeautureItem>> featureStickerCache;

    DualCache<MyHttpResList<MyFeatureResourceTag>> featureTagCache;//标签缓存

    DualCache<MyHttpResList<String>> stringListCache;//string缓存

    DualCache<MyEmojiSearchResult> emojiSearchCache;//Emoji搜索缓存

    DualCache<MyEmojiSettingsResult> settingsCache;

    DualCache<MyHttpResList<MyCommentItem>> commentCache;//评论内容

    DualCache<MyHttpResList<MyCommentNoticeItem>> commentNoticeCache;//评论提醒

    DualCache<ArrayList<String>> stringArrayCache;

    DualCache<DrawableHolder> drawableCache;

    int diskCacheSize = 10485760;//10 * 1024 * 1024

    long smallCacheSize = 5242880L;//5 * 1024 * 1024

    long largeCacheSize = 209715200L;// 200 * 1024 * 1024

    private String savedText = "";

    final int cacheVersion = 2;

    final String defaultKey = "";

    final int maxPageSize = 20;

    final int pageSize = 10;

    public int fetchInterval = 5 * 60 * 1000;

    public int refreshInterval = 30 * 1000;

    Object lock = new Object();
    String commentNoticeStampKey = "featurecommmentnoticelaststamp";

    final String userRegionKey = "emojisettinguserregionkey";

    final String lastFetchTimeKey = "emojisettinglastfetchtimekey";

    Timer timer;

    final int smallLimit = 50;

    final int largeLimit = 100;

    public String currentValue;

    public String pendingValue;
    private DataLayer.StringListener stringListener;


    private DataLayer() {
        currentValue = "";
        pendingValue = null;

    }

    public static DataLayer getInstance() {
        return instance;
    }

    public void setStringListener(DataLayer.StringListener listener) {
        stringListener = listener;
    }

    void initTemplateCaches() {
        long f = Runtime.getRuntime().freeMemory();
        if (f <= 1) {
            f = 1048576L;//1024 * 1024;
        }

        File file = context.getDatabasePath("emojitemplates");
        // MyHttpResList<MyEmojiTemplate>
        templateCache = new Builder("httpemojitemplatereslist", 2, MyHttpResList.class).useReferenceInRam((int) f / 15, new SizeOf() {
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
        featureTemplateCache = new Builder("httpfeatureemojitemplatereslist", 2, MyHttpResList.class).useReferenceInRam((int) f / 15, new SizeOf() {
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
        templateSearchCache = new Builder("httpemojitemplatesearchcache", 2, MyEmojiTemplateSearchResult.class).useReferenceInRam((int) f / 15, new SizeOf() {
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
        zbTemplateCache = new Builder("httpemojizbtemplatereslist", 2, MyHttpResList.class).useReferenceInRam((int) f / 15, new SizeOf() {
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
        zbTemplateClassCache = new Builder("httpemojizbtemplatereslist", 2, MyHttpResList.class).useReferenceInRam((int) f / 15, new SizeOf() {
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
        featureZbTemplateCache = new Builder("httpfeatureemojizbtemplatereslist", 2, MyHttpResList.class).useReferenceInRam((int) f / 15, new SizeOf() {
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
        zbTemplateSearchCache = new Builder("httpemojizbtemplatesearchcache", 2, MyEmojiZBTemplateSearchResult.class).useReferenceInRam((int) f / 15, new SizeOf() {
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
}

package com.sellelix.snapemoji.mode;
import android.content.Context;
import android.util.Log;
import com.sellelix.snapemoji.data.MyCommentItem;
import com.sellelix.snapemoji.data.MyCommentNoticeItem;
import com.sellelix.snapemoji.data.MyEmojiFeatureItem;
import com.sellelix.snapemoji.data.MyEmojiItem;
import com.sellelix.snapemoji.data.MyEmojiPageCache;
import com.sellelix.snapemoji.data.MyEmojiSearchResult;
import com.sellelix.snapemoji.data.MyEmojiSettingsResult;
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
import java.util.ArrayList;

public class DataLayer {

    final String cacheKey;

    Context context;

    DualCache<MyEmojiPageCache> pageCache;
    DualCache<MyHttpResList<MyEmojiItem>> emojiCache;
    DualCache<MyHttpResList<MyStickerItem>> stickerCache;
    DualCache<MyHttpResList<MyStickerFeautureItem>> stickerCache2;
    DualCache<MyHttpResList<MyFeatureResourceTag>> featureTagCache;
    DualCache<MyEmojiSearchResult> searchCache2;
    DualCache<MyHttpResList<String>> stringCache;
    DualCache<ArrayList<String>> listCache;
    DualCache<MyEmojiSettingsResult> emojiSettingsCache;
    DualCache<MyHttpResList<MyCommentItem>> commentCache;
    DualCache<MyHttpResList<MyCommentNoticeItem>> commentNoticeCache;

    int diskCacheSize;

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
            emojiCache = new Builder<MyHttpResList<MyEmojiItem>>(cacheName, cacheVersion, (Class<MyHttpResList<MyEmojiItem>>) ((Class<?>) MyHttpResList.class))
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
            pageCache = new Builder<MyEmojiPageCache>(cacheName, cacheVersion, (Class<MyEmojiPageCache>) ((Class<?>) MyEmojiPageCache.class))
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
            listCache = new Builder<ArrayList<String>>(cacheName, cacheVersion, (Class<ArrayList<String>>) ((Class<?>) ArrayList.class))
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
            stickerCache = new Builder<MyHttpResList<MyStickerItem>>(cacheName, cacheVersion, (Class<MyHttpResList<MyStickerItem>>) ((Class<?>) MyHttpResList.class))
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
            stickerCache2 = new Builder<MyHttpResList<MyStickerFeautureItem>>(cacheName, cacheVersion, (Class<MyHttpResList<MyStickerFeautureItem>>) ((Class<?>) MyHttpResList.class))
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
            commentCache = new Builder<MyHttpResList<MyCommentItem>>(cacheName, cacheVersion, (Class<MyHttpResList<MyCommentItem>>) ((Class<?>) MyHttpResList.class))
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
            commentNoticeCache = new Builder<MyHttpResList<MyCommentNoticeItem>>(cacheName, cacheVersion, (Class<MyHttpResList<MyCommentNoticeItem>>) ((Class<?>) MyHttpResList.class))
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
            featureTagCache = new Builder<MyHttpResList<MyFeatureResourceTag>>(cacheName, cacheVersion, (Class<MyHttpResList<MyFeatureResourceTag>>) ((Class<?>) MyHttpResList.class))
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
            stringCache = new Builder<MyHttpResList<String>>(cacheName, cacheVersion, (Class<MyHttpResList<String>>) ((Class<?>) MyHttpResList.class))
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
            searchCache2 = new Builder<MyEmojiSearchResult>(cacheName, cacheVersion, (Class<MyEmojiSearchResult>) ((Class<?>) MyEmojiSearchResult.class))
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
            emojiSettingsCache = new Builder<MyEmojiSettingsResult>(cacheName, cacheVersion, (Class<MyEmojiSettingsResult>) ((Class<?>) MyEmojiSettingsResult.class))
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

    public class CacheRecord {
        public String key;
        public String label;
        public String path;
        public boolean enabled;
    }

    public interface StringCallback {
        void onResult(String value);
    }

    public interface LoadCallback<T> {
        void onProgress(String path, long currentBytes, long totalBytes, int from);
        void onFinish(T value, int callSeq);
        void onFailed(HttpManage.eTYNetworkStatus errorCode, Exception ex, int callSeq);
    }

}

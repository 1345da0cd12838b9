package com.sellelix.snapemoji.mode;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.data.MyEmojiFeatureItem;
import com.sellelix.snapemoji.data.MyEmojiItem;
import com.sellelix.snapemoji.data.MyEmojiTemplate;
import com.sellelix.snapemoji.data.MyEmojiTemplateFeautureReturn;
import com.sellelix.snapemoji.data.MyHttpResList;
import com.sellelix.snapemoji.data.MyHttpReturnValue;
import com.sellelix.snapemoji.data.MyStickerItem;
import com.sellelix.snapemoji.data.TYJsonStatusRes;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.utils.ThreadUtils;
import com.sellelix.snapemoji.utils.WeiboShareManager;
import com.sellelix.snapemoji.utils.WeixinShareManager;
import com.sellelix.snapemoji.utils.b.QQShareManager;
import com.sellelix.snapemoji.utils.b.QzoneShareManager;
import com.vincentbrison.openlibraries.android.dualcache.DualCache;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import layout.MyProgressDialogFragment;

/**
 * Keeps the user's used, favourite and DIY emoji lists and used stickers in DualCache. Every read
 * and write runs on the IO pool, and every result is posted back to the main thread.
 */
public class DataLayer {

    DualCache<MyHttpResList<MyEmojiTemplateFeautureReturn>> templateFeatureCache;

    DualCache<MyHttpResList<MyEmojiItem>> emojiCache;
    DualCache<MyHttpResList<MyStickerItem>> stickerCache;

    HttpManage httpManage;
    Context context;

    /**
     * Each list method declares its own local cacheKey, which shadows this field.
     */
    final String cacheKey;

    long largeCacheLimit;

    public static class PageResult<T> {
        public int page;
        public long stamp;
        public List<T> items;
        public PageResult(int page, long stamp) { this.page = page; this.stamp = stamp; }
        /**
         * A page whose items were never set counts as size 0 rather than throwing.
         */
        public int size() { return items == null ? 0 : items.size(); }
    }

    /**
     * Every implementation in this class passes 1 as the stamp, whatever it received.
     */
    public interface LoadCallback<T> {
        void onProgress(String what, long done, long total, int stage);
        void onFinish(T data, int stamp);
        void onFailed(HttpManage.eTYNetworkStatus status, Exception e, int stamp);
    }

    public interface ResultListener { void onDone(); void onMessage(String text); }

    public interface PairCallback { void onKeyValue(String key, String value); }

    private StringListener listener;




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
        if (HttpManage.getInstance().isRemoteUrl(AppSettings.getInstance().getPreviewUrl(item))) {
            httpManage.reportResUse(item.resId, templateId, null);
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

        if (HttpManage.getInstance().isRemoteUrl(previewUrl)) {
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
                httpManage.generateSharePage(featureItem.resId, new HttpManage.HttpCallback<MyHttpReturnValue<String>>() {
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
                        Log.d("", "");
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
        httpManage.reportFavorite(item.resId, favValue, null);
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
            httpManage.reportResUse(item.resId, templateId, null);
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
        if (HttpManage.getInstance().isRemoteUrl(item.imageUrl)) {
            httpManage.reportResUse(item.resId, templateId, null);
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
     * Being non-static, a CacheRecord can only be created through a DataLayer instance.
     */
    public class CacheRecord {
        public String key;
        public String label;
        public String path;
        public boolean enabled;
    }

    static class DrawableHolder { public Drawable icon; }
}

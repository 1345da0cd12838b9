/*
 * Shows one emoji as a tile on the app-widget screen: it loads the emoji's preview image with a
 * progress ring, shows up to two tags that start a tag search, and shares the emoji when the image
 * is clicked. Callers build the view with create() and then bind an item with setmEmoji. setmEmoji
 * cancels a stale image load and hands over to setupView, which inflates the layout once, attaches
 * the share click listener, resets reused widgets, binds tags and starts the image load. Every
 * image callback compares its URL with the current item's preview URL, so a result for an earlier
 * item is dropped. The share methods finish the AppWidgetActivity, report statistics and pass the
 * image's current drawable to ShareManage.
 */
package com.sellelix.snapemoji.appwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.data.MyEmojiItem;
import com.sellelix.snapemoji.data.MyTag;
import com.sellelix.snapemoji.mode.AppSettings;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.mode.MyImageManage;
import com.sellelix.snapemoji.mode.Statistics;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.utils.ShareManage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import layout.MyItemDetailFragment;
import layout.appwidget.AppWidgetSearchResultFragment;

import me.kaede.tagview.OnTagClickListener;
import me.kaede.tagview.Tag;
import me.kaede.tagview.TagView;

import pl.droidsonroids.gif.GifImageView;

public class AppWidgetEmojiItemView extends RelativeLayout {
    public static int count = 0;
    DonutProgress progressView;                                        //下载进度提示控件
    GifImageView gifView;                                     //图片控件，为适应GIF，使用了子类：GifImageView
    MyEmojiItem emojiItem;                                      //显示的表情实体对象
    TextView playValueView;
    ImageView playIcon;
    FrameLayout tagPlaceholder;
    /**
     * Handle from loadImageWithFallback for the load in flight. It is cleared when the matching
     * load succeeds or fails, and setmEmoji cancels it through DataLayer when a different item is
     * bound.
     */
    Object imageTask;
    /**
     * Becomes true only in onLoaded for the current item's preview URL, and false when a load
     * starts or fails.
     */
    boolean imageLoaded;
    String showInWhere;//显示位置，用于统计上报
    /**
     * Guards inflation and view lookup in setupView; it flips to true only after a bind reaches
     * the view lookup at the end.
     */
    boolean viewInitialized = false;//定义是否经过视图初始化
    /**
     * The pending load is cancelled only when the new emoji is not equal to the current one, so
     * rebinding the same item does not cancel its load. The item is stored before setupView runs
     * because setupView reads emojiItem.
     */
    public void setmEmoji(MyEmojiItem emoji,String thirdPacket) {
        if (imageTask != null) {
            if (emojiItem == null || !emojiItem.equals(emoji)) {
                DataLayer.getInstance().cancelTask(imageTask);
                imageTask = null;
            }
        }
        emojiItem = emoji;
        setupView(thirdPacket);
    }
    /**
     * Registered in the constructor and unregistered in onDetachedFromWindow.
     */
    BroadcastReceiver receiver;

    /**
     * emojiItem is still null here, so this setupView call only returns early; inflation waits for
     * the first setmEmoji with a usable share target.
     */
    private AppWidgetEmojiItemView(Context context,String thirdPacket) {
        super(context);
        setupView(thirdPacket);
        IntentFilter filter = new IntentFilter();
        filter.addAction("RES_LIKE_CHANGE_EVENT");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The receiver is registered once, in the constructor, so this unregister pairs with that
        // single registration.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        }
    }

    /**
     * Held through a WeakReference so that this view does not keep the enumerator reachable.
     */
    WeakReference<MyItemDetailFragment.ItemEnumerator> navigatorRef;

    public static AppWidgetEmojiItemView create(Context context,String showInWhere,String thirdPacket) {
        AppWidgetEmojiItemView view = new AppWidgetEmojiItemView(context,thirdPacket);
        // showInWhere is set after construction. This is harmless because the constructor's
        // setupView reports nothing; later, the label tags tag-click and share statistics.
        view.showInWhere = showInWhere;
        return view;
    }

    public void setItemEnumerator(MyItemDetailFragment.ItemEnumerator nav) {
        navigatorRef = new WeakReference<MyItemDetailFragment.ItemEnumerator>(nav);
    }

    /**
     * The placeholder is cleared on every bind so that tags from an earlier item do not pile up.
     * An item without tags returns right after clearing and leaves an empty placeholder.
     */
    void bindTags(final String thirdPacket) {
        if (tagPlaceholder == null)
            return;
        tagPlaceholder.removeAllViews();
        if (emojiItem == null || emojiItem.tags == null || emojiItem.tags.size() < 1)
            return;
        final TagView tagView = new TagView(getContext());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tagPlaceholder.addView(tagView, lp);
        int bgColor = AppSettings.getInstance().getAdBgColor();
        int textColor = AppSettings.getInstance().getAdTextColor();
        // Caps the shown tags at two: an item with five usable tags shows only the first two.
        final int max = Math.min(emojiItem.tags.size(), 2);
        final ArrayList<Tag> tags = new ArrayList<Tag>(max);
        tagView.setOnTagClickListener(new OnTagClickListener() {
            @Override
            public void onTagClick(int position, Tag clickedtag) {
                //点击标签
                Log.d("AppWidgetEmojiItemView", "onTagClick: click on tag:" + clickedtag.text);
                String tagValue = clickedtag.text;
                // The click is reported before the text checks, so a blank tag still counts as a
                // click.
                Statistics.getInstance().reportWidgetLevel4("点击标签", "",showInWhere);
                if (tagValue != null) {
                    tagValue = tagValue.trim();
                    if (tagValue.length() > 0) {
                        try {
                            // The search runs only while an AppWidgetActivity instance exists;
                            // errors from it are printed and not rethrown.
                            if(AppWidgetActivity.getInstance()!=null){
                                AppWidgetSearchResultFragment.showSearch(tagValue,true,thirdPacket);//通过Tag搜索表情
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        // i counts only tags actually added, so skipped entries use no slot: tags "", "a", "...",
        // "b", "c" show "a" and "b".
        int i = 0;
        for (MyTag tag : emojiItem.tags) {
            if (i >= max)
                break;
            if (!TextUtils.isEmpty(tag.tag) && !tag.tag.equals("...")) {
                Tag tempTag = new Tag(tag.tag);
                tempTag.tagTextColor = textColor;
                tempTag.layoutColor  = bgColor;
                tempTag.layoutColorPress  = Color.parseColor("#555555");
                tempTag.radius  = 10;
                tempTag.tagTextSize  = 12;
                tempTag.layoutBorderSize = 1.0f;
                tempTag.layoutBorderColor  = textColor;
                tagView.addTag(tempTag);
                ++i;
            }
        }
        tagView.addTags(tags);
    }

    void checkEmojiInUse(final String path) {
        // Asks DataLayer about the item's resId. The callback casts the result object to Boolean,
        // and failure and progress calls change nothing on screen.
        DataLayer.getInstance().isEmojiInUse(path, new DataLayer.LoadCallback() {
            @Override
            public void onFinish(Object obj, int arg) {
                handleFinish((Boolean) obj, arg);
            }

            @Override
            public void onFailed(HttpManage.eTYNetworkStatus status, Exception ex, int arg) {
            }

            @Override
            public void onProgress(String url, long nCurrent, long nTotal, int arg) {
            }

            public void handleFinish(Boolean result, int arg) {

            }
        });
    }

    /**
     * Starts the preview download with the item's hqImageUrl as the fallback. Because the view can
     * be rebound before a download ends, each callback checks that its URL is still this item's
     * preview URL.
     */
    void loadImage() {
        imageLoaded = false;
        String imageUrl = AppSettings.getInstance().getPreviewUrl(emojiItem);
        // A cached image skips the progress ring and keeps the tags visible, so a cached tile does
        // not flash the loading state.
        if (!MyImageManage.getInstance().hasCache(imageUrl)) {
            progressView.setVisibility(VISIBLE);
            progressView.bringToFront();
            hidePlayValue();
            if (tagPlaceholder != null)
                tagPlaceholder.setVisibility(GONE);
        }
        imageTask = MyImageManage.getInstance().loadImageWithFallback(imageUrl, null, emojiItem.hqImageUrl, new MyImageManage.ImageLoadListener() {
            @Override
            public void onLoaded(String url, String path, Drawable image) {
                String previewImage = AppSettings.getInstance().getPreviewUrl(emojiItem);
                // Example: the tile was bound to item A, then rebound to B before A's image
                // arrived. A's URL no longer equals B's preview URL, so A's image is not drawn
                // into B's tile.
                if (url.equals(previewImage)) {
                    imageLoaded = true;
                    gifView.setImageDrawable(image);
                    Animation animationLoad = AnimationUtils.loadAnimation(getContext(), R.anim.fadein); //开始创建动画文件
                    gifView.startAnimation(animationLoad);//开始加载动画特效
                    if (hasPreview(emojiItem))
                        showPlayValue();
                    else
                        hidePlayValue();
                    if (progressView.getVisibility() == View.VISIBLE)
                        progressView.setVisibility(GONE);
                    if (tagPlaceholder != null)
                        tagPlaceholder.setVisibility(View.VISIBLE);

                    // With the task cleared, a later setmEmoji has nothing to cancel.
                    imageTask = null;
                }
            }

            @Override
            public void onFailed2(String url, Exception ex, Drawable image) {
                String previewImage = AppSettings.getInstance().getPreviewUrl(emojiItem);
                // On failure the ring is hidden and the drawable supplied by the image manager is
                // shown. A tag placeholder hidden by the loading state stays hidden.
                if (url.equals(previewImage)) {
                    imageLoaded = false;
                    imageTask = null;//加载失败
                    progressView.setVisibility(View.GONE);
                    gifView.setImageDrawable(image);
                    if (hasPreview(emojiItem))
                        showPlayValue();
                    else
                        hidePlayValue();
                }
            }

            @Override
            public void onProgress2(String url, float progress) {
                String previewImage = AppSettings.getInstance().getPreviewUrl(emojiItem);
                if (url.equals(previewImage)) {
                    // The progress is taken as a fraction and scaled to a whole percent, so 0.375
                    // becomes 37.
                    progressView.setProgress((int)(progress*100));
                }
            }
        });
    }

    /**
     * Must run only after inflation, because it uses playIcon and playValueView without null
     * checks. The size text appears only when AppSettings returns a non-empty string.
     */
    private void showPlayValue() {
        playIcon.setVisibility(VISIBLE);
        String fileSizePreview = AppSettings.getInstance().getFileSizeText(emojiItem);//获取文件大小
        if(!TextUtils.isEmpty(fileSizePreview)){
            playValueView.setVisibility(VISIBLE);
            playValueView.setText(fileSizePreview);
            playValueView.setTextColor(Color.WHITE);
        }else{
            playValueView.setVisibility(View.GONE);
        }
    }

    private void hidePlayValue() {
        // The null checks let this run in any state, including before the layout is inflated.
        if (playIcon != null)
            playIcon.setVisibility(GONE);
        if(playValueView!=null){
            playValueView.setVisibility(GONE);
        }

    }

    private void setupView(String thirdPacket) {
        // A null item only clears the image if one exists, and nothing else on the tile is
        // touched.
        if (emojiItem == null) {
            if (gifView != null)
                gifView.setImageDrawable(null);
            return;
        }else if(TextUtils.isEmpty(thirdPacket)){//未指定分享目标程序时，使用保存的默认值
            // If the saved target is also empty, the method returns before inflating. No listener,
            // tags or image load are set up in that case.
            thirdPacket = AppSettings.getInstance().getConfigValue("prevthirdpacket");
            if(TextUtils.isEmpty(thirdPacket)){//default do not share
                return;
            }
        }
        // Inflation happens only on the first bind that reaches this point. The click listener is
        // set on every bind. Later binds go to the else branch and reuse the inflated views.
        if (!viewInitialized) {
            // Inflates the tile layout into this view as its children.
            inflate(getContext(), R.layout.appwidget_my_emoji_item, this);
            gifView = (GifImageView) findViewById(R.id.gifview);
            playIcon = (ImageView) findViewById(R.id.gifplayid);
            playValueView= (TextView) findViewById(R.id.gifplay_value_id);
            if (hasPreview(emojiItem))
                showPlayValue();
            else
                hidePlayValue();
        }

            //为表情图片点击添加监听事件
            if (gifView != null) {
                String previewUrl = AppSettings.getInstance().getPreviewUrl(emojiItem);
                // The overlay is hidden before the listener is set up; the reuse branch below
                // shows it again when the item has a preview.
                hidePlayValue();
                // previewable and the share target are captured in the listener here, so they
                // reflect the item and target of the current bind.
                final boolean previewable = AppSettings.getInstance().isPreviewOf(emojiItem, previewUrl);
                //点击表情确定分享
                if(thirdPacket.equals("com.tencent.mm")){
                    gifView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.d("AppWidgetEmojiItemView", "onClick: click on gif view");
                            try {
                                // A previewable item reloads its preview first and shares once the
                                // image is ready; otherwise the drawable shown now is shared at
                                // once.
                                if ( previewable )
                                    loadImageAndShare(1, view);
                                else
                                    shareToWechat(view);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }else if(thirdPacket.equals("com.tencent.mobileqq")){
                    gifView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.d("AppWidgetEmojiItemView", "onClick: click on gif view");
                            try {
                                if ( previewable )
                                    loadImageAndShare(2, view);
                                else
                                    shareToQq(view);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                }else if(thirdPacket.equals("com.sina.weibo")){
                    gifView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.d("AppWidgetEmojiItemView", "onClick: click on gif view");
                            try {
                                if ( previewable )
                                    loadImageAndShare(3, view);
                                else
                                    shareToWeibo(view);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                }

            }
        // The tag placeholder and progress ring are looked up only on the first full bind. Later
        // binds reset the image, overlay and progress so that a reused tile does not show the
        // previous item.
        if (!viewInitialized) {
            tagPlaceholder = (FrameLayout)findViewById(R.id.taglistplacehold);
            progressView = (DonutProgress) findViewById(R.id.progress);
            viewInitialized = true;
        } else {
            // Clearing the drawable keeps the previous item's picture off the tile while the new
            // image loads.
            gifView.setImageDrawable(null);
            if (hasPreview(emojiItem))
                showPlayValue();
            else
                hidePlayValue();
            progressView.setProgress(0);
        }
        // Tags are bound before the image load starts, because loadImage may hide the placeholder
        // while it loads.
        bindTags(thirdPacket);
        // Any exception from the in-use check or the image load is printed, and the bind still
        // completes.
        try {
            if (emojiItem != null) {
                checkEmojiInUse(emojiItem.resId);
                loadImage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Runs the same load as loadImage, but a successful load for the current preview URL also
     * shares through the method picked by shareType. A failed load shares nothing. It replaces
     * imageTask with the new load's handle.
     */
    void loadImageAndShare(final int shareType, final View view) {
        String imageUrl = AppSettings.getInstance().getPreviewUrl(emojiItem);
        if (!MyImageManage.getInstance().hasCache(imageUrl)) {
            progressView.setVisibility(VISIBLE);
            progressView.bringToFront();
            hidePlayValue();
            if (tagPlaceholder != null)
                tagPlaceholder.setVisibility(GONE);
        }
        imageTask = MyImageManage.getInstance().loadImageWithFallback(imageUrl, null, emojiItem.hqImageUrl, new MyImageManage.ImageLoadListener() {
            @Override
            public void onLoaded(String url, String path, Drawable image) {
                String previewImage = AppSettings.getInstance().getPreviewUrl(emojiItem);
                if (url.equals(previewImage)) {
                    imageLoaded = true;
                    gifView.setImageDrawable(image);
                    Animation animationLoad = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);//开始创建动画文件
                    gifView.startAnimation(animationLoad);//开始加载动画特效
                    if (hasPreview(emojiItem))
                        showPlayValue();
                    else
                        hidePlayValue();
                    if (progressView.getVisibility() == View.VISIBLE)
                        progressView.setVisibility(GONE);
                    if (tagPlaceholder != null)
                        tagPlaceholder.setVisibility(View.VISIBLE);
                    imageTask = null;
                    // 1 routes to shareToWechat, 2 to shareToQq and 3 to shareToWeibo; any other
                    // value loads the image without sharing.
                    if(shareType == 1)
                        shareToWechat(view);
                    else if(shareType == 2)
                        shareToQq(view);
                    else if(shareType == 3)
                        shareToWeibo(view);
                }
            }

            @Override
            public void onFailed2(String url, Exception ex, Drawable image) {//加载失败
                String previewImage = AppSettings.getInstance().getPreviewUrl(emojiItem);
                if (url.equals(previewImage)) {
                    imageLoaded = false;
                    imageTask = null;//加载失败
                    progressView.setVisibility(View.GONE);
                    gifView.setImageDrawable(image);
                    if (hasPreview(emojiItem))
                        showPlayValue();
                    else
                        hidePlayValue();
                }
            }

            @Override
            public void onProgress2(String url, float progress) {
                String previewImage = AppSettings.getInstance().getPreviewUrl(emojiItem);
                if (url.equals(previewImage)) {
                    progressView.setProgress((int)(progress*100));
                }
            }
        });
    }
    /**
     * 将本地表情分享到各大平台中
     */
    void shareToWeibo(View view){
        //statistics
        Statistics.getInstance().reportAaShare("分享到微博总次数", "");
        // Statistics are reported first; then the activity is finished and the share runs with
        // gifView's current drawable and a null bitmap.
        Statistics.getInstance().reportAaShare("微博", "悬浮窗");
        Statistics.getInstance().registerActionFrequency("微博分享_" + showInWhere, "appwidgetsinabo");
        Statistics.getInstance().reportActionCount("微博分享", showInWhere);
        Statistics.getInstance().reportWidgetLevel4("微博分享", "sinabo",showInWhere);
        AppWidgetActivity activity = AppWidgetActivity.getInstance();
        if(activity!=null){
            // The activity is finished before the share call, and the share call then reads
            // AppWidgetActivity.getInstance() again.
            activity.finish();
        }
        ShareManage.shareWithBitmap(emojiItem, gifView.getDrawable(), (FragmentActivity) AppWidgetActivity.getInstance(), (Bitmap) null);

    }
    /**
     * Finishes the activity, reports the share statistics, and shares only when an item is bound.
     */
    void shareToQq(View view){
        AppWidgetActivity activity = AppWidgetActivity.getInstance();
        if(activity!=null){
            activity.finish();
        }
        Statistics.getInstance().reportAaShare("分享到QQ总次数", "");
        Statistics.getInstance().reportAaShare("QQ", "悬浮窗");
        Statistics.getInstance().registerActionFrequency("QQ分享_" + showInWhere, "appwidgetqq");
        Statistics.getInstance().reportActionCount("QQ分享", showInWhere);
        Statistics.getInstance().reportWidgetLevel4("QQ分享", "QQ",showInWhere);

        if (emojiItem != null) {
            ShareManage.shareToQq(emojiItem, gifView.getDrawable(), AppWidgetActivity.getInstance());
        }
    }

    /**
     * Finishes the activity, logs, reports statistics, and then shares the item as a file.
     */
    void shareToWechat(View view){
        AppWidgetActivity activity = AppWidgetActivity.getInstance();
        if(activity!=null){
            activity.finish();
        }

        Log.e("AppWidgetEmojiItemView", "Share WebChat Begin");
        Log.e("AppWidgetEmojiItemView", "mShowInWhere is [" + showInWhere + "]");
        // Statistics
        Statistics.getInstance().reportAaShare("分享到微信总次数", "");
        Statistics.getInstance().reportAaShare("微信", "悬浮窗");
        Statistics.getInstance().registerActionFrequency("微信分享_" +showInWhere, "appwidgetwechat");
        Statistics.getInstance().reportActionCount("微信分享", showInWhere);
        Statistics.getInstance().reportWidgetLevel4("微信分享", "wechat",showInWhere);
        if (emojiItem != null) {
            ShareManage.shareToWechatFile(emojiItem, gifView.getDrawable(), AppWidgetActivity.getInstance());
            // After the share call, the item is also recorded in DataLayer as used under the
            // "wechat" key.
            DataLayer.getInstance().addToUsed(emojiItem, "wechat", "");//添加到微信常用表情
            Log.e("AppWidgetEmojiItemView", "Share WebChat End");
        }
    }

    /**
     * Returns false for a null item or an empty preview URL; otherwise isPreviewOf decides. The
     * result controls the play icon and size overlay after each load and bind.
     */
    private boolean hasPreview(MyEmojiItem item) {
        if (item != null) {
            String url = AppSettings.getInstance().getPreviewUrl(item);
            if (!TextUtils.isEmpty(url))
                return AppSettings.getInstance().isPreviewOf(item, url);
        }
        return false;
    }

}

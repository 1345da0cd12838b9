/*
 * Displays one feed entry (a GIF, image or video, with its title, hot comments and
 * like/share/reply buttons) and is rebound to new entries when a list reuses it. Build it with
 * create(), which registers a local broadcast receiver that keeps the like button in step with
 * like changes made elsewhere. Then call setmEmoji, which stores the entry and runs initView to
 * inflate the layout on first use, choose video or image display, and start the async image load
 * and like-state lookup. The async callbacks compare their result against currentImageUrl or the
 * entry's resId, so results for an earlier entry do not overwrite the current one. Taps on the
 * image, title, comments and buttons report statistics and open detail, comment or share screens
 * through the host activity's fragment manager.
 */
package com.sellelix.snapemoji;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.sellelix.snapemoji.data.MyCommentItem;
import com.sellelix.snapemoji.data.MyEmojiFeatureItem;
import com.sellelix.snapemoji.data.MyMediaInfoItem;
import com.sellelix.snapemoji.data.TYUserPublicInfo;
import com.sellelix.snapemoji.mode.AppSettings;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.mode.MyImageManage;
import com.sellelix.snapemoji.mode.Statistics;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.utils.BitmapUtils;
import com.sellelix.snapemoji.utils.DeviceUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import layout.JCView.JCVideoPlayerStandardShowShareButtonAfterFullscreen;
import layout.MyFeatureDetailFragment;
import layout.comment.ChildCommentAdapter;
import layout.comment.CommentDialog;
import layout.comment.CommentItemHelper;
import layout.comment.MyFeatureCommentFragment;
import layout.feature.FeatureShareDetailFragment;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class MyEmojiFeatureItemView extends RelativeLayout {
    FrameLayout gifFrame;// 记录 gif ImageView 容器
    RelativeLayout shareButtons;
    ImageButton likeButton;
    ImageButton shareMoreButton;
    ImageButton replyButton;
    TextView animationText;
    TextView likeCountView;
    TextView commentCountView;
    GifImageView gifView;
    public JCVideoPlayerStandardShowShareButtonAfterFullscreen videoPlayer;
    DonutProgress progressView;
    LinearLayout titleLayout;
    TextView titleView;

    ImageView gifPlayIcon;
    TextView gifPlayText;
    RelativeLayout showAllPicLayout;

    ListView commentList;
    TextView footerView;

    /**
     * Page name passed to statistics and to the comment and detail screens; set by create() after
     * construction, so nothing in the constructor may rely on it.
     */
    String fromPage;
    MyEmojiFeatureItem mEmoji;
    /**
     * Entry handed to MyImageManage.removeItem after each load callback that still finds an entry
     * bound; the caller supplies it with every bind.
     */
    MyEmojiFeatureItem pendingItem;
    /**
     * Set to the loaded image only when it is a GifDrawable and the image is shown whole; the
     * visibility check in loadGifImage stops it when it is mostly off screen.
     */
    public GifDrawable gifDrawable;
    /**
     * URL this view is waiting for. Every load callback compares its url with this, so a download
     * that finishes for a previous entry or a previous size is ignored.
     */
    String currentImageUrl;
    /**
     * Held weakly so this item view does not keep the navigator alive; it is handed to the detail
     * fragment when one opens.
     */
    WeakReference<MyFeatureDetailFragment.ItemNavigator> itemEnumerator;

    BroadcastReceiver likeReceiver;

    /**
     * Becomes true once the layout is inflated and its views are found; later binds take the reset
     * path in initView instead of inflating again.
     */
    boolean initialized = false;

    int state = 0;

    boolean liked = false;

    /**
     * Handle returned by MyImageManage for the running load. Callbacks for the current URL clear
     * it, and setmEmoji cancels it when a different entry is bound.
     */
    Object pendingRequest;

    int position;

    /**
     * True only after a successful load of the current URL. While it is false, an image tap
     * retries the load instead of opening the detail screen.
     */
    boolean imageLoaded;

    /**
     * Used by create(). mEmoji is still null here, so initView inflates nothing and inflation
     * waits for the first setmEmoji. This is the only constructor that creates likeReceiver, so
     * views built through the other constructors never react to like broadcasts.
     */
    private MyEmojiFeatureItemView(Context context) {
        super(context);
        initView(null, 0);
        IntentFilter filter = new IntentFilter();
        filter.addAction("RES_LIKE_CHANGE_EVENT");
        likeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("RES_LIKE_CHANGE_EVENT")) {
                    String resid = intent.getStringExtra("resid");
                    // A broadcast is matched by resId, so one for another entry leaves this button
                    // alone. A missing "value" extra counts as liked. Only the button's selection
                    // changes here, not the count text.
                    if (mEmoji != null && mEmoji.resId != null && mEmoji.resId.equals(resid)) {
                        final boolean like = intent.getBooleanExtra("value", true);
                        likeButton.setSelected(like);
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(likeReceiver, filter);

    }

    /**
     * Inflation is deferred here as well, because mEmoji is null until setmEmoji runs.
     */
    public MyEmojiFeatureItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs, 0);
    }

    public MyEmojiFeatureItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(attrs, defStyle);
    }

    /**
     * The running load is cancelled only when the new item differs by equals from the current one,
     * so rebinding the same entry lets its download continue. initView then rebuilds the whole
     * view for the item; a null item just clears the image.
     */
    public void setmEmoji(MyEmojiFeatureItem item, MyEmojiFeatureItem pendingItem, int position) {
        this.pendingItem = pendingItem;
        if (this.pendingRequest != null && (this.mEmoji == null || !this.mEmoji.equals(item))) {
            DataLayer.getInstance().cancelTask(this.pendingRequest);
            this.pendingRequest = null;
        }
        this.position = position;
        this.mEmoji = item;
        initView(null, 0);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Unregistering first means the receiver holds one registration even when it was already
        // registered in the constructor or on an earlier attach, so each broadcast is handled
        // once.
        if (likeReceiver != null) {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
            manager.unregisterReceiver(likeReceiver);
            manager.registerReceiver(likeReceiver, new IntentFilter("RES_LIKE_CHANGE_EVENT"));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Paired with onAttachedToWindow, so a detached view stops receiving like broadcasts.
        if(likeReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(likeReceiver);
        }
    }

    public static MyEmojiFeatureItemView create(Context context, String fromPage) {
        MyEmojiFeatureItemView itemView = new MyEmojiFeatureItemView(context);
        itemView.fromPage = fromPage;
        return itemView;
    }

    public void setItemEnumerator(MyFeatureDetailFragment.ItemNavigator itemEnumerator) {
        this.itemEnumerator = new WeakReference<>(itemEnumerator);
    }

    void updateTitle() {
        // A missing or empty title shows a single space. A non-empty title has the bare entity
        // names removed; the semicolons after them are not part of the patterns, so "a&hellip;"
        // displays as "a;".
        if (mEmoji == null || mEmoji.title == null || mEmoji.title.length() < 1) {
            titleView.setText(" ");
        }

        if (mEmoji.title != null && mEmoji.title.length() > 0) {
            String titleText = mEmoji.title.replace("&nbsp", "");
            titleText = titleText.replace("&ldquo", "");
            titleText = titleText.replace("&rdquo", "");
            titleText = titleText.replace("&hellip", "");
            titleView.setText(titleText);
        }
    }

    void bindActionButtons() {
        // The like, share and reply buttons are looked up inside shareButtons, while the counter
        // and animation texts are looked up from the whole item view. shareButtons must therefore
        // be assigned before this runs, as initView does.
        likeButton = (ImageButton) shareButtons.findViewById(R.id.likeButton);
        applaudAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.applaud_animation);
        animationText = (TextView) findViewById(R.id.animation);
        likeCountView = (TextView) findViewById(R.id.likeCount);
        commentCountView = (TextView) findViewById(R.id.commentCount);
        likeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Statistics.getInstance().reportAaClick("点赞","趣图");
                onLikeClicked(view);
            }
        });

        shareMoreButton = (ImageButton) shareButtons.findViewById(R.id.share_more_image_id);
        shareMoreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Statistics.getInstance().reportAaClick("分享按钮","趣图");
                // If AppSettings reports that the preview URL is a preview, the best image is
                // downloaded first and showCachedImage opens the share screen when it arrives.
                // Otherwise the share screen opens at once with the current image view.
                String url = AppSettings.getInstance().getPreviewUrl(mEmoji);
                gifPlayIcon.setVisibility(View.GONE);
                if (AppSettings.getInstance().isPreviewOf(mEmoji, url) == true) {//是缩略图
                    showCachedImage();
                } else {
                    openShareDetail(mEmoji, gifView);
                }
            }
        });

        replyButton = (ImageButton) shareButtons.findViewById(R.id.replyButton);
        replyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Statistics.getInstance().reportAaClick("评论按钮","趣图");
                Statistics.getInstance().reportActionCount("点评论按钮",fromPage);
                // Reply opens the comment screen for the current entry, the same target as the
                // title and comment-content taps.
                MyFeatureCommentFragment.openFragment(mEmoji, fromPage);
            }
        });
    }

    /**
     * Asks DataLayer about the entry and uses the boolean answer as both the liked field and the
     * button's selection. Failures and progress are ignored, so the button keeps its previous
     * state.
     */
    void loadLikeState(final String resId) {
        DataLayer.getInstance().isEmojiInUse(resId, new DataLayer.LoadCallback() {
            @Override
            public void onFinish(Object data, int newDataCount) {
                handleLikeResult((Boolean) data, newDataCount);
            }

            public void handleLikeResult(Boolean data, int newDataCount) {
                // The view may have been rebound to another entry by the time the answer arrives;
                // comparing resId keeps an old answer off the new entry.
                if (mEmoji != null && mEmoji.resId.equals(resId)) {
                    liked = (Boolean) data;
                    likeButton.setSelected(liked);
                }
            }

            @Override
            public void onProgress(String url, long downloadSize, long totalSize, int finishRate) {

            }

            @Override
            public void onFailed(HttpManage.eTYNetworkStatus status, Exception e, int newDataCount) {

            }
        });
    }

    /**
     * Loads the entry's best-quality URL, passing hqImageUrl as the fallback argument, and shows
     * it. This is the share button's path when only the preview is on screen, and its success
     * handler then opens the share screen. The progress ring appears only when MyImageManage has
     * no cache for the URL.
     */
    void showCachedImage() {

        currentImageUrl = AppSettings.getInstance().getBestImageUrl(mEmoji);
        if (MyImageManage.getInstance().hasCache(currentImageUrl) == false) {
            progressView.setVisibility(View.VISIBLE);
            progressView.setBackgroundColor(Color.TRANSPARENT);
            progressView.bringToFront();
            hideGifPlayHint();
            if (shareButtons != null) {
                shareButtons.setVisibility(View.VISIBLE);
            }

        }
        pendingRequest = MyImageManage.getInstance().loadImageWithFallback(currentImageUrl, mEmoji.fileExt, mEmoji.hqImageUrl, new MyImageManage.ImageLoadListener() {
                    @Override
                    public void onLoaded(String url, String filePath, Drawable image) {

                        // currentImageUrl may have been changed by a later load or rebind, and
                        // results for any other URL are dropped.
                        if (url.equals(currentImageUrl)) {
                            gifView.setImageDrawable(image);
                            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
                            gifView.startAnimation(anim);
                            if (isLikedResource(currentImageUrl) == true) {
                                showGifPlayHint();
                            } else {
                                hideGifPlayHint();
                            }

                            if(progressView.getVisibility() == View.VISIBLE) progressView.setVisibility(View.GONE);
                            if (shareButtons != null) {
                                shareButtons.setVisibility(View.VISIBLE);
                            }
                            // Clearing the handle keeps a later setmEmoji from cancelling a
                            // request that has already finished.
                            pendingRequest = null;
                            // Inside the URL check, so the share detail opens only for the current
                            // URL.
                            openShareDetail(mEmoji, gifView);
                        }
                    }

                    @Override
                    public void onFailed2(String url, Exception exception, Drawable errorDrawable) {
                        // On failure the error drawable replaces the image and the spinner is
                        // hidden; the share screen is not opened.
                        if (url.equals(currentImageUrl)) {
                            pendingRequest = null;
                            progressView.setVisibility(View.GONE);
                            gifView.setImageDrawable(errorDrawable);
                            if (isLikedResource(currentImageUrl) == true) {
                                showGifPlayHint();
                            } else {
                                hideGifPlayHint();
                            }
                        }
                    }

                    @Override
                    public void onProgress2(String url, float progress) {
                        Log.e(TAG, "finishrate:" + progress);
                        // progress is a fraction; 0.42 becomes 42 on the ring.
                        if (!TextUtils.isEmpty(url) && (!TextUtils.isEmpty(currentImageUrl) && currentImageUrl.equals(url))) {
                            progressView.setProgress((int) (progress * 100));
                        }
                    }
                }

        );
    }

    private final String TAG = "MyEmojiFeatureItemView";

    /**
     * Shows the play icon over the image. When AppSettings gives a file-size text for the entry,
     * that text is shown in white beside the icon; with no text the label is hidden.
     */
    public void showGifPlayHint() {
        gifPlayIcon.setVisibility(View.VISIBLE);
        String fileSizeText = AppSettings.getInstance().getFileSizeText(mEmoji);
        if (TextUtils.isEmpty(fileSizeText) == false) {
            gifPlayText.setVisibility(View.VISIBLE);
            gifPlayText.setText(fileSizeText);
            gifPlayText.setTextColor(Color.WHITE);
        } else {
            gifPlayText.setVisibility(View.GONE);
        }
    }

    /**
     * The null checks let this run before the layout has been inflated.
     */
    public void hideGifPlayHint() {
        if (gifPlayIcon != null) {
            gifPlayIcon.setVisibility(View.GONE);
        }

        if (gifPlayText != null) {
            gifPlayText.setVisibility(View.GONE);
        }
    }

    /**
     * Cross-fades from a transparent layer to the new image over 1500 ms. With cross-fade enabled,
     * the first layer fades out while the second fades in.
     */
    void showTransitionImage(Drawable image) {
        Drawable[] ar = new Drawable[2];
        ar[0] = new ColorDrawable(Color.TRANSPARENT);
        ar[1] = image;
        TransitionDrawable td = new TransitionDrawable(ar);
        td.setCrossFadeEnabled(true);
        gifView.setImageDrawable(td);
        td.startTransition(1500);//1.5秒
    }

    /**
     * Picks the URL to load: the best image when showBigImage is set, otherwise the preview. For
     * non-video entries it then swaps in the first mediaLargeList entry. When the load finishes it
     * either shows the whole image, animated if it is a GifDrawable, or crops a tall image to
     * three quarters of a screen and shows showAllPicLayout.
     */
    void loadGifImage(boolean showBigImage) {
        imageLoaded = false;
        String url;
        if (showBigImage) {
            url = AppSettings.getInstance().getBestImageUrl(mEmoji);
            currentImageUrl = url;
        } else {
            url = AppSettings.getInstance().getPreviewUrl(mEmoji);
            currentImageUrl = url;
        }
        if (!mEmoji.hasVideo) {//有视频，不支持长图
            // Any non-empty mediaLargeList overrides both URLs above, whatever showBigImage is. It
            // also marks the entry as a long picture, so the crop branch in the load callback is
            // taken.
            if (mEmoji.mediaLargeList != null && mEmoji.mediaLargeList.size() > 0) {
                // 加载prefetch 中最大的资源
                url = mEmoji.mediaLargeList.get(0).resourcUrl;
                currentImageUrl = url;
                mEmoji.setLongPictrue(true);
            }
        }
        // The spinner and the hidden play hint are set only when MyImageManage has no cache for
        // the URL.
        if (MyImageManage.getInstance().hasCache(url) == false) {
            progressView.setVisibility(View.VISIBLE);
            progressView.setBackgroundColor(Color.TRANSPARENT);
            progressView.bringToFront();
            hideGifPlayHint();//还未加载
        }

        pendingRequest = MyImageManage.getInstance().loadImageWithFallback(url, mEmoji.fileExt, mEmoji.hqImageUrl, new MyImageManage.ImageLoadListener() {
                    @Override
                    public void onLoaded(String url, String filePath, Drawable image) {//加载完毕
                        // The entry may have been cleared by setmEmoji(null) while the image was
                        // loading.
                        if (mEmoji == null) {
                            Log.d("", "");
                            return;
                        }
                        if (url.equals(currentImageUrl)) {
                            // Example: on a 1080 px wide screen at density 3, 20 dp is 60 px, so
                            // gifviewWidth is 1020. A 340×2000 image then gives rate 3.0 and
                            // gifviewHeight 6000.
                            DisplayMetrics dm = new DisplayMetrics();
                            ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
                            int gifviewWidth = dm.widthPixels - DeviceUtils.dpToPx(20, getContext());
                            float rate = (float) gifviewWidth / image.getIntrinsicWidth();//如果宽度填满，那么高度需要缩放rate倍
                            int gifviewHeight = (int)(rate*image.getIntrinsicHeight());
                            int maxHeight = AppSettings.getInstance().getScreenHeight(getContext());
                            // In the example, with maxHeight 1920, the height of 6000 exceeds the
                            // screen. maxHeight*3/4 is integer math (1440), and dividing it by
                            // rate gives 480, which is below 1920, so the crop branch runs. The
                            // second test holds only when rate is about 0.75 or less, that is,
                            // when the image is scaled down, so such an image is shown whole even
                            // if tall.
                            if (!mEmoji.isLongPictrue() &&(gifviewHeight <= maxHeight || (int)(maxHeight*3/4/rate) >= maxHeight)){//高度小于屏幕高度或者(高度大于屏幕高度 而且 长图比屏幕要大很多)才能播放gif
                                gifDrawable = null;
                                if (image instanceof GifDrawable) {//是gif动画
                                    gifDrawable = (GifDrawable) image;
                                }
                                if(gifDrawable != null){
                                    showTransitionImage(gifDrawable);
                                }else{
                                    showTransitionImage(image);
                                }

                            } else {//如果图片高度太长
                                Bitmap src = BitmapUtils.drawableToBitmap(image);
                                // The crop keeps the top rows up to maxHeight*3/4/rate source
                                // pixels, which fill three quarters of the screen height once
                                // scaled by rate; the example's 480 rows become 1440 px. A shorter
                                // image is kept whole by the min.
                                Bitmap dst = Bitmap.createBitmap(src, 0, 0, src.getWidth(), Math.min(src.getHeight(), (int)(maxHeight*3/4/rate)),null, false);
                                showTransitionImage(new BitmapDrawable(dst));
                                showAllPicLayout.setVisibility(View.VISIBLE);//显示查看长图布局
                                // Marks the entry so that a later bind shows showAllPicLayout
                                // right away and a tap on the image counts as viewing a long
                                // picture.
                                mEmoji.setLongPictrue(true);
                            }
                            imageLoaded = true;
                            if (isLikedResource(url) == true) {
                                showGifPlayHint();
                            } else {
                                hideGifPlayHint();
                            }
                            // Runs only for the preview load when gifDrawable is set. If less than
                            // half of the image view's height is on screen, a multi-frame GIF is
                            // stopped and the play hint shown. Example: 300 of 600 px visible
                            // gives 0.5, and the GIF keeps playing.
                            if (showBigImage == false && gifDrawable != null ) {//中间图（大拇指）
                                Rect visibleRect = new Rect();
                                Rect drawingRect = new Rect();
                                try {
                                    gifView.getGlobalVisibleRect(visibleRect);
                                    gifView.getDrawingRect(drawingRect);
                                    float rate_gif = (float) visibleRect.height() / drawingRect.height();//gif的可见率
                                    if (rate_gif < 0.5f) {//中间图可见率低于50%
                                        if (gifDrawable.getNumberOfFrames() > 1) {
                                            gifDrawable.stop();
                                            showGifPlayHint();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if(progressView.getVisibility() == View.VISIBLE) progressView.setVisibility(View.GONE);

                            if (shareButtons != null) {//share button 恢复可见
                                shareButtons.setVisibility(View.VISIBLE);
                            }
                            pendingRequest = null;
                        }
                        // Runs for every load that still finds an entry bound, including one whose
                        // URL no longer matches.
                        MyImageManage.getInstance().removeItem(pendingItem);
                    }

                    @Override
                    public void onFailed2(String url, Exception exception, Drawable errorDrawable) {
                        // Only a failure of the URL being loaded resets this view. Failures of an
                        // earlier URL change nothing here.
                        String previewUrl = AppSettings.getInstance().getPreviewUrl(mEmoji);
                        if (url.equals(currentImageUrl)) {
                            imageLoaded = false;
                            pendingRequest = null;
                            progressView.setVisibility(View.GONE);
                            gifView.setImageDrawable(errorDrawable);
                            // The play hint is decided from the entry's preview URL, not from the
                            // URL that failed.
                            if (isLikedResource(previewUrl) == true) {
                                showGifPlayHint();
                            } else {
                                hideGifPlayHint();
                            }
                        }
                    }

                    @Override
                    public void onProgress2(String url, float progress) {
                        // Progress is drawn only for the URL being loaded.
                        Log.e(TAG, "finishrate:" + progress);
                        if (!TextUtils.isEmpty(url) && (!TextUtils.isEmpty(currentImageUrl) && currentImageUrl.equals(url))) {
                            progressView.setProgress((int) (progress * 100));
                        }
                    }
                }

        );

    }

    /**
     * With no entry bound, only the image is cleared. Otherwise the layout is inflated and the
     * listeners are set once, guarded by initialized; the listeners read mEmoji when clicked, so
     * they follow later rebinds without being set again. Each bind then chooses video or image
     * display, sets the play hint, title, comments, counts and long-picture layout, and requests
     * the like state.
     */
    private void initView(AttributeSet attrs, int defStyleAttrs) {

        if (mEmoji == null) {
            if (gifView != null) {
                gifView.setImageDrawable(null);
            }
        } else {

            if (initialized == false) {
                // Inflates into this view itself, so the findViewById calls below search the
                // item's own children.
                inflate(getContext(), R.layout.feature_my_emoji_item, this);

                gifFrame = (FrameLayout) findViewById(R.id.gifviewframelayoutid);

                gifView = (GifImageView) findViewById(R.id.gifview);

                videoPlayer = (JCVideoPlayerStandardShowShareButtonAfterFullscreen) findViewById(R.id.custom_videoplayer_standard_with_share_button);
                gifPlayIcon = (ImageView) findViewById(R.id.gifplayid);
                gifPlayText = (TextView) findViewById(R.id.gifplay_value_id);
                commentList = (ListView) findViewById(R.id.commentlist);

                //底部有“查看更多评论”
                footerView = (TextView) findViewById(R.id.feature_footer_id);
                showAllPicLayout = (RelativeLayout)findViewById(R.id.showAllpic);

                if (gifView != null) {
                    gifView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A tap while AppSettings reports the preview URL as a preview loads
                            // the best image in place. Otherwise the tap opens the detail screen,
                            // unless the last load did not succeed; in that case the preview load
                            // is retried and a retry toast is shown.
                            String url = AppSettings.getInstance().getPreviewUrl(mEmoji);
                            gifPlayIcon.setVisibility(View.GONE);
                            if (AppSettings.getInstance().isPreviewOf(mEmoji, url) == true) {//是缩略图
                                imageLoaded = false;
                                Log.d(TAG, "onClick: click on gif view");
                                gifPlayIcon.setVisibility(View.GONE);
                                loadGifImage(true);
                            } else {//点击大拇指
                                Log.d(TAG, "onClick: click on gif view");
                                if(imageLoaded == false){
                                    loadGifImage(false);
                                    Toast.makeText(getContext(), R.string.retry_load,Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                if(mEmoji.isLongPictrue()){//统计--点击查看长图
                                    Statistics.getInstance().registerActionFrequency("点击查看大图_趣图页面","showpanoramic");
                                    Statistics.getInstance().reportAaClick("点击图片查看图片详情页","趣图");
                                    Statistics.getInstance().reportActionCount("点击查看大图","趣图页面");
                                }
                                openFeatureDetail(mEmoji, fromPage);
                            }
                        }
                    });
                }

                titleLayout = (LinearLayout) findViewById(R.id.lygiftitleview);
                titleView = (TextView) findViewById(R.id.giftitle_view);

                titleLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Statistics.getInstance().reportActionCount("点title", "Feature页面");
                        MyFeatureCommentFragment.openFragment(mEmoji, fromPage);
                    }
                });


                progressView = (DonutProgress) findViewById(R.id.progress);
                shareButtons = (RelativeLayout) findViewById(R.id.sharebuttons);
                // bindActionButtons looks its buttons up inside shareButtons, so it runs after
                // that lookup.
                bindActionButtons();

                initialized = true;

                footerView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e(TAG, "click on listFooterView");
                    }
                });

            } else {// 列表item复用时，reset
                // Reused view: the previous entry's image and progress are cleared before the new
                // load starts, so the old picture does not stay under the new title.
                gifView.setImageDrawable(null);
                progressView.setProgress(0);
            }

            // setUp is called once for each entry of mediaLargeList, so the last entry is the
            // video left loaded; the thumbnail loop works the same way. An empty preview list
            // passes a null URI instead of loading a thumbnail.
            if (mEmoji.hasVideo && mEmoji.mediaLargeList != null && mEmoji.mediaLargeList.size() > 0) {
                List<MyMediaInfoItem> infoList = mEmoji.mediaLargeList;

                for (int i = 0; i < infoList.size(); i++) {
                    MyMediaInfoItem info = infoList.get(i);
                    // 目前使用同样的title
                    videoPlayer.setUp(info.resourcUrl, fm.jiecao.jcvideoplayer_lib.JCVideoPlayer.SCREEN_LAYOUT_NORMAL, "");
                }
                List<MyMediaInfoItem> imgLinkList = mEmoji.mediaPreviewImageList;
                if (imgLinkList != null && imgLinkList.size() > 0) {
                    for (int i = 0; i < imgLinkList.size(); i++) {
                        MyMediaInfoItem info = imgLinkList.get(i);
                        ImageLoader.getInstance().displayImage(info.resourcUrl, videoPlayer.thumbImageView);
                    }
                } else {
                    ImageLoader.getInstance().displayImage(null, videoPlayer.thumbImageView);
                }
                videoPlayer.setVisibility(View.VISIBLE);
                gifFrame.setVisibility(View.GONE);
            } else {
                videoPlayer.setVisibility(View.GONE);
                gifFrame.setVisibility(View.VISIBLE);
                // Image entries load the preview size first; the best image is loaded when the
                // preview is tapped.
                loadGifImage(false);
            }

            // This is decided from the preview URL before the async load ends, and the load
            // callbacks decide it again once an image arrives.
            if (isLikedResource(AppSettings.getInstance().getPreviewUrl(mEmoji)) == true) {
                showGifPlayHint();
            } else {
                hideGifPlayHint();
            }

            updateTitle();

            initComments();

            // Any exception while filling the counts or requesting the like state is printed, and
            // the rest of this block is skipped.
            try{
                if(mEmoji != null){
                    // Zero or negative counts show as blank text.
                    if (mEmoji.likeCount > 0) {
                        likeCountView.setText("" + mEmoji.likeCount);
                    } else {
                        likeCountView.setText("");
                    }

                    if (mEmoji.totalCommentCount > 0) {
                        commentCountView.setText("" + mEmoji.totalCommentCount);
                    } else {
                        commentCountView.setText("");
                    }

                    if(mEmoji.isLongPictrue()){//显示查看长图布局
                        showAllPicLayout.setVisibility(View.VISIBLE);
                    }else{
                        showAllPicLayout.setVisibility(View.GONE);
                    }

                    loadLikeState(mEmoji.resId);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }

    }

    List<MyCommentItem> hotComments = new ArrayList<>();

    /**
     * Rebuilt on each bind: the entry's hot comments, or an empty list when it has none, get a new
     * adapter. Tapping a commenter or receiver toasts their nickname, and tapping the content
     * opens the comment screen.
     */
    void initComments() {
        hotComments = mEmoji.hotComments;
        if (hotComments == null) {
            hotComments = new ArrayList<>();
        }

        ChildCommentAdapter ca = new ChildCommentAdapter(getContext(), hotComments, new CommentItemHelper(getContext(), new CommentItemHelper.CommentActionListener() {
            @Override
            public void onCommentatorClick(View view, TYUserPublicInfo user) {
                Toast toast = Toast.makeText(getContext(), user.nickName, Toast.LENGTH_SHORT);
                toast.show();
            }

            @Override
            public void onReceiverClick(View view, TYUserPublicInfo user) {
                Toast toast = Toast.makeText(getContext(), user.nickName, Toast.LENGTH_SHORT);
                toast.show();
            }

            @Override
            public void onContentClick(View view, MyCommentItem item, TYUserPublicInfo user) {
                Statistics.getInstance().reportActionCount("点评论内容", "Feature页面");
                MyFeatureCommentFragment.openFragment(mEmoji, fromPage);
            }
        }));
        commentList.setAdapter(ca);

        CommentDialog.attachTo(commentList, footerView);
    }

    /**
     * Does nothing when MainActivity has no current instance. Any playing video is paused first,
     * and any exception from that step is ignored. The detail fragment is added on top of
     * fragment_container with fade animations and pushed on the back stack, so Back returns to the
     * feed.
     */
    void openFeatureDetail(MyEmojiFeatureItem item, String fromPage) {
        MainActivity hostAct = MainActivity.getInstance();
        if (hostAct != null) {
            try {
                fm.jiecao.jcvideoplayer_lib.JCMediaManager.instance().mediaPlayer.pause();
                fm.jiecao.jcvideoplayer_lib.JCVideoPlayerManager.getCurrentJcvd().setState(7);
            } catch (Exception e) {

            }

            FragmentManager fm = hostAct.getSupportFragmentManager();
            MyFeatureDetailFragment frag = MyFeatureDetailFragment.newInstance(item, fromPage);
            // get() may return null once the navigator has been collected; the fragment then
            // receives null.
            if (frag != null && itemEnumerator != null) {
                frag.setNavigator(itemEnumerator.get());
            }

            if (frag != null) {
                fm.beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out).add(R.id.fragment_container, frag).addToBackStack("myfeaturedetailfragment").commit();
            }
        }
    }

    void openShareDetail(MyEmojiFeatureItem item, GifImageView gifImageView) {
        FeatureShareDetailFragment.show(item, gifImageView);
    }

    Animation applaudAnimation;

    /**
     * Toggles from the button's current selection, not from the liked field. The counter is
     * updated from mEmoji.likeCount, which this method leaves unchanged: with likeCount 5, liking
     * shows 6 and unliking shows 4; with likeCount 1, unliking shows blank text instead of 0. The
     * change is saved through DataLayer with no callback.
     */
    void onLikeClicked(View view) {
        Statistics.getInstance().reportActionCount("点击喜欢按钮", fromPage);
        Log.d(TAG, "onLike: ");
        if (mEmoji != null) {
            Statistics.getInstance().reportShare(mEmoji, "Like", fromPage);
            boolean like = !likeButton.isSelected();
            if (like) {
                animationText.setText("+1");
                likeCountView.setText("" + (mEmoji.likeCount + 1));
            }else {
                animationText.setText("-1");
                likeCountView.setText("" + (mEmoji.likeCount - 1));
                if(mEmoji.likeCount-1 == 0){
                    likeCountView.setText("");
                }
            }
            DataLayer.getInstance().setEmojiLiked(mEmoji, like, null);
            likeButton.setSelected(like);

            //点赞动画
            animationText.setVisibility(View.VISIBLE);
            animationText.startAnimation(applaudAnimation);

            // Hides the "+1" or "-1" label after 1000 ms, whatever the length of the animation
            // itself.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    animationText.setVisibility(View.GONE);
                }
            }, 1000);
        }
    }

    /**
     * Returns false for a null or empty URL. Otherwise it returns whether AppSettings treats the
     * URL as this entry's preview, which callers use to decide whether the play hint covers the
     * image.
     */
    private boolean isLikedResource(String url) {
        if (url == null || TextUtils.isEmpty(url)) return false;
        return AppSettings.getInstance().isPreviewOf(mEmoji, url);
    }

}

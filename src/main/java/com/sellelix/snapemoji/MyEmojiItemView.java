/*
 * Shows one emoji item: its animated image with a loading ring, up to two tags, a like button and
 * share buttons. The constructors run setupView with no item, so nothing is inflated until
 * setmEmoji binds a non-null item. setupView then inflates and wires the layout once and starts a
 * preview load. Image loads go through MyImageManage, and their callbacks drop any result whose
 * url no longer matches the current key, so a re-bound view ignores stale images. Sharing loads
 * the best image first when only a preview is shown, then passes the view's drawable to
 * ShareManage. Views built by create() also follow like changes through a local broadcast.
 */
package com.sellelix.snapemoji;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.sellelix.snapemoji.appwidget.GuideUserAction;
import com.sellelix.snapemoji.data.MyEmojiItem;
import com.sellelix.snapemoji.data.MyTag;
import com.sellelix.snapemoji.mode.AppSettings;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.mode.MyImageManage;
import com.sellelix.snapemoji.mode.Statistics;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.service.EmojiAppWidgetService;
import com.sellelix.snapemoji.utils.ShareManage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import layout.MyItemDetailFragment;
import layout.MySearchResultFragment;
import layout.floatwidget.MultiSelectFragment;
import layout.maker.MyEmojiEditorActivity;
import layout.setting.AppWidgetSetting;

import me.kaede.tagview.OnTagClickListener;
import me.kaede.tagview.TagView;
import me.kaede.tagview.Tag;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * 这个是显示emoji基本元素的view， 比如缓冲进度，emoji ，share buttons 。
 */


public class MyEmojiItemView  extends RelativeLayout {

    public static int sCount = 0;

    private final String LOG_TAG = "MyEmojiItemView";

    /**
     * The bound item. It stays null until setmEmoji, and while it is null setupView only clears
     * the image.
     */
    MyEmojiItem emoji;
    GifImageView gifView;
    ImageView gifPlayIcon;
    TextView gifPlayValue;

    ImageButton deleteButton;

    /**
     * Holds the last GifDrawable that loadImage displayed for the current key. A load whose
     * drawable is not a GifDrawable does not assign it.
     */
    public GifDrawable gifDrawable;
    /**
     * Set to true only in loadImage's onLoaded for the current key. The image tap handler reads
     * false as "load again".
     */
    boolean imageLoaded;
    /**
     * The url asked for by the latest loadImage call. Load, failure and progress callbacks for any
     * other url are ignored.
     */
    String currentImageKey;

    //这个是share的buttons
    LinearLayout shareButtons;

    ImageButton firstShareButton;  //use for wechat
    ImageButton qqShareButton;
    ImageButton moreShareButton;
    /**
     * Label passed to every Statistics report and to the detail and multi-select pages. Only
     * create() sets it, so views inflated from XML keep it null.
     */
    String showInWhere;

    //这个是tag的地方和tag的全局变量
    FrameLayout tagListPlaceHolder;
    //进度条
    DonutProgress progressView;
    FrameLayout descriptionContainer;
    ImageButton likeButton;

    /**
     * Tag of the list that shows the view. "DIY", the "tab_me" prefix and the exact values tab_me0
     * to tab_me3 change what taps, long presses, delete and sharing do.
     */
    String source ;
    /**
     * Exists only for views made through the private constructor. It keeps likeButton in step with
     * like changes made elsewhere.
     */
    BroadcastReceiver likeChangeReceiver;
    /**
     * After this item's image has loaded for the current key, it is handed to
     * MyImageManage.removeItem.
     */
    MyEmojiItem relatedEmoji;

    /**
     * Kept as a WeakReference, so the view does not keep the enumerator alive. get() may later
     * return null, and that null is passed to the fragments unchanged.
     */
    public void setItemEnumerator(MyItemDetailFragment.ItemEnumerator itemEnumerator) {
        this.itemEnumeratorRef = new WeakReference<MyItemDetailFragment.ItemEnumerator>(itemEnumerator);
    }

    WeakReference<MyItemDetailFragment.ItemEnumerator> itemEnumeratorRef;

    //多选模式的变量
    boolean selectMode = false;

    /**
     * Refills the existing list in place. A null argument leaves it empty, and openEditor then
     * takes the list from AppSettings instead.
     */
    public void setEmojiHotExpress(List<String> EmojiHotExpress) {

        this.hotExpressList.clear();
        if ( EmojiHotExpress != null) {
            this.hotExpressList.addAll(EmojiHotExpress);
        }
    }

    /**
     * Its first entry becomes the DIY description text, and the whole list is passed to the
     * editor.
     */
    ArrayList<String> hotExpressList = new ArrayList<>();

    /**
     * setupView returns at once here because emoji is still null, so no child views exist until
     * the first setmEmoji with an item.
     */
    private MyEmojiItemView(Context context) {
        super(context);
        setupView(null, 0, null);

        IntentFilter filter = new IntentFilter();
        filter.addAction("RES_LIKE_CHANGE_EVENT");

        likeChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only a broadcast whose "resid" matches the bound item's resId changes the
                // button. Broadcasts for other items are dropped, which matters once the view is
                // re-bound.
                if (intent.getAction().equals("RES_LIKE_CHANGE_EVENT")) {
                    String resId = intent.getStringExtra("resid");
                    if (emoji != null && emoji.resId != null && emoji.resId.equals(resId)) {
                        // When the broadcast has no "value" extra, it counts as liked.
                        boolean value = intent.getBooleanExtra("value", true);
                        likeButton.setSelected(value);
                    }
                }
            }
        };

        // Only the private constructor creates the receiver, so views inflated from XML have none.
        // onDetachedFromWindow unregisters it, and onAttachedToWindow registers it again.
        LocalBroadcastManager.getInstance(context).registerReceiver(likeChangeReceiver, filter);
    }

    /**
     * XML inflation skips the receiver set-up, so these views never follow like broadcasts, and
     * showInWhere stays null.
     */
    public MyEmojiItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupView(attrs, 0, null);
    }

    public MyEmojiItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setupView(attrs, defStyle, null);
    }

    /**
     *
     * @param emoji
     * @param source  这个是me tab的标示,因为这里有删除的功能
     */
    public void setmEmoji(MyEmojiItem emoji, final String source, boolean selectMode, MyEmojiItem related) {

        // Runs before the reset so that any in-flight request for a different item can be
        // cancelled first.
        this.relatedEmoji = related;
        // A pending request is cancelled only when the new item is not equal to the old one.
        // Binding the same item again lets its load finish.
        if (pendingImageRequest != null ) {

            if (this.emoji == null || !this.emoji.equals(emoji)) {
                DataLayer.getInstance().cancelTask(pendingImageRequest);
                pendingImageRequest = null;
            }
        }

        this.source = source;
        this.selectMode = selectMode;

        this.emoji = emoji;

        // The source passed here is the one captured by the click and long-press listeners, but
        // only on the first bind that inflates the layout. Later binds just reset the image and
        // progress, then reload.
        setupView(null, 0, source);
    }

    /**
     * Unregistering before registering means repeated attaches never leave the receiver registered
     * twice.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (likeChangeReceiver != null) {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
            manager.unregisterReceiver(likeChangeReceiver);
            manager.registerReceiver(likeChangeReceiver, new IntentFilter("RES_LIKE_CHANGE_EVENT"));
        }
    }

    /**
     * Unregistering here keeps the LocalBroadcastManager from holding a detached view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (likeChangeReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(likeChangeReceiver);
        }
    }

    /**
     * The only path to the private constructor, so only views made here carry a like receiver.
     * showInWhere is set after construction, which is fine because nothing that reads it runs
     * while emoji is null.
     */
    public static MyEmojiItemView create(Context context, String showInWhere) {
        MyEmojiItemView view = new MyEmojiItemView(context);
        view.showInWhere = showInWhere;
        return  view;
    }

    public  FrameLayout getmTagListPlaceHolder() {
        return tagListPlaceHolder;
    }

    public void setmTagListPlaceHolder(FrameLayout mTagListPlaceHolder) {
        this.tagListPlaceHolder = mTagListPlaceHolder;

    }

    /**
     * 初始化当前item view的tagviews
     */
    void updateTags() {

        // Without a placeholder there is nowhere to put tags. Old tags are removed below before
        // anything new is added.
        if (tagListPlaceHolder == null) {
            return;
        }

        // Clears the TagView from an earlier bind, so re-bound views do not stack tag rows.
        tagListPlaceHolder.removeAllViews();

        if (emoji == null || emoji.tags == null || (emoji.tags.size() < 1)) {
            return;
        }

        TagView tagView = new TagView(getContext());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        tagListPlaceHolder.addView(tagView, lp);

        int textColor = AppSettings.getInstance().getAdTextColor();
        int bgColor   = AppSettings.getInstance().getAdBgColor();

        int tagCount = emoji.tags.size();

        //最多显示2个tag
        tagCount = tagCount < 2 ? tagCount : 2;

        List<Tag> tags = new ArrayList<Tag>(tagCount);

        // A tap reports two statistics, then opens a search for the trimmed tag text. The search
        // opens only when that text is not blank and MainActivity has an instance, and any
        // exception is printed and swallowed.
        tagView.setOnTagClickListener(new OnTagClickListener() {
            @Override
            public void onTagClick(int i, Tag tag) {
                Log.d(LOG_TAG, "onTagClick: click on tag:" + tag.text);

                String tagValue = tag.text;

                Statistics.getInstance().reportActionCount("点击标签", showInWhere);
                Statistics.getInstance().reportAaClick("tag", showInWhere);

                if (tagValue != null && (tagValue.trim().length()> 0)) {

                    try {
                        MainActivity activity = MainActivity.getInstance();
                        if (activity != null) {
                            MySearchResultFragment.openSearch(tagValue.trim(), true, getContext());
                        }

                    } catch (Exception e) {
                        e.printStackTrace();

                    }

                }
            }
        });

        int index = 0;
        // index counts only tags that pass the empty or "..." check, so a skipped tag does not
        // use one of the two slots. With tags "...", "a", "b", both "a" and "b" are shown.
        for (MyTag myTag: emoji.tags) {
            // Stops once tagCount visible tags have been added. With five usable tags, the loop
            // ends after the second.
            if (index >= tagCount) {
                break;
            }

            String tagText = myTag.tag;
            if (TextUtils.isEmpty(tagText) || tagText.equals("...")) {
                continue;
            }

            ++index;

            Tag tag = new Tag(myTag.tag);

            // Text and border use the ad background color, and the fill uses the ad text color.
            tag.tagTextColor = bgColor ;
            tag.layoutColor = textColor;
            tag.layoutColorPress = Color.parseColor("#555555");
            tag.radius = 10f;
            tag.tagTextSize = 12f;
            tag.layoutBorderSize = 1f;
            tag.layoutBorderColor = bgColor;

            tagView.addTag(tag);
        }

        tagView.addTags(tags);
    }

    /**
     * The detail page opens only when MainActivity has an instance; otherwise only the statistic
     * is sent. Exceptions are logged, not thrown.
     */
    void openDetailPage() {

        Statistics.getInstance().reportActionCount("显示详情页", showInWhere);

        try {
            MainActivity activity = MainActivity.getInstance();
            if (activity != null) {
                openItemDetail(activity);

            }
        }

        catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "parser MainActivity or  failed");
        }

    }

    /**
     * An empty list is swapped for the hot expression list from AppSettings before the editor
     * starts. A null list is passed on as it is.
     */
    void openEditor() {
        if (hotExpressList != null && hotExpressList.size() < 1) {
            hotExpressList = AppSettings.getInstance().getHotExpressionList();
        }

        MyEmojiEditorActivity.start(MainActivity.getInstance(), emoji, showInWhere, hotExpressList);
    }

    /**
     * Adds the detail fragment on top of R.id.fragment_container, not in place of it, under the
     * back stack name "itemdetail", so Back pops it with a fade.
     */
    void openItemDetail(AppCompatActivity activity) {

        FragmentManager manager = activity.getSupportFragmentManager();

        MyItemDetailFragment fragmentDialog = MyItemDetailFragment.newInstance(emoji, showInWhere);
        if (fragmentDialog != null) {

            if (itemEnumeratorRef != null) {
                fragmentDialog.setNavigator(itemEnumeratorRef.get());
            }
        }

        if (fragmentDialog != null) {
            manager.beginTransaction()
                            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                            .add(R.id.fragment_container, fragmentDialog)
                            .addToBackStack("itemdetail")
                            .commit();
        }

    }

    /**
     * The back stack name carries the current time, so each multi-select page gets its own entry.
     * For example, "multiselect" followed by the millisecond count.
     */
    void openMultiSelect() {
        MainActivity activity = MainActivity.getInstance();
        if (activity != null) {
            FragmentManager manager = activity.getSupportFragmentManager();

            MultiSelectFragment fragmentDialog = MultiSelectFragment.newInstance(emoji);
            String name = "multiselect" + System.currentTimeMillis();

            if (fragmentDialog != null) {

                if (itemEnumeratorRef != null) {
                    fragmentDialog.setNavigator(itemEnumeratorRef.get());
                }
            }

            if (fragmentDialog != null) {
                manager.beginTransaction()
                        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                        .add(R.id.fragment_container, fragmentDialog)
                        .addToBackStack(name)
                        .commit();
            }

        }
    }

    /**
     * Called once, right after inflation. It needs shareButtons to have been found already, or the
     * findViewById calls fail.
     */
    void bindShareButtons() {

        likeButton = (ImageButton) shareButtons.findViewById(R.id.likeButton);
        likeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Statistics.getInstance().reportAaClick("点赞", showInWhere);
                onLikeClicked(v);
            }
        });

        firstShareButton = (ImageButton)shareButtons.findViewById(R.id.firstShareButton);
        Log.e(LOG_TAG, "Share WebChat start");
        firstShareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v ) {

                // The guide check comes first. When the guide is shown, the share runs only from
                // the dialog's cancel button, with action 1.
                GuideUserAction guide = new GuideUserAction();
                if (guide.canShowGuide()) {
                    showAppWidgetGuide(1, v);
                    return;
                }

                String imageUrl = AppSettings.getInstance().getPreviewUrl(emoji);

                hideGifText();

                //如果是预览图， 就去加载完整图
                boolean isPreview = AppSettings.getInstance().isPreviewOf(emoji, imageUrl);

                // When only a preview is displayed, loadShareImage fetches the best image and
                // shares once it loads. Otherwise the shown drawable is shared right away.
                if (isPreview) {
                    loadShareImage(1, v);
                }
                else {
                    shareToWeChat(v);
                }
            }
        });


        // Same flow as the first button, with share type 2 for QQ.
        qqShareButton =(ImageButton)shareButtons.findViewById(R.id.imageButton);
        qqShareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                GuideUserAction guide = new GuideUserAction();
                if (guide.canShowGuide()) {
                    showAppWidgetGuide(2, v);
                    return;
                }

                String imageUrl = AppSettings.getInstance().getPreviewUrl(emoji);

                hideGifText();

                //如果是预览图， 就去加载完整图
                boolean isPreview = AppSettings.getInstance().isPreviewOf(emoji, imageUrl);

                if (isPreview) {
                    loadShareImage(2, v);
                }
                else {
                    shareToQQ(v);
                }

            }
        });
        // This button skips the guide, and share type 3 goes to shareToMoments.
        moreShareButton =(ImageButton)shareButtons.findViewById(R.id.imageButton2);
        moreShareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                String imageUrl = AppSettings.getInstance().getPreviewUrl(emoji);

                hideGifText();

                //如果是预览图， 就去加载完整图
                boolean isPreview = AppSettings.getInstance().isPreviewOf(emoji, imageUrl);

                if (isPreview) {
                    loadShareImage(3, v);
                }
                else {
                    shareToMoments(v);
                }

            }
        });
    }

    /**
     * Cancel stops the widget service, sets AppWidget_open to "false", records the click date,
     * then carries on with the pending share. OK opens the widget settings and does not share, and
     * any exception there is ignored.
     */
    void showAppWidgetGuide(final int action, final View v) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(getResources().getString(R.string.setting_appwidget_guide_title));
        builder.setMessage(getResources().getString(R.string.setting_appwidget_guide_message));
        builder.setNegativeButton(getResources().getString(R.string.setting_appwidget_guide_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EmojiAppWidgetService.getInstance().stopSelf();
                AppSettings.getInstance().setConfig("AppWidget_open", "false");
                Statistics.getInstance().reportActionCount("取消开启悬浮窗", showInWhere);

                GuideUserAction guide = new GuideUserAction();
                guide.recordClickDate();

                String imageUrl = AppSettings.getInstance().getPreviewUrl(emoji);
                hideGifText();

                //如果是预览图， 就去加载完整图
                boolean isPreview = AppSettings.getInstance().isPreviewOf(emoji, imageUrl);

                // Callers pass only 1 or 2, so any other action value shares nothing.
                if (action == 1) {
                    if (isPreview) {
                        loadShareImage(1, v);
                    }
                    else {
                        shareToWeChat(v);
                    }
                }
                else  if (action == 2) {
                    if (isPreview) {
                        loadShareImage(2, v);
                    }
                    else {
                        shareToQQ(v);
                    }
                }



            }
        });
        builder.setPositiveButton(getResources().getString(R.string.setting_appwidget_guide_ok), new DialogInterface
                .OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Statistics.getInstance().reportActionCount("开启悬浮窗", showInWhere);
                    new AppWidgetSetting().open(getContext());

                } catch (Exception e) {

                }
            }
        });

        builder.show();
    }


    /**
     *  查询该资源的喜欢状态，并更新喜欢按钮
     *
     * @param resId
     */
    void refreshLikeState(final String resId) {

        // The answer arrives in a callback. applyLikeState updates the button only if the view
        // still shows the item with this resId, so a late answer for an earlier item is dropped.
        DataLayer.getInstance().isEmojiInUse(resId, new DataLayer.LoadCallback() {
            @Override
            public void onFinish(Object obj, int code) {
                applyLikeState((Boolean)obj, code);
            }

            public void applyLikeState(Boolean liked, int status) {
                boolean shouldUpdate =   (emoji != null && emoji.resId.equals(resId));

                if (shouldUpdate) {
                    likeButton.setSelected(liked);
                }

            }

            // On failure the button keeps its current state.
            @Override
            public void onFailed(HttpManage.eTYNetworkStatus status, Exception ex, int code) {

            }

            @Override
            public void onProgress(String key, long current, long total, int code) {

            }
        });
    }

    /**
     * Handle returned by loadImageWithFallback. It is cleared when the load for the current key
     * succeeds or fails, and setmEmoji cancels it when the item changes.
     */
    Object pendingImageRequest;
    /**
     * When impact is true the best image is loaded, otherwise the preview. The source parameter
     * hides the field, and the callbacks below use the parameter.
     */
    void loadImage(final String source, boolean impact) {

        imageLoaded = false;

        //impact 为 true 时加载高清图，否则加载预览图
        if (impact) {
            currentImageKey = AppSettings.getInstance().getBestImageUrl(emoji);
        }
        else {
            currentImageKey = AppSettings.getInstance().getPreviewUrl(emoji);
        }

        boolean hasCache = MyImageManage.getInstance().hasCache(currentImageKey);

        // Progress appears only when there is no cache entry. For an uncached preview, tags and
        // share buttons stay hidden until it loads; for an uncached best image they stay visible.
        if (!hasCache) {
            showProgress();

            if (impact) {
                if (tagListPlaceHolder != null)
                    tagListPlaceHolder.setVisibility(VISIBLE);
                if (shareButtons != null)
                    shareButtons.setVisibility(VISIBLE);
            }
            else {
                if (tagListPlaceHolder != null)
                    tagListPlaceHolder.setVisibility(GONE);
                if (shareButtons != null)
                    shareButtons.setVisibility(GONE);
            }

        }

        // hqImageUrl is the fallback url for when the main key cannot be loaded.
        this.pendingImageRequest = MyImageManage.getInstance().loadImageWithFallback(currentImageKey, null, emoji.hqImageUrl, new MyImageManage.ImageLoadListener() {

            @Override
            public void onLoaded(String url, String local, Drawable d) {

                // Ignores results for an outdated key, such as an earlier item's preview arriving
                // after the view was re-bound.
                if (url.equals(currentImageKey) ) {
                    imageLoaded = true;
                    gifView.setImageDrawable(d);
                    Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
                    gifView.startAnimation(anim);

                    if (d instanceof GifDrawable) {
                        gifDrawable = (GifDrawable) d;
                    }


                    // The play icon and size text are shown when hasCachedImage is true, that is,
                    // when the item's display url counts as a preview.
                    if (hasCachedImage(emoji)) {
                        showGifText();
                    }
                    else {
                        hideGifText();
                    }
                    if (progressView.getVisibility() == View.VISIBLE)
                        progressView.setVisibility(View.GONE);

                    if (tagListPlaceHolder != null)
                        tagListPlaceHolder.setVisibility(VISIBLE);
                    if (shareButtons != null)
                        shareButtons.setVisibility(VISIBLE);

                    // For DIY items the share buttons and tags are replaced by a description text.
                    if (source != null && source.equals("DIY")) {
                        this.showDiyText();
                    }

                    // In the tab_me lists tags stay hidden even after a successful load.
                    if (source != null && source.startsWith("tab_me")) {
                        tagListPlaceHolder.setVisibility(View.GONE);
                    }

                    pendingImageRequest = null;
                    MyImageManage.getInstance().removeItem(relatedEmoji);

                }
            }

            // Shows the first hot expression, or the default DIY string when the list is empty.
            // The container is emptied first, so re-binds do not stack text views.
            public void showDiyText() {
                shareButtons.setVisibility(GONE);
                tagListPlaceHolder.setVisibility(GONE);
                descriptionContainer.setVisibility(View.VISIBLE);
                descriptionContainer.removeAllViews();

                TextView textView = new TextView(getContext());

                textView.setSingleLine(false);

                if (hotExpressList != null && hotExpressList.size() > 0) {
                    textView.setText(hotExpressList.get(0));
                }
                else {
                    textView.setText(R.string.diy_default_text);
                }
                textView.setGravity(Gravity.CENTER);


                LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                descriptionContainer.addView(textView, layoutParams);
            }

            // Shows the drawable d supplied with the failure and leaves imageLoaded false, so the
            // next tap on the image retries the preview load.
            @Override
            public void onFailed2(String url, Exception e, Drawable d) {
                //这里已经是加载失败

                if (url.equals(currentImageKey)) {
                    imageLoaded = false;
                    pendingImageRequest = null;


                    progressView.setVisibility(View.GONE);
                    gifView.setImageDrawable(d);

                    if (hasCachedImage(emoji)) {
                        showGifText();
                    }
                    else {
                        hideGifText();
                    }
                }
            }

            @Override
            public void onProgress2(String key, float rate) {
                // The rate is scaled by 100 for the ring. For example, 0.42 becomes 42.
                if (key.equals(currentImageKey)) {
                    progressView.setProgress((int)(rate * 100));
                }
            }
        });
    }

    /**
     * When getFileSizeText returns empty, only the icon is shown and the size text is hidden.
     */
    private void showGifText() {
        gifPlayIcon.setVisibility(VISIBLE);

        String value = AppSettings.getInstance().getFileSizeText(this.emoji);

        if (!TextUtils.isEmpty(value)) {
            gifPlayValue.setVisibility(VISIBLE);

            gifPlayValue.setText(value);
            gifPlayValue.setTextColor(Color.WHITE);
        }
        else {
            gifPlayValue.setVisibility(GONE);
        }

    }

    /**
     * The null checks let it run before the layout has been inflated.
     */
    private void hideGifText() {
        if (gifPlayIcon != null) {
            gifPlayIcon.setVisibility(GONE);
        }
        if (gifPlayValue != null) {
            gifPlayValue.setVisibility(GONE);
        }

    }

    //显示进度条并且设置属性
    private void showProgress() {
        // bringToFront puts the ring above the image while the load runs.
        if(progressView!=null){

            progressView.setVisibility(View.VISIBLE);

            progressView.setBackgroundColor(Color.TRANSPARENT);

            progressView.bringToFront();
        }

        hideGifText();
    }

    /**
     * 用于载入高品质图片，用于生成分享的图片
     */
    void loadShareImage(final int shareType, final View v) {

        // shareType 1 shares to WeChat, 2 to QQ and 3 to Moments. The long press passes 0, which
        // only loads the best image. currentImageKey and imageLoaded are not changed here.
        String imageUrl = AppSettings.getInstance().getBestImageUrl(emoji);

        boolean hasCache = MyImageManage.getInstance().hasCache(imageUrl);

        if (!hasCache) {
            showProgress();
            if (tagListPlaceHolder != null)
                tagListPlaceHolder.setVisibility(VISIBLE);
            if (shareButtons != null)
                shareButtons.setVisibility(VISIBLE);
        }


        // Replaces any earlier pending handle without cancelling it.
        pendingImageRequest = MyImageManage.getInstance().loadImageWithFallback(imageUrl, null, emoji.hqImageUrl, new MyImageManage.ImageLoadListener() {

            @Override
            public void onLoaded(String url, String local, Drawable d) {

                // Matches against the best url recomputed for the bound item, not against
                // currentImageKey.
                if (url.equals(AppSettings.getInstance().getBestImageUrl(emoji))) {


                    gifView.setImageDrawable(d);
                    Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
                    gifView.startAnimation(anim);

                    if (hasCachedImage(emoji)) {
                        showGifText();
                    }
                    else {
                        hideGifText();
                    }

                    if (progressView.getVisibility() == View.VISIBLE)
                        progressView.setVisibility(View.GONE);

                    if (tagListPlaceHolder != null)
                        tagListPlaceHolder.setVisibility(VISIBLE);
                    if (shareButtons != null)
                        shareButtons.setVisibility(VISIBLE);

                    pendingImageRequest = null;
                }

                // The share runs on every onLoaded, even when the url did not match. It uses
                // whatever drawable gifView holds at that moment.
                if (shareType == 1)  {
                    shareToWeChat(v);
                }
                else if (shareType ==2) {
                    shareToQQ(v);
                }
                else if (shareType ==3) {
                    shareToMoments(v);
                }
            }

            // On failure nothing is shared. The drawable d is shown only if the url is the item's
            // best url.
            @Override
            public void onFailed2(String url, Exception e, Drawable d) {

                if (url.equals(AppSettings.getInstance().getBestImageUrl(emoji))) {

                    pendingImageRequest = null;

                    progressView.setVisibility(View.GONE);
                    gifView.setImageDrawable(d);
                    if (hasCachedImage(emoji)) {
                        showGifText();
                    }
                    else {
                        hideGifText();
                    }
                }
            }

            @Override
            public void onProgress2(String key, float rate) {
                // The best url is recomputed on each progress call so that updates for other urls
                // are filtered out.
                String imageUrl = AppSettings.getInstance().getBestImageUrl(emoji);
                Log.e(LOG_TAG, "finishrate:" + rate);
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(imageUrl) && imageUrl.equals(key)) {
                    progressView.setProgress((int)(rate * 100));
                }
            }
        });


    }
    /**
     * With no item it only clears the image. The first call with an item inflates the layout and
     * binds the listeners once, guarded by viewInflated. Later calls reset the image, icon and
     * progress instead. Both paths then set delete visibility, tags, like state and the preview
     * load.
     */
    private void setupView(AttributeSet attrs, int defStyle, final String source){


        if (emoji == null) {
            if (gifView != null)
                gifView.setImageDrawable(null);
            return;
        }
       if (!viewInflated) {

            inflate(getContext(), R.layout.sample_my_emoji_item, this);

            gifView = (GifImageView) findViewById(R.id.gifview);

           gifPlayIcon = (ImageView) findViewById(R.id.gifplayid);
           gifPlayValue = (TextView) findViewById(R.id.gifplay_value_id);


           this.deleteButton = (ImageButton) findViewById(R.id.id_item_delete);

           if (gifView != null) {
                gifView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Log.d(LOG_TAG, "onClick: click on gif view");

                        // A tap has three outcomes. A preview on display loads the best image. An
                        // image that has not loaded is cleared and retried with a toast. A loaded
                        // image opens the editor for "DIY" or the detail page for anything else.
                        String firstDisplayUrl   = AppSettings.getInstance().getPreviewUrl(MyEmojiItemView.this.emoji);


                        boolean isPreview = AppSettings.getInstance().isPreviewOf(emoji, firstDisplayUrl);

                        if (isPreview) {
                            //如果当前不是第高清图片， 就去加载第一高清图片
                            hideGifText();
                            loadImage(source, true);
                        }
                        else if (!imageLoaded ) {
                            //还没有加载好，重加载，这样可以处理如果之前加载失败的情况
                            gifView.setImageDrawable(null);
                            loadImage(source, false);
                            Toast.makeText(getContext(),  R.string.retry_load, Toast.LENGTH_SHORT).show();
                        }
                        else {
                            //图片已加载， DIY 进入编辑页面，否则进入详情页
                            if (source != null && source.equals("DIY")) {
                                openEditor();
                            }
                            else {
                                Statistics.getInstance().reportAaClick("点击图片进入图片详情页", showInWhere);
                                openDetailPage();
                            }

                        }
                    }
                });

                //如果是tab me的界面， 就增加长按的删除
                if (source != null && source.startsWith("tab_me")) {
                    // In select mode the long press is consumed without a broadcast. Otherwise it
                    // vibrates and asks the tab to enter delete mode.
                    gifView.setOnLongClickListener(new OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (!selectMode) {
                                Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                                vibrator.vibrate(50);

                                //发出一个广播，来开启删除模式
                                Intent intent = new Intent("TAB_ME_DELETE_MODE");
                                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                            }

                            return true;
                        }
                    });
                }
                else if (source == null) {
                    // Used only when the first bind had no source. It opens multi-select and, when
                    // a preview is shown, preloads the best image with share type 0 so nothing is
                    // shared.
                    gifView.setOnLongClickListener(new OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(50);

                            openMultiSelect();

                            //加载高品质的图片
                            String imageUrl = AppSettings.getInstance().getPreviewUrl(emoji);
                            //如果是预览图， 就去加载完整图

                            boolean isPreview = AppSettings.getInstance().isPreviewOf(emoji, imageUrl);
                            if (isPreview) {
                                loadShareImage(0, null);
                            }


                            return  true;
                        }
                    });
                }

                // The exact source picks what gets removed: tab_me0 unfavorites, tab_me1 unlikes,
                // tab_me2 removes from used, and tab_me3 deletes the DIY item. Any other source
                // does nothing.
                this.deleteButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (source != null && source.equals("tab_me0")) {
                            DataLayer.getInstance().setFavorite(emoji, false);
                        }
                        else if (source != null && source.equals("tab_me1")) {
                            DataLayer.getInstance().setEmojiLiked(emoji, false, null);
                        }
                        else if (source != null && source.equals("tab_me2")) {
                            DataLayer.getInstance().removeFromUsed(emoji.resId);
                        }
                        else if (source != null && source.equals("tab_me3")) {
                            DataLayer.getInstance().removeDiyEmoji(emoji.resId);
                        }

                    }
                });
            }




            // These lookups must come before bindShareButtons, which reads shareButtons.
            tagListPlaceHolder = (FrameLayout)findViewById(R.id.taglistplacehold);
            progressView = (DonutProgress) findViewById(R.id.progress);
            shareButtons = (LinearLayout)findViewById(R.id.sharebuttons);
            descriptionContainer = (FrameLayout)findViewById(R.id.item_describtion);

            bindShareButtons();

            viewInflated = true;
        }
        else {

           // On re-bind the old image is cleared and the progress reset to 0 before the new load
           // starts. This keeps a recycled view from showing the previous item.
           gifView.setImageDrawable(null);
           if (hasCachedImage(emoji)) {
               showGifText();
           }
           else {
               hideGifText();
           }
           progressView.setProgress(0);
        }

        //显示删除
        if (this.selectMode) {
            this.deleteButton.setVisibility(VISIBLE);
        }
        else {
            deleteButton.setVisibility(GONE);
        }

        updateTags();

        // Like state and preview load start on every bind. Exceptions thrown while they start are
        // printed, not thrown.
        try {
            //先加载预览图
            if (emoji != null) {
                refreshLikeState(emoji.resId);
                loadImage(source, false);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set once the layout is inflated and its listeners are bound. It is never reset, so inflation
     * happens only once per view.
     */
    boolean viewInflated = false;
    /**
     * Moments sharing uses the same ShareManage call as WeChat. It is recorded as used under
     * "wechat_firend" unless the view is in a tab_me list.
     */
    void shareToMoments(final View v) {
        Statistics.getInstance().reportAaShare("分享到朋友圈总次数","");
        Statistics.getInstance().reportAaShare("朋友圈按钮", showInWhere);
        Statistics.getInstance().reportActionCount("朋友圈分享", showInWhere);

        if (emoji != null) {

            Statistics.getInstance().reportShare(emoji, "朋友圈", showInWhere);

            ShareManage.shareToWechatEmoji(emoji, gifView.getDrawable(), (Activity) MainActivity.getInstance());

            //只有当分享的地方不是自己的tab的时候，才添加分享记录
            if (source == null || (!source.startsWith("tab_me"))) {
                DataLayer.getInstance().addToUsed(emoji, "wechat_firend", "");
            }


        }

    }
    /**
     * Needs both an item and the image view; otherwise a share-failed toast is shown. QQ shares
     * are not added to the used list.
     */
    void shareToQQ(View v)
    {
        Statistics.getInstance().reportAaShare("分享到QQ总次数","");
        Statistics.getInstance().reportAaShare("QQ按钮", showInWhere);
        Statistics.getInstance().reportActionCount("QQ分享", showInWhere);
        if (emoji != null && gifView != null) {

            Statistics.getInstance().reportShare(emoji, "QQ", showInWhere);

            ShareManage.shareToQq(emoji, gifView.getDrawable(), MainActivity.getInstance());
        }
        else {
            //显示分享失败
            Toast.makeText(getContext(), R.string.share_friends_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shares the drawable on display, and records the item as used under "wechat" unless the
     * source starts with "tab_me".
     */
    void shareToWeChat(View v)
    {
        Log.e(LOG_TAG, "Share WebChat Begin");
        Log.e(LOG_TAG, "mShowInWhere is ["+ showInWhere +"]");

        Statistics.getInstance().reportAaShare("分享到微信总次数","");
        Statistics.getInstance().reportAaShare("微信按钮", showInWhere);
        Statistics.getInstance().reportActionCount("微信分享", showInWhere);

        if (emoji != null) {
            Statistics.getInstance().reportShare(emoji, "微信", showInWhere);
            ShareManage.shareToWechatEmoji(emoji, gifView.getDrawable(), MainActivity.getInstance());
            //只有当分享的地方不是自己的tab的时候，才添加分享记录
            if (source == null || (!source.startsWith("tab_me"))) {
                DataLayer.getInstance().addToUsed(emoji, "wechat", "");
            }

            Log.e(LOG_TAG, "Share WebChat End");
        }
    }

    /**
     * The new value is the opposite of the button's current state. It is saved through DataLayer
     * and shown on the button at once, without waiting for the broadcast.
     */
    void onLikeClicked(View v) {

        Statistics.getInstance().reportActionCount("点击喜欢按钮", showInWhere);

        Log.d(LOG_TAG, "onLike: ");

        if (emoji != null) {


            Statistics.getInstance().reportShare(emoji, "Like", showInWhere);

            boolean value = !likeButton.isSelected();

            DataLayer.getInstance().setEmojiLiked(emoji, value, null);

            this.likeButton.setSelected(value);
        }
    }

    /**
     * Returns whether the item's preview url counts as a preview. A null item or an empty url
     * gives false.
     */
    private boolean hasCachedImage(MyEmojiItem item) {
         if (item != null) {
             String url = AppSettings.getInstance().getPreviewUrl(item);
             if (!TextUtils.isEmpty(url)) {
                boolean isPreview = AppSettings.getInstance().isPreviewOf(item, url);
                return isPreview;
             }
         }

        return false;
    }
}

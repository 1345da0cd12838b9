/*
 * Implements a grid cell that shows one template emoji with the salt text laid over it, plus a
 * select mark and a favorite toggle. setmEmoji stores the item and calls refresh. The first
 * refresh inflates the layout, wires the buttons and adds a one-shot layout listener that sizes
 * the canvas and refreshes again. Each refresh copies the selection from the OnekeyAdapter
 * singleton, reads the favorite state keyed by a hash of resId plus suffix, and starts loadImage,
 * whose callbacks drop results for any URL other than the current emoji's. Toggling favorite
 * reuses a generated resource with that same hash or exports a new GIF, then stores it through
 * saveItem.
 */
package com.sellelix.snapemoji.utils.onekey;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.data.MyEmojiItem;
import com.sellelix.snapemoji.data.MyEmojiTemplateSearchItem;
import com.sellelix.snapemoji.data.MySize;
import com.sellelix.snapemoji.gifmaker.MyGifMaker;
import com.sellelix.snapemoji.mode.AppSettings;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.mode.MyImageManage;
import com.sellelix.snapemoji.mode.Statistics;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.utils.BitmapUtils;
import com.sellelix.snapemoji.utils.FileUtils;
import com.sellelix.snapemoji.utils.HashUtils;

import java.security.NoSuchAlgorithmException;
import java.util.List;

import layout.maker.OnekeyEditorView;
import layout.onekey.OneKeyResource;

public class MyEmojiItemViewOnekey extends RelativeLayout {

    // 表情模型
    MyEmojiTemplateSearchItem emoji;
    // 额外附加数据 随机盐
    String suffix;
    // 用于编辑图片
    OnekeyEditorView editorView;
    // 选中后 显示选中效果的视图
    View photoSelectMask;
    // 选中标记
    ImageButton selectButton;
    // 收藏按钮
    ImageButton favoriteButton;
    // 下载图片进度
    DonutProgress progress;
    // 下载图片请求 可在不需要后取消请求
    Object loadingRequest;
    // 图片是否已下载
    boolean imageLoaded;
    private final String tag = "MyEmojiItemViewOnekey";
    // 标记 是否已初始化 防止多次初始化时
    boolean initialized = false;
    boolean pending = false;

    // 文字颜色 和 字体样式 为默认
    private int textColor = Color.BLACK;
    private Typeface typeface = Typeface.DEFAULT_BOLD;

    /**
     * Registers a local broadcast receiver for RES_LIKE_CHANGE_EVENT. Inflation uses the
     * AttributeSet constructors, which do not register it, so likeReceiver stays null there and
     * onDetachedFromWindow skips unregistering.
     */
    private MyEmojiItemViewOnekey(Context context) {
        super(context);

        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("RES_LIKE_CHANGE_EVENT");
        likeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(
                        "RES_LIKE_CHANGE_EVENT")) {
                }
            }
        };

        LocalBroadcastManager.getInstance(context).registerReceiver(
                likeReceiver, iFilter);
    }

    public MyEmojiItemViewOnekey(Context context, AttributeSet attis) {
        super(context, attis);
    }

    public MyEmojiItemViewOnekey(Context context, AttributeSet attis, int defStyle) {
        super(context, attis, defStyle);
    }

    /**
     * set添加数据
     *
     * @param emoji  表情模型
     * @param suffix 附加随机盐
     */
    public void setmEmoji(MyEmojiTemplateSearchItem emoji, String suffix) {

        // 可在不需要后取消请求
        if (loadingRequest != null) {
            // A pending load is cancelled only when the item changes; rebinding the same item
            // keeps it running. Passing null, as onViewRecycled does, also cancels, since
            // equals(null) is false.
            if (this.emoji == null || !this.emoji.equals(emoji)) {
                DataLayer.getInstance().cancelTask(loadingRequest);
                loadingRequest = null;
            }
        }
        // 记录表情模型
        this.emoji = emoji;
        this.suffix = suffix;
        // 刷新
        refresh();
    }

    BroadcastReceiver likeReceiver;

    // 注销广播
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (likeReceiver != null) {
            LocalBroadcastManager.getInstance(getContext())
                    .unregisterReceiver(likeReceiver);
        }
    }

    /**
     * 加载图片
     */
    public void loadImage() {
        // The cached check means the progress ring shows only when the image must be fetched, so
        // cached images appear without a flash.
        imageLoaded = false;
        String emojiSavedUrl = AppSettings.getInstance().getTemplateSearchUrl(emoji);
        if (!MyImageManage.getInstance().hasCache(emojiSavedUrl)) {
            progress.setVisibility(View.VISIBLE);
            progress.bringToFront();
        }

        // Starts the load for the stored-template URL, passing emoji.imageUrl as a second source;
        // the three callbacks below share the progress ring and loadingRequest.
        loadingRequest = MyImageManage.getInstance().loadImageWithFallback(emojiSavedUrl, null, emoji.imageUrl,
                new MyImageManage.ImageLoadListener() {

                    @Override
                    public void onLoaded(String url, String source, Drawable drawable) {
                        // Recomputed from the current emoji rather than captured, because the view
                        // may have been rebound to another item since the request started; a late
                        // result for the old URL must not touch the editor.
                        String emojiSavedUrl = AppSettings.getInstance().getTemplateSearchUrl(emoji);
                        if (url.equals(emojiSavedUrl)) {
                            imageLoaded = true;
                            String imagePath = DataLayer.getInstance().getLocalFilePathFromUrl(emojiSavedUrl);

                            if (!(drawable == null || TextUtils.isEmpty(imagePath))) {
                                try {
                                    String filed = null;
                                    // The extension is the text after the last dot, so a URL
                                    // ending in b.gif gives gif; with no dot, lastIndexOf is -1
                                    // and the whole URL is used.
                                    int dot = url.lastIndexOf(".");
                                    filed = url.substring(dot + 1);
                                    editorView.setContent(drawable, imagePath, filed);
                                    // 加载图片后
                                    editorView.addText(suffix, textColor, typeface, emoji);
                                } catch (Exception e) {

                                }
                            }
                            loadingRequest = null;
                        }
                        // Hidden for any finished load, even one whose URL no longer matches.
                        if (progress.getVisibility() == View.VISIBLE) {
                            progress.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onFailed2(String url, Exception exception,
                                          Drawable drawable) {
                        String emojiSavedUrl = AppSettings.getInstance()
                                .getTemplateSearchUrl(emoji);
                        if (url.equals(emojiSavedUrl)) {
                            imageLoaded = false;
                            loadingRequest = null;
                            progress.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onProgress2(String url, float percent) {
                        String emojiSavedUrl = AppSettings.getInstance().getTemplateSearchUrl(emoji);
                        if (url.equals(emojiSavedUrl)) {
                            // percent is a fraction scaled by 100 and truncated, so 0.456 shows as
                            // 45.
                            progress.setProgress((int) (percent * 100));
                        }
                    }
                });

    }

    /*
     * 加载图片逻辑
     */
    public void refresh() {
        // Reached with null from onViewRecycled: it blanks the editor and returns. If the view was
        // never initialized, it falls through and inflates, but with no emoji nothing is loaded.
        if (emoji == null && editorView != null) {
            editorView.setContent(null, null, null);
            return;
        }
        if (!initialized) {
            // Attaches the inflated children directly to this RelativeLayout, which is why
            // findViewById below works on this.
            inflate(getContext(),
                    R.layout.sample_my_emoji_item_onekey,
                    this);
            selectButton = (ImageButton) findViewById(R.id.id_item_select);

            // 收藏按钮
            favoriteButton = (ImageButton) findViewById(R.id
                    .id_item_favorite);
            favoriteButton
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Statistics.getInstance().reportActionCount("点击收藏按钮", "一键生成");
                            // 改变收藏标记
                            favorite = !favorite;
                            if (favoriteButton != null) {
                                favoriteButton
                                        .setBackgroundResource(favorite ? R.drawable.pictures_favorite_select
                                                : R.drawable.pictures_favorite);
                            }
                            // 收藏
                            ensureOnekeyItem();
                        }
                    });

            photoSelectMask = findViewById(R.id.photo_select_mask);

            editorView = (OnekeyEditorView) findViewById(R.id.onekeyeditorview);
            editorView.outputWidth = 200;
            editorView.outputHeight = 200;
            progress = (DonutProgress) findViewById(R.id.progress);

            // The editor goes to the front first and the two buttons later, so the buttons end up
            // drawn above it.
            editorView.bringToFront();
            /**
             * We need to get some layout information to load the correct size.
             */
            getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The listener removes itself on its first call with an emoji set, so
                            // sizing runs once, after the view has its measured width and height.
                            if (emoji == null) {
                                return;
                            }
                            getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                            // These are the laid-out view's size; the emoji's own image size is
                            // scaled into it, and the result becomes the editor's canvas size.
                            int parentWidth = getWidth(), parentHeight = getHeight();
                            MySize parent = new MySize();
                            try {
                                parent.height = emoji.imageHeight;
                                parent.width = emoji.imageWidth;

                                // 获取缩放的尺寸
                                MySize size = BitmapUtils
                                        .scaleSize(parent,
                                                parentWidth,
                                                parentHeight);
                                editorView.canvasSize = size;
                                // This second refresh takes the initialized branch, so it hides
                                // the ring and reloads the image with canvasSize now set.
                                refresh();
                            } catch (Exception e) {

                            }
                        }
                    });

            selectButton.bringToFront();
            favoriteButton.bringToFront();

            editorView.setClickable(false);
            selectButton.setClickable(false);

            initialized = true;
        } else {
            // Later refreshes hide the ring here; loadImage below shows it again if the new URL is
            // not cached.
            if (progress.getVisibility() == View.VISIBLE) {
                progress.setVisibility(View.GONE);
            }
        }
        // Set on every refresh because the adapter's click handler and ensureOnekeyItem read the
        // emoji from the editor, not from this view.
        editorView.emoji = emoji;
        try {
            // Selection lives in the adapter singleton, so a recycled cell shows the right mark
            // for whichever emoji it now holds.
            if (OnekeyAdapter.getInstance().isSelected(emoji)) {
                editorView.setHasSelected(true);
            } else {
                editorView.setHasSelected(false);
            }
            if (editorView.hasSelection()) {
                selectButton.setBackgroundResource(R.drawable.pictures_selected);
                selectButton.bringToFront();
            } else {
                selectButton.setBackgroundResource(R.drawable.pictures_select);
            }
            if (emoji != null) {
                // 读取收藏状态
                loadFavoriteState(HashUtils.hashString(emoji.resId + suffix));
                loadImage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 收藏标记
    boolean favorite = false;

    // 读取图片的收藏状态
    void loadFavoriteState(String resId) {
        // The callback updates the button image and syncs the favorite field with the stored state.
        DataLayer.getInstance().isFavorite(resId, new DataLayer.LoadCallback() {

            @Override
            public void onProgress(String loadingUrl, long current, long total,
                                   int tag) {

            }

            @Override
            public void onFinish(Object response, int tag) {
                setFavoriteState((Boolean) response, tag);
            }

            public void setFavoriteState(Boolean response, int tag) {
                favorite = response.booleanValue();
                favoriteButton
                        .setBackgroundResource(response.booleanValue() ? R.drawable.pictures_favorite_select
                                : R.drawable.pictures_favorite);
            }

            @Override
            public void onFailed(HttpManage.eTYNetworkStatus errcode,
                                 Exception exception, int nonImportant) {

            }
        });
    }

    // 生成一个图片
    void ensureOnekeyItem() {
        // fileId stays null if hashing fails; then no stored item can match and a new GIF is
        // exported.
        String fileId = null;// 生成的文件id
        boolean exist = false;// 是否存在这样的文件
        try {
            fileId = HashUtils.hashString(editorView.emoji.resId + suffix);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        List<OneKeyResource> resources = OnekeyAdapter.getInstance()
                .getGeneratedItems();
        // Each generated item whose id matches is saved with the current favorite flag, and the
        // export below is skipped.
        for (OneKeyResource item : resources) {
            if (fileId != null) {
                if (item.resId.equals(fileId)) {
                    exist = true;
                    saveItem(item, favorite);
                }
            }
        }
        if (!exist) {
            // Final copies taken now, so the asynchronous export uses the item, salt and flag from
            // this tap even if the view is rebound or toggled again before it finishes.
            final String emojiResId = editorView.emoji.resId;
            final String emojiSuffix = suffix;
            final boolean emojiFavorite = favorite;
            editorView.exportGif(getContext(),
                    new MyGifMaker.GifListener() {

                        @Override
                        public void onProgress(float per) {

                        }

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onFinished(boolean success,
                                               String imagePath, MyGifMaker.eGeneratePictureType type,
                                               MySize parent) {
                            if (success) {
                                OneKeyResource res = new OneKeyResource();
                                try {
                                    res.resId = HashUtils
                                            .hashString(emojiResId
                                                    + emojiSuffix);
                                    res.label = imagePath;
                                    res.size = parent;
                                } catch (NoSuchAlgorithmException e) {
                                    e.printStackTrace();
                                }
                                if (res != null) {
                                    // Registering the result lets the next toggle of the same item
                                    // find it in the loop above instead of exporting again.
                                    OnekeyAdapter.getInstance().addGeneratedItem(res);
                                    saveItem(res, emojiFavorite);
                                }
                            }
                        }

                    });
        }
    }

    /**
     * 保存表情
     *
     * @param item
     */
    void saveItem(OneKeyResource item, boolean favorite) {
        // Both quality URLs and both sizes point at the one generated file, since only that file
        // exists for this item.
        MyEmojiItem emoji = new MyEmojiItem();
        emoji.mdImageUrl = item.label;
        emoji.hqImageUrl = item.label;
        emoji.fileExt = FileUtils.getFileExtension(item.label);
        emoji.hqSize = item.size;
        emoji.mqSize = item.size;
        try {
            // Falls back to hashing the current emoji when the item has no id, and to the file
            // name if hashing throws.
            emoji.resId = item.resId != null ? item.resId
                    : HashUtils.hashString(this.emoji.resId + suffix);
        } catch (NoSuchAlgorithmException e2) {
            emoji.resId = FileUtils.getFileName(item.label);
            e2.printStackTrace();
        }
        if (emoji != null) {
            // 收藏
            DataLayer.getInstance().setFavorite(emoji, favorite);
        }
    }

}

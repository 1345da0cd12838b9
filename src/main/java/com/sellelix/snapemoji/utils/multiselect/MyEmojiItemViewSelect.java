/*
 * Shows one emoji in a multi-select grid. setmEmoji binds a MyEmojiItem, and setupView inflates
 * the layout once, syncs the selection mask and starts loadEmojiImage, which fetches the preview
 * behind a progress donut. Tapping the image or the select button may first swap in the
 * best-quality image. It then toggles the item's selected flag and reports to the item's
 * MultiSelectListener before the toggle (type 0) and after it (type 1). The selection cap compares
 * selectedCount, which the item pushes in through a SelectLimitListener, against maxSelectCount,
 * and image callbacks drop results whose URL no longer matches the bound item.
 */
package com.sellelix.snapemoji.utils.multiselect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.data.MyEmojiItem;
import com.sellelix.snapemoji.mode.AppSettings;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.mode.MyImageManage;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class MyEmojiItemViewSelect extends RelativeLayout {
    /**
     * Registered for RES_LIKE_CHANGE_EVENT only by the private constructor; it stays null for
     * views built from XML, so onDetachedFromWindow skips unregistering for them.
     */
    BroadcastReceiver likeChangeReceiver;
    public GifImageView gifView;
    DonutProgress progressView;
    /**
     * Item currently bound; it is null until setmEmoji is called, and while it is null setupView
     * only clears the image.
     */
    MyEmojiItem emojiItem;
    /**
     * Handle returned by MyImageManage for the load in flight; it is set back to null when a
     * callback for the current URL succeeds or fails, and it is passed to DataLayer.cancelTask
     * when a different item is bound.
     */
    Object loadRequest;
    ImageButton selectButton;
    /**
     * True only after the preview for the current item has loaded; it is reset at the start of
     * each preview load and again when that load fails.
     */
    boolean loaded;
    View selectMask;
    /**
     * Not counted in this class: the SelectLimitListener that setupView installs on the item
     * overwrites it, so it holds whatever count the item last reported.
     */
    private int selectedCount = 0; //当前选择的个数

    /**
     * Default cap of 10, replaced from AppSettings only in the private constructor.
     */
    private int maxSelectCount = 10;    //最大选择的个数

    private final String logTag = "MyEmojiItemViewSelect";
    ArrayList<String> emojiHotExpress = new ArrayList<String>();

    /**
     * Besides what the public constructors do, this also listens for like-change broadcasts and
     * reads the cap from AppSettings. setupView returns at once here because no item is bound yet.
     */
    private MyEmojiItemViewSelect(Context context) {
        super(context);
        setupView(null, 0);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("RES_LIKE_CHANGE_EVENT");
        likeChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("RES_LIKE_CHANGE_EVENT")) {
                }
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(likeChangeReceiver, intentFilter);
        maxSelectCount = AppSettings.getInstance().getMaxTemplateCount();
    }

    /**
     * Used by layout inflation. Because emojiItem is still null, setupView does nothing here, and
     * the child views are only created on the first setmEmoji call.
     */
    public MyEmojiItemViewSelect(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(attrs, 0);
    }

    public MyEmojiItemViewSelect(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupView(attrs, defStyle);
    }

    /**
     * Copies the entries into the field instead of keeping the caller's list; a null argument just
     * leaves the list empty.
     */
    public void setEmojiHotExpress(List<String> express) {
        emojiHotExpress.clear();
        if (express != null) {
            emojiHotExpress.addAll(express);
        }
    }

    /**
     * Cancels the pending load only when the new item differs from the bound one by equals. It
     * then rebinds and reruns setupView, which starts a fresh preview load and reapplies the
     * selection state.
     */
    public void setmEmoji(MyEmojiItem emojiItem, String emojiTheme) {
        if (loadRequest != null) {
            if (this.emojiItem == null || !this.emojiItem.equals(emojiItem)) {
                DataLayer.getInstance().cancelTask(loadRequest);
                loadRequest = null;
            }
        }
        this.emojiItem = emojiItem;
        setupView(null, 0);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (likeChangeReceiver != null) {
            LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(likeChangeReceiver);
        }
    }

    boolean initialized = false;
    ImageView gifPlayIcon;
    TextView gifPlayValue;

    /**
     * Loads the preview URL, with the item's hqImageUrl as fallback. The donut is shown only when
     * that URL is not already cached, so cached images appear without a progress flash.
     */
    void loadEmojiImage() {
        loaded = false;
        if (loadRequest != null) {
        }
        String url = AppSettings.getInstance().getPreviewUrl(emojiItem);
        if (!MyImageManage.getInstance().hasCache(url)) {
            progressView.setVisibility(VISIBLE);
            progressView.bringToFront();
            hideTextAndIcon();
        }
        loadRequest = MyImageManage.getInstance().loadImageWithFallback(url, null, emojiItem.hqImageUrl, new MyImageManage.ImageLoadListener() {
            @Override
            public void onLoaded(String url, String imgPath, Drawable drawable) {
                // The view may have been rebound to another item while this load ran, so a result
                // for any URL other than the current item's preview is ignored.
                if (url.equals(AppSettings.getInstance().getPreviewUrl(emojiItem))) {
                    loaded = true;
                    gifView.setImageDrawable(drawable);
                    Animation operatingAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
                    gifView.startAnimation(operatingAnim);
                    if (progressView.getVisibility() == VISIBLE) {
                        progressView.setVisibility(GONE);
                    }
                    // The text and icon were hidden during loading; they come back only if the
                    // item is still on its preview.
                    if (hasExpressText(emojiItem)) {
                        showExpressText();
                    } else {
                        hideTextAndIcon();
                    }
                    loadRequest = null;
                }
            }

            @Override
            public void onFailed2(String url, Exception imgPath, Drawable drawable) {
                if (url.equals(AppSettings.getInstance().getPreviewUrl(emojiItem))) {
                    loaded = false;
                    loadRequest = null;
                    progressView.setVisibility(GONE);
                    // On failure, shows whatever drawable the loader hands over.
                    gifView.setImageDrawable(drawable);
                }
            }

            @Override
            public void onProgress2(String imgPath, float progress) {
                if (imgPath.equals(AppSettings.getInstance().getPreviewUrl(emojiItem))) {
                    // Progress arrives as a fraction; for 0.427 this sets (int) 42.7 = 42, which
                    // truncates instead of rounding.
                    progressView.setProgress((int) (100.0f * progress));
                }
            }
        });
    }

    /**
     * The play icon is always shown; the size label is shown only when AppSettings returns
     * non-empty text.
     */
    private void showExpressText() {
        gifPlayIcon.setVisibility(View.VISIBLE);
        String text = AppSettings.getInstance().getFileSizeText(emojiItem);
        if (!TextUtils.isEmpty(text)) {
            gifPlayValue.setVisibility(View.VISIBLE);
            gifPlayValue.setText(text);
            gifPlayValue.setTextColor(Color.WHITE);
        } else {
            gifPlayValue.setVisibility(View.GONE);
        }
    }

    /**
     * True only for a non-null item whose preview URL is non-empty and which AppSettings reports
     * as a preview of that item.
     */
    private boolean hasExpressText(MyEmojiItem emojiItem) {
        if (emojiItem != null) {
            String url = AppSettings.getInstance().getPreviewUrl(emojiItem);
            if (!TextUtils.isEmpty(url)) {
                boolean isPreview = AppSettings.getInstance().isPreviewOf(emojiItem, url);
                return isPreview;
            }
        }
        return false;
    }

    /**
     * Tolerates being called before the layout is inflated, when both views are still null.
     */
    private void hideTextAndIcon() {
        if (gifPlayIcon != null) {
            gifPlayIcon.setVisibility(View.GONE);
        }

        if (gifPlayValue != null) {
            gifPlayValue.setVisibility(View.GONE);
        }
    }

    /**
     * attrs and defStyle are not read. With no bound item this only clears the image. The first
     * call with an item inflates the layout and wires both click handlers; later calls reuse those
     * views and just reset the image and progress.
     */
    private void setupView(AttributeSet attrs, int defStyle) {
        if (emojiItem == null) {
            if (gifView != null) {
                gifView.setImageDrawable(null);
            }
            return;
        }
        if (!initialized) {
            inflate(getContext(), R.layout.sample_my_emoji_item_select, this);
            gifView = (GifImageView) findViewById(R.id.gifview);
            selectMask = findViewById(R.id.photo_select_mask);
            selectButton = (ImageButton) findViewById(R.id.id_item_select);
            gifView.setClickable(false);
            gifPlayIcon = (ImageView) findViewById(R.id.gifplayid);
            gifPlayValue = (TextView) findViewById(R.id.gifplay_value_id);
            if (hasExpressText(emojiItem)) {
                showExpressText();
            } else {
                hideTextAndIcon();
            }

            if (gifView != null) {
                // Tapping the image does exactly what the select button does.
                gifView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (emojiItem != null) {
                            String url = AppSettings.getInstance().getPreviewUrl(emojiItem);
                            boolean isPreview = AppSettings.getInstance().isPreviewOf(emojiItem, url);
                            // While the preview is showing, the best-quality image is fetched
                            // before the toggle.
                            if (isPreview) {
                                loadEmojiThumbnail();
                            }
                            // Type 0 carries the state from before the toggle; the type 1 call
                            // below carries the state after it.
                            if (emojiItem.getMultiSelectNumsInterface() != null) {
                                boolean isSelected = emojiItem.isSelected();
                                emojiItem.getMultiSelectNumsInterface().onSelectionChanged(isSelected, 0);
                            }
                            if (!emojiItem.isSelected()) {
                                // Only selecting is capped; deselecting always goes ahead. With
                                // maxSelectCount 10 and selectedCount 10, the toast appears, the
                                // item stays unselected and no type 1 call follows.
                                if (selectedCount >= maxSelectCount) {
                                    Toast.makeText(getContext(), "已经超过最大选择个数", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                selectButton.setBackgroundResource(R.drawable.pictures_selected);
                                emojiItem.setSelected(true);
                                selectMask.setVisibility(VISIBLE);
                                selectMask.bringToFront();
                            } else {
                                selectButton.setBackgroundResource(R.drawable.pictures_select);
                                emojiItem.setSelected(false);
                                selectMask.setVisibility(GONE);
                            }
                            if (emojiItem.getMultiSelectNumsInterface() != null) {
                                boolean isSelected = emojiItem.isSelected();
                                emojiItem.getMultiSelectNumsInterface().onSelectionChanged(isSelected, 1);
                            }
                        }
                    }
                });
            }


            // Repeats the image handler line for line, so the two tap targets stay in step only if
            // both are changed together.
            selectButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (emojiItem != null) {
                        String url = AppSettings.getInstance().getPreviewUrl(emojiItem);
                        boolean isPreview = AppSettings.getInstance().isPreviewOf(emojiItem, url);
                        if (isPreview) {
                            loadEmojiThumbnail();
                        }
                        if (emojiItem.getMultiSelectNumsInterface() != null) {
                            boolean isSelected = emojiItem.isSelected();
                            emojiItem.getMultiSelectNumsInterface().onSelectionChanged(isSelected, 0);
                        }
                        if (!emojiItem.isSelected()) {
                            if (selectedCount >= maxSelectCount) {
                                Toast.makeText(getContext(), "已经超过最大选择个数", Toast.LENGTH_LONG).show();
                                return;
                            }
                            selectButton.setBackgroundResource(R.drawable.pictures_selected);
                            emojiItem.setSelected(true);
                            selectMask.setVisibility(VISIBLE);
                            selectMask.bringToFront();
                        } else {
                            selectButton.setBackgroundResource(R.drawable.pictures_select);
                            emojiItem.setSelected(false);
                            selectMask.setVisibility(GONE);
                        }
                        if (emojiItem.getMultiSelectNumsInterface() != null) {
                            boolean isSelected = emojiItem.isSelected();
                            emojiItem.getMultiSelectNumsInterface().onSelectionChanged(isSelected, 1);
                        }
                    }
                }
            });


            // Looked up after the listeners are set; those listeners only touch progressView when
            // tapped, and by then it is assigned.
            progressView = (DonutProgress) findViewById(R.id.progress);
            initialized = true;
        } else {
            gifView.setImageDrawable(null);
            progressView.setProgress(0);
        }
        try {

            if (emojiItem == null) {
                return;
            }
            // Restores the button and mask from the item's flag, since a reused view may still
            // show the previous item's selection.
            if (emojiItem.isSelected()) {
                selectButton.setBackgroundResource(R.drawable.pictures_selected);
                selectMask.setVisibility(VISIBLE);
                selectMask.bringToFront();
            } else {
                selectButton.setBackgroundResource(R.drawable.pictures_select);
                selectMask.setVisibility(GONE);
            }
            // Any exception from here on is printed and swallowed, so one bad item does not abort
            // setup.
            loadEmojiImage();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (emojiItem != null) {
            // Replaced on every bind, so the item reports counts to the view it is currently bound
            // to.
            emojiItem.setLimitPictureNumsFunc(new SelectLimitListener() {
                @Override
                public void onSelectedCountChanged(int selectedCount) {
                    MyEmojiItemViewSelect.this.selectedCount = selectedCount;
                }
            });
        }
    }

    /**
     * Fetches the best image URL instead of the preview. Unlike loadEmojiImage, it leaves loaded
     * unchanged and makes the donut background transparent.
     */
    void loadEmojiThumbnail() {
        String url = AppSettings.getInstance().getBestImageUrl(emojiItem);
        if (!MyImageManage.getInstance().hasCache(url)) {
            progressView.setVisibility(VISIBLE);
            progressView.setBackgroundColor(Color.TRANSPARENT);
            progressView.bringToFront();
            hideTextAndIcon();
        }
        loadRequest = MyImageManage.getInstance().loadImageWithFallback(url, null, emojiItem.hqImageUrl, new MyImageManage.ImageLoadListener() {
            @Override
            public void onLoaded(String url, String imgPath, Drawable drawable) {
                // Matches against the best URL, so a late result that arrives after the item
                // changed is dropped.
                if (url.equals(AppSettings.getInstance().getBestImageUrl(emojiItem))) {
                    gifView.setImageDrawable(drawable);
                    Animation operatingAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
                    gifView.startAnimation(operatingAnim);

                    if (progressView.getVisibility() == VISIBLE) {
                        progressView.setVisibility(GONE);
                    }
                    if (hasExpressText(emojiItem)) {
                        showExpressText();
                    } else {
                        hideTextAndIcon();
                    }
                    loadRequest = null;
                }
            }

            @Override
            public void onFailed2(String url, Exception imgPath, Drawable drawable) {
                if (url.equals(AppSettings.getInstance().getBestImageUrl(emojiItem))) {
                    loadRequest = null;
                    progressView.setVisibility(GONE);
                    gifView.setImageDrawable(drawable);
                }
            }

            @Override
            public void onProgress2(String imgPath, float progress) {

                // Logs every progress tick. It then ignores ticks with an empty path or URL, or a
                // path for another URL, before scaling the same way as loadEmojiImage.
                String url = AppSettings.getInstance().getBestImageUrl(emojiItem);
                Log.e(logTag, "finishrate:" + progress);
                if (TextUtils.isEmpty(imgPath)) {
                    return;
                }
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                if (!url.equals(imgPath)) {
                    return;
                }
                progressView.setProgress((int) (100.0f * progress));
            }
        });
    }
}

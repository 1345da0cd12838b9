/*
 * A list cell that shows one template's image in a GifImageView, with its title beneath. setmEmoji
 * stores the template, cancelling any image request made for a different one, then calls bind.
 * bind inflates the layout the first time a template is set, fills the title and starts loadImage;
 * a null template only clears the image. loadImage requests the image from MyImageManage, and its
 * callbacks update the GIF view only while the reply URL still matches the current template's full
 * image URL. Tapping opens the maker fragment once the image is loaded, and otherwise retries the
 * load with a toast.
 */
package com.sellelix.snapemoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellelix.snapemoji.data.MyEmojiZBTemplate;
import com.sellelix.snapemoji.mode.AppSettings;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.mode.MyImageManage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import layout.MyItemDetailFragment;
import layout.maker.BragMakerFragment;

import pl.droidsonroids.gif.GifImageView;

public class MyCategoryListItemView extends RelativeLayout {
    private final String tag = "MyCategoryListItemView";

    MyEmojiZBTemplate template;
    GifImageView gifView;
    TextView titleView;
    Object loadRequest;
    MyEmojiZBTemplate currentTemplate;
    String categoryName;
    WeakReference<MyItemDetailFragment.ItemEnumerator> listener;
    ArrayList<String> hotExpress = new ArrayList<String>();
    boolean initialized = false;
    /**
     * Set only by a successful load of the current template's full image. It decides whether a tap
     * opens the maker or retries the load.
     */
    boolean imageLoaded;

    private MyCategoryListItemView(Context context) {
        super(context);
        // The template is still null here, so bind does not inflate; the layout is created on the
        // first non-null template.
        bind(null, 0, null);
    }

    public MyCategoryListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bind(attrs, 0, null);
    }

    public MyCategoryListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        bind(attrs, defStyleAttr, null);
    }

    public void setEmojiHotExpress(List<String> express) {
        // Keeps its own copy, so later changes to the caller's list do not reach it. A null
        // argument leaves the list empty.
        hotExpress.clear();
        if (express != null) {
            hotExpress.addAll(express);
        }
    }

    public void setmEmoji(MyEmojiZBTemplate template, String emojiExpress, MyEmojiZBTemplate current) {
        currentTemplate = current;
        // A pending load is cancelled only when the template actually changes, so rebinding an
        // equal template does not cancel it.
        if (loadRequest != null && (this.template == null || !this.template.equals(template))) {
            DataLayer.getInstance().cancelTask(loadRequest);
            loadRequest = null;
        }
        this.template = template;
        bind(null, 0, emojiExpress);
    }

    public static MyCategoryListItemView create(Context contect, String category) {
        MyCategoryListItemView v = new MyCategoryListItemView(contect);
        v.categoryName = category;
        return v;
    }

    public void setItemEnumerator(MyItemDetailFragment.ItemEnumerator enumerator) {
        listener = new WeakReference<MyItemDetailFragment.ItemEnumerator>(enumerator);
    }

    void loadImage(boolean needPreview) {
        // Cleared first, so a tap during loading retries instead of opening the maker. needPreview
        // picks the preview URL over the full image URL.
        imageLoaded = false;
        String url = needPreview
                ? AppSettings.getInstance().getTemplatePreviewUrl(this.template) :
                AppSettings.getInstance().getTemplateImageUrl(this.template);
        loadRequest = MyImageManage.getInstance().loadImageStrict(
                url,
                null, this.template.imageUrl,
                new MyImageManage.ImageLoadListener() {
                    @Override
                    public void onLoaded(String url, String cacheKey, Drawable drawable) {
                        // Only a reply for the current template's full image URL is applied.
                        // Replies for an earlier template, or for a preview URL, are ignored.
                        if (url.equals(AppSettings.getInstance().getTemplateImageUrl(template))) {
                            imageLoaded = true;
                            gifView.setImageDrawable(drawable);
                            final Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
                            gifView.startAnimation(animation);
                            loadRequest = null;
                        }
                    }

                    @Override
                    public void onFailed2(String url, Exception ex, Drawable drawable) {
                        // On failure the drawable supplied by the loader is shown, and imageLoaded
                        // stays false, so the next tap retries the load.
                        if (url.equals(AppSettings.getInstance().getTemplateImageUrl(template))) {
                            imageLoaded = false;
                            loadRequest = null;
                            gifView.setImageDrawable(drawable);
                        }
                    }

                    @Override
                    public void onProgress2(String url, float progress) {
                        // Only logs the progress; nothing on screen changes.
                        String previewUrl = AppSettings.getInstance().getTemplatePreviewUrl(template);
                        Log.e(tag, "finishrate:" + progress);
                        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(previewUrl)) {
                        }
                    }
                });
    }

    private void bind(AttributeSet attrs, int defStyle, String emojiResult) {
        if (this.template == null) {
            if (this.gifView != null) {
                this.gifView.setImageDrawable(null);
            }
        } else {
            // Inflation and the click listener are set up once. bringToFront keeps the GIF above
            // its siblings in the layout.
            if (this.initialized == false) {
                inflate(getContext(), R.layout.category_list_item_view, this);
                this.gifView = (GifImageView) findViewById(R.id.gifview);
                this.gifView.bringToFront();
                titleView = (TextView) findViewById(R.id.title);
                if (this.gifView != null) {
                    this.gifView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final String url = AppSettings.getInstance().getTemplateImageUrl(template);
                            AppSettings.getInstance().isTemplatePreview(template, url);
                            Log.d(tag, "onClick: click on gif view");
                            // Before the image has loaded, a tap restarts the full-image load and
                            // shows a retry toast. After it has loaded, the tap opens the maker
                            // for this template.
                            if (!imageLoaded) {
                                loadImage(false);
                                Toast.makeText(getContext(), R.string.retry_load, Toast.LENGTH_SHORT).show();
                            } else {
                                BragMakerFragment.showFragment(template);
                            }
                        }
                    });
                }
                this.initialized = true;
            } else {
                // On reuse, the previous image is cleared before the new load so it does not show
                // under the new title.
                this.gifView.setImageDrawable(null);
            }
            titleView.setText(template.title);
            // Exceptions from starting the load are printed rather than breaking the bind.
            try {
                if (template != null) {
                    loadImage(false);

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

}

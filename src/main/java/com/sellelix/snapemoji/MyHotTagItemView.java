/*
 * Shows one hot tag as a circular image with a caption, and starts a search for the tag's name
 * when either is tapped. createWithTag inflates the layout and binds a tag through setTag, which
 * finds the child views and picks an image source: a placeholder when the URL is empty, a network
 * load with a donut progress ring for http URLs, or a background decode of a local file. Each
 * asynchronous result is applied only if the view still holds a tag with the same name, so a view
 * rebound to another tag keeps its newest image. startSearch sends the query to the widget's
 * search screen or the main search screen, depending on which activity is on top.
 */
package com.sellelix.snapemoji;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.sellelix.snapemoji.appwidget.AppWidgetActivity;
import com.sellelix.snapemoji.data.MyFeatureResourceTag;
import com.sellelix.snapemoji.mode.AppSettings;
import com.sellelix.snapemoji.mode.MyImageManage;
import com.sellelix.snapemoji.mode.Statistics;
import com.sellelix.snapemoji.utils.CircularImage;
import com.sellelix.snapemoji.utils.RunningActivityHelper;
import com.sellelix.snapemoji.utils.FileUtils;
import com.sellelix.snapemoji.utils.ThreadUtils;
import com.sellelix.snapemoji.utils.UrlUtils;

import junit.framework.Assert;

import layout.MySearchResultFragment;
import layout.appwidget.AppWidgetSearchResultFragment;

public class MyHotTagItemView extends RelativeLayout {

    /**
     * Tag currently bound; the asynchronous callbacks compare its name against the name captured
     * when their load started.
     */
    MyFeatureResourceTag tag;
    CircularImage imageView;
    DonutProgress progressView;
    TextView tagTextView;

    private int tintColor = Color.RED;
    private float fraction = 0;

    final String TAG = "HotTagItemView";
    boolean isLoaded = false;


    /**
     * When the view is built by inflation, its children are not attached yet, so initViews finds
     * nothing here; setTag repeats the lookup once the layout is complete.
     */
    public MyHotTagItemView(Context context) {
        super(context);
        initViews(null, 0);
    }

    public MyHotTagItemView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews(attributeSet, 0);
    }

    public MyHotTagItemView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        initViews(attributeSet, defStyle);
    }

    /**
     * The inflated root must be a MyHotTagItemView for the cast to hold. Because tag's static type
     * is MyFeatureResourceTag, this call resolves to the overload below rather than
     * View.setTag(Object).
     */
    public static MyHotTagItemView createWithTag(Context context, MyFeatureResourceTag tag) {
        MyHotTagItemView view = (MyHotTagItemView) View.inflate(context, R.layout.sample_my_hot_tag_item_view, null);
        view.setTag(tag);
        return view;
    }

    /**
     * Binds a tag and starts loading its image. Any exception, including one from a null tag, is
     * logged and swallowed, which can leave the view only partly bound.
     */
    public void setTag(MyFeatureResourceTag tag) {
        try {
            this.tag = tag;
            // Finds the children again and attaches the click listeners, since the constructor ran
            // before the children existed.
            initViews(null, 0);

            final String tagName = tag.tagName;
            final String imageUrl = tag.imageUrl;
            // A null or empty URL, for example "", selects the placeholder branch.
            boolean emptyImage = ((null == imageUrl) || imageUrl.length() < 1);

            tagTextView.setText(tagName);
            if (emptyImage) {
                progressView.setVisibility(GONE);

                MyImageManage.getInstance().loadFailedPlaceholder(new MyImageManage.ImageLoadListener() {
                    @Override
                    public void onLoaded(String s, String mimeType, Drawable drawable) {
                        imageView.setImageDrawable(drawable);
                    }

                    @Override
                    public void onProgress2(String s, float v) {

                    }

                    @Override
                    public void onFailed2(String s, Exception e, Drawable drawable) {
                        imageView.setImageDrawable(drawable);
                    }
                });

            } else if (UrlUtils.isHttpUrl(imageUrl)) {
                boolean haveCache = MyImageManage.getInstance().hasCache(imageUrl);
                // The ring is shown only when the image is not already cached and must be fetched.
                if (!haveCache) {
                    progressView.setVisibility(VISIBLE);
                    progressView.bringToFront();
                }
                MyImageManage.getInstance().loadImageWithFallback(imageUrl, null, imageUrl, new MyImageManage.ImageLoadListener() {
                    @Override
                    public void onLoaded(String s, String mimeType, Drawable drawable) {
                        progressView.setVisibility(GONE);
                        Assert.assertTrue(ThreadUtils.isMainThread());
                        // Drops the result if setTag has since bound a tag with a different name,
                        // so a slow load cannot overwrite a newer image.
                        if (MyHotTagItemView.this.tag != null && MyHotTagItemView.this.tag.tagName != null &&
                                MyHotTagItemView.this.tag.tagName.equals(tagName)) {
                            imageView.setImageDrawable(drawable);
                        }
                    }


                    @Override
                    public void onProgress2(String s, float v) {
                        if (MyHotTagItemView.this.tag != null && MyHotTagItemView.this.tag.tagName != null &&
                                MyHotTagItemView.this.tag.tagName.equals(tagName)) {
                            // The listener reports a fraction; for example, 0.456 becomes 45 after
                            // truncation.
                            progressView.setProgress((int) (v * 100));
                        }
                    }

                    @Override
                    public void onFailed2(String s, Exception e, Drawable drawable) {
                        progressView.setVisibility(GONE);
                        Assert.assertTrue(ThreadUtils.isMainThread());
                        if (MyHotTagItemView.this.tag != null && MyHotTagItemView.this.tag.tagName != null &&
                                MyHotTagItemView.this.tag.tagName.equals(tagName)) {
                            imageView.setImageDrawable(drawable);
                        }
                    }
                });
            } else {
                progressView.setVisibility(GONE);
                // Lower-casing lets an upper-case GIF extension take the animated path as well.
                final String extension = FileUtils.getFileExtension(imageUrl).toLowerCase();
                // Captured on the main thread so that the check after decoding compares against
                // the tag that started this load.
                final String currentTagName = this.tag.tagName;
                // The local file is decoded on the IO pool, and the view is touched only after
                // posting back to the main thread.
                ThreadUtils.getIoPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final Drawable drawable;
                            if (extension.equals("gif")) {
                                drawable = new pl.droidsonroids.gif.GifDrawable(imageUrl, "gif");
                            } else {
                                drawable = Drawable.createFromPath(imageUrl);
                            }
                            ThreadUtils.runOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (MyHotTagItemView.this.tag != null && currentTagName != null &&
                                            currentTagName.equals(MyHotTagItemView.this.tag.tagName)) {
                                        imageView.setImageDrawable(drawable);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            Log.e("HotTagItemView", "run: setTag", e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.e("HotTagItemView", "onCreateView:", e);
        }
    }


    /**
     * Only logs when the tag is missing or has an empty name.
     */
    private void startSearch() {
        if (tag != null && tag.tagName != null && tag.tagName.length() >= 1) {
            try {
                // The top activity's class name decides the destination; an empty name ends the
                // search without doing anything.
                String activity = new RunningActivityHelper().getTopActivityClassName(getContext());
                if (!TextUtils.isEmpty(activity)) {
                    if (activity.equals("com.sellelix.snapemoji.appwidget.AppWidgetActivity")) {
                        // Searches only while the widget activity instance exists. The returned
                        // fragment may be null, in which case the query is not set on it.
                        if (AppWidgetActivity.getInstance() != null) {
                            String keyword = tag.tagName;
                            AppWidgetSearchResultFragment f = AppWidgetSearchResultFragment.showSearch(
                                    keyword, true, AppSettings.getInstance().getConfigValue("prevthirdpacket"));
                            if (f != null) {
                                f.setQuery(keyword);
                            }
                        }
                    } else {
                        // The main search opens only while a MainActivity instance exists.
                        if (MainActivity.getInstance() != null) {
                            MySearchResultFragment.openSearch(tag.tagName, true, getContext());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("HotTagItemView", "startSearch failed.");
            }
        } else {
            Log.e("HotTagItemView", "onClick: tag is null");
        }
    }

    /**
     * attr and defStyle are not read. The null checks cover calls made before the layout's
     * children exist. Both the caption and the image report a statistic and then call startSearch.
     */
    private void initViews(AttributeSet attr, int defStyle) {
        tagTextView = (TextView) findViewById(R.id.textView);
        if (tagTextView != null) {
            tagTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Statistics.getInstance().reportActionCount("点击最近搜索文字", "悬浮窗");
                    startSearch();
                }
            });
        }

        imageView = (CircularImage) findViewById(R.id.gifview);
        progressView = (DonutProgress) findViewById(R.id.progress);
        if (imageView != null) {
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Statistics.getInstance().reportActionCount("点击最近搜索图片", "悬浮窗");
                    startSearch();
                }
            });
        }
    }
}

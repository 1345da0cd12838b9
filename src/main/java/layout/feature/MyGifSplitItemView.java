/*
 * Shows one GIF loaded from a URL in a view inflated from a layout, and closes the current back
 * stack entry when the image is tapped. create inflates the layout, stores the URL and calls
 * loadImage. loadImage cancels any earlier request, clears the old drawable and starts a
 * fallback-aware load. The load's callbacks fill the child GifImageView and update loaded and
 * pendingRequest.
 */
package layout.feature;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.mode.MyImageManage;
import com.sellelix.snapemoji.mode.Statistics;

import pl.droidsonroids.gif.GifImageView;

public class MyGifSplitItemView extends GifImageView {
    GifImageView imageView;
    String imageUrl;
    /**
     * Set to true only by a successful load and back to false by a failed one.
     */
    boolean loaded = false;
    /**
     * Handle returned by loadImageWithFallback, kept so a later loadImage can cancel it; it goes
     * back to null once either callback runs.
     */
    Object pendingRequest;
    public MyGifSplitItemView(Context context) {
        super(context);
    }

    public MyGifSplitItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyGifSplitItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static MyGifSplitItemView create(Context context, String url) {
        // The cast requires the layout's root to be a MyGifSplitItemView. imageUrl must be set
        // before loadImage runs, because the load reads it.
        MyGifSplitItemView view = (MyGifSplitItemView)View.inflate(context, R.layout.gif_split_item_view, null);
        view.imageUrl = url;
        view.loadImage();
        return view;
    }

    private void loadImage() {
        // The image goes to this child view, not to the outer view itself.
        imageView = (GifImageView) this.findViewById(R.id.gifview);
        try {
            // Cancels an unfinished earlier load so its callback cannot overwrite the new image.
            if(pendingRequest != null) {
                DataLayer.getInstance().cancelTask(pendingRequest);
                pendingRequest = null;
            }
            imageView.setImageDrawable(null);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap reports the exit and pops the back stack immediately; any exception
                    // from the pop is ignored.
                    Statistics.getInstance().reportActionCount("详情页点击图片退出","DetailPage_Feature");
                    MainActivity activity = MainActivity.getInstance();
                    if(activity != null) {
                        try {
                            activity.getSupportFragmentManager().popBackStackImmediate();
                        }catch (Exception e) {

                        }
                    }
                }
            });
            pendingRequest = MyImageManage.getInstance().loadImageWithFallback(imageUrl, null,null, new MyImageManage.ImageLoadListener() {
                @Override
                public void onLoaded(String resourceUrl, String content, Drawable image) {
                    loaded = true;
                    imageView.setImageDrawable(image);
                    pendingRequest = null;
                }

                @Override
                public void onFailed2(String resourceUrl, Exception e, Drawable image) {
                    loaded = false;
                    pendingRequest = null;
                    // On failure the drawable handed over by the loader is shown in place of the
                    // GIF.
                    imageView.setImageDrawable(image);
                }

                @Override
                public void onProgress2(String resourceUrl, float progress) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

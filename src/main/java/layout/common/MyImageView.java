/*
 * Wraps a GifImageView with a donut progress ring, a play icon and a size label. It shows either
 * an image loaded from a URL through MyImageManage or a drawable handed in directly. setImageUrl
 * records the main and fallback URLs and sets useUrl to pick which one loadImage fetches. Taps on
 * the image then switch to the main URL, retry after a failure, or reach the caller's click
 * listener once the image is loaded. Load callbacks are checked against the URL that was current
 * when the load began, so results from a replaced request are dropped.
 */
package layout.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.mode.AppSettings;
import com.sellelix.snapemoji.mode.MyImageManage;

import pl.droidsonroids.gif.GifImageView;

/*
A thin layer sit on top of GifView for cached download (over progress) and local gif (without progress)
*/
public class MyImageView extends FrameLayout {
    boolean inflated;
    ImageView gifPlayIcon;
    TextView gifPlayValue;
    /**
     * Handle returned by MyImageManage for the current request; it is null once a load finishes,
     * fails, or a drawable is set.
     */
    Object loadToken;
    /**
     * True after a successful load or a set drawable; a tap on an image that is not loaded retries
     * instead of reaching imageClickListener.
     */
    boolean loaded;
    boolean drawableSet = false; //whether this control is forced to receive drawable

    MyImageManage.ImageLoadListener loaderNotify;
    /**
     * True when loadImage should fetch imageUrl, false when it should fetch fallbackUrl.
     */
    boolean useUrl;
    String imageUrl; //current image
    String fallbackUrl;
    boolean useCache;
    int size;

    View.OnClickListener imageClickListener;
    public void setImageClickListener(View.OnClickListener imageClickListener) {
        this.imageClickListener = imageClickListener;
    }

    DonutProgress progress;
    GifImageView gifView;
    final String logTag = "MyImageView";

    GifImageView getGifView() { return gifView;}

    public MyImageView(Context context) {
        super(context);
        initViews(null, 0, null);
    }

    public MyImageView(Context context, AttributeSet xmlAttrs) {
        super(context, xmlAttrs);
        initViews(xmlAttrs, 0, null);
    }

    public MyImageView(Context context, AttributeSet xmlAttrs, int defStyle)
    {
        super(context, xmlAttrs, defStyle);
        initViews(xmlAttrs, defStyle, null);
    }

    /**
     * Marks the view as showing a forced drawable, so taps are ignored until setImageUrl is called
     * again.
     */
    public void setImageDrawable(Drawable d) {
        drawableSet = true;
        if (gifPlayIcon != null){
            gifPlayIcon.setVisibility(GONE);
        }
        if (gifPlayValue != null) {
            gifPlayValue.setVisibility(GONE);
        }
        if (d != null) {
            int width = d.getBounds().width();
        }
        showDrawable(d);
    }

    /*
    setImageUrl(null) will clear image
    */
    public void setImageUrl(String imgUrl, String fallbackurl, boolean useCache, int size) {
        drawableSet = false;
        // State is reset only when the URL changes. Calling again with the same URL keeps useUrl,
        // so an image the user already switched to its main URL stays on it.
        if (imageUrl == null || !imageUrl.equals(imgUrl)) {
            this.imageUrl = imgUrl;
            this.fallbackUrl = fallbackurl;
            this.useCache = useCache;
            this.size = size;

            if (useCache) {
                // With caching on, a URL for which needsDownload reports true starts on the
                // fallback address and fetches the main URL only after a tap.
                if (AppSettings.getInstance().needsDownload(imgUrl, fallbackurl, size))
                    useUrl = false;
                else
                    useUrl = true;
            }
            else{
                useUrl = true;
            }
        }
        // A null URL only clears the displayed image; no load is started.
        if (imageUrl == null) {
            if (gifView != null)
                gifView.setImageDrawable(null);
        }
        else {
            gifView.setImageDrawable(null); //clear old
            progress.setVisibility(VISIBLE);
            // The same needsDownload check picks the path: true shows the play icon and size label
            // while loading, false hides them and loads directly.
            if (isCached())
                showGifLabel();
            else
                reloadImage();
            progress.setProgress(0);
        }
    }

    private void initViews(AttributeSet attrs, int defStyle, String logDesc){
        // Returns early so the layout is never inflated twice into this view.
        if (inflated){
            return;
        }
        inflate(getContext(), R.layout.layout_imageview, this);
        gifView = (GifImageView) findViewById(R.id.gifview);
        gifPlayIcon = (ImageView) findViewById(R.id.gifplayid);
        gifPlayValue = (TextView) findViewById(R.id.gifplay_value_id);

        if (gifView != null){
            gifView.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(logTag, "onClick: click on gif view");
                        // Taps are checked in order. A forced drawable ignores them. The fallback
                        // switches to the full image. A failed load clears and retries. Only a loaded image
                        // passes the tap to imageClickListener.
                        if (drawableSet)
                            return;
                        if (!useUrl) {
                            useUrl = true;
                            reloadImage();
                        }
                        else if (!loaded) {
                            gifView.setImageDrawable(null);
                            reloadImage();
                            Toast.makeText(getContext(), R.string.retry_load, Toast.LENGTH_SHORT).show();
                        }
                        else{
                            if (imageClickListener != null)
                                imageClickListener.onClick(v);
                        }
                    }
                }
            );
        }
        progress = (DonutProgress) findViewById(R.id.progress);
        inflated = true;
    }

    private void reloadImage(){
        if (gifPlayIcon != null){
            gifPlayIcon.setVisibility(GONE);
        }
        if (gifPlayValue != null) {
            gifPlayValue.setVisibility(GONE);
        }
        loadImage();
    }

    /**
     * Unlike reloadImage, this keeps the play icon visible while the load runs.
     */
    private void showGifLabel(){
        gifPlayIcon.setVisibility(VISIBLE);
        String displaytext = AppSettings.formatSize(this.size);
        // An empty result from formatSize hides the label and leaves only the icon showing.
        if (!TextUtils.isEmpty(displaytext)) {
            gifPlayValue.setVisibility(VISIBLE);
            gifPlayValue.setText(displaytext);
            gifPlayValue.setTextColor(Color.WHITE);
        }
        else
            gifPlayValue.setVisibility(GONE);
        loadImage();
    }

    /**
     * Returns the needsDownload result for the current URL pair and size; setImageUrl uses it to
     * choose between showGifLabel and reloadImage.
     */
    private boolean isCached(){
        return AppSettings.getInstance().needsDownload(imageUrl, fallbackUrl, size);
    }

    public void setImageLoaderNotify(MyImageManage.ImageLoadListener listener) { this.loaderNotify = listener;}

    void showDrawable(Drawable drawable){
        // A pending request is handed back to MyImageManage through removeFromCache before the
        // drawable is shown.
        if (loadToken != null){
            MyImageManage.getInstance().removeFromCache(loadToken);
            loadToken = null;
        }
        loaded = true;
        gifView.setImageDrawable(drawable);
        Animation anim = AnimationUtils.loadAnimation(MyImageView.this.getContext(), R.anim.fadein);
        gifView.startAnimation(anim);
        if (progress.getVisibility() == VISIBLE) {
            progress.setVisibility(GONE);
        }
        loadToken = null;
        // The listener gets null URLs because this drawable did not come from a download.
        if (loaderNotify != null)
            loaderNotify.onLoaded(null, null, drawable);
    }

    void loadImage() {
        // Each callback compares this captured value with imageUrl and drops results from a
        // request the view has moved past. For example, if setImageUrl switched from A to B,
        // callbacks for A change nothing.
        final String currentUrl = this.imageUrl;
        String downloadUrl;
        if (useUrl)
            downloadUrl = imageUrl;
        else
            downloadUrl = fallbackUrl;
        // A previous request is removed from the manager before the new token replaces it.
        if (loadToken != null){ //either loaded already, or loading
            MyImageManage.getInstance().removeFromCache(loadToken);
        }

        // The address requested is whichever of imageUrl and fallbackUrl useUrl selects.
        loadToken = MyImageManage.getInstance().loadImageWithFallback(downloadUrl, null, downloadUrl,
                new MyImageManage.ImageLoadListener() {
                    @Override
                    public void onLoaded(String imgUrl, String fallbackUrl, Drawable drawable) {
                        if (currentUrl.equals(MyImageView.this.imageUrl)) {
                            loaded = true;
                            gifView.setImageDrawable(drawable);
                            Animation anim = AnimationUtils.loadAnimation(MyImageView.this.getContext(), R.anim.fadein);
                            gifView.startAnimation(anim);
                            if (progress.getVisibility() == VISIBLE) {
                                progress.setVisibility(GONE);
                            }
                            loadToken = null;
                            if (loaderNotify != null)
                                loaderNotify.onLoaded(imgUrl, fallbackUrl, drawable);
                        }
                    }

                    @Override
                    public void onFailed2(String imageUrl, Exception ex, Drawable drawable) {
                        if (currentUrl.equals(MyImageView.this.imageUrl)) {
                            // Leaving loaded false makes the next tap clear the view and retry,
                            // while the drawable the manager supplied is shown in the meantime.
                            loaded = false;
                            loadToken = null;
                            progress.setVisibility(GONE);
                            gifView.setImageDrawable(drawable);
                            if (loaderNotify != null)
                                loaderNotify.onFailed2(imageUrl, ex, drawable);
                        }
                    }

                    @Override
                    public void onProgress2(String imgUrl, float progressValue) {
                        if(currentUrl.equals(MyImageView.this.imageUrl)) {
                            // The value is scaled by 100 and truncated, so 0.375 becomes 37 for
                            // the ring and for the listener.
                            int percent = (int) (progressValue * 100);
                            progress.setProgress(percent);
                            if (loaderNotify != null)
                                loaderNotify.onProgress2(imgUrl, percent);
                        }
                    }
                }
        );
    }
}

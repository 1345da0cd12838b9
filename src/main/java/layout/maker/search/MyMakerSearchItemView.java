/*
 * Shows one emoji's preview image in a list cell and loads it from its URL. setmEmoji cancels the
 * image request in flight when a different emoji arrives, then calls bind. bind inflates the
 * layout and wires the click handler only once, clears any old image, and starts loadImage. Load
 * results are applied only when their URL matches the current emoji's preview URL. A tap retries
 * the load if the image is not shown yet, and otherwise opens the preview URL through
 * MakerImageSearchFragment.openResult.
 */
package layout.maker.search;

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

import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.data.MyEmojiItem;
import com.sellelix.snapemoji.mode.AppSettings;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.mode.MyImageManage;

import java.lang.ref.WeakReference;

import layout.MyItemDetailFragment;

import pl.droidsonroids.gif.GifImageView;

public class MyMakerSearchItemView extends RelativeLayout {
    MyEmojiItem emoji;
    GifImageView gifView;
    TextView titleView;
    String category;
    private final String logTag = "MyCategoryListItemView";
    /**
     * Held weakly, so the cell does not keep the enumerator alive.
     */
    WeakReference<MyItemDetailFragment.ItemEnumerator> itemEnumeratorRef;

    /**
     * Handle of the image request in flight, kept so it can be canceled; null once the request
     * finishes or fails.
     */
    Object pendingImageRequest;
    /**
     * True only after the preview image has been displayed; the click handler uses it to choose
     * between retrying and opening.
     */
    boolean imageLoaded;

    /**
     * Makes bind inflate the layout and attach the click listener only once per view.
     */
    boolean initialized = false;

    /**
     * Used by create; with no emoji set, bind does nothing here, so the layout is inflated on the
     * first setmEmoji.
     */
    private MyMakerSearchItemView(Context context) {
        super(context);
        bind();
    }

    public MyMakerSearchItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bind();
    }

    public MyMakerSearchItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        bind();
    }

    public void setmEmoji(MyEmojiItem emoji) {
        if (pendingImageRequest != null){
            // Cancels only when the emoji actually changes, so that a late result for the old
            // emoji is not drawn into a reused cell.
            if (this.emoji == null || !this.emoji.equals(emoji)){
                DataLayer.getInstance().cancelTask(pendingImageRequest);
                pendingImageRequest = null;
            }
        }
        this.emoji = emoji;
        bind();
    }

    public static MyMakerSearchItemView create(Context context, String category){
        MyMakerSearchItemView view = new MyMakerSearchItemView(context);
        view.category = category;
        return view;
    }

    public void setItemEnumerator(MyItemDetailFragment.ItemEnumerator enumerator){
        this.itemEnumeratorRef = new WeakReference<MyItemDetailFragment.ItemEnumerator>(enumerator);
    }

    void loadImage(boolean fromCache) {
        imageLoaded = false;
        // True selects the best-quality URL and false the preview URL; every call in this view
        // passes false.
        String url = fromCache?
                AppSettings.getInstance().getBestImageUrl(emoji):
                AppSettings.getInstance().getPreviewUrl(emoji);
        pendingImageRequest = MyImageManage.getInstance().loadImageStrict(url, null, emoji.hqImageUrl, new MyImageManage.ImageLoadListener(){
            @Override
            public void onLoaded(String url, String filePath, final Drawable result) {
                // Results are applied only for the current emoji's preview URL, which drops
                // results that arrive after the cell has moved on to another emoji.
                if (url.equals(AppSettings.getInstance().getPreviewUrl(emoji))){
                    imageLoaded = true;
                    gifView.setImageDrawable(result);
                    Animation animationFadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
                    gifView.startAnimation(animationFadeIn);
                    pendingImageRequest = null;
                }
            }

            @Override
            public void onFailed2(String url, Exception ex, final Drawable placeholder) {
                // A failure shows the placeholder and leaves imageLoaded false, so the next tap
                // retries the load.
                if (url.equals(AppSettings.getInstance().getPreviewUrl(emoji))){
                    imageLoaded = false;
                    pendingImageRequest = null;
                    gifView.setImageDrawable(placeholder);
                }
            }

            @Override
            public void onProgress2(String key, float rate) {
                // Progress is only logged; the image is not changed here.
                String bestImageUrl = AppSettings.getInstance().getBestImageUrl(emoji);
                Log.e(logTag, "finishrate:" + rate);
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(bestImageUrl)){
                }
            }
        });
    }

    private void bind() {
        // A null emoji just clears any image shown; the layout is not inflated for it.
        if (emoji == null){
            if (gifView != null){
                gifView.setImageDrawable(null);
            }
        }
        else {
            if (!initialized){
                inflate(getContext(), R.layout.category_list_item_view, this);
                this.gifView = (GifImageView) findViewById(R.id.gifview);
                gifView.bringToFront();
                this.titleView = (TextView)findViewById(R.id.title);
                titleView.setVisibility(View.GONE);
                if (this.gifView != null){
                    this.gifView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String url = AppSettings.getInstance().getPreviewUrl(emoji);

                            AppSettings.getInstance().isPreviewOf(emoji,url);

                            Log.d("MyCategoryListItemView", "onClick: click on gif view");
                            // Until the preview is shown, a tap reloads it and tells the user a
                            // retry is under way.
                            if (!imageLoaded){
                                loadImage(false);
                                Toast.makeText(getContext(), R.string.retry_load, Toast.LENGTH_SHORT).show();
                            }
                            else {
                                MakerImageSearchFragment.openResult(url,"BG");
                            }
                        }
                    });
                }
                initialized = true;
            }
            else {
                // A reused cell clears its previous image so the old emoji is not visible while
                // the new one loads.
                gifView.setImageDrawable(null);
            }

            try{
                if (emoji != null)
                    loadImage(false);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

}

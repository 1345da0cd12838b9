/*
 * Stand-in for pl.droidsonroids.gif.GifImageView of android-gif-drawable: an ImageView that shows
 * GifDrawables (they animate themselves). getMyDrawable() is from the app's modified fork.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The frame decoder of the GifDrawable shown, or null when another kind of drawable (or none)
     * is shown.
     */
    public GifDecoder getMyDrawable() {
        Drawable drawable = getDrawable();
        return drawable instanceof GifDrawable ? ((GifDrawable) drawable).getDecoder() : null;
    }
}

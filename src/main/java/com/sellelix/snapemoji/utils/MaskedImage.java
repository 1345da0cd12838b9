package com.sellelix.snapemoji.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * This class is the implementation {@link android.widget.ImageView} holding the selected image
 and children must override {@link #createMaskBitmap()} to create the {@link android.graphics.Bitmap}
 to create the shape on the image.
 */
public abstract class MaskedImage extends ImageView {

    /**
     * DST_IN keeps the drawn image only where the mask is opaque, scaled by the mask's alpha.
     */
    private static final Xfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);

    private Bitmap maskBitmap;
    private Paint maskPaint;

    public MaskedImage(final Context context) {
        super(context);
    }

    public MaskedImage(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public MaskedImage(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Replaces ImageView drawing entirely; with no drawable nothing is drawn.
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        final Drawable drawable = getDrawable();

        if (drawable == null) {
            return;
        }

        try {

            if (maskPaint == null) {
                maskPaint = new Paint();
                maskPaint.setFilterBitmap(false);
                maskPaint.setXfermode(xfermode);
            }

            // A separate layer lets the mask cut only the image, not what is already on the canvas
            // beneath.
            int sc = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.MATRIX_SAVE_FLAG
                    | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                    | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                    | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
            try {

                // The drawable is stretched to fill the view.
                drawable.setBounds(0, 0, getWidth(), getHeight());
                drawable.draw(canvas);

                // Made once and reused; rebuilt only when missing or recycled, not when the size
                // changes.
                if (maskBitmap == null || maskBitmap.isRecycled()) {
                    maskBitmap = createMaskBitmap();
                }

                canvas.drawBitmap(maskBitmap, 0, 0, maskPaint);

            } finally {
                canvas.restoreToCount(sc);
            }

        } catch (Exception e) {
            // Any drawing failure is swallowed, and the image is not drawn in that frame.
            System.out.println("localStringBuilder==" + "Attempting to draw with recycled bitmap. View ID = ");
        }
    }

    /**
     * Called when no usable mask exists to create the {@link android.graphics.Bitmap} that determines
     the shape on the sized image.<br/>
     * It is created with {@link Bitmap.Config#ARGB_8888} and size {@link #getWidth()}
     * and {@link #getHeight()} of the current view.
     *
     * @return the {@link android.graphics.Bitmap} delimiting the shape of the current view.
     */
    public abstract Bitmap createMaskBitmap();

}

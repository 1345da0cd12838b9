/*
 * Gives MaskedImage an oval mask the size of the view, so the displayed image is clipped to a
 * circle, or to an ellipse when width and height differ.
 */
package com.sellelix.snapemoji.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * This class is the implementation of {@link android.widget.ImageView} displaying the selected image
 as a circle instead of a square.
 */
public class CircularImage extends MaskedImage {

    public CircularImage(final Context context) {
        super(context);
    }

    public CircularImage(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularImage(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public Bitmap createMaskBitmap() {
        // Under MaskedImage's DST_IN mode only pixels covered by this oval keep the image and the
        // corners become transparent. Only the paint's full alpha matters, and the stroke width
        // has no effect because the paint keeps its default fill style.
        final Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xff0000ff);//设置颜色
        paint.setStrokeWidth(20);//线的宽度
        float left = getWidth();
        float top = getHeight();
        RectF rect = new RectF(0, 0, left, top);
        canvas.drawOval(rect, paint);
        return bitmap;
    }
}

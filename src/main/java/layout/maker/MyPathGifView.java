/*
 * Shows a GIF clipped to a rounded rectangle, with a white outline drawn on top, and lets a pinch
 * gesture change the image scale. Each touch first goes to the scale detector, which updates and
 * clamps the scale. The image matrix is then rebuilt from scale, rotation and translation and
 * applied to the view.
 */
package layout.maker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import pl.droidsonroids.gif.GifImageView;

public class MyPathGifView extends GifImageView implements View.OnTouchListener {

    /**
     * Corner radius in pixels, used for both axes of the rounded clip.
     */
    int cornerRadius=100;
    Paint strokePaint=new Paint();

    public MyPathGifView(Context context) {
        super(context);
    }

    /**
     * Only this constructor sets up the outline paint, the scale detector and the touch listener;
     * the one-argument constructor leaves them at their defaults.
     */
    public MyPathGifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(5);
        strokePaint.setColor(Color.WHITE);

        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        setOnTouchListener(this);
    }
    @Override
    protected void onDraw(Canvas canvas) {

        // The path is rebuilt from the current clip bounds on each frame. Clipping before
        // super.onDraw rounds off the GIF frame, and the outline is stroked afterwards so it sits
        // on top.
        Path path = new Path();
        path.addRoundRect(new RectF(canvas.getClipBounds()), cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.clipPath(path);

        super.onDraw(canvas);

        canvas.drawPath(path, strokePaint);
    }

    private Matrix imageMatrix = new Matrix();
    private ScaleGestureDetector scaleDetector;

    /**
     * Starting scale; ScaleListener keeps it between 0.1 and 10.
     */
    private float scale = 0.4f;
    private float rotation = 0f;
    private float translateX = 0f;
    private float translateY = 0f;
    private int alpha=255;

    private int height;
    private int width;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector runs first so the matrix below uses the scale from this event.
        scaleDetector.onTouchEvent(event);

        // Center of the scaled image. For width 200, height 100 and scale 0.5, this is (50, 25).
        float px = width * scale / 2f;
        float py = height * scale / 2f;

        // Scale first, then rotate about the scaled center, then translate by (translateX − px,
        // translateY − py) so that center lands at (translateX, translateY).
        imageMatrix.reset();
        imageMatrix.postScale(scale, scale);
        imageMatrix.postRotate(rotation, px, py);
        imageMatrix.postTranslate(translateX - px, translateY - py);

        // Update ImageView
        ImageView view = (ImageView) v;
        view.setImageMatrix(imageMatrix);

        // Image alpha from 0 to 255; 255 is fully opaque.
        view.setAlpha(alpha);

        return true;
    }

    /**
     * Listener for a customized scale gesture detector.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scale *= detector.getScaleFactor();
            // Clamps the accumulated scale; for example, 8 × 1.5 = 12 becomes 10.
            scale = Math.max(0.1f, Math.min(scale, 10f));
            return true;
        }
    }
}

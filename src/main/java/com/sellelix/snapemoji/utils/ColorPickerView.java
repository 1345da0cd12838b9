/*
 * Custom view for picking a color. It draws a hue ring, a filled center circle in the current
 * color, a vertical bar that runs from black through the ring's hue to white, and a bitmap slider
 * handle beside the bar. The constructor fixes all geometry from the given height, width and
 * screen density, using coordinates centered on the view; onDraw translates and onTouchEvent
 * offsets by half the size to match. A touch on the ring sets colorPaint from the hue, while a
 * touch on the bar or a slider drag blends the saturationColors stops. The regions flagged on
 * ACTION_DOWN keep control until ACTION_UP or ACTION_CANCEL.
 */
package com.sellelix.snapemoji.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.sellelix.snapemoji.R;

public class ColorPickerView extends View {

    /**
     * A callback that notifies clients when the color has been changed by a
     * touch event on this view.
     */
    public interface OnColorChangedListener {
        /**
         * Notification that the color has been changed.
         *
         * @param color The argb value of the current color.
         */
        public void onColorChanged(int color);
    }

    private int viewWidth;
    private int viewHeight;

    /**
     * The stops run red, magenta, blue, cyan, green, yellow and back to red. Because the sweep
     * gradient and interpolateHue use the same array, the color picked at an angle is the one
     * drawn there, and the ring wraps without a seam at angle 0.
     */
    private final int[] hueColors;
    /**
     * Stop 0 is black, taken from currentColor; stop 1 is the ring's current hue; stop 2 is white.
     * The bar's shader and interpolateSaturation both read this array.
     */
    private final int[] saturationColors;

    private Paint huePaint;
    private Paint colorPaint;
    private Paint squarePaint;

    private Shader gradientShader;

    private float squareLeft;
    private float squareTop;
    private float squareRight;
    private float squareBottom;
    private boolean squareTouched;
    /**
     * Starts true so that the first onDraw copies colorPaint's color into the bar's middle stop.
     */
    private boolean hueRingTouched = true;

    /**
     * Radius of the ring's stroke centerline. For height 700 the stroke is 100 and the radius 250,
     * so the ring spans radii 200..300 inside a half-height of 350.
     */
    private float hueRadius;
    /**
     * 70% of the ring's inner radius; for height 700 this is (250-50)*0.7 = 140.
     */
    private float centerCircleRadius;
    private Paint crosshairPaint;
    private boolean centerCircleSelected;
    private boolean centerCircleDimmed;

    float density;

    private int currentColor = 0xff000000;
    /**
     * Static, so every instance shares the value computed by the most recently constructed one:
     * 15dp, for example 45 px at density 3. sliderBitmap is likewise decoded once and shared.
     */
    private static int handleSize;
    private static Bitmap sliderBitmap;
    /**
     * The slider handle's bounds in centered coordinates, a square with 2*handleSize sides sitting
     * just left of the bar; its vertical center marks the picked position on the bar.
     */
    public RectF sliderRect;

    private OnColorChangedListener listener;


    public ColorPickerView(Context context, int height, int width) {
        super(context);
        DisplayMetrics metrics = new DisplayMetrics();
        density = getResources().getDisplayMetrics().density;
        handleSize = (int) (15 * density);
        this.viewHeight = height;
        this.viewWidth = width;
        setMinimumHeight(viewHeight);
        setMinimumWidth(viewWidth);

        hueColors = new int[]{
                0xffff0000, 0xffff00ff, 0xff0000ff, 0xff00ffff,
                0xff00ff00, 0xffffff00, 0xffff0000
        };

        final SweepGradient hueShader = new SweepGradient(0, 0, hueColors, null);

        huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        huePaint.setShader(hueShader);//环形渐变色
        huePaint.setStyle(Paint.Style.STROKE);
        // Integer division: a height of 700 gives a stroke of 100.
        huePaint.setStrokeWidth(height / 7);
        hueRadius = (float) (height / 2) - huePaint.getStrokeWidth();

        colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        colorPaint.setColor(currentColor);
        colorPaint.setStrokeWidth(5);
        centerCircleRadius = (hueRadius - huePaint.getStrokeWidth() / 2) * 0.7f;

        crosshairPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        crosshairPaint.setColor(Color.parseColor("#72A1D1"));//浅蓝
        crosshairPaint.setStrokeWidth(4);

        saturationColors = new int[]{currentColor, colorPaint.getColor(), 0xffffffff};//dynamic

        squarePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        squarePaint.setStrokeWidth(5);
        // Width 1000 at density 3 puts the bar at x 335..383. With height 700 it spans y
        // -278..278, the ring's outer extent shrunk by half a handle. The span is symmetric about
        // 0, which interpolateSaturation relies on.
        squareLeft = (float) (width / 2) - 55 * density;
        squareTop = (-hueRadius - huePaint.getStrokeWidth() * 0.5f) + (float) (handleSize / 2);
        squareRight = squareLeft + 16 * density;
        squareBottom = (hueRadius + huePaint.getStrokeWidth() * 0.5f) - (float) (handleSize / 2);

        if (sliderBitmap == null) {
            sliderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.color_slider);
        }
        // The slider starts centered at y=0, the position of the bar's middle stop.
        sliderRect = new RectF(squareLeft - handleSize * 2, -handleSize, squareLeft, handleSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Moves the origin to the view's center to match the offsets applied in onTouchEvent.
        canvas.translate(viewWidth / 2, viewHeight / 2);
        canvas.drawCircle(0, 0, centerCircleRadius, colorPaint);
        // Draws an outline around the center circle, opaque while the finger is on it and at alpha
        // 0x90 once it has slid off. The fill style and the saved color are then restored, because
        // setAlpha changed colorPaint's color.
        if (centerCircleSelected || centerCircleDimmed) {
            int color = colorPaint.getColor();
            colorPaint.setStyle(Paint.Style.STROKE);

            if (centerCircleSelected) {
                colorPaint.setAlpha(0xFF);
            } else if (centerCircleDimmed) {
                colorPaint.setAlpha(0x90);
            }

            canvas.drawCircle(0, 0, centerCircleRadius + colorPaint.getStrokeWidth(), colorPaint);

            colorPaint.setStyle(Paint.Style.FILL);
            colorPaint.setColor(color);
        }

        final RectF rect = new RectF(-hueRadius, -hueRadius, hueRadius, hueRadius);
        canvas.drawOval(rect, huePaint);

        //update saturation bar
        if (hueRingTouched) {
            // The middle stop follows colorPaint only while the ring is being touched; during bar
            // and slider drags colorPaint holds a blended color that must not feed back into the
            // gradient.
            saturationColors[1] = colorPaint.getColor();
        }
        // Rebuilt on every draw from the current stops; the midpoint y=0 shows colors[1].
        gradientShader = new LinearGradient(
                0, squareTop, 0, squareBottom, saturationColors, null,
                Shader.TileMode.MIRROR
        );

        squarePaint.setShader(gradientShader);
        canvas.drawRect(squareLeft, squareTop, squareRight, squareBottom, squarePaint);

        // Four lines frame the bar, each offset half a stroke outside its edge and extended a full
        // stroke past it so that the corners overlap.
        final float crosshairSize = crosshairPaint.getStrokeWidth() / 2f;
        canvas.drawLine(
                squareLeft - crosshairSize,
                squareTop - crosshairSize * 2,
                squareLeft - crosshairSize,
                squareBottom + crosshairSize * 2,
                crosshairPaint
        );
        canvas.drawLine(
                squareLeft - crosshairSize * 2,
                squareTop - crosshairSize,
                squareRight + crosshairSize * 2,
                squareTop - crosshairSize,
                crosshairPaint
        );
        canvas.drawLine(
                squareRight + crosshairSize,
                squareTop - crosshairSize * 2,
                squareRight + crosshairSize,
                squareBottom + crosshairSize * 2,
                crosshairPaint
        );
        canvas.drawLine(
                squareLeft - crosshairSize * 2,
                squareBottom + crosshairSize,
                squareRight + crosshairSize * 2,
                squareBottom + crosshairSize,
                crosshairPaint
        );

        canvas.drawBitmap(sliderBitmap, null, sliderRect, null);
        super.onDraw(canvas);
    }

    boolean draggingSlider = false;
    private float touchDownX, touchDownY;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Converts to centered coordinates, the same origin onDraw uses.
        float x = event.getX() - viewWidth / 2;
        float y = event.getY() - viewHeight / 2;

        boolean inHueRing = isInRing(
                x, y, hueRadius + huePaint.getStrokeWidth() / 2, hueRadius - huePaint.getStrokeWidth() / 2
        );

        boolean inCenterCircle = isInCircle(x, y, centerCircleRadius);
        boolean inSquare = isInSquare(x, y);

        switch (event.getAction()) {

            // ACTION_DOWN records which regions own the gesture; the move handling below reacts
            // only while the finger stays inside the region that owns it.
            case MotionEvent.ACTION_DOWN:
                hueRingTouched = inHueRing;
                squareTouched = inSquare;
                centerCircleSelected = inCenterCircle;
                if (sliderRect.contains(x, y)) {
                    draggingSlider = true;
                    touchDownX = x;
                    touchDownY = y;
                }
                // falls through so the touch point is handled like a move

            case MotionEvent.ACTION_MOVE:
                if (hueRingTouched && inHueRing) {
                    // Converts the angle to a fraction of a turn: a point straight below the
                    // center (x=0, y=100) gives (pi/2)/(2*pi) = 0.25, and a negative value such as
                    // -0.25 wraps to 0.75.
                    float rotation = (float) ((float) Math.atan2(y, x) / (2 * Math.PI));

                    if (rotation < 0) {
                        rotation = 1 + rotation;
                    }

                    colorPaint.setColor(interpolateHue(hueColors, rotation));
                    if (listener != null) {
                        listener.onColorChanged(colorPaint.getColor());
                    }
                    // Choosing a hue puts the slider back at center, where the bar shows the new
                    // hue.
                    sliderRect.top = -handleSize;
                    sliderRect.bottom = handleSize;
                } else if (squareTouched && inSquare) {
                    // The color is read directly at the touch's y, and the slider is centered on
                    // that y.
                    colorPaint.setColor(interpolateSaturation(saturationColors, y));
                    if (listener != null) {
                        listener.onColorChanged(colorPaint.getColor());
                    }
                    sliderRect.top = y - handleSize;
                    sliderRect.bottom = y + handleSize;
                }

                // A finger inside the circle selects it. Leaving the circle after selecting or
                // dimming dims the outline, and a gesture that never selected it stays unmarked.
                if (centerCircleSelected && inCenterCircle || centerCircleDimmed && inCenterCircle) {
                    centerCircleSelected = true;
                    centerCircleDimmed = false;
                } else if (!centerCircleSelected && !centerCircleDimmed) {
                    centerCircleSelected = false;
                    centerCircleDimmed = false;
                } else {
                    centerCircleSelected = false;
                    centerCircleDimmed = true;
                }
                // Moves the slider by the change in y since the previous event, then reads the
                // color at the slider's clamped center (top + handleSize).
                if (draggingSlider) {
                    float dragDistance = y - touchDownY;
                    moveSlider(sliderRect, dragDistance);
                    colorPaint.setColor(interpolateSaturation(saturationColors, sliderRect.top + handleSize));
                    if (listener != null) {
                        listener.onColorChanged(colorPaint.getColor());
                    }
                    touchDownX = x;
                    touchDownY = y;
                }
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting while inside the center circle with it selected reports the current
                // color again, acting as a confirm tap.
                if (centerCircleSelected && inCenterCircle) {
                    if (listener != null) {
                        listener.onColorChanged(colorPaint.getColor());
                    }
                }
                if (hueRingTouched) {
                    hueRingTouched = false;
                }
                if (squareTouched) {
                    squareTouched = false;
                }
                if (centerCircleSelected) {
                    centerCircleSelected = false;
                }
                if (centerCircleDimmed) {
                    centerCircleDimmed = false;
                }
                draggingSlider = false;
                invalidate();
                break;
        }

        // Consumes every event so that moves and the lift keep arriving after ACTION_DOWN.
        return true;
    }

    /**
     * Shifts both edges, then clamps so the slider's center stays within squareTop..squareBottom.
     * The absolute-value test on the bottom relies on squareBottom being positive.
     */
    public void moveSlider(RectF slider, float distance) {
        slider.top += distance;
        slider.bottom += distance;
        if (slider.top < squareTop - handleSize) {
            slider.top = squareTop - handleSize;
            slider.bottom = slider.top + handleSize * 2;
        }
        if (Math.abs(slider.bottom) > Math.abs(squareBottom + handleSize)) {
            slider.bottom = squareBottom + handleSize;
            slider.top = slider.bottom - handleSize * 2;
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(viewWidth, viewHeight);
    }

    /**
     * The pi factors cancel, so this tests whether x*x + y*y lies strictly between internal
     * squared and external squared; points exactly on an edge are excluded.
     */
    private boolean isInRing(float x, float y, float external, float internal) {
        double ds = Math.PI * (x * x + y * y);
        double rs = Math.PI * external * external;
        double rs1 = Math.PI * internal * internal;
        if (ds < rs && ds > rs1) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isInCircle(float x, float y, float internal) {
        double ds = Math.PI * (x * x + y * y);
        double rs = Math.PI * internal * internal;
        return ds < rs;
    }

    private boolean isInSquare(float x, float y) {
        return x <= squareRight && x >= squareLeft && y <= squareBottom && y >= squareTop;
    }


    /**
     * unit is spread across the six segments: 0.25 gives p = 1.5, halfway from magenta to blue,
     * which yields argb(255, 128, 0, 255).
     */
    private int interpolateHue(int[] colors, float unit) {
        if (unit <= 0) {
            return colors[0];
        }

        if (unit >= 1) {
            return colors[colors.length - 1];
        }

        float p = unit * (colors.length - 1);
        int i = (int) p;
        p -= i;

        int c0 = colors[i];
        int c1 = colors[i + 1];
        int a = lerpChannel(Color.alpha(c0), Color.alpha(c1), p);
        int r = lerpChannel(Color.red(c0), Color.red(c1), p);
        int g = lerpChannel(Color.green(c0), Color.green(c1), p);
        int b = lerpChannel(Color.blue(c0), Color.blue(c1), p);

        return Color.argb(a, r, g, b);
    }

    /**
     * Above center (y < 0) it blends black to the hue, with unit running from 0 at the top to 1 at
     * center; this uses squareTop = -squareBottom. Below center it blends the hue to white. With
     * squareBottom 278, y = -139 gives unit 0.5, halfway from black to the hue.
     */
    private int interpolateSaturation(int[] colors, float y) {
        float unit;
        final int c0, c1;

        if (y < 0) {
            c0 = colors[0];
            c1 = colors[1];
            unit = (squareBottom + y) / squareBottom;
        } else {
            c0 = colors[1];
            c1 = colors[2];
            unit = y / squareBottom;
        }

        int a = lerpChannel(Color.alpha(c0), Color.alpha(c1), unit);
        int r = lerpChannel(Color.red(c0), Color.red(c1), unit);
        int g = lerpChannel(Color.green(c0), Color.green(c1), unit);
        int b = lerpChannel(Color.blue(c0), Color.blue(c1), unit);

        return Color.argb(a, r, g, b);
    }

    /**
     * Math.round rounds halves upward: 255 to 0 at 0.5 gives 255 + round(-127.5) = 128.
     */
    private int lerpChannel(int c0, int c1, float unit) {
        int diff = c1 - c0;
        return c0 + Math.round(diff * unit);
    }

    public OnColorChangedListener getmListener() {
        return listener;
    }

    public void setmListener(OnColorChangedListener listener) {
        this.listener = listener;
    }
}

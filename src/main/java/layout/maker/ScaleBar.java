/*
 * A horizontal slider that draws a rounded track, yellow from the left end to the thumb and grey
 * after it, with a round thumb on top. onSizeChanged derives all geometry from the view size and
 * puts the thumb at the centre. Touch down or move sets the thumb to the touch x, clamped to the
 * track. After the first touch, every draw reports a value from 1 to 11 to the listener.
 */
package layout.maker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.mode.Statistics;
import com.sellelix.snapemoji.utils.DeviceUtils;

public class ScaleBar extends View {

    /**
     * Set to half the view height by onSizeChanged; it is the inset at each end, and half of it is
     * the thumb radius.
     */
    private int trackPadding;
    private int thumbX;
    private int barTop;
    Paint thumbPaint = new Paint();
    private int trackLength;
    /**
     * Starts as 3 raw pixels; onSizeChanged replaces it with the 3 dp value from
     * DeviceUtils.dpToPx.
     */
    private int barHeight = 3;
    private int trackLeft;
    /**
     * Held by each ScaleBar and set to 0 by its constructor; 1 means the bar has been touched.
     */
    private int drawState = 0;

    ColorChangerListener colorListener;

    public ScaleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPadding = barHeight;
        thumbX = trackPadding;
        drawState = 0;
        invalidate();
    }

    /**
     * Both values are overwritten by the next onSizeChanged.
     */
    public void setHeight(int height){
        barHeight = height / 2;
        trackPadding = barHeight;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        trackPadding = h / 2;
        barHeight = DeviceUtils.dpToPx(3, getContext());
        // E.g. w = 300 and h = 40 give a 20 px inset, a track from 20 to 280 and a thumb starting
        // at 150.
        trackLength = w - trackPadding * 2;
        trackLeft = trackPadding;
        // trackPadding is h/2, so this centres the bar vertically.
        barTop = trackPadding - barHeight / 2;
        thumbX = trackLeft + trackLength / 2;
        super.onSizeChanged(w, h, oldw, oldh);
    }


    public interface ColorChangerListener {
        void onValueChanged(float scale);
    }

    public void setOnColorChangerListener(ColorChangerListener listener) {
        this.colorListener = listener;
    }

    private void drawTrack(Canvas canvas) {
        // 画轨迹
        Paint paint = new Paint();
        paint.setColor(Color.YELLOW);
        // The segment left of the thumb is yellow and the rest uses the drag-stroke colour.
        RectF trackRect = new RectF(trackLeft, barTop, thumbX, barTop + barHeight);
        canvas.drawRoundRect(trackRect, barHeight/2, barHeight/2, paint);

        paint.setColor(getResources().getColor(R.color.subscribe_item_drag_stroke));
        RectF rect = new RectF(thumbX, barTop, trackLeft + trackLength, barTop + barHeight);
        canvas.drawRoundRect(rect, barHeight/2, barHeight/2, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Every press is reported to statistics before the thumb moves.
                Statistics.getInstance().reportAaClick("调整大小", "橡皮擦");
                thumbX = (int) event.getX();
                // Clamps the thumb to [trackPadding, trackPadding + trackLength], so the reported
                // value stays between 1 and 11.
                if (thumbX <= trackPadding) {
                    thumbX = trackPadding;
                }
                if (thumbX >= trackLength + trackPadding) {
                    thumbX = trackLength + trackPadding;
                }
                // The listener is notified only from this state, and no shown code sets it back to
                // 0.
                drawState = 1;       //画笔选中状态
                break;
            case MotionEvent.ACTION_MOVE:
                thumbX = (int) event.getX();
                if (thumbX <= trackPadding) {
                    thumbX = trackPadding;
                }
                if (thumbX >= trackLength + trackPadding) {
                    thumbX = trackLength + trackPadding;
                }
                break;
        }
        // Every event redraws, and returning true keeps the move events arriving after the press.
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        switch (drawState) {
            case 0:       //画笔初始状态
                drawTrack(canvas);
                drawThumb(canvas);
                break;
            case 1:       //画笔选中状态
                drawTrack(canvas);
                drawThumb(canvas);
                if (colorListener != null) {       //还是选中状态
                    // Float division maps the thumb offset to 1..11; with the 300 px example a
                    // centred thumb gives 130 / 260 * 10 + 1 = 6.
                    colorListener.onValueChanged((float)(thumbX-trackLeft)/ trackLength * 10 + 1);
                }
                break;
        }
        super.onDraw(canvas);
    }

    private void drawThumb(Canvas canvas) {
        thumbPaint.setColor(getResources().getColor(R.color.subscribe_item_selected_bg));
        thumbPaint.setAntiAlias(true);
        // The radius is a quarter of the view height, centred on the bar.
        canvas.drawCircle(thumbX, barTop + barHeight / 2, trackPadding / 2, thumbPaint);
    }

    private RectF getThumbRect() {
        return new RectF(thumbX - trackPadding / 3, barTop - trackPadding / 5,
                thumbX + trackPadding / 3, barTop + barHeight + trackPadding / 5);
    }
}

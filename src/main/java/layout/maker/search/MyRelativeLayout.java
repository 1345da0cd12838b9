/*
 * Takes over touch events from its children when the user drags upward, mostly vertically, further
 * than 20 density-independent pixels. Other gestures are left to the normal RelativeLayout
 * handling.
 */
package layout.maker.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class MyRelativeLayout extends RelativeLayout {
    private float downX;
    private float downY;

    /**
     * Static, so every instance uses the value set by the most recently built one; at density 2.0
     * it is 40 pixels.
     */
    private static float swipeThreshold;

    public MyRelativeLayout(Context context) {
        super(context);
        initThreshold(context);
    }

    public MyRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initThreshold(context);
    }


    public MyRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initThreshold(context);
    }


    private void initThreshold(Context context) {
        swipeThreshold = 20f * context.getResources().getDisplayMetrics().density;
    }

    private enum LockDirection {HORIZONTAL, VERTICAL};
    private LockDirection lockDirection = null;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The down position is the reference point for each later move in the same
                // gesture.
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // lockDirection is only ever set back to null in this class, so every move is
                // tested.
                if (lockDirection == null) {
                    float currentX = ev.getX();
                    float currentY = ev.getY();
                    // For example, at density 2.0 with a down point at (100, 500) and a move to
                    // (110, 450), the layout rises by 50 > 40 and dY 50 > dX 10, so the gesture is
                    // intercepted.
                    float dX = Math.abs(currentX - downX);
                    float dY = Math.abs(currentY - downY);
                    // Intercept only an upward swipe that is mostly vertical
                    return downY - currentY > swipeThreshold && dY > dX;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Reset at the end of each gesture so the next gesture is judged from scratch.
                lockDirection = null;
                break;
        }

        return super.onInterceptTouchEvent(ev);
    }
}

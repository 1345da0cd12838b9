/*
 * Decides whether to take over a drag from its children by comparing how far the finger has moved
 * from the down point against a 20dp slop. Horizontal movement past the slop returns false and
 * skips RecyclerView's own intercept logic for that event, while vertical movement past it
 * intercepts. The down point is stored on ACTION_DOWN, and lockDirection is reset on up and
 * cancel.
 */
package layout.maker;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 想要限制recyclerview只能某一个方向的滑动，另一个方向的触摸直接去到它的父布局。
 */

public class MyRecyclerView extends RecyclerView {
    private float downX;
    private float downY;

    /**
     * Static, so all instances share one value, and each construction recomputes it. At density 3
     * it is 60 px.
     */
    private static float slopPixels;

    /**
     * The direction test below runs only while this is null.
     */
    private LockDirection lockDirection = null;

    public MyRecyclerView(Context context) {
        super(context);
        initSlop(context);
    }

    public MyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSlop(context);
    }

    public MyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSlop(context);
    }

    private enum LockDirection {
        HORIZONTAL,
        VERTICAL
    }

    private void initSlop(Context context){
        float density = context.getResources().getDisplayMetrics().density;
        slopPixels = density * 20;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        switch(e.getAction()){
            // Records where the gesture starts; each move is measured against this point, not
            // against the previous move.
            case MotionEvent.ACTION_DOWN:
                downX = e.getX();
                downY = e.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                if(lockDirection == null){
                    float currentX = e.getX();
                    float currentY = e.getY();

                    float deltaX = Math.abs(currentX - downX);
                    float deltaY = Math.abs(currentY - downY);

                    // Horizontal is checked first, so when both axes pass the slop the event is
                    // not intercepted. For example, dx 70 and dy 80 with slop 60 returns false.
                    if(deltaX > slopPixels){
                        return false;
                    }else if (deltaY > slopPixels){
                        return true;
                    }
                }

                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
                lockDirection = null;
                break;
        }

        // Before either axis passes the slop, the decision is left to RecyclerView.
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        switch (e.getAction()){
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Also cleared here because events the view handles itself may never pass through
                // onInterceptTouchEvent again.
                lockDirection = null;
                break;
        }

        return super.onTouchEvent(e);
    }

}

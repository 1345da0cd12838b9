/*
 * Scroll view that decides from the first movement whether to take a gesture. It records the down
 * point, and on a move beyond a density-scaled threshold it declines horizontal drags so children
 * keep them, and intercepts vertical drags. Shorter moves and other events go to the normal
 * ScrollView handling.
 */
package com.sellelix.snapemoji.utils.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A scroll view which prevents dragging from beginning in direction that's
 * different from the intended direction
 */
public class MyScrollView extends ScrollView {
    /**
     * Static, so all instances share it, and each constructor overwrites it: 20dp in pixels, e.g.
     * 60px at density 3.
     */
    private static float dragThreshold = 0;
    private float downX;
    private float downY;
    private LockDirection lockDirection = null;

    public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initThreshold(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initThreshold(context);
    }

    public MyScrollView(Context context) {
        super(context);
        initThreshold(context);
    }

    private void initThreshold(Context context) {
        dragThreshold = (float) (context.getResources().getDisplayMetrics().density
                * 20.0f);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                lockDirection = null;
                break;

            case MotionEvent.ACTION_MOVE:
                if (lockDirection == null) {
                    float moveX = event.getX();
                    float moveY = event.getY();
                    float xDiff = Math.abs(moveX - downX);
                    float yDiff = Math.abs(moveY - downY);
                    // Horizontal is checked first, so a diagonal move past the threshold on both
                    // axes is left to children.
                    if (xDiff > dragThreshold) {
                        return false;
                    } else if (yDiff > dragThreshold) {
                        return true;
                    }
                }
                break;

            default:
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                lockDirection = null;
                break;

            default:
                break;
        }
        // Any exception from ScrollView's handling is swallowed and the event reported as not
        // handled.
        try {
            return super.onTouchEvent(event);
        } catch (final Exception e) {
            return false;
        }
    }

    private enum LockDirection {
        HORIZONTAL, VERTICAL
    }
}

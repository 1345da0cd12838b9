/*
 * Swipe-to-refresh container that gives up the gesture once a touch moves mostly sideways past the
 * touch slop, so horizontally scrolling children keep it. Vertical or short moves and other
 * actions go to the normal refresh detection.
 */
package com.sellelix.snapemoji.utils.ui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class VpSwipeRefreshLayout extends SwipeRefreshLayout {
    private final int touchSlop;
    private float downY;
    private float downX;
    /**
     * Set when a gesture is judged horizontal; cleared on down, up and cancel.
     */
    private boolean beingDragged;

    public VpSwipeRefreshLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        boolean shouldInterceptTouchEvent = false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                downX = ev.getX();

                beingDragged = false;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                break;

            case MotionEvent.ACTION_MOVE:
                // Once a gesture is horizontal, every later move returns false until the touch
                // ends.
                if (!beingDragged) {
                    final float y = ev.getY();
                    final float xDiff = Math.abs(ev.getX() - downX);
                    final float yDiff = Math.abs(y - downY);
                    // From down at (100,200) to (130,205): xDiff 30 beats yDiff 5, and with a slop
                    // of 24 the gesture counts as horizontal.
                    if (xDiff > touchSlop && xDiff > yDiff) {
                        beingDragged = true;
                        return shouldInterceptTouchEvent;
                    }
                    break;
                }
                return shouldInterceptTouchEvent;
        }

        // Down, up, cancel, short or vertical moves and any other action reach the normal
        // interception.
        shouldInterceptTouchEvent = super.onInterceptTouchEvent(ev);
        return shouldInterceptTouchEvent;
    }
}

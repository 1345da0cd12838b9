/*
 * Turns touches on a view into a tap callback and four-way swipe callbacks through a
 * GestureDetector. Subclasses override onTap and the onSwipe methods, which do nothing by default.
 */
package layout;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class TouchSwipeListener implements View.OnTouchListener {
    private final GestureDetector gestureDetector;

    public TouchSwipeListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureHandler());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Its return value is passed back to the detector from onSingleTapUp; false by default.
     */
    public boolean onTap(MotionEvent event) {
        return false;
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeUp() {
    }

    public void onSwipeDown() {
    }

    private final class GestureHandler extends GestureDetector.SimpleOnGestureListener {

        /**
         * Claiming every down event lets the detector follow the gesture through to a fling or
         * tap.
         */
        @Override
        public boolean onDown(MotionEvent ev) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // The larger axis decides the direction, and it must exceed 100 in both distance
                // and velocity. Example: dx -150, dy 40 and velocityX -300 give a left swipe,
                // while dx 80 gives nothing.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                } else if (Math.abs(diffY) > 100 && Math.abs(velocityY) > 100) {
                    if (diffY > 0) {
                        onSwipeDown();
                    } else {
                        onSwipeUp();
                    }
                }
                // Reports the event as handled whenever no exception occurred, even when no swipe
                // matched.
                result = true;

            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return result;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent ev) {
            return onTap(ev);
        }
    }
}

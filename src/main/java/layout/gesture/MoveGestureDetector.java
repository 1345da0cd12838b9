/*
 * Reports how the focus point, the average position of all pointers, has moved since a reference
 * event. ACTION_DOWN resets state and records the reference event. The first ACTION_MOVE after
 * that asks onMoveProgress whether the gesture is in progress. Once it is, each move recomputes
 * the delta from the reference event. If the pressure ratio exceeds 0.67 and onMoveBegin returns
 * true, the current event becomes the new reference. UP or CANCEL calls onMoveEnd and resets.
 */
package layout.gesture;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

public class MoveGestureDetector  extends TouchGestureDetector{

    /**
     * A shared instance returned as the delta when pointer counts differ, so callers must not
     * modify the point from getFocusDelta.
     */
    private static final PointF ZERO_POINT = new PointF();
    private final OnMoveGestureListener listener;
    private PointF currentFocus;
    private PointF prevFocus;
    private PointF totalMove = new PointF();
    private PointF moveDelta = new PointF();
    public MoveGestureDetector(Context cont,OnMoveGestureListener list) {
        super(cont);
        listener = list;
    }

    @Override
    protected void handleStartEvent(int action, MotionEvent event) {
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // The listener's return value alone decides whether later events go to
                // handleInProgressEvent; a DOWN must have come first to set startEvent.
                inProgress = listener.onMoveProgress(this);
                break;
            case MotionEvent.ACTION_DOWN:
                // reset recycles any stored events and clears inProgress before the new reference
                // event is copied.
                reset();
                startEvent = MotionEvent.obtain(event);
                timeDelta = 0;
                updateCurrentEvent(event);
                break;
        }
    }

    @Override
    protected void handleInProgressEvent(int action, MotionEvent event) {
        switch (action){
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                listener.onMoveEnd(this);
                reset();
                break;
            case MotionEvent.ACTION_MOVE:
                updateCurrentEvent(event);
                // The ratio compares current pressure with the reference event's pressure. For
                // example, 0.45 / 0.6 = 0.75 passes, while 0.3 / 0.6 = 0.5 does not. A zero start
                // pressure gives a float Infinity or NaN rather than an exception.
                if(currentPressure/startPressure >0.67f) {
                    if(listener.onMoveBegin(this)) {
                        // The old reference event is recycled before it is replaced; later deltas
                        // are measured from this event.
                        startEvent.recycle();
                        startEvent = MotionEvent.obtain(event);
                    }
                }
                break;
        }
    }

    @Override
    protected void updateCurrentEvent(MotionEvent event) {
        super.updateCurrentEvent(event);
        final MotionEvent ev = this.startEvent;
        // Both foci are recomputed each time, so the delta is measured from the reference event,
        // not the previous move. A reference focus of (100, 200) and a current focus of (130, 190)
        // give (30, -10).
        currentFocus = computeFocus(event);
        prevFocus = computeFocus(ev);
        // A different pointer count (a finger added or lifted) yields a zero delta instead of a
        // jump in the averaged focus.
        boolean hasHistoricalFocus = ev.getPointerCount() != event.getPointerCount();
        moveDelta = hasHistoricalFocus ? ZERO_POINT : new PointF(
                currentFocus.x - prevFocus.x, currentFocus.y - prevFocus.y);

        totalMove.x+=moveDelta.x;
        totalMove.y+=moveDelta.y;
    }
    // 注意这里要注意Event要有pointerCount个手指
    private PointF computeFocus(MotionEvent event) {
        // Mean of all pointer positions; for example, pointers at (10, 0) and (30, 40) give (20,
        // 20).
        final int pointerCount = event.getPointerCount();
        float sumX = 0.0F;
        float sumY = 0.0F;
        for (int i = 0; i < pointerCount; i += 1) {
            sumX += event.getX(i);
            sumY += event.getY(i);
        }
        return new PointF(sumX/pointerCount,sumY/pointerCount);
    }

    /**
     * onMoveProgress decides whether the gesture starts, onMoveBegin whether to move the reference
     * event, and onMoveEnd is called on up or cancel.
     */
    public static interface OnMoveGestureListener {
        public boolean onMoveBegin(MoveGestureDetector detector);

        public boolean onMoveProgress(MoveGestureDetector detector);

        public void onMoveEnd(MoveGestureDetector detector);
    }

    /**
     * With these defaults, the gesture starts on the first move and the reference event is never
     * moved.
     */
    public static class SimpleMoveGestureListener implements OnMoveGestureListener {
        public boolean onMoveBegin(MoveGestureDetector detector) {
            return false;
        }

        public boolean onMoveProgress(MoveGestureDetector detector) {
            return true;
        }

        public void onMoveEnd(MoveGestureDetector detector) {
            // Do nothing, overridden implementation may be used
        }
    }

    /**
     * Returns the detector's own point, which may be the shared ZERO_POINT.
     */
    public PointF getFocusDelta() {
        return moveDelta;
    }

}

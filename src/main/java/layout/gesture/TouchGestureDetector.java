/*
 * Base for touch gesture detectors. It routes each masked action to a start handler or an
 * in-progress handler according to inProgress. It keeps its own copies of the start and current
 * events, made with MotionEvent.obtain and recycled when replaced or on reset. updateCurrentEvent
 * derives the elapsed time and both pressures relative to startEvent, so it needs startEvent set
 * first.
 */
package layout.gesture;

import android.content.Context;
import android.view.MotionEvent;

public abstract class TouchGestureDetector {

    protected final Context context;
    protected MotionEvent startEvent;
    protected MotionEvent currentEvent;



    protected long timeDelta;
    protected float currentPressure;
    protected float startPressure;

    protected boolean inProgress;

    public TouchGestureDetector(Context context) {
        this.context = context;
    }

    public boolean onTouchEvent(MotionEvent event){
        // ACTION_MASK removes the pointer-index bits, so secondary pointer actions arrive as
        // ACTION_POINTER_DOWN or ACTION_POINTER_UP, not as DOWN or UP.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (!inProgress) {
            handleStartEvent(action, event);
        } else  {
            handleInProgressEvent(action, event);
        }
        // Always returns true, consuming every event passed in.
        return true;
    }
    protected abstract void handleStartEvent(int action, MotionEvent event);
       protected abstract void handleInProgressEvent(int action, MotionEvent event);
    protected void updateCurrentEvent(MotionEvent event) {
        // startEvent must be non-null here, since the time and pressure are measured against it.
        final MotionEvent prev = startEvent;
        if (currentEvent != null) {
            currentEvent.recycle();
            currentEvent = null;
        }
        currentEvent = MotionEvent.obtain(event);
        timeDelta = event.getEventTime() - prev.getEventTime();
        // Each pressure is read at its own event's action index.
        currentPressure = event.getPressure(event.getActionIndex());
        startPressure = prev.getPressure(prev.getActionIndex());
    }
    protected void reset() {
        if (startEvent != null) {
            startEvent.recycle();
            startEvent = null;
        }
        if (currentEvent != null) {
            currentEvent.recycle();
            currentEvent = null;
        }
        // Clearing inProgress sends the next event back to handleStartEvent.
        inProgress = false;
    }
}

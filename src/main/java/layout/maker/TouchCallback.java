package layout.maker;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch hooks for an item view's down, move and up events, plus a lock check.
 */
public interface TouchCallback {

    boolean onItemDown(View view, MotionEvent event);

    boolean onItemMove(View view, MotionEvent event);

    boolean isLocked();

    boolean onItemUp(View view, MotionEvent event);

}

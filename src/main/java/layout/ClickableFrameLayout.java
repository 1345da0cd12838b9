/*
 * Frame layout that, once a click listener is set, intercepts every touch so its children receive
 * none, and the layout itself handles the gesture as a click.
 */
package layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class ClickableFrameLayout extends FrameLayout
{

	/**
	 * Kept so onInterceptTouchEvent can tell whether a listener is set.
	 */
	private OnClickListener clickListener;

	@Override
	public void setOnClickListener(OnClickListener l) {
		super.setOnClickListener(l);
		clickListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		return clickListener != null;
	}
	

    public ClickableFrameLayout(Context context) {
        super(context);
    }


    public ClickableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public ClickableFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}

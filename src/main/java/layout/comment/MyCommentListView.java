/*
 * Makes a ListView report the full height of all its rows, so it can sit inside another scrolling
 * view.
 */
package layout.comment;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class MyCommentListView extends ListView
{
	public MyCommentListView(Context context)
	{
		super(context);
	}

	public MyCommentListView(Context context, AttributeSet attr)
	{
		super(context, attr);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// This is the largest size a MeasureSpec can hold, measured as AT_MOST.
		int expandSpec = MeasureSpec.makeMeasureSpec(
				Integer.MAX_VALUE>>2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}

package com.sellelix.snapemoji.utils.channel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.sellelix.snapemoji.utils.channel.a.UserChannelAdapter;

/**
 * The grid of the user's own channels. A long press picks a channel up and moving the finger
 * drops it on the cell below, until the finger is lifted. The first channel stays in place.
 */
public class DragGrid extends GridView {
    private int dragPosition = INVALID_POSITION;

    public DragGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    return false;
                }
                dragPosition = position;
                // Keeps an enclosing scroll view from taking the drag over.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragPosition == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            int position = pointToPosition((int) ev.getX(), (int) ev.getY());
            if (position > 0 && position != dragPosition) {
                ((UserChannelAdapter) getAdapter()).exchange(dragPosition, position);
                dragPosition = position;
            }
        } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            dragPosition = INVALID_POSITION;
        }
        return true;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Let the grid take its full content height instead of scrolling itself
        int measureSpec = MeasureSpec.makeMeasureSpec(536870911,
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, measureSpec);
    }
}

/*
 * Arranges its children left to right in rows, starting a new row when the next child plus its
 * horizontal margins would pass the width inside the padding, in the way tags wrap. onMeasure
 * derives the wanted size from the widest row and the sum of row heights. onLayout rebuilds the
 * rows and rowHeights fields from the measured sizes and then places each child row by row.
 * Children must carry MarginLayoutParams, which generateLayoutParams provides for children
 * inflated from XML.
 */
package layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 需求：
 * 自定义View  ，实现标签类似效果
 */
public class MySearchTagLayout extends ViewGroup {
    //每行view
    private List<List<View>> rows = new ArrayList();
    //每行的高度
    private List<Integer> rowHeights = new ArrayList();


    public MySearchTagLayout(Context context, AttributeSet attrs,
                             int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MySearchTagLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MySearchTagLayout(Context context) {
        this(context, null);
    }


    //关键: 宽高数据测量准确，宽和高能够正确换行和展示
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int cCount = getChildCount();
        int cWidth = 0;
        int cHeight = 0;
        int lineWidth = 0;
        int lineHeight = 0;
        int width = 0;
        int height = 0;
        View cChild;
        MarginLayoutParams cParams;
        // Example with a content width of 100 and children 40, 50 and 30 wide, margins included:
        // 40 and 50 share row one (90); 30 would make 120, so the row closes at 90 and 30 starts
        // row two. Width is 90 and height is the two row heights added.
        for (int i = 0; i < cCount; i++) {
            cChild = getChildAt(i);
            measureChild(cChild, widthMeasureSpec, heightMeasureSpec);
            cParams = (MarginLayoutParams) cChild.getLayoutParams();
            cWidth = cChild.getMeasuredWidth() + cParams.leftMargin + cParams.rightMargin;
            cHeight = cChild.getMeasuredHeight() + cParams.topMargin + cParams.bottomMargin;

            // The current row is closed before the overflowing child starts the next one. A child
            // wider than the content width still gets a row of its own.
            if (lineWidth + cWidth >
                    sizeWidth - getPaddingLeft() - getPaddingRight()) {
                width = Math.max(width, lineWidth);
                height += lineHeight;
                lineWidth = cWidth;
                lineHeight = cHeight;
            } else {
                lineHeight = Math.max(lineHeight, cHeight);
                lineWidth += cWidth;
            }
            // The last child has no later overflow to close its row, so the final row's width and
            // height are counted here.
            if (i == (cCount - 1)) {
                width = Math.max(lineWidth, width);
                height += lineHeight;
            }
        }

        //确定测量结果 宽高
        setMeasuredDimension(
                modeWidth == MeasureSpec.EXACTLY ? sizeWidth : (getPaddingLeft() + width + getPaddingRight()),
                modeHeight == MeasureSpec.EXACTLY ? sizeHeight : (getPaddingTop() + height + getPaddingBottom()));
    }


    //重新布局前清空行数据，避免重复添加
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getWidth();
        rows.clear();
        rowHeights.clear();
        int lineWidth = 0;
        int height = 0;
        View child;
        List<View> lineViews = new ArrayList();
        int cCount = getChildCount();
        MarginLayoutParams params;
        int cWidth = 0;
        int cHeight = 0;
        for (int i = 0; i < cCount; i++) {
            child = getChildAt(i);
            params = (MarginLayoutParams) child.getLayoutParams();
            cWidth = child.getMeasuredWidth();
            cHeight = child.getMeasuredHeight();
            // This is the same wrap test as in onMeasure, but against the laid-out width. GONE
            // children still count toward row breaks here; they are only skipped when placed
            // below.
            if (lineWidth + cWidth + params.leftMargin + params.rightMargin > width - getPaddingLeft() - getPaddingRight()) {
                rowHeights.add(height);
                rows.add(lineViews);
                lineWidth = 0;
                // A new row's height starts from the child that overflowed, including its vertical
                // margins.
                height = cHeight + params.topMargin + params.bottomMargin;
                lineViews = new ArrayList();
            }
            height = Math.max(height, cHeight + params.topMargin + params.bottomMargin);
            lineWidth += cWidth + params.leftMargin + params.rightMargin;
            lineViews.add(child);
        }
        // The last row is added after the loop. With no children, a single empty row of height 0
        // is recorded.
        rowHeights.add(height);
        rows.add(lineViews);


        //for循环布局
        int left = getPaddingLeft();
        int top = getPaddingTop();

        //行数
        int lineNum = rows.size();
        for (int i = 0; i < lineNum; i++) {
            //每行的views
            lineViews = rows.get(i);
            //当前行的最大高度
            height = rowHeights.get(i);
            //遍历当前项
            for (int j = 0; j < lineViews.size(); j++) {
                child = lineViews.get(j);
                // A GONE child is skipped without moving left, so it leaves no gap.
                if (child.getVisibility() == View.GONE) {
                    continue;
                }
                params = (MarginLayoutParams) child.getLayoutParams();

                //子view设置当前坐标
                int lc = left + params.leftMargin;
                // Each child is offset by its own left and top margins inside its slot, and it is
                // drawn at its measured size.
                int tc = top + params.topMargin;
                int rc = lc + child.getMeasuredWidth();
                int bc = tc + child.getMeasuredHeight();
                child.layout(lc, tc, rc, bc);

                left += child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
            }
            // Each row starts again at the left padding, and top moves down by that row's tallest
            // child.
            left = getPaddingLeft();

            top += height;
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // This lets XML margin attributes on child views become the MarginLayoutParams that
        // onMeasure and onLayout cast to.
        return new MarginLayoutParams(getContext(), attrs);
    }
}

package com.sellelix.snapemoji.pullfresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Wraps one scrolling child. Pulling down while the child is at its top shows the HeaderView and,
 * once pulled past the header's height and released, asks for a refresh. Pulling up while the
 * child is at its bottom does the same with a footer and asks for more, if loading more is
 * allowed. The owner hides the header or footer again with finishLoading.
 */
public class PullToRefreshView extends LinearLayout {

    public interface RefreshListener {
        void onRefresh();

        void onLoadMore();
    }

    private HeaderView headerView;
    private TextView footerView;
    private View content;
    private RefreshListener listener;
    private boolean canLoad = false;
    private boolean busy = false;
    private boolean released = false;
    private float startY;
    /**
     * Distance pulled, halved for resistance: above 0 down (header), below 0 up (footer).
     */
    private int pulled = 0;
    private final int touchSlop;

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        content = getChildAt(0);
        // The child takes what the header and footer leave, so both stay inside this view.
        content.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        headerView = new HeaderView(getContext());
        headerView.setVisibility(GONE);
        addView(headerView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        footerView = new TextView(getContext());
        footerView.setGravity(Gravity.CENTER);
        footerView.setVisibility(GONE);
        addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
    }

    public void setOnRefreshListener(RefreshListener listener) {
        this.listener = listener;
    }

    /**
     * Whether pulling up at the bottom asks for more.
     */
    public void setCanLoad(boolean canLoad) {
        this.canLoad = canLoad;
    }

    /**
     * Ends a refresh (header true) or a load (header false) and sets whether more may be loaded.
     * keepHint leaves the header or footer on screen.
     */
    public void finishLoading(boolean header, boolean canLoad, boolean keepHint) {
        this.canLoad = canLoad;
        busy = false;
        if (!keepHint) {
            (header ? headerView : footerView).setVisibility(GONE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && !busy) {
            float dy = event.getY() - startY;
            return (dy > touchSlop && !content.canScrollVertically(-1))
                    || (dy < -touchSlop && canLoad && !content.canScrollVertically(1));
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (busy) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                pull((int) (event.getY() - startY) / 2);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                release();
                return true;
        }
        return false;
    }

    private void pull(int distance) {
        if (distance < 0 && !canLoad) {
            distance = 0;
        }
        pulled = distance;
        View shown = distance >= 0 ? headerView : footerView;
        (distance >= 0 ? footerView : headerView).setVisibility(GONE);
        shown.setVisibility(distance != 0 ? VISIBLE : GONE);
        shown.getLayoutParams().height = Math.abs(distance);
        shown.requestLayout();
        if (distance > 0) {
            boolean past = distance >= threshold();
            if (past && !released) {
                headerView.showReleaseHint();
            } else if (!past && released) {
                headerView.reversePullHint();
            } else if (!past) {
                headerView.showPullHint();
            }
            released = past;
        } else if (distance < 0) {
            footerView.setText(-distance >= threshold() ? "松开加载更多" : "上拉加载更多");
        }
    }

    private void release() {
        int distance = pulled;
        released = false;
        pulled = 0;
        if (Math.abs(distance) < threshold()) {
            headerView.setVisibility(GONE);
            footerView.setVisibility(GONE);
            return;
        }
        busy = true;
        View shown = distance > 0 ? headerView : footerView;
        shown.getLayoutParams().height = threshold();
        shown.requestLayout();
        if (distance > 0) {
            headerView.showRefreshing();
            listener.onRefresh();
        } else {
            footerView.setText("正在加载...");
            listener.onLoadMore();
        }
    }

    /**
     * The pull needed to start: 60dp.
     */
    private int threshold() {
        return (int) (60 * getResources().getDisplayMetrics().density);
    }
}

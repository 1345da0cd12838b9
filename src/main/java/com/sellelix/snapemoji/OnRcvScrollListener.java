/*
 * Watches a RecyclerView and calls a load-more listener when scrolling stops near the end of the
 * list. onScrolled records the last visible adapter position; it works out the layout manager's
 * kind on the first call and caches it. onScrollStateChanged then compares that position with the
 * item count whenever the scroll state changes. The two callbacks share lastPosition, so each
 * trigger uses the position from the most recent scroll.
 */
package com.sellelix.snapemoji;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

public class OnRcvScrollListener extends RecyclerView.OnScrollListener {
    OnLoadMoreListener loadMoreListener;
    protected LAYOUT_MANAGER_TYPE layoutManagerType;
    private int[] lastPositions;
    /**
     * Stays 0 until the first scroll. With more than ten items, 0 never reaches the threshold, so
     * nothing loads before scrolling.
     */
    private int lastPosition;
    private String className = getClass().getSimpleName();
    private int scrollState = RecyclerView.SCROLL_STATE_IDLE;


    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // Resolved on the first scroll and kept afterwards; a layout manager of any other kind
        // makes this throw.
        if (layoutManagerType == null) {
            if (layoutManager instanceof LinearLayoutManager) {
                layoutManagerType = LAYOUT_MANAGER_TYPE.LINEAR;
            } else if (layoutManager instanceof GridLayoutManager) {
                layoutManagerType = LAYOUT_MANAGER_TYPE.GRID;
            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                layoutManagerType = LAYOUT_MANAGER_TYPE.STAGGERED_GRID;
            } else {
                throw new RuntimeException(
                        "Unsupported LayoutManager used. Valid ones are LinearLayoutManager, GridLayoutManager and StaggeredGridLayoutManager");
            }
        }

        switch (layoutManagerType) {
            case LINEAR:
                lastPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                break;
            case GRID:
                lastPosition = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
                break;
            case STAGGERED_GRID:
                StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
                // Allocated once with one slot per span, then reused on later scrolls.
                if (lastPositions == null) {
                    lastPositions = new int[staggeredGridLayoutManager.getSpanCount()];
                }
                staggeredGridLayoutManager.findLastVisibleItemPositions(lastPositions);
                // A staggered grid reports one last position per span, and the largest of these
                // stands for the end of the list.
                lastPosition = findMaxPosition(lastPositions);
                break;
        }
    }


    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        this.scrollState = newState;

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        int visibleItemCount = layoutManager.getChildCount();
        int totalItemCount = layoutManager.getItemCount();

        // Lists of ten items or fewer never trigger. For example, with 50 items the threshold is
        // 40: a settled list whose last visible position is 42 loads more, while 39 does not. This
        // fires each time scrolling settles in that range, so the listener may be called
        // repeatedly for the same tail.
        if (totalItemCount > 10 && visibleItemCount > 0) {
            if (scrollState == RecyclerView.SCROLL_STATE_IDLE && lastPosition >= totalItemCount - 10) {
                loadMore();
            }
        }
    }

    public void setOnLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    /**
     * Does nothing until a listener has been set.
     */
    public void loadMore() {
        if (loadMoreListener != null) {
            loadMoreListener.loadMore();
        }
    }

    //用于RecyclerView滚动到底时，加载新数据的回调接口
    public interface OnLoadMoreListener {
        void loadMore();
    }

    public enum LAYOUT_MANAGER_TYPE {
        LINEAR,
        GRID,
        STAGGERED_GRID
    }

    /**
     * Returns the largest entry and expects at least one element.
     */
    private int findMaxPosition(int[] positions) {
        int max = positions[0];
        for (int value : positions) {
            max = value > max ? value : max;
        }
        return max;
    }
}

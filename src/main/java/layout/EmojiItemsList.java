/*
 * Drives a paged, staggered-grid emoji list inside a fragment and lets a detail view step through
 * its items. createView inflates the layout and wires pull-to-refresh and scroll-to-bottom
 * loading. Both of those paths set the shared loading flag and page counter before calling
 * loadPage. loadPage picks a search, newest or hot request through DataLayer. Each success ends in
 * appendItems, which merges results into the shared items list and notifies the adapter, while a
 * failure steps the page back. createView must run before any load, since later calls use the
 * views and adapter it creates without checking them.
 */
package layout;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.MyEmojiItemView;
import com.sellelix.snapemoji.OnRcvScrollListener;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.data.MyEmojiItem;
import com.sellelix.snapemoji.data.MyEmojiSearchItem;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.mode.Statistics;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.utils.DeviceUtils;
import com.sellelix.snapemoji.utils.ThreadUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

public class EmojiItemsList implements MyItemDetailFragment.ItemEnumerator {

    static String TAG = "MyItemsList";

    /**
     * Search keyword; also sent as the tag for hot-emoji requests when sortType is not 0.
     */
    public String query;
    /**
     * 0 requests the newest emojis; any other value requests hot emojis for query.
     */
    public int sortType;
    /**
     * Backing list for the adapter. createView replaces it with a new empty list, and appendItems,
     * resetItems and the adapter all work on that same instance.
     */
    public List<MyEmojiItem> items = new ArrayList<>();
    /**
     * Held weakly so the list does not keep its fragment alive; createView reads it for display
     * metrics.
     */
    WeakReference<Fragment> fragmentRef;
    public ViewStub loadingMoreView;
    /**
     * Zero-based page of the last requested batch. Load-more and getNextItem raise it before
     * loading; failures and empty results lower it again, never below zero.
     */
    public int page;
    /**
     * When true, loadPage runs a keyword search, and pull-to-refresh only stops the spinner.
     */
    public boolean searching;
    /**
     * Page size sent with keyword searches; the constructor sets it to 2.
     */
    public int pageSize;

    public SwipeRefreshLayout refreshLayout;
    public RecyclerView recycler;
    public StaggeredGridLayoutManager layoutManager;
    private EmojiAdapter adapter;
    LinearLayout progressLayout;
    /**
     * First page-0 result for the newest or hot listing. It is set once; later page-0 results only
     * schedule the refresh spinner to stop.
     */
    List<MyEmojiItem> firstPage;

    /**
     * True while a request is in flight. It is read through isLoading so refresh, load-more and
     * getNextItem do not start a second request.
     */
    boolean loading;

    /**
     * Columns from screen width at one per 170 pixels, at least two. For example, a
     * 1080-pixel-wide screen gives 1080 / 170 = 6, while 300 pixels gives 1, which is raised to 2.
     */
    public static int getSpanCount() {
        Point p = DeviceUtils.getScreenSize(MainActivity.getInstance());
        int spanCount = p.x / 170;
        if (spanCount < 2)
            spanCount = 2;

        return spanCount;
    }

    String category;

    /**
     * Only stores state; no views exist until createView runs.
     */
    public EmojiItemsList(Fragment fragment, final String category) {
        searching = false;
        loading = false;
        pageSize = 2;
        this.category = category;
        fragmentRef = new WeakReference<>(fragment);
    }

    /**
     * Each holder registers this list as its view's item enumerator, so the view can ask for next,
     * previous and related items.
     */
    class EmojiViewHolder extends RecyclerView.ViewHolder {
        MyEmojiItemView emojiView;

        public MyEmojiItemView getEmojiView() {
            return emojiView;
        }

        public EmojiViewHolder(MyEmojiItemView itemView) {
            super(itemView);
            emojiView = itemView;
            if (emojiView != null) {
                emojiView.setItemEnumerator(EmojiItemsList.this);
            }
        }
    }

    /**
     * Binds items to MyEmojiItemView cells and attaches the load-more scroll listener to the
     * recycler.
     */
    public class EmojiAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int typeItem = 0;
        private final int typeLoading = 1;
        Context context;
        private int preloadDistance;

        {
            preloadDistance = 5;

        }

        public EmojiAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemViewType(int position) {
            // Every position uses the item layout.
            return typeItem;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // vh stays null for any view type other than typeItem.
            RecyclerView.ViewHolder vh = null;
            if (viewType == typeItem) {
                MyEmojiItemView itemView = MyEmojiItemView.create(context, category);
                vh = new EmojiViewHolder(itemView);
            }
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof EmojiViewHolder) {
                EmojiViewHolder eh = (EmojiViewHolder) holder;

                // Only the first entry of the first-visible array and the last entry of the
                // last-visible array are used, as the range the bound position is compared against.
                int[] firstVisible = layoutManager.findFirstVisibleItemPositions((int[]) null);
                int[] lastVisible = layoutManager.findLastVisibleItemPositions((int[]) null);
                int firstPos = firstVisible[0];
                int lastPos = lastVisible[lastVisible.length - 1];
                if (items != null) {
                    // neighbour of the bound item that is handed to the view for preloading
                    MyEmojiItem preloadItem = null;
                    // Widens the visible range by one on each side. A position just above the
                    // first visible one preloads its predecessor, and one just below the last
                    // visible one preloads its successor. Example: with first visible [4, 5] and
                    // last visible [10, 11], binding 3 preloads item 2, binding 12 preloads item
                    // 13 if the list has at least 14 items, and any other position preloads
                    // nothing.
                    --firstPos;
                    if (position == firstPos) {
                        if (position - 1 >= 0)
                            preloadItem = items.get(position - 1);
                    } else {
                        ++lastPos;
                        if (position == lastPos) {
                            if (position + 1 < items.size())
                                preloadItem = items.get(position + 1);
                        }
                    }


                    if (items.size() > 0) {
                        eh.getEmojiView().setmEmoji(items.get(position), null, false, preloadItem);
                    }
                }
            }
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);
            if (holder instanceof EmojiViewHolder) {
                EmojiViewHolder eh = (EmojiViewHolder) holder;
                if (eh.getEmojiView() != null) {
                    // Clearing the cell's emoji when it leaves the screen keeps a reused cell from
                    // showing its previous item.
                    eh.getEmojiView().setmEmoji(null, null, false, null);
                }
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return items != null ? items.size() : 0;
        }

        /**
         * Requires recycler to be set; createView sets it before calling this.
         */
        public void addLoadMoreListener(final OnRcvScrollListener.OnLoadMoreListener loadMoreListener) {
            OnRcvScrollListener onLoadMore = new OnRcvScrollListener();
            onLoadMore.setOnLoadMoreListener(loadMoreListener);
            recycler.addOnScrollListener(onLoadMore);
        }

    }

    /**
     * Order matters here. The recycler and layout manager must exist before the adapter's scroll
     * listener is attached, and loadingMoreView must be found before any load-more fires. Each
     * time the view is built, page restarts at 0 and items is replaced with an empty list.
     */
    public View createView(LayoutInflater inflater, ViewGroup container, boolean attachToRoot) {
        View v = inflater.inflate(R.layout.fragment_emoji_items_explore, container, attachToRoot);

        page = 0;

        progressLayout = (LinearLayout) v.findViewById(R.id.progressLinerLayout);

        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_widget);
        refreshLayout.setColorSchemeResources(R.color.orange, R.color.green, R.color.blue);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Statistics.getInstance().reportActionCount("下拉刷新", category);
                // During a search, a pull only dismisses the spinner. Otherwise, a refresh that is
                // not already loading restarts from page 0 with a forced refresh.
                if (searching) {
                    refreshLayout.setRefreshing(false);
                } else if (!isLoading()) {
                    setLoading(true);
                    page = 0;
                    loadPage(true);

                }
            }
        });
        // The pull spinner comes to rest 24 dp below the top; fragmentRef must still hold the
        // fragment at this point.
        refreshLayout.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, fragmentRef.get().getResources().getDisplayMetrics()));

        recycler = (RecyclerView) v.findViewById(R.id.recycler_view);
        recycler.setItemAnimator(null);
        recycler.setHasFixedSize(true);
        layoutManager = new StaggeredGridLayoutManager(getSpanCount(), StaggeredGridLayoutManager.VERTICAL);
        recycler.setLayoutManager(layoutManager);
        adapter = new EmojiAdapter(MainActivity.getInstance());

        loadingMoreView = (ViewStub) v.findViewById(R.id.vs_loadingmore);


        items = new ArrayList<>();

        // Scrolling to the end raises the page and requests it, unless a request is already
        // running. The stub stays shown until setLoading(false) hides it.
        adapter.addLoadMoreListener(new OnRcvScrollListener.OnLoadMoreListener() {
            @Override
            public void loadMore() {
                if (!isLoading()) {
                    setLoading(true);
                    loadingMoreView.setVisibility(View.VISIBLE);
                    loadingMoreView.bringToFront();
                    Statistics.getInstance().reportActionCount("上拉加载更多", category);
                    Log.e("jdoe", "Load More");
                    ++page;
                    loadPage(false);

                }
            }
        });

        recycler.setAdapter(adapter);
        // With loading already false this changes nothing. If a request was still marked as
        // running, it clears the flag and hides both indicators.
        setLoading(false);
        return v;
    }

    /**
     * Only a change from true to false hides the load-more stub and stops the refresh spinner;
     * setting the current value again does nothing.
     */
    void setLoading(boolean value) {
        if (value != loading) {
            if (loading) {
                loadingMoreView.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
            }
            loading = value;
        }
    }

    boolean isLoading() {
        return loading;
    }

    /**
     * Page size for newest and hot requests.
     */
    public static int getRequestCount() {
        return 50;
    }

    /**
     * Runs a keyword search for the current page with pageSize. Once trimmed, query must be
     * non-blank, which the assertion checks.
     */
    void searchEmoji() {
        if (query != null)
            query = query.trim();
        Assert.assertTrue(query != null && query.length() > 0);
        if (page == 0)
            progressLayout.setVisibility(LinearLayout.VISIBLE);
        if (query != null && query.length() > 0) {
            query = query.trim();
            // Page at request time. It is handed to appendItems so it can tell a first-page reload
            // from an appended page.
            final int startPage = page;
            DataLayer.getInstance().searchEmojiByKeyword(query, pageSize, page, new DataLayer.LoadCallback<List<MyEmojiSearchItem>>() {
                @Override
                public void onFinish(List<MyEmojiSearchItem> r, int pageSize) {
                    handleResult(r, pageSize);
                }

                public void handleResult(List<MyEmojiSearchItem> r, int pageSize) {
                    Assert.assertTrue(ThreadUtils.isMainThread());
                    progressLayout.setVisibility(LinearLayout.GONE);
                    onSearchResult(r, pageSize, startPage);
                }

                @Override
                public void onFailed(HttpManage.eTYNetworkStatus status, Exception e, int pageSize) {
                    Assert.assertTrue(ThreadUtils.isMainThread());
                    progressLayout.setVisibility(LinearLayout.GONE);
                    // Undoes the load-more increment so the next attempt requests the same page.
                    if (page > 0)
                        --page;

                    setLoading(false);
                    // A user-cancelled request is dropped silently. Other failures show the status
                    // message, plus the exception's message on a new line.
                    if (status != HttpManage.eTYNetworkStatus.UserCancel) {
                        String msg = DataLayer.getInstance().getStatusMessage(status);
                        if (e != null) {
                            msg += "\n";
                            msg += e.getLocalizedMessage();
                        }

                        Toast.makeText(MainActivity.getInstance(), msg, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onProgress(String type, long current, long total, int pageSize) {

                }
            });
        }
    }

    /**
     * Converts each search hit in order with DataLayer.toEmojiItem. A null list becomes an empty
     * one, which appendItems treats as no results.
     */
    void onSearchResult(List<MyEmojiSearchItem> t, int pageSize, int startPage) {

        int count = t != null ? t.size() : 0;
        ArrayList<MyEmojiItem> l = new ArrayList<>(count);
        if (t != null) {
            for (MyEmojiSearchItem it : t) {
                MyEmojiItem mit = DataLayer.toEmojiItem(it);
                l.add(mit);
            }
        }

        appendItems(l, pageSize, startPage);
    }

    <T extends MyEmojiItem> void appendItems(List<T> t, int pageSize, int startPage) {

        // Merges one page of results into items. An empty result on a page above 0 steps page
        // back, since that page held nothing. The loading flag is cleared either way, and the
        // merge only continues for a non-empty list with a callback pageSize of exactly 1.
        if ((t == null || t.size() < 1) && this.page > 0)
            --this.page;
        setLoading(false);

        if (pageSize != 1 || t == null || t.size() <= 0)
            return;


        // A first-page reload replaces the list only if the result is longer than the current list
        // or differs anywhere in its prefix. Example: items [A, B, C] with t [A, B] keeps the list
        // and returns, while t [A, X] or [A, B, C, D] clears it and the loop below refills it.
        // Because t is no longer than items whenever this loop runs, items.get(i) stays in range.
        if (page == startPage && startPage == 0) {// 第一页，需要判断是否需要替换
            boolean needReplace = t.size() > items.size();
            if (!needReplace) {
                int i = 0;
                for (T x : t) {
                    if (!x.equals(items.get(i))) {
                        needReplace = true;
                        break;
                    }
                    ++i;
                }
            }

            if (!needReplace)
                return;

            items.clear();
            adapter.notifyDataSetChanged();
        }


        // Items already present are skipped, so duplicates are never added, and i counts only new
        // items. On later pages, each new item is appended with its own insert notice. On the
        // first page, new items go to index i until i reaches the end, and those inserts are
        // signalled by one full refresh below.
        boolean updated = false;
        if (t != null && t.size() > 0) {
            int i = 0;
            for (T x : t) {
                int idex = items.indexOf(x);
                if (idex < 0) {
                    if (startPage > 0 || i >= items.size()) {
                        items.add(x);
                        adapter.notifyItemInserted(items.size() - 1);
                    } else {
                        items.add(i, x);
                        updated = true;


                    }
                    ++i;
                }

            }

        }

        if (updated) {
            if (recycler != null) {
                adapter.notifyDataSetChanged();
                recycler.invalidate();
            }
        }
    }

    public void scrollToTop() {
        recycler.scrollToPosition(0);
    }

    /**
     * Empties the list and redraws; page is left unchanged.
     */
    public void resetItems() {
        items.clear();
        adapter.notifyDataSetChanged();
        recycler.invalidate();
    }

    public void showRefreshing() {
        if (refreshLayout == null)
            return;

        // Posted to the layout's message queue rather than set directly, so it runs after work
        // already queued there.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {

                refreshLayout.setRefreshing(true);
            }
        });
    }

    /**
     * Requests the current page: a search when searching, otherwise the newest list for sortType 0
     * or hot emojis for query. forceRefresh is passed to DataLayer, and when it is true the page-0
     * progress overlay is not shown.
     */
    public void loadPage(final boolean forceRefresh) {

        if (searching) {
            searchEmoji();
        } else {
            if (!forceRefresh && page == 0)
                progressLayout.setVisibility(LinearLayout.VISIBLE);

            // Captured before the request so appendItems can compare it with page when the result
            // arrives; a refresh or load-more in between changes page.
            final int startPage = page;

            if (sortType == 0) {
                DataLayer.getInstance().loadNewEmojis(page, getRequestCount(), "", forceRefresh, new DataLayer.LoadCallback<List<MyEmojiItem>>() {
                    @Override
                    public void onFinish(List<MyEmojiItem> myEmojiItems, int pageSize) {
                        handleResult(myEmojiItems, pageSize);
                    }

                    public void handleResult(final List<MyEmojiItem> myEmojiItems, int pageSize) {
                        Assert.assertTrue(ThreadUtils.isMainThread());
                        // The first page-0 result is only recorded. Later page-0 results stop the
                        // pull spinner after 2000 ms, while appendItems also clears the loading
                        // state.
                        if (firstPage == null && page == 0) {
                            firstPage = myEmojiItems;
                        } else {
                            if (page == 0) {
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshLayout.setRefreshing(false);
                                        if (firstPage.containsAll(myEmojiItems)) {
                                        }
                                    }
                                }, 2000);

                            }
                        }
                        progressLayout.setVisibility(LinearLayout.GONE);
                        appendItems(myEmojiItems, pageSize, startPage);
                    }

                    @Override
                    public void onFailed(HttpManage.eTYNetworkStatus status, Exception e, int pageSize) {
                        Assert.assertTrue(ThreadUtils.isMainThread());

                        // Same rollback and message as the search failure path, and this path also
                        // stops the pull spinner.
                        refreshLayout.setRefreshing(false);
                        progressLayout.setVisibility(LinearLayout.GONE);
                        if (page > 0)
                            --page;

                        setLoading(false);
                        if (status != HttpManage.eTYNetworkStatus.UserCancel) {
                            String msg = DataLayer.getInstance().getStatusMessage(status);
                            if (e != null) {
                                msg += "\n";
                                msg += e.getLocalizedMessage();
                            }

                            Toast.makeText(MainActivity.getInstance(), msg, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onProgress(String type, long current, long total, int pageSize) {

                    }
                });
            } else {
                // Hot emojis are requested by query, so it must be non-empty.
                Assert.assertTrue(query != null && query.length() > 0);
                DataLayer.getInstance().getHotEmojis(page, getRequestCount(), forceRefresh, query, new DataLayer.LoadCallback<List<MyEmojiItem>>() {
                    @Override
                    public void onFinish(List<MyEmojiItem> myEmojiItems, int pageSize) {
                        handleResult(myEmojiItems, pageSize);
                    }

                    public void handleResult(final List<MyEmojiItem> myEmojiItems, int pageSize) {
                        // Same first-page handling as the newest list.
                        if (firstPage == null && page == 0) {
                            firstPage = myEmojiItems;
                        } else {
                            if (page == 0) {
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshLayout.setRefreshing(false);
                                        if (firstPage.containsAll(myEmojiItems)) {
                                        }
                                    }
                                }, 2000);

                            }
                        }
                        Assert.assertTrue(ThreadUtils.isMainThread());
                        progressLayout.setVisibility(LinearLayout.GONE);
                        appendItems(myEmojiItems, pageSize, startPage);
                    }

                    @Override
                    public void onFailed(HttpManage.eTYNetworkStatus status, Exception e, int pageSize) {
                        Assert.assertTrue(ThreadUtils.isMainThread());

                        refreshLayout.setRefreshing(false);
                        progressLayout.setVisibility(LinearLayout.GONE);
                        if (page > 0)
                            --page;

                        setLoading(false);
                        if (status != HttpManage.eTYNetworkStatus.UserCancel) {
                            String msg = DataLayer.getInstance().getStatusMessage(status);
                            if (e != null) {
                                msg += "\n";
                                msg += e.getLocalizedMessage();
                            }

                            Toast.makeText(MainActivity.getInstance(), msg, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onProgress(String type, long current, long total, int pageSize) {

                    }
                });
            }
        }
    }

    /**
     * Returns the item after the given one, or null if the given item is missing or last. If the
     * item after the returned one is not yet visible in any column, the grid smooth-scrolls to it,
     * and within 6 items of the end the next page is requested. Example: with 50 items, asking
     * after index 43 returns index 44, and 44 + 6 >= 50 starts a load if none is running.
     */
    @Override
    public MyEmojiItem getNextItem(MyEmojiItem item) {
        MyEmojiItem rv = null;
        if (items != null) {
            int idx = items.indexOf(item);
            if (idx >= 0) {
                ++idx;
                if (idx < items.size()) {
                    // inPrepare stays true only if no column's last visible position has reached
                    // idx + 1.
                    int[] prepare = layoutManager.findLastVisibleItemPositions((int[]) null);
                    boolean inPrepare = true;
                    if (prepare != null && prepare.length > 0) {
                        for (int j = 0; j < prepare.length; ++j) {
                            if (prepare[j] >= idx + 1) {
                                inPrepare = false;
                                break;
                            }
                        }
                    }

                    if (inPrepare) {
                        final int target = idx;
                        // The scroll runs through ThreadUtils.runOnMain, and its target is capped
                        // at the last index.
                        ThreadUtils.runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                recycler.smoothScrollToPosition(Math.min(target + 1, items.size() - 1));

                            }
                        });

                        if (idx + 6 >= items.size()) {
                            if (!isLoading()) {
                                setLoading(true);
                                ++page;
                                loadPage(false);


                            }
                        }


                    }

                    rv = items.get(idx);
                }
            }
        }

        return rv;
    }

    /**
     * Mirrors getNextItem by returning the previous item or null. It scrolls up when the item
     * before the returned one is not yet visible in any column, and it never triggers a load.
     */
    @Override
    public MyEmojiItem getPrevItem(MyEmojiItem item) {
        MyEmojiItem rv = null;
        if (items != null) {
            int idx = items.indexOf(item);
            if (idx >= 0) {
                --idx;
                if (idx >= 0) {
                    int[] prepare = layoutManager.findFirstVisibleItemPositions((int[]) null);
                    boolean inPrepare = true;
                    if (prepare != null && prepare.length > 0) {
                        for (int j = 0; j < prepare.length; ++j) {
                            if (prepare[j] <= idx - 1) {
                                inPrepare = false;
                                break;
                            }
                        }
                    }

                    if (inPrepare)
                        // do prepare
                        recycler.smoothScrollToPosition(Math.max(idx - 1, 0));

                    rv = items.get(idx);
                }
            }
        }

        return rv;
    }

    /**
     * Returns a window of up to 50 items around the given one, 25 before it and 24 after, clearing
     * each item's selected flag. It returns null if the item is not in the list. Example: centre
     * 10 in 100 items gives indexes 0 to 34, which is 35 items.
     */
    @Override
    public List<MyEmojiItem> getRelatedItems(MyEmojiItem centerItem) {
        List<MyEmojiItem> result = null;
        if (items != null) {

            int centerIdx = items.indexOf(centerItem);
            if (centerIdx >= 0) {
                result = new ArrayList<>();
                int halfCount = 25;
                int startIdx = centerIdx - halfCount;
                int endIdx = centerIdx + halfCount;
                if (startIdx < 0)
                    startIdx = 0;
                if (endIdx > items.size())
                    endIdx = items.size();

                for (int i = startIdx; i < endIdx; ++i) {
                    items.get(i).setSelected(false);
                    result.add(items.get(i));
                }
            }
        }
        return result;
    }
}

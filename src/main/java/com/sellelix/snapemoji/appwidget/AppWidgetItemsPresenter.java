/*
 * Shows keyword search results for an app widget as a pull-to-refresh staggered grid, and lets
 * item detail views step to the next or previous result. createView must run first: it builds the
 * views and the adapter and resets the item list that every other method uses. A search goes from
 * requestPage to searchEmoji and then to DataLayer. Its callback merges the returned page into the
 * shared items list through appendItems. The page counter and the loading flag are shared by
 * pull-to-refresh, scroll-based load-more and getNextItem, and the loading flag lets only one
 * request run at a time.
 */
package com.sellelix.snapemoji.appwidget;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellelix.snapemoji.OnRcvScrollListener;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.data.MyEmojiItem;
import com.sellelix.snapemoji.data.MyEmojiSearchItem;
import com.sellelix.snapemoji.mode.AppSettings;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.mode.Statistics;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.utils.ThreadUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import layout.MyItemDetailFragment;
import layout.appwidget.AppWidgetSearchFeatureFragment;

public class AppWidgetItemsPresenter implements MyItemDetailFragment.ItemEnumerator{
    static String listTag = "AppWidgetItemsList";
    /**
     * When true, requestPage runs a real search and pull-to-refresh only stops its spinner; when
     * false, neither of them sends a request.
     */
    public boolean searchReady = true;
    public String keyword;
    LinearLayout progressLayout;
    public RecyclerView recyclerView;
    public SwipeRefreshLayout swipeRefresh;
    TextView noResultView;
    public ViewStub loadingMoreStub;
    public StaggeredGridLayoutManager gridLayoutManager;
    public List<MyEmojiItem> items = new ArrayList<>();
    boolean loading = false;
    /**
     * Passed unchanged as the search type argument of every keyword search.
     */
    public int searchType = 2;
    public String source, launchPackage;
    /**
     * Zero-based index of the last requested page; it is raised before a request and lowered again
     * when a request fails or returns nothing.
     */
    int page;
    private EmojiAdapter adapter;
    /**
     * The fragment is held weakly, but createView dereferences it without a check, so it must
     * still be alive while the view is built.
     */
    WeakReference<Fragment> fragmentRef;
    public AppWidgetItemsPresenter(Fragment fragment){
        fragmentRef = new WeakReference<Fragment>(fragment);
    }
    public View createView(LayoutInflater inflater, ViewGroup container, boolean attachToRoot){
        page = 0;
        View view = inflater.inflate(R.layout.fragment_emoji_items_explore,container,attachToRoot);
        progressLayout = (LinearLayout)view.findViewById(R.id.progressLinerLayout);

        // SwipeRefreshLayout
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_widget);
        swipeRefresh.setColorSchemeResources(R.color.orange, R.color.green, R.color.blue);

        // Set the Refresh listener for the SwipeRefreshLayout
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                Statistics.getInstance().reportActionCount("下拉刷新", source);
                if (searchReady)
                    swipeRefresh.setRefreshing(false);
                else {
                    // Starts a new first-page cycle only when no other request is in flight; the
                    // loading flag is raised before requestPage so a second pull cannot run the
                    // same path again.
                    if (!isLoading()) {
                        setLoading(true);
                        page = 0;
                        requestPage(true);
                    }
                }
            }
        });

        // Places the spinner's end position 24dp below the top, converted to pixels; at a density
        // of 2.0 that is 48px.
        swipeRefresh.setProgressViewOffset(false, 0, (int)TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, fragmentRef.get().getResources().getDisplayMetrics()));

        noResultView = (TextView) view.findViewById(R.id.none_result);

        recyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);
        // With no item animator, the insert, remove and full-refresh notifications in appendItems
        // take effect at once instead of animating.
        recyclerView.setItemAnimator(null);
        recyclerView.setHasFixedSize(true);
        gridLayoutManager = new StaggeredGridLayoutManager(
                AppWidgetSearchFeatureFragment.computeColumnCount(), StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(gridLayoutManager);

        adapter = new EmojiAdapter(AppWidgetActivity.getInstance());
        loadingMoreStub = (ViewStub)view.findViewById(R.id.vs_loadingmore);
        // A fresh list is used so a rebuilt view never shows items from an earlier search.
        items = new ArrayList<MyEmojiItem>();
        adapter.setLoadMoreListener(new OnRcvScrollListener.OnLoadMoreListener() {
            @Override
            public void loadMore() {
                // The loading flag stops repeated scroll events from queueing more pages; page is
                // advanced before the request, and failure or an empty result rolls it back.
                if (!isLoading()) {
                    setLoading(true);
                    loadingMoreStub.setVisibility(View.VISIBLE);
                    loadingMoreStub.bringToFront();
                    Statistics.getInstance().reportActionCount("上拉加载更多", source);
                    Log.e("AppWidgetItems", "Load More");
                    page ++;
                    requestPage(false);

                }
            }
        });
        recyclerView.setAdapter(adapter);
        // Clears any loading state left from an earlier view, which also hides the load-more stub
        // and stops the refresh spinner.
        setLoading(false);
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only reacts when the list is empty and no first-page progress is showing; it
                // then opens launchPackage, or else the stored "prevthirdpacket" package.
                if (items.size() == 0){
                    if (progressLayout.getVisibility() == View.GONE) {
                        String packageName = null;
                        if (!TextUtils.isEmpty(launchPackage)) {
                            packageName = launchPackage;
                        } else if (!TextUtils.isEmpty(AppSettings.getInstance().getConfigValue("prevthirdpacket"))) {
                            packageName = AppSettings.getInstance().getConfigValue("prevthirdpacket");
                        }
                        if (!TextUtils.isEmpty(packageName) && adapter.context!=null){
                            Intent launchIntent = adapter.context.getPackageManager().getLaunchIntentForPackage(packageName);
                            // the package may no longer be installed
                            if (launchIntent != null)
                                adapter.context.startActivity(launchIntent);
                        }
                    }
                }
                // Returning false leaves the touch for the RecyclerView to handle as usual.
                return false;
            }
        });
        return view;
    }
    /**
     * Only the change from true to false has a visible effect (hiding the load-more stub and
     * stopping the spinner); setting true just raises the flag.
     */
    void setLoading(boolean newloading){
        if (newloading != loading){
            if (loading) {
                loadingMoreStub.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
            }
            loading = newloading;
        }
    }
    boolean isLoading(){
        return loading;
    }
    /**
     * Binds the presenter's items list directly, so getItemCount and binding always reflect the
     * list as appendItems and clearItems leave it.
     */
    class EmojiAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int viewTypeItem = 0, viewTypeLoading = 1;
        Context context;
        public EmojiAdapter(Context context){
            this.context = context;
        }
        private int prefetchCount = 5;
        /**
         * Attaches the scroll listener to the presenter's recyclerView, so createView must assign
         * recyclerView before calling this.
         */
        public void setLoadMoreListener(OnRcvScrollListener.OnLoadMoreListener loadMoreListener){
            OnRcvScrollListener rcvScrollListener = new OnRcvScrollListener();
            rcvScrollListener.setOnLoadMoreListener(loadMoreListener);

            recyclerView.addOnScrollListener(rcvScrollListener);
        }
        @Override
        public int getItemViewType(int position) {
            return viewTypeItem;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            if (viewType == viewTypeItem){
                // Each item view captures the source and launchPackage values that are current
                // when it is created.
                AppWidgetEmojiItemView emojiItemView = AppWidgetEmojiItemView.create(context, source, launchPackage);
                holder = new EmojiViewHolder(emojiItemView);
            }
            return holder;
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof EmojiViewHolder){
                EmojiViewHolder vh = (EmojiViewHolder)holder;
                if (items != null && items.size() > 0) {
                    // Positions come straight from the items list, so each change to that list
                    // must be followed by a matching adapter notification.
                    vh.getEmojiView().setmEmoji(items.get(position), launchPackage);
                }
            }
        }


        @Override
        public void onViewRecycled(final RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);
            if (holder instanceof EmojiViewHolder){
                EmojiViewHolder vh = (EmojiViewHolder)holder;
                if (vh.getEmojiView() != null){
                    // reset to the default emoji
                    vh.getEmojiView().setmEmoji(null, launchPackage);
                }
            }
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() :0;
        }
    }
    class EmojiViewHolder extends RecyclerView.ViewHolder {

        public AppWidgetEmojiItemView getEmojiView() {
            return emojiView;
        }

        AppWidgetEmojiItemView emojiView;
        public EmojiViewHolder(AppWidgetEmojiItemView view){
            super(view);
            emojiView = view;
            // Registers the presenter as the item view's enumerator, so the view can ask for
            // neighbouring items through getNextItem and getPrevItem.
            if (emojiView != null)
                emojiView.setItemEnumerator(AppWidgetItemsPresenter.this);
        }

    }

    void searchEmoji(){
        if (keyword != null)
            keyword = keyword.trim();
        Assert.assertTrue((keyword != null && keyword.length() > 0));
        // The full progress panel is shown only for the first page; later pages use the load-more
        // stub.
        if (page == 0)
            progressLayout.setVisibility(View.VISIBLE);
        if (keyword != null &&  keyword.length() > 0) {
            keyword.trim();
            // The page index at request time is captured so appendItems can tell whether page
            // moved on while the request was running.
            int startPage = page;
            DataLayer.getInstance().searchEmojiByKeyword(keyword, searchType, page, new DataLayer.LoadCallback() {
                @Override
                public void onFinish(Object result, int cacheSource) {
                    handleResult((List<MyEmojiSearchItem>)result, cacheSource);
                }

                @Override
                public void onProgress(String url, long progress, long total, int cacheSource) {

                }

                public void handleResult(List<MyEmojiSearchItem> items, int cacheSource){
                    // The empty-result label appears only when the current page is still the
                    // first; an empty later page keeps the existing grid visible.
                    if (items.size() > 0)
                        noResultView.setVisibility(View.GONE);
                    else if (page == 0){
                        noResultView.setVisibility(View.VISIBLE);
                    }
                    Assert.assertTrue(ThreadUtils.isMainThread());
                    progressLayout.setVisibility(View.GONE);
                    handleSearchResult(items, cacheSource, startPage);
                }

                @Override
                public void onFailed(HttpManage.eTYNetworkStatus status, Exception error, int cacheSource) {
                    Assert.assertTrue(ThreadUtils.isMainThread());
                    progressLayout.setVisibility(View.GONE);
                    // Rolls back the page that was advanced for this request, so the next
                    // load-more asks for the same page again; for example, a failed page 3 leaves
                    // page at 2.
                    if (page > 0)
                        page --;
                    setLoading(false);
                    // A user cancel is silent; any other non-null status shows its message in a
                    // short toast, followed by the error text if there is one.
                    if (status != null && status != HttpManage.eTYNetworkStatus.UserCancel) {
                        String message = DataLayer.getInstance().getStatusMessage(status);
                        if (error != null)
                            message += "\n" + error.getLocalizedMessage();
                        Toast.makeText(AppWidgetActivity.getInstance(), message,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
    void handleSearchResult(List<MyEmojiSearchItem> searchResultItems, int cacheSource, int startPage){
        // A null result is treated as an empty page; each search item is converted to an emoji
        // item before merging.
        List<MyEmojiItem> items = new ArrayList<MyEmojiItem>(searchResultItems != null ? searchResultItems.size() : 0);
        if (searchResultItems != null) {
            for (MyEmojiSearchItem smoji : searchResultItems)
                items.add(DataLayer.toEmojiItem(smoji));
        }
        appendItems(items, cacheSource, startPage);
    }

    <T extends MyEmojiItem> void appendItems(List<T> newItems, int from, int startPage){
        // Merges a result page into items; it returns early without touching the grid when a
        // first-page refresh matches what is already shown.
        int validNumCount = 0;
        boolean inserted = false;
        if ((newItems == null || newItems.size() < 1) && page > 0)
            // no new items, step back to the previous page
            page --;
        // The loading flag is cleared before any early return below, so an unchanged or ignored
        // result still ends the request.
        setLoading(false);
        // Only results whose source value equals 1 are merged; pages from any other source only
        // update page and the loading flag.
        if (from == 1 && newItems != null && newItems.size() > 0 ) {
            // For a first page that is still current, the new list counts as unchanged when it is
            // no longer than the current list and matches it item by item from the start; e.g.
            // [a,b] against [a,b,c] returns, while [a,x] clears the grid and reloads.
            if (page == startPage && startPage == 0) {
                boolean changed = newItems.size() > items.size();
                if (!changed){
                    int checkItemIndex = 0;
                    for (T ai : newItems) {
                        if (!ai.equals(items.get(checkItemIndex))){
                            changed = true;
                            break;
                        }
                        checkItemIndex ++;
                    }
                }
                if (!changed) {
                    return;
                } else {
                    int removedCount = items.size();
                    items.clear();
                    adapter.notifyItemRangeRemoved(0, removedCount);
                }
            }
            if (newItems != null && newItems.size() > 0) {
                for (T ai : newItems) {
                    // Items already present, compared with equals, are skipped, so overlapping
                    // pages do not create duplicates.
                    if (items.indexOf(ai) < 0) {
                        // Later pages always append. A first-page result that arrived after page
                        // moved on puts new items in front: [c,a,d] merged into [a,b] gives
                        // [c,d,a,b].
                        if (startPage > 0 || validNumCount >= items.size()) {
                            items.add(ai);
                            this.adapter.notifyItemInserted(this.items.size() - 1);
                        }
                        else {
                            items.add(validNumCount, ai);
                            inserted = true;
                        }
                        validNumCount++;
                    }
                }
            }
            // a full refresh is only needed when items were inserted before existing ones
            if (inserted && this.recyclerView != null){
                adapter.notifyDataSetChanged();
                this.recyclerView.invalidate();
            }
        }
    }
    /**
     * Empties the list and redraws the whole grid; page is not reset here.
     */
    public void clearItems(){
        items.clear();
        adapter.notifyDataSetChanged();
        this.recyclerView.invalidate();
    }
    public void requestPage(boolean isClear){
        if (searchReady){
            searchEmoji();
        } else {
            // Without searchReady, nothing is requested; only a non-clearing first-page call shows
            // the progress panel.
            if (!isClear && page == 0)
                progressLayout.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public MyEmojiItem getNextItem(MyEmojiItem item) {
        MyEmojiItem nextItem = null;
        if (items != null){
            int index = this.items.indexOf(item);
            if (index >= 0) {
                index++;
                if (index < items.size()) {
                    boolean needMove = true;
                    {
                        // One last-visible position is returned per span; if any span already
                        // shows index+1, no scroll is needed.
                        int[] positions = this.gridLayoutManager.findLastVisibleItemPositions((int[]) null);
                        if (positions != null && positions.length > 0){
                            for (int i = 0; i < positions.length; i ++)
                                if (positions[i] >= index + 1){
                                    needMove = false;
                                    break;
                                }
                        }
                    }
                    if (needMove){
                        final int target = index;
                        ThreadUtils.runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                // The scroll runs on the main thread and aims one item past the
                                // target, limited to the last index, so the next neighbour is also
                                // visible.
                                recyclerView.smoothScrollToPosition(Math.min(target + 1, items.size()-1));
                            }
                        });
                        // Prefetches the next page when the target is within six of the end; with
                        // 20 items, moving to index 15 triggers it because 15+6 ≥ 20.
                        if (index + 6 >= items.size() && ! isLoading()){
                            setLoading(true);
                            page++;
                            requestPage(false);
                        }
                    }
                    nextItem = items.get(index);
                }
            }
        }
        return nextItem;
    }

    @Override
    public MyEmojiItem getPrevItem(MyEmojiItem item) {
        MyEmojiItem prevItem = null;
        if (items != null){
            int index = this.items.indexOf(item);
            if (index >= 0) {
                index--;
                if (index >= 0) {
                    boolean needMove = true;
                    {
                        // Mirrors getNextItem, using the first visible position of each span;
                        // going backwards never starts a page load.
                        int[] positions = this.gridLayoutManager.findFirstVisibleItemPositions((int[]) null);
                        if (positions != null && positions.length > 0){
                            for (int i = 0; i < positions.length; i ++)
                                if (positions[i] <= index - 1){
                                    needMove = false;
                                    break;
                                }
                        }
                    }
                    if (needMove){
                        this.recyclerView.smoothScrollToPosition(Math.max(index - 1, 0));
                    }
                    prevItem = items.get(index);
                }
            }
        }
        return prevItem;
    }

    @Override
    public List<MyEmojiItem> getRelatedItems(MyEmojiItem item) {
        // No related items are given; every call returns null.
        return null;
    }
}

/*
 * Shows a paged list of templates in a RecyclerView inside a swipe-to-refresh layout and fills it
 * through DataLayer requests. createView builds the views and wires two triggers: pull-to-refresh
 * resets page to 0 and calls loadTemplates(true), and scrolling to the end increments page and
 * calls loadTemplates(false). Both triggers are gated by the loadingMore flag, and
 * setLoadingMore(false) from the callbacks releases it. loadTemplates picks the general feed, the
 * category feed or, when locked, searchEmojis. Their main-thread callbacks pass the results to
 * appendTemplates, which merges them into the shared templates list and refreshes the adapter.
 * category must be set before createView, because it and the adapter read it.
 */
package layout.maker;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.common.internal.Preconditions;
import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.MyBragListItemView;
import com.sellelix.snapemoji.MyCategoryListItemView;
import com.sellelix.snapemoji.OnRcvScrollListener;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.data.MyEmojiZBTemplate;
import com.sellelix.snapemoji.data.MyEmojiZBTemplateClass;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.mode.Statistics;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.utils.DeviceUtils;
import com.sellelix.snapemoji.utils.ThreadUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

public class BragListPresenter implements LayoutMarker {
    /**
     * 0 selects the general feed in loadTemplates; any other value selects the category feed for
     * category.
     */
    public int sourceType;
    /**
     * Label sent with every statistics report and handed to the row view factories.
     */
    String sourceLabel;
    private BragAdapter adapter;
    /**
     * While true, pull-to-refresh only stops the spinner, and loadTemplates routes to
     * searchEmojis.
     */
    public boolean locked = false;
    public MyRecyclerView recyclerView;
    public String category;
    /**
     * Zero-based index of the page last requested; it is advanced before a load-more request and
     * stepped back when that request fails or returns nothing.
     */
    public int page;
    /**
     * Backing list for grid rows; createView replaces it with a new list, appendTemplates merges
     * into it, and reset empties it.
     */
    public List<MyEmojiZBTemplate> templates = new ArrayList<MyEmojiZBTemplate>();
    public List<MyEmojiZBTemplateClass> templateClasses = new ArrayList<MyEmojiZBTemplateClass>();
    View rootView;
    LinearLayout progressLayout;
    public ViewStub loadingMoreStub;
    /**
     * True while a request is outstanding; refresh and load-more both refuse to start another one.
     */
    boolean loadingMore = false;
    public SwipeRefreshLayout refreshLayout;
    /**
     * Results of the first successful page-0 load; any later page-0 result schedules the delayed
     * spinner stop instead.
     */
    List<MyEmojiZBTemplate> firstPage;
    public StaggeredGridLayoutManager gridLayoutManager;
    public int columns = 2;
    /**
     * createView calls get() on this, so the fragment must still be reachable when the view is
     * built.
     */
    WeakReference<Fragment> fragmentRef;
    static String listName = "MyBragList";

    /**
     * In the "广场" mode the item count is this list's size and rows bind their entry by position; a
     * null list shows no rows.
     */
    ArrayList<String> categories;


    /**
     * The fragment is held weakly, so the presenter alone does not keep it from being collected.
     */
    public BragListPresenter(Fragment mainFragment,String sourceLabel) {
        this.sourceLabel = sourceLabel;
        fragmentRef = new WeakReference<Fragment>(mainFragment);
    }
    public View createView(LayoutInflater inflater, ViewGroup container, boolean attachToRoot,Context context){
        // A new view always starts from the first page.
        page = 0;
        rootView = inflater.inflate(R.layout.fragment_brag_list, container, attachToRoot);
        progressLayout = (LinearLayout) rootView.findViewById(R.id.progressLinerLayout);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_widget);
        refreshLayout.setColorSchemeResources(R.color.orange, R.color.green, R.color.blue);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Statistics.getInstance().reportActionCount("下拉刷新", sourceLabel);
                // While locked, a pull only cancels the spinner it started and sends no request.
                if (locked) {
                    refreshLayout.setRefreshing(false);
                    return;
                }
                // A request is already running; its callback will stop the spinner through
                // setLoadingMore(false).
                if (isLoadingMore()) {
                    return;
                }
                setLoadingMore(true);
                // Refresh restarts at page 0 so appendTemplates can replace the list if the first
                // page has changed.
                page = 0;
                loadTemplates( true);
            }
        });
        // 24 dp in pixels for this screen, e.g. 72 px at density 3.0; the pull spinner comes to
        // rest at that offset.
        int trick_top = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 24, fragmentRef.get().getResources().getDisplayMetrics());
        refreshLayout.setProgressViewOffset(false, 0, trick_top);

        recyclerView = (MyRecyclerView)rootView. findViewById( R.id.recycler_view );
        // Lets the RecyclerView skip re-measuring itself when only its contents change.
        recyclerView.setHasFixedSize( true );

        recyclerView.setVisibility(View.VISIBLE);

        // Two vertical spans; the grid is always created but only installed outside the "广场" mode.
        gridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);

        // Throws if category is still null. The adapter repeats this check to choose between list
        // rows and grid cells.
        if (category.equals("广场")){
            LinearLayoutManager mLayoutManager =
                    new LinearLayoutManager(context);
            recyclerView.setLayoutManager( mLayoutManager );
        }else {
            recyclerView.setLayoutManager(gridLayoutManager);
        }

        adapter = new BragAdapter(context);

        loadingMoreStub = (ViewStub)rootView.findViewById(R.id.vs_loadingmore);
        // A fresh list for each built view, so results shown by an earlier view are dropped.
        templates = new ArrayList<MyEmojiZBTemplate>();
        recyclerView.setAdapter(adapter);
        // The scroll listener can fire several times near the end, and the flag check stops repeat
        // requests.
        adapter.setScrollListener(new OnRcvScrollListener.OnLoadMoreListener() {
            @Override
            public void loadMore() {
                //加载更多...
                if (isLoadingMore()) {
                    return;
                }
                setLoadingMore(true);
                // The first visibility change inflates the stub's layout; bringToFront keeps it
                // drawn above the list.
                loadingMoreStub.setVisibility(View.VISIBLE);
                loadingMoreStub.bringToFront();
             Statistics.getInstance().reportActionCount("上拉加载更多", sourceLabel);
                Log.e("mklog", "Load More");
                // The page is advanced before the request; onFailed and appendTemplates step it
                // back if nothing arrives.
                page++;
                loadTemplates( false);
            }
        });
        // A no-op when loadingMore is already false; otherwise it hides the stub and stops the
        // spinner.
        setLoadingMore(false);
        return rootView;
    }



    /**
     * Feeds rows from categories in the "广场" mode and from templates otherwise; the mode check is
     * repeated in creation, binding and counting.
     */
    class BragAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int typeBrag = 0;
        private final int typeCategory = 1;


        Context context;

        private int prefetchCount = 5;

        public BragAdapter(Context context){
            this.context = context;
        }

        /**
         * Wraps the listener in an OnRcvScrollListener and registers it on the presenter's
         * recyclerView, which must already be assigned.
         */
        public void setScrollListener(OnRcvScrollListener.OnLoadMoreListener listener) {
            OnRcvScrollListener rcScrollListener = new OnRcvScrollListener();
            rcScrollListener.setOnLoadMoreListener(listener);
            recyclerView.addOnScrollListener(rcScrollListener );
        }

        @Override
        public int getItemViewType(int position) {
            // Every position reports one view type, and onCreateViewHolder picks the row class
            // from category instead.
            return typeBrag;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Stays null for any viewType other than typeBrag.
            RecyclerView.ViewHolder holder = null;
            if (viewType == typeBrag) {
                if (category.equals("广场")) {
                    MyBragListItemView view = MyBragListItemView.create(context, sourceLabel);
                    holder = new BragViewHolder(view);
                }else {
                    MyCategoryListItemView view = MyCategoryListItemView.create(context, sourceLabel);
                    holder = new CategoryViewHolder(view);
                }
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof CategoryViewHolder) {
                CategoryViewHolder vh = (CategoryViewHolder) holder;
                // position indexes templates directly, so the list must hold at least
                // getItemCount() entries.
                if (templates != null && templates.size() > 0) {
                    MyEmojiZBTemplate ent = templates.get(position);
                    vh.getCategoryView().setmEmoji(ent, "ZB",null);

                    //设置效果图高宽
                    DisplayMetrics dm = new DisplayMetrics();
                    ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
                    // The cell width is half the screen and its height adds the 20 dp value from
                    // DeviceUtils.dpToPx; a 1080 px wide screen gives a 540 px wide cell. context
                    // must be an Activity for the cast above.
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dm.widthPixels/2, dm.widthPixels/2 + DeviceUtils.dpToPx(20,context));
                    vh.getCategoryView().setLayoutParams(lp);

                }
            } else if (holder instanceof BragViewHolder) {
                BragViewHolder vh = (BragViewHolder) holder;
                // Binding in this mode also requires a non-empty templates list; row 0 gets no
                // data, and every other row takes categories.get(position).
                if (templates != null && templates.size() > 0){
                    if (position == 0){

                    }else {
                        vh.getBragView().setmEmoji(categories.get(position), position,"ZB");
                    }

                }

            }
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);
            if (holder instanceof CategoryViewHolder) {
                CategoryViewHolder vh = (CategoryViewHolder) holder;
                if (vh.getCategoryView() != null) {
                    // The recycled category row gets nulls through setmEmoji before the holder is
                    // reused.
                    vh.getCategoryView().setmEmoji(null, null,null);
                }
            }
        }

        @Override
        public int getItemCount(){
            // The count source follows the mode, and a null list counts as zero.
            if (category.equals("广场")){
                return categories != null ? categories.size() : 0;
            }else {
                return templates != null ? templates.size() : 0;
            }
        }
    }


    /**
     * Marks whether a load is running; hides the loading indicators when it ends.
     **/
    void setLoadingMore(boolean loading) {
        // Only a change of state acts, so several callbacks passing false hide the indicators just
        // once.
        if (loading != loadingMore) {
            loadingMore = loading;
            if (!loadingMore) {
                loadingMoreStub.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
            }
        }
    }
    boolean isLoadingMore() {
        return loadingMore;
    }
    /**
     * Number of templates requested per page.
     **/
    public static int getPageSize() {
        return 50;
    }

    /**
     * Locked-mode loader. It always passes true as the refresh flag and shows the full-screen
     * progress only on page 0. The junit asserts throw AssertionFailedError for a null or blank
     * category.
     */
    void searchEmojis(){

        if (category != null) {
            this.category = category.trim();
        }
        Assert.assertTrue(category != null && category.length() > 0);
        if (page == 0 ) {
            progressLayout.setVisibility(View.VISIBLE);
        }
        if (category != null && category.length() > 0) {
            category = category.trim();
            // Captured so appendTemplates can tell whether page moved while this request was in
            // flight.
            final int startPage = page;

            Assert.assertTrue(category != null && category.length() > 0);

            DataLayer.getInstance().getHotZbTemplates(page, getPageSize(), true,
                    category, new DataLayer.LoadCallback() {
                        @Override
                        public void onProgress(String title,
                                               long cur, long total, int requestId) {
                        }
                        @Override
                        public void onFailed(HttpManage.eTYNetworkStatus status, Exception errorMsg, int requestId) {
                            Assert.assertTrue(ThreadUtils.isMainThread());
                            progressLayout.setVisibility(View.GONE);
                            // Only a positive page is rolled back, and page 0 stays 0.
                            if (page > 0) {
                                page -= 1; // reset the failed page counter
                            }
                            setLoadingMore(false);

                            // User cancellations pass silently; other failures show the status
                            // text, plus the exception message when one exists, in a short toast.
                            if (status != HttpManage.eTYNetworkStatus.UserCancel) {
                                String msg = DataLayer.getInstance().getStatusMessage(status);
                                if (errorMsg != null) {
                                    msg += "\n";
                                    msg += errorMsg.getLocalizedMessage();
                                }
                                Toast.makeText(MainActivity.getInstance(), msg,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                        @Override
                        public void onFinish(Object data, int requestId) {
                            // The unchecked cast assumes DataLayer delivers a list of templates.
                            handleResult((List<MyEmojiZBTemplate>) data, requestId);
                        }
                        public void handleResult (List<MyEmojiZBTemplate> results, int requestId){
                            Assert.assertTrue(ThreadUtils.isMainThread());
                            progressLayout.setVisibility(View.GONE);
                            // requestId is passed through unchanged; appendTemplates merges only
                            // when it is 1.
                            appendTemplates(results, requestId,startPage);
                        }
                    });
        }
    }


    <T extends MyEmojiZBTemplate> void appendTemplates(List<T> results, int requestId,int startPage) {
        // A null or empty reply to a later page means nothing new, so the page steps back and the
        // next load-more asks for the same page again.
        if ((results == null || results.size() < 1) && page > 0) {
            page -= 1; // reset the failed page counter
        }
        // Loading ends before the request id is checked, so the triggers are released whatever the
        // reply.
        setLoadingMore(false);

        // Results are merged only for request id 1; any other id just ends the loading state.
        switch (requestId) {
            case 1:
                if (results != null && results.size() > 0) {
                    // Applies to a first-page load when page has not moved since the request. A
                    // reply longer than the list counts as a change. Otherwise each item is
                    // compared with the list's head, e.g. 50 results equal to the first 50 of 60
                    // held items return early and keep the list untouched.
                    if (page == startPage && startPage == 0) {
                        // If result-set has changed
                        boolean changed = false;
                        if (results.size() > templates.size()) {
                            changed = true;
                        } else {
                            int i = 0;
                            // results is no longer than templates here, so templates.get(i) stays
                            // in range.
                            for (T one : results) {
                                if (!one.equals(templates.get(i))) {
                                    changed = true;
                                    break;
                                }
                                i++;
                            }
                        }
                        if (changed == false) {
                            return;
                        }
                        // A changed first page replaces the whole list.
                        templates.clear();
                    }
                    // Items already present by equals() are skipped. For startPage 0 new items go
                    // in at the front in reply order while indent is below the list size, and
                    // later ones are appended. E.g. [A,B] merged with [C,A,D] becomes [C,D,A,B].
                    // Right after the clear above the list is empty, so everything is appended.
                    boolean inserted = false;
                    int indent = 0;
                    if (results != null && results.size() > 0) {
                        for (T one : results) {
                            if (templates.indexOf(one) < 0) { // If not contains
                                if(startPage <= 0 && indent < templates.size()){
                                    templates.add(indent, one);
                                    inserted = true;
                                }else{
                                    templates.add( one);
                                }
                                indent++;

                            }
                        }
                    }
                    if (recyclerView.getAdapter() == null) {
                        Preconditions.checkState(recyclerView.getAdapter() == adapter);
                    }

                    // A whole-list notification, because items can land at the front or in the
                    // middle as well as the end.
                    adapter.notifyDataSetChanged();
                    recyclerView.requestLayout();
                    if(inserted && recyclerView != null){
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            default:
                break;
        }
    }

    public void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    /**
     * page is left as it is, so the next load continues from the current page.
     */
    public void reset() {

        templates.clear();
        adapter.notifyDataSetChanged();
        recyclerView.invalidate();


    }

    /**
     * Shows the spinner only and starts no request.
     */
    public void startRefresh(){

            if (refreshLayout != null) {
                // Posting runs setRefreshing(true) on the UI thread after work already queued for
                // the view.
                refreshLayout.post(new Runnable() {

                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(true);
                    }
                });

            }
    }

    public void loadTemplates(final boolean isRefresh) {
        // searchEmojis ignores isRefresh and always asks with the refresh flag set.
        if (locked) {
            searchEmojis();
            return;
        } else if (!isRefresh && page == 0) {
            if (progressLayout != null) {
                progressLayout.setVisibility(View.VISIBLE);
            }
        }
        // Captured for appendTemplates' first-page comparison; the page field can change before
        // the reply.
        final int startPage = page;
        if (sourceType == 0) {
                DataLayer.getInstance().loadZbTemplates(page, getPageSize(), "", isRefresh, new DataLayer.LoadCallback() {
                    @Override
                    public void onProgress(String title,
                                           long cur, long total, int requestId) {
                    }
                    @Override
                    public void onFailed(HttpManage.eTYNetworkStatus status, Exception errorMsg, int requestId) {
                        // Throws IllegalStateException off the main thread; the category branch
                        // uses the junit assert instead.
                        Preconditions.checkState(ThreadUtils.isMainThread());
                        refreshLayout.setRefreshing(false);
                        progressLayout.setVisibility(View.GONE);
                        if (page > 0) {
                            page -= 1; // reset the failed page counter
                        }
                        setLoadingMore(false);
                        if (status != HttpManage.eTYNetworkStatus.UserCancel) {
                            String msg = DataLayer.getInstance().getStatusMessage(status);
                            if (errorMsg != null) {
                                msg += "\n";
                                msg += errorMsg.getLocalizedMessage();
                            }
                            Toast.makeText(MainActivity.getInstance(), msg,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    @Override
                    public void onFinish(Object data, int requestId) {
                        handleResult((List<MyEmojiZBTemplate>) data, requestId);
                    }

                    public void handleResult (final List<MyEmojiZBTemplate> results, int requestId){
                        Preconditions.checkState(ThreadUtils.isMainThread());
                        // Reads the current page, not startPage. The first page-0 reply is kept in
                        // firstPage, and each later page-0 reply stops the spinner two seconds
                        // after arriving. Both still go on to appendTemplates.
                        if (page == 0 && firstPage == null ) {
                            // 保存第一页的表情
                            firstPage = results;
                        } else if (page == 0){
                            // 2秒后结束刷新动画
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    refreshLayout.setRefreshing(false);
                                    if (firstPage.containsAll(results)){

                                    }
                                }
                            }, 2000);
                        }
                        progressLayout.setVisibility(View.GONE);
                        appendTemplates(results, requestId,startPage);
                    }
                });
        } else {
                // The category feed needs a non-blank category; unlike searchEmojis it passes
                // isRefresh through.
                Assert.assertTrue(category != null && category.length() > 0);
                DataLayer.getInstance().getHotZbTemplates(page, getPageSize(), isRefresh,
                        this.category, new DataLayer.LoadCallback() {
                            @Override
                            public void onProgress(String title,
                                                   long cur, long total, int requestId) {
                            }
                            @Override
                            public void onFailed(HttpManage.eTYNetworkStatus status, Exception errorMsg, int requestId) {
                                Assert.assertTrue(ThreadUtils.isMainThread());
                                refreshLayout.setRefreshing(false);
                                progressLayout.setVisibility(View.GONE);
                                if (page > 0) {
                                    page -= 1; // reset the failed page counter
                                }

                                setLoadingMore(false);
                                if (status != HttpManage.eTYNetworkStatus.UserCancel) {
                                    String msg = DataLayer.getInstance().getStatusMessage(status);
                                    if (errorMsg != null) {
                                        msg += "\n";
                                        msg += errorMsg.getLocalizedMessage();
                                    }
                                    Toast.makeText(MainActivity.getInstance(),
                                            msg,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                            @Override
                            public void onFinish(Object data, int requestId) {
                                handleResult((List<MyEmojiZBTemplate>) data, requestId);
                            }
                            public void handleResult (final List<MyEmojiZBTemplate> results, int requestId){
                                Assert.assertTrue(ThreadUtils.isMainThread());
                                // The same first-page bookkeeping as the general feed, including
                                // the two-second spinner stop.
                                if (page == 0 && firstPage == null) {
                                    // 保存第一页的表情
                                    firstPage = results;
                                }else if(page == 0){
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshLayout.setRefreshing(false);
                                            if (firstPage.containsAll(results)){
                                            }
                                        }
                                    }, 2000);
                                }
                                progressLayout.setVisibility(View.GONE);
                                appendTemplates(results, requestId,startPage);
                            }
                        });
        }
    }



    /**
     * Keeps a typed reference to the list row and hands the presenter to it through
     * setItemEnumerator.
     */
    class BragViewHolder extends RecyclerView.ViewHolder {
        MyBragListItemView bragView;
        public MyBragListItemView getBragView() {
            return bragView;
        }
        public BragViewHolder(MyBragListItemView view) {
            super(view);
            bragView = view;
            if (bragView != null) {
                bragView.setItemEnumerator( BragListPresenter.this );
            }
        }
    }



    /**
     * Keeps a typed reference to the grid cell so binding and recycling can reach it without
     * casting.
     */
    class CategoryViewHolder extends RecyclerView.ViewHolder {
        MyCategoryListItemView categoryView;
        public MyCategoryListItemView getCategoryView() {
            return categoryView;
        }
        public CategoryViewHolder(MyCategoryListItemView view) {
            super(view);
            categoryView = view;
            if (categoryView != null) {
            }
        }
    }

}

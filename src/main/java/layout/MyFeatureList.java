/*
 * Drives a staggered-grid RecyclerView of feature items for a fragment, with pull-to-refresh,
 * scroll-triggered paging, a tap-to-refresh reminder row and next/previous navigation for a detail
 * screen. createView builds the views, layout manager and adapter and hands the adapter to a
 * FeatureSource; this must happen before fetch or navigation, because those read the layout
 * manager, the views and the source. Each refresh or paging trigger in this class checks and sets
 * a shared loading flag, then calls fetch, which asks the source to load. The load callback hides
 * the progress views and clears the flag. The source changes its page list and notifies the
 * adapter, which reads items back by flat index.
 */
package layout;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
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
import android.widget.TextView;
import android.widget.Toast;

import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.MyEmojiFeatureItemView;
import com.sellelix.snapemoji.OnRcvScrollListener;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.data.MyEmojiFeatureItem;
import com.sellelix.snapemoji.flags.AutoLoadSettings;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.mode.Statistics;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.utils.DeviceUtils;
import com.sellelix.snapemoji.utils.ThreadUtils;
import com.sellelix.snapemoji.utils.ui.VpSwipeRefreshLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Serves as the navigator for the detail screen: each item holder passes this object to its view
 * as the enumerator, so getNext and getPrevious resolve neighbours through the same source and
 * scroll this list to follow them.
 */
public class MyFeatureList implements MyFeatureDetailFragment.ItemNavigator{
    /**
     * Tag for the log line written when a load fails while no MainActivity instance exists.
     */
    static String logTag = "MyItemsList";
    /**
     * Init loads only when the source holds nothing, ForceToRefresh also shows the swipe spinner,
     * and LoadMore asks for the page after the last one held; fetch turns any type into Init while
     * the source is empty.
     */
    public enum eFetchType {
        Init,
        ForceToRefresh,
        LoadMore;
    }
    /**
     * Created in createView with computeSpanCount() spans. getNext, getPrevious, onBindViewHolder
     * and the scroll listener all query its per-span visible positions, so none of them work
     * before createView.
     */
    public StaggeredGridLayoutManager layoutManager;
    /**
     * Decides in the adapter whether a reminder row is counted and created, which happens only
     * when it equals the literal compared there. The adapter calls equals on it, so it needs a
     * value before the adapter lays out rows. It is also appended to channel to form the key
     * passed when item views are created.
     */
    public String      category;
    /**
     * Owns the items. The adapter, the navigator and fetch all read from it, and createView
     * attaches the adapter so the source can send change notifications.
     */
    FeatureSource source;

    /**
     * Set in createView. Its spinner is turned on by a pull or by fetch for ForceToRefresh, and
     * turned off by the fetch callbacks or by setLoading(false).
     */
    public VpSwipeRefreshLayout swipeRefresh;
    /**
     * Shown by the load-more listener and hidden again by either fetch callback.
     */
    public ViewStub loadMoreStub;
    /**
     * Full-area progress view, shown when fetch runs as Init and hidden by the fetch callbacks and
     * by setLoading(false).
     */
    LinearLayout progressLayout;
    /**
     * Assigned in createView; getPrevious scrolls it directly, while getNext scrolls it through
     * runOnMain.
     */
    public RecyclerView recyclerView;
    public int spanCount = 2;

    /**
     * Holder for the single reminder row. onCreateViewHolder fills reminderText after
     * construction, and onBindViewHolder sets its text and click handler.
     */
    class ReminderHolder extends RecyclerView.ViewHolder {
        TextView reminderText;
        LinearLayout root;

        public LinearLayout getRoot() {
            return this.root;
        }

        public ReminderHolder(LinearLayout l) {
            super(l);
            this.root = l;
        }
    }
    /**
     * Holder for an item row. Passing this list to the view as its enumerator is what lets the
     * detail screen step through items.
     */
    class  ItemHolder extends RecyclerView.ViewHolder {
        MyEmojiFeatureItemView itemView;

        public MyEmojiFeatureItemView getItemView() {
            return this.itemView;
        }

        public ItemHolder(MyEmojiFeatureItemView view) {
            super(view);
            this.itemView = view;
            if (itemView != null)
                this.itemView.setItemEnumerator(MyFeatureList.this);
        }
    }

    /**
     * Returns the item after the given one, located by resId through source.indexOf, or null when
     * the item is not held or is the last. If no span shows position pos + 2 yet, it scrolls so
     * that row comes on screen. When the next item lies within six of the end, it also starts a
     * LoadMore under the loading flag.
     */
    @Override
    public MyEmojiFeatureItem getNext(MyEmojiFeatureItem item) {
        MyEmojiFeatureItem rtnItem = null;
        int pos = this.source.indexOf(item);
        if (pos >= 0 && pos + 1 < this.source.count()) {
            boolean needScroll = false;
            // Passing null asks the layout manager to allocate the array, with one entry per span.
            int[] visible = this.layoutManager.findLastVisibleItemPositions((int[]) null);
            if (visible != null && visible.length > 0) {
                int index = pos + 1;

                // Scrolling is skipped as soon as any span's last visible position reaches one
                // past the next item. Example: with pos 5 the next item is 6; if one span's last
                // visible position is 7 or more nothing scrolls, but if every span ends at 6 or
                // less the list scrolls.
                for(int index2 = 0; index2 < visible.length; ++index2) {
                    if (visible[index2] >= index + 1) {
                        needScroll = false;
                        break;
                    }

                    needScroll = true;
                }
            } else {
                needScroll = true;
            }

            // Read before any scrolling or loading, so the returned item is the one held now even
            // if a LoadMore follows.
            rtnItem = this.source.getItem(pos + 1);
            if (needScroll) {
                final int target = pos+1;
                // Scrolls to one row past the next item, capped at the last source index: with 20
                // items and pos 18 the target is min(20, 19) = 19. The scroll goes through
                // ThreadUtils.runOnMain, while the fetch below runs on the calling thread.
                ThreadUtils.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.smoothScrollToPosition(Math.min(target + 1,  source.count() - 1));
                    }
                });
                // Paging starts only inside the scrolling branch, and only when the next item is
                // within six of the end. Example: with 20 items, pos 13 gives target 14 and 14 + 6
                // = 20 >= 20, so a LoadMore begins; pos 12 gives 19 and does not.
                if (target + 6 >= this.source.count() && !this.isLoading()) {
                    this.setLoading(true);
                    this.fetch(MyFeatureList.eFetchType.LoadMore);
                }
            }
        }

        return rtnItem;
    }

    /**
     * Mirrors getNext for the item before the given one, returning null when that item is not held
     * or is first. It scrolls when every span's first visible position is above pos - 2, targeting
     * max(pos - 2, 0) so one more row above the previous item shows. Unlike getNext, the scroll
     * runs directly on the calling thread and no paging is triggered.
     */
    @Override
    public MyEmojiFeatureItem getPrevious(MyEmojiFeatureItem item) {
        MyEmojiFeatureItem rtnItem = null;
        int pos = source.indexOf(item);
        if (pos >= 0 && pos - 1 >= 0) {
            int pos2 = pos - 1;
            boolean needScroll = false;
            int[] firstVisible = this.layoutManager.findFirstVisibleItemPositions((int[])null);
            if (firstVisible != null && firstVisible.length > 0) {
                int i = pos - 1;

                for(int j = 0; j < firstVisible.length; ++j) {
                    // Example: with pos 5 the previous item is 4; if any span's first visible
                    // position is 3 or less no scroll happens, otherwise the list scrolls to 3.
                    // For pos 1 the target is max(-1, 0) = 0.
                    if (firstVisible[j] <= i - 1) {
                        needScroll = false;
                        break;
                    }

                    needScroll = true;
                }
            } else {
                needScroll = true;
            }

            if (needScroll) {
                int targetPos = Math.max(pos2 - 1, 0);
                this.recyclerView.smoothScrollToPosition(targetPos);
            }

            rtnItem = this.source.getItem(pos2);
        }

        return rtnItem;
    }

    /**
     * Shows one row per source item, plus one reminder row in the category whose name matches the
     * literal checked here. The reminder sits at source.reminderPosition(), and item rows after it
     * are shifted down by one.
     */
    public class FeatureAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int viewTypeItem = 0;
        private final int viewTypeReminder = 1;
        Context context;
        private int pageSize = 5;

        public FeatureAdapter(Context context) {
            this.context = context;
        }

        /**
         * Wraps the load-more listener in an OnRcvScrollListener and adds it to the recycler view.
         * It therefore needs recyclerView to be set; createView calls it after assigning
         * recyclerView.
         */
        public void addScrollListener(OnRcvScrollListener.OnLoadMoreListener loadListener) {
            OnRcvScrollListener infScrollListener = new OnRcvScrollListener();
            infScrollListener.setOnLoadMoreListener(loadListener);
            MyFeatureList.this.recyclerView.addOnScrollListener(infScrollListener);
        }

        /**
         * The position equal to source.reminderPosition() gets the reminder type. With
         * CachedSource a first page of 10 items makes row 10 the reminder; PagedSource returns -1,
         * so every row is an item.
         */
        @Override
        public int getItemViewType(int position) {
            int day = position;
            int current = day == MyFeatureList.this.source.reminderPosition() ? this.viewTypeReminder : this.viewTypeItem;
            return current;
        }

        /**
         * The reminder layout is inflated only when the category matches and the type is the
         * reminder type. Any other combination gets an item view keyed by channel plus category,
         * so in other categories the reminder type still yields an item holder.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (MyFeatureList.this.category.equals("精选") && viewType == 1) {
                LinearLayout view = (LinearLayout) View.inflate(this.context, R.layout.reminder_textview, (ViewGroup) null);
                ReminderHolder rtnView = new ReminderHolder(view);
                rtnView.reminderText = (TextView) view.findViewById(R.id.remind_text);
                return rtnView;
            } else {
                MyEmojiFeatureItemView itemView = MyEmojiFeatureItemView.create(this.context, channel + category);
                ItemHolder rtnView = new ItemHolder(itemView);
                return rtnView;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
            if (h instanceof ItemHolder) {
                // Rows after the reminder map to one lower source index: with the reminder at 10,
                // row 12 shows item 11. Rows before it use the position as is, and so does every
                // row when reminderPosition() is 0 or -1.
                if (source.reminderPosition() > 0 && position > source.reminderPosition())
                    --position;
                MyFeatureList.ItemHolder holder = (MyFeatureList.ItemHolder) h;
                int day = position;
                // The visible window is taken from the first span's first visible position and the
                // last span's last visible position only. The adjacent-item check below compares
                // the mapped index against these two edges.
                int[] visibles = layoutManager.findLastVisibleItemPositions((int[]) null);
                int first = layoutManager.findFirstVisibleItemPositions((int[]) null)[0];
                int end = visibles[visibles.length - 1];
                if (source.count() > 0) {
                    MyEmojiFeatureItem adjacentItem = null;

                    // Pre-decrement and pre-increment: an adjacent item is passed only when this
                    // position is one before the first visible position or one after the last.
                    // Otherwise it is null.
                    if (--first == day) {
                        if (position - 1 >= 0)
                            adjacentItem = source.getItem(position - 1);
                    } else if (++end == day) {
                        if (position + 1 < source.count())
                            adjacentItem = source.getItem(position + 1);
                    }
                    // Binds the item at the mapped source index, together with the adjacent item
                    // (if any) and the index itself.
                    holder.getItemView().setmEmoji(source.getItem(position), adjacentItem, position);
                }
            } else if (h instanceof MyFeatureList.ReminderHolder) {
                MyFeatureList.ReminderHolder rHolder = (MyFeatureList.ReminderHolder) h;
                // Chooses between the two prompt literals by item count: 20 items or fewer get the
                // first, 21 or more the second.
                if (MyFeatureList.this.source.count() < 21) {
                    rHolder.reminderText.setText("点击刷新");
                } else {
                    rHolder.reminderText.setText("上次看到这儿,点击刷新");
                }
                // The listener is set again on every bind; a tap starts a ForceToRefresh only when
                // no load is running.
                rHolder.getRoot().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!MyFeatureList.this.isLoading()) {
                            MyFeatureList.this.setLoading(true);
                            MyFeatureList.this.fetch(MyFeatureList.eFetchType.ForceToRefresh);
                        }
                    }
                });
            }

        }

        /**
         * Clears an item view's content with null items and index 0 when its holder is recycled,
         * so a reused view does not keep the earlier item.
         */
        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);
            if (holder instanceof MyFeatureList.ItemHolder) {
                MyFeatureList.ItemHolder itemHolder = (MyFeatureList.ItemHolder) holder;
                MyEmojiFeatureItemView view = itemHolder.getItemView();
                if (view != null)
                    view.setmEmoji(null, null, 0);
            }
        }

        /**
         * In the matching category the reminder row is counted even when the source is null or
         * empty: 20 items give 21 rows, and none give 1. Other categories return the item count,
         * or 0 when there is no source.
         */
        @Override
        public int getItemCount() {
            return category.equals("精选") ? (MyFeatureList.this.source != null ? source.count() + 1 : 1) :
                    (MyFeatureList.this.source != null ? source.count() : 0);
        }
    }

    /**
     * Created in createView with MainActivity's instance as its context, and attached to the
     * source there.
     */
    private FeatureAdapter adapter;

    /**
     * Stores the channel, a weak reference to the fragment and the source. No views exist until
     * createView runs.
     */
    public MyFeatureList(Fragment fragment, String channel, FeatureSource source) {
        this.channel = channel;
        this.fragmentRef = new WeakReference<>(fragment);
        this.source = source;
    }

    /**
     * Held weakly so this list does not keep the fragment alive. createView calls get() on it to
     * reach resources, so the fragment must still be alive at that point.
     */
    WeakReference<Fragment> fragmentRef;
    /**
     * Inflates the layout and wires up, in order, the swipe spinner, the recycler view and its
     * layout manager, the adapter, source.attach, the load-more listener and the visibility-driven
     * media listener. attach runs before setAdapter and before any fetch, so the source can notify
     * the adapter from its first load.
     */
    public View createView(LayoutInflater inflater, ViewGroup container, boolean attachToParent) {
        View view = inflater.inflate(R.layout.fragment_emoji_items_explore, container,attachToParent);
        this.progressLayout = (LinearLayout) view.findViewById(R.id.progressLinerLayout);
        this.swipeRefresh = (VpSwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_widget);
        this.swipeRefresh.setColorSchemeResources(R.color.orange, R.color.green, R.color.blue);
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reports the pull action with the channel, then refreshes unless a load is
                // already running. A pull during a load leaves the spinner on until that load's
                // callback clears the flag.
                Statistics.getInstance().reportActionCount("下拉刷新", channel);
                if (!isLoading()) {
                    setLoading(true);
                    fetch(eFetchType.ForceToRefresh);
                }

            }
        });
        // Unit 1 is density-independent pixels, so the spinner's end offset is 24 dp, converted to
        // pixels with the fragment's display metrics.
        this.swipeRefresh.setProgressViewOffset(false, 0, (int)TypedValue.applyDimension(1, 24.0F, this.fragmentRef.get().getResources().getDisplayMetrics()));
        this.recyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);
        // With no item animator, the range-insert and data-set notifications from the sources
        // apply without animation.
        this.recyclerView.setItemAnimator(null);
        this.recyclerView.setHasFixedSize(true);
        // Orientation 1 stacks the spans vertically; the span count follows screen width through
        // computeSpanCount().
        this.layoutManager = new StaggeredGridLayoutManager(computeSpanCount(), 1);

        this.recyclerView.setLayoutManager(this.layoutManager);
        adapter = new FeatureAdapter(MainActivity.getInstance());
        // The source keeps the adapter and recycler view and notifies them after each page change.
        source.attach(adapter, this.recyclerView);
        this.loadMoreStub = (ViewStub)view.findViewById(R.id.vs_loadingmore);
        // Paging from a scroll shows the load-more stub, reports the action and fetches LoadMore.
        // The stub is hidden again by whichever fetch callback runs.
        adapter.addScrollListener(new OnRcvScrollListener.OnLoadMoreListener() {
            @Override
            public void loadMore() {
                if (!MyFeatureList.this.isLoading()) {
                    MyFeatureList.this.setLoading(true);
                    MyFeatureList.this.loadMoreStub.setVisibility(View.VISIBLE);
                    MyFeatureList.this.loadMoreStub.bringToFront();
                    Statistics.getInstance().reportActionCount("上拉加载更多", channel);
                    Log.e("dbglog", "Load More");
                    MyFeatureList.this.fetch(eFetchType.LoadMore);
                }

            }
        });

        this.recyclerView.setAdapter(adapter);
        // Set with setOnScrollListener, which is separate from the listener added through
        // addOnScrollListener, so both receive scroll events.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                super.onScrollStateChanged(view, newState);
                int[] lastPositions = layoutManager.findLastVisibleItemPositions((int[]) null);
                int[] firstPositions = layoutManager.findFirstVisibleItemPositions((int[]) null);
                Rect recyclerViewRect = new Rect();
                recyclerView.getGlobalVisibleRect(recyclerViewRect);

                for (int i = firstPositions[0]; i <= lastPositions[lastPositions.length - 1]; i++) {
                    Rect childRect = new Rect();
                    Rect drawRect = new Rect();
                    // Each position is handled inside its own try. A position with no view, or
                    // with a holder that is not an ItemHolder, is printed and skipped while the
                    // loop continues.
                    try {
                        layoutManager.findViewByPosition(i).getGlobalVisibleRect(childRect);
                        layoutManager.findViewByPosition(i).getDrawingRect(drawRect);
                        //可见超过一半的gif动态图才播放
                        ItemHolder holder = (ItemHolder) recyclerView.getChildViewHolder(layoutManager.findViewByPosition(i));
                        float percentage = (float) childRect.height() / (float) drawRect.height();
                        // Only GIFs with more than one frame are started or stopped, and the
                        // threshold for playing is more than half visible.
                        if (holder.getItemView().gifDrawable != null && holder.getItemView().gifDrawable.getNumberOfFrames() > 1) {
                            if (percentage > 0.5f) {
                                holder.getItemView().gifDrawable.start();
                                holder.getItemView().hideGifPlayHint();
                            } else {
                                holder.getItemView().gifDrawable.stop();
                                holder.getItemView().showGifPlayHint();
                            }
                        }

                        //放出屏幕的jieCaoView停止
                        if (holder.getItemView().videoPlayer != null
                                && holder.getItemView().videoPlayer.getVisibility() == View.VISIBLE
                                && percentage < 0.3
                                && holder.getItemView().videoPlayer.currentState == 2) {
                            // Reached when the video view is visible, under 30 percent on screen
                            // and its currentState equals 2. It pauses the shared media player
                            // instance and sets the view's state to 5.
                            fm.jiecao.jcvideoplayer_lib.JCMediaManager.instance().mediaPlayer.pause();
                            holder.getItemView().videoPlayer.setState(5);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Leaves the flag false; when it already is false, this call changes nothing.
        setLoading(false);
        return view;
    }
    /**
     * Shared gate for every load triggered in this class. Each trigger sets it true before calling
     * fetch, and the fetch callbacks clear it.
     */
    boolean loading = false;
    /**
     * Only a change of value does anything. Clearing the flag also hides the progress layout and
     * stops the swipe spinner. Setting it shows nothing, since the indicators are shown by fetch
     * and by the load-more listener.
     */
    void setLoading(boolean value) {
        if (value != this.loading) {
            if (this.loading) {
                if (this.progressLayout.getVisibility() == View.VISIBLE)
                    this.progressLayout.setVisibility(View.GONE);
                if (swipeRefresh.isRefreshing())
                    swipeRefresh.setRefreshing(false);
            }
            this.loading = value;
        }
    }
    boolean isLoading() { return this.loading; }

    /**
     * Divides the screen size's x by 250 and never returns less than 1. Example: 1080 gives 4, 720
     * gives 2, and 200 gives 0, which is raised to 1.
     */
    public static int computeSpanCount(){
        Point point = DeviceUtils.getScreenSize(MainActivity.getInstance());
        int x = point.x;
        int spanCount = x/250;
        return spanCount>=1?spanCount:1;
    }
    String channel;

    /**
     * Jumps to the top without animation.
     */
    public void scrollToTop(){
        recyclerView.scrollToPosition(0);
    }

    /**
     * Sources report either a finished page with its item count (0 when the result is null) or a
     * failure with a network status and an optional exception.
     */
    public interface FetchCallback{
        void onPageLoaded(int count);
        void onLoadFailed(HttpManage.eTYNetworkStatus status, Exception e);
    }
    /**
     * Starts a load of the given type through the source. Off Wi-Fi with auto-load disabled, it
     * broadcasts SHOW_AUTOLOAD_EVENT locally but still loads. Init with items already held returns
     * without loading and without calling back.
     */
    public void fetch(MyFeatureList.eFetchType type) {
        Context context = MainActivity.getInstance();
        if (!DeviceUtils.isWifiConnected(context) && !AutoLoadSettings.isEnabled()) {
            Intent intent2Main = new Intent("SHOW_AUTOLOAD_EVENT");
            LocalBroadcastManager.getInstance(MainActivity.getInstance()).sendBroadcast(intent2Main);
        }
        boolean isEmpty = this.source.count() < 1;

        // Any type on an empty source turns into Init and shows the full progress layout; for
        // example, a LoadMore with no items loads the first page instead.
        if (type != MyFeatureList.eFetchType.Init || this.source.count() <= 0) {
            if (type == eFetchType.Init || isEmpty) {
                progressLayout.setVisibility(View.VISIBLE);
                type = eFetchType.Init;
            }

            // Only a refresh turns the spinner on here; a pull has already shown it.
            if (type == eFetchType.ForceToRefresh)
                this.swipeRefresh.setRefreshing(true);
            // Both callbacks hide the progress layout and the load-more stub, stop the spinner
            // after a 500 ms delay posted on a Handler for the calling thread's looper, and clear
            // the loading flag. Sources call onPageLoaded before adding the page, so the flag is
            // cleared before the adapter sees the new rows.
            source.load(type, new FetchCallback() {
                @Override
                public void onPageLoaded(int count) {
                    if(progressLayout.getVisibility()==View.VISIBLE)
                        progressLayout.setVisibility(View.GONE);
                    if (swipeRefresh.isRefreshing()) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                swipeRefresh.setRefreshing(false);
                            }
                        },500);
                    }
                    if(loadMoreStub.getVisibility()==View.VISIBLE)
                        loadMoreStub.setVisibility(View.GONE);
                    setLoading(false);
                }

                @Override
                public void onLoadFailed(HttpManage.eTYNetworkStatus status, Exception exception) {
                    setLoading(false);
                    if(progressLayout.getVisibility()==View.VISIBLE)
                        progressLayout.setVisibility(View.GONE);
                    if (swipeRefresh.isRefreshing()) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                swipeRefresh.setRefreshing(false);
                            }
                        },500);
                    }
                    if(loadMoreStub.getVisibility()==View.VISIBLE)
                        loadMoreStub.setVisibility(View.GONE);
                    // User cancellations produce no message. Other failures show a short toast
                    // with the status text from DataLayer and, when there is an exception, its
                    // localized message on a second line; toast length 0 is the short duration.
                    if (status != HttpManage.eTYNetworkStatus.UserCancel) {
                        String message = DataLayer.getInstance().getStatusMessage(status);
                        if (exception != null) {
                            message = message + "\n";
                            message = message + exception.getLocalizedMessage();
                        }

                        if (fragmentRef != null && MainActivity.getInstance() != null) {
                            Toast.makeText(MainActivity.getInstance(), message, 0).show();
                        } else {
                            // Without a MainActivity instance, the toast is skipped and only a log
                            // line is written.
                            Log.e(logTag, "Crash debug OnFailed is null");
                        }

                    }
                }
            });
        }
    }

    /**
     * Contract between the list and its data. count() is the number of items, getItem and indexOf
     * use flat indexes across pages, reminderPosition() is the adapter row of the reminder or -1,
     * attach gives the source the adapter to notify, and load reports through the callback.
     */
    public interface FeatureSource {
        void load(final eFetchType type, final FetchCallback callback);
        int count();
        int reminderPosition();
        int indexOf(MyEmojiFeatureItem item);
        MyEmojiFeatureItem getItem(int pos);
        void attach(FeatureAdapter adapter, RecyclerView recyclerView);
    }
    /**
     * Keeps pages from the feature list. Each refresh is placed in front of what is held,
     * renumbering the older pages and keeping at most maxPages after the insert, while LoadMore
     * appends the page after the last. The reminder row follows the first page, so it marks where
     * the newest batch ends.
     */
    public static class CachedSource implements FeatureSource {
        ArrayList<DataLayer.PageResult<MyEmojiFeatureItem>> pages = new ArrayList<DataLayer.PageResult<MyEmojiFeatureItem>>();
        /**
         * Sum of the item counts of all held pages; count() returns it, and every page change
         * updates it.
         */
        int totalCount;
        final  int maxPages = 4;

        /**
         * Cancels the tracked request through DataLayer and forgets it. load calls this first, so
         * a new load replaces the one in flight.
         */
        void cancelPending() {
            if (this.pendingRequest != null) {
                DataLayer.getInstance().cancelTask(this.pendingRequest);
                this.pendingRequest = null;
            }
        }
        Object pendingRequest ;
        FeatureAdapter adapter ;
        RecyclerView recyclerView;

        /**
         * Page numbers of the first and last held pages, or 0 when nothing is held; LoadMore asks
         * for lastPageIndex() + 1.
         */
        int firstPageIndex() { return  pages.size() > 0 ? pages.get(0).page : 0; }
        int lastPageIndex() { return this.pages.size() > 0 ? pages.get(pages.size() - 1).page : 0; }

        @Override
        public void attach(FeatureAdapter adapter, RecyclerView recyclerView) {
            this.adapter = adapter;
            this.recyclerView = recyclerView;
        }

        /**
         * The reminder row sits right after the first page: a first page of 10 items puts it at
         * adapter row 10. With no pages held it returns -1.
         */
        @Override
        public int reminderPosition() {
            return pages.size() > 0 ? pages.get(0).size() : -1;
        }

        /**
         * Init, an empty source and ForceToRefresh all request the feature list and prepend the
         * result. LoadMore asks for the page after the last one and appends it, or falls back to
         * the list request when nothing is held. Each onFinish reports to the callback before the
         * page is stored.
         */
        @Override
        public void load(eFetchType type, final FetchCallback callback) {
            this.cancelPending();
            if (type == MyFeatureList.eFetchType.Init || this.pages.size() < 1) {
                this.pendingRequest = DataLayer.getInstance().loadFeatureList(new DataLayer.LoadCallback<DataLayer.PageResult<MyEmojiFeatureItem>>(){
                    @Override
                    public void onFinish(DataLayer.PageResult<MyEmojiFeatureItem> result, int source) {
                        pendingRequest = null;
                        if (callback != null)
                            callback.onPageLoaded(result != null ? result.size() : 0);
                        prependPage(result);
                    }

                    @Override
                    public void onProgress(String eventName, long cur, long total, int source) {

                    }

                    @Override
                    public void onFailed(HttpManage.eTYNetworkStatus status, final Exception exception, int source) {
                        pendingRequest = null;
                        if (callback != null)
                            callback.onLoadFailed(status, exception);
                    }
                });
            } else if (type == MyFeatureList.eFetchType.ForceToRefresh) {

                this.pendingRequest = DataLayer.getInstance().loadFeatureList(new DataLayer.LoadCallback<DataLayer.PageResult<MyEmojiFeatureItem>>(){
                    @Override
                    public void onFinish(DataLayer.PageResult<MyEmojiFeatureItem> result, int source) {
                        pendingRequest = null;
                        if (callback != null)
                            callback.onPageLoaded(result != null ? result.size() : 0);
                        prependPage(result);
                    }

                    @Override
                    public void onProgress(String eventName, long cur, long total, int source) {

                    }

                    @Override
                    public void onFailed(HttpManage.eTYNetworkStatus status, final Exception exception, int source) {
                        pendingRequest = null;
                        if (callback != null)
                            callback.onLoadFailed(status, exception);
                    }
                });
            } else if (type == MyFeatureList.eFetchType.LoadMore) {
                // This request's handle is not stored in pendingRequest, so a later load does not
                // cancel it.
                if (this.count() > 0)
                {
                    int pageNo = this.lastPageIndex() +1;
                    // The stamp of the last held page is sent along with the next page number.
                    long stamp = this.pages.get(pages.size() - 1).stamp;
                    DataLayer.getInstance().loadFeaturePage(pageNo, stamp, 0L, new DataLayer.LoadCallback<DataLayer.PageResult<MyEmojiFeatureItem>>() {
                        @Override
                        public void onFinish(DataLayer.PageResult<MyEmojiFeatureItem> result, int source) {
                            if (callback != null)
                                callback.onPageLoaded(result != null ? result.size() : 0);
                            addPage(result);
                        }

                        @Override
                        public void onProgress(String eventName, long cur, long total, int source) {

                        }

                        @Override
                        public void onFailed(HttpManage.eTYNetworkStatus status, final Exception exception, int source) {
                            if (callback != null)
                                callback.onLoadFailed(status, exception);
                        }
                    });
                } else {
                    this.pendingRequest = DataLayer.getInstance().loadFeatureList(new DataLayer.LoadCallback<DataLayer.PageResult<MyEmojiFeatureItem>>(){
                        @Override
                        public void onFinish(DataLayer.PageResult<MyEmojiFeatureItem> result, int source) {
                            pendingRequest = null;
                            if (callback != null)
                                callback.onPageLoaded(result != null ? result.size() : 0);
                            prependPage(result);
                        }

                        @Override
                        public void onProgress(String eventName, long cur, long total, int source) {

                        }

                        @Override
                        public void onFailed(HttpManage.eTYNetworkStatus status, final Exception exception, int source) {
                            pendingRequest = null;
                            if (callback != null)
                                callback.onLoadFailed(status, exception);
                        }
                    });
                }
            }
        }

        /**
         * Returns the flat index of the first held item whose resId equals the given item's
         * (compared with ==), or -1. Example: with pages of 10 and 8, a match third in the second
         * page gives 12.
         */
        @Override
        public int indexOf(MyEmojiFeatureItem item) {
            int rtnVal = -1;
            if (this.pages.size() >= 1) {
                int i = 0;
                Iterator pageIterator = this.pages.iterator();

                while(pageIterator.hasNext()) {
                    DataLayer.PageResult<MyEmojiFeatureItem> page = (DataLayer.PageResult)pageIterator.next();
                    if (page.size() > 0) {
                        Iterator itemIterator = page.items.iterator();

                        while(itemIterator.hasNext()) {
                            MyEmojiFeatureItem itemInPage = (MyEmojiFeatureItem)itemIterator.next();
                            if (itemInPage.resId == item.resId) {
                                return i;
                            }

                            ++i;
                        }
                    }
                }
            }

            return rtnVal;
        }
        /**
         * Merges a page by its number. An empty or null page is ignored, the page just before the
         * first goes in front, the page right after the last is appended, and any other number
         * replaces everything. Example: holding pages 3 to 5, page 2 is prepended, page 6 is
         * appended, and page 4 or 9 leaves only that page.
         */
        void addPage(DataLayer.PageResult<MyEmojiFeatureItem> page) {
            if (page != null && page.size() >= 1) {
                if (this.pages.size() < 1) {
                    this.totalCount = page.size();
                    this.pages.add(page);
                    if (this.adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    int first = this.firstPageIndex();
                    if (page.page < first) {
                        if (page.page == first - 1) {
                            this.pages.add(0, page);
                            this.totalCount += page.size();
                            if (this.adapter != null)
                                adapter.notifyItemRangeInserted(0, page.size());
                        } else {
                            this.pages.clear();
                            this.pages.add(page);
                            this.totalCount = page.size();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    } else if (page.page == this.lastPageIndex() + 1) {
                        this.pages.add(page);
                        this.totalCount += page.size();
                        // The new page is the adapter's last rows, after the reminder row. With
                        // 20 items held (21 rows) and a page of 10, the call receives 21 and 10.
                        if (this.adapter != null)
                            adapter.notifyItemRangeInserted(adapter.getItemCount() - page.size(), page.size());
                    } else {
                        this.pages.clear();
                        this.pages.add(page);
                        this.totalCount = page.size();
                        if (this.adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        /**
         * Adds a refreshed page in front. With nothing held, or when the first held page's number
         * is above 0, the page replaces everything. Otherwise the older pages are trimmed,
         * renumbered and kept behind it.
         */
        void prependPage(DataLayer.PageResult<MyEmojiFeatureItem> page) {
            if (page != null && page.size() >= 1) {
                if (this.pages.size() < 1) {
                    this.pages.add(page);
                    this.totalCount = page.size();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if (this.firstPageIndex() > 0) {
                    this.pages.clear();
                    this.pages.add(page);
                    this.totalCount = page.size();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    // Example: with four pages of 10 held and a refresh of 8, the last page is
                    // dropped, leaving three. Their numbers rise by one, totalCount is rebuilt as
                    // 30 and then becomes 38 with the new page, and the list jumps to the top.
                    if (this.pages.size() >= this.maxPages) {
                        while(this.pages.size() >= this.maxPages)
                            this.pages.remove(this.pages.size() - 1);
                    }
                    this.totalCount = 0;
                    DataLayer.PageResult existing;
                    // The loop's update step adds each page's size after that page's number is
                    // raised.
                    for(Iterator pageIterator = this.pages.iterator(); pageIterator.hasNext(); this.totalCount += existing.size()) {
                        existing = (DataLayer.PageResult)pageIterator.next();
                        ++existing.page;
                    }
                    this.pages.add(0, page);
                    this.totalCount += page.size();
                    // Uses adapter and recyclerView without null checks, so attach must have run
                    // before this branch is reached.
                    adapter.notifyDataSetChanged();
                    this.recyclerView.scrollToPosition(0);
                }
            }
        }
        public int count() {
            return this.totalCount;
        }

        /**
         * Walks the pages, subtracting each size until the index falls inside one. Example: with
         * pages of 10 and 8, index 13 skips the first page and returns item 3 of the second; an
         * index of 18 or more, or below 0, gives null.
         */
        public MyEmojiFeatureItem getItem(int pos) {
            MyEmojiFeatureItem rtnItem = null;
            if (pos < 0) {
                rtnItem = null;
            } else {
                if (pages.size() > 0) {
                    Iterator pageIterator = pages.iterator();

                    while(pageIterator.hasNext()) {
                        DataLayer.PageResult<MyEmojiFeatureItem> page = (DataLayer.PageResult)pageIterator.next();
                        if (pos < page.size()) {
                            rtnItem = (MyEmojiFeatureItem)page.items.get(pos);
                            break;
                        }

                        pos -= page.size();
                    }
                }
            }
            return rtnItem;
        }
    }
    /**
     * Keeps a run of consecutive page numbers from the hot feature list, with no reminder row. A
     * refresh fetches the page before the first one when there is one, and LoadMore fetches the
     * page after the last.
     */
    public static class PagedSource implements FeatureSource {
        ArrayList<DataLayer.PageResult<MyEmojiFeatureItem>> pages = new ArrayList<DataLayer.PageResult<MyEmojiFeatureItem>>();
        int totalCount;

        void cancelPending() {
            if (this.pendingRequest != null) {
                DataLayer.getInstance().cancelTask(this.pendingRequest);
                this.pendingRequest = null;
            }
        }
        Object pendingRequest ;
        FeatureAdapter adapter ;
        RecyclerView recyclerView;

        int firstPageIndex() { return  pages.size() > 0 ? pages.get(0).page : 0; }
        int lastPageIndex() { return this.pages.size() > 0 ? pages.get(pages.size() - 1).page : 0; }

        @Override
        public void attach(FeatureAdapter adapter, RecyclerView recyclerView) {
            this.adapter = adapter;
            this.recyclerView = recyclerView;
        }

        @Override
        public int reminderPosition() {
            return -1;
        }

        /**
         * Init or an empty source requests the list with no page holder. ForceToRefresh asks for
         * page first - 1 when the first held page is above 0, and otherwise requests the list
         * afresh; LoadMore asks for lastPageIndex() + 1. Every result goes to addPage with a flag
         * telling whether the callback's source argument equals 2.
         */
        @Override
        public void load(eFetchType type, final FetchCallback callback) {
            this.cancelPending();
            if (type == MyFeatureList.eFetchType.Init || this.pages.size() < 1) {
                this.pendingRequest = DataLayer.getInstance().loadHotFeatureList(null, new DataLayer.LoadCallback<DataLayer.PageResult<MyEmojiFeatureItem>>(){
                    @Override
                    public void onFinish(DataLayer.PageResult<MyEmojiFeatureItem> result, int source) {
                        pendingRequest = null;
                        if (callback != null)
                            callback.onPageLoaded(result != null ? result.size() : 0);
                        addPage(result, source == 2);
                    }

                    @Override
                    public void onProgress(String eventName, long cur, long total, int source) {

                    }

                    @Override
                    public void onFailed(HttpManage.eTYNetworkStatus status, final Exception exception, int source) {
                        pendingRequest = null;
                        if (callback != null)
                            callback.onLoadFailed(status, exception);
                    }
                });
            } else if (type == MyFeatureList.eFetchType.ForceToRefresh) {
                // Example: holding pages 3 to 5, a refresh asks for page 2, which addPage then
                // puts in front.
                int first = this.firstPageIndex();
                //上一顶之前还有page
                if (first > 0) {
                    DataLayer.CountHolder holder = new DataLayer.CountHolder();
                    holder.pageNo = first - 1;//fetch the page before
                    this.pendingRequest = DataLayer.getInstance().loadHotFeatureList(holder, new DataLayer.LoadCallback<DataLayer.PageResult<MyEmojiFeatureItem>>(){
                        @Override
                        public void onFinish(DataLayer.PageResult<MyEmojiFeatureItem> result, int source) {
                            pendingRequest = null;
                            if (callback != null)
                                callback.onPageLoaded(result != null ? result.size() : 0);
                            addPage(result, source == 2);
                        }

                        @Override
                        public void onProgress(String eventName, long cur, long total, int source) {

                        }

                        @Override
                        public void onFailed(HttpManage.eTYNetworkStatus status, final Exception exception, int source) {
                            pendingRequest = null;
                            if (callback != null)
                                callback.onLoadFailed(status, exception);
                        }
                    });
                } else {
                    //重新开始一个完全新的
                    this.pendingRequest = DataLayer.getInstance().loadHotFeatureList(null, new DataLayer.LoadCallback<DataLayer.PageResult<MyEmojiFeatureItem>>(){
                        @Override
                        public void onFinish(DataLayer.PageResult<MyEmojiFeatureItem> result, int source) {
                            pendingRequest = null;
                            if (callback != null)
                                callback.onPageLoaded(result != null ? result.size() : 0);
                            addPage(result, source == 2);
                        }

                        @Override
                        public void onProgress(String eventName, long cur, long total, int source) {

                        }

                        @Override
                        public void onFailed(HttpManage.eTYNetworkStatus status, final Exception exception, int source) {
                            pendingRequest = null;
                            if (callback != null)
                                callback.onLoadFailed(status, exception);
                        }
                    });
                }
            } else if (type == eFetchType.LoadMore){
                    // This request's handle is not stored in pendingRequest, so a later load does
                    // not cancel it.
                    int pageNo = this.lastPageIndex() +1;
                    DataLayer.CountHolder holder = new DataLayer.CountHolder();
                    holder.pageNo = pageNo;
                    DataLayer.getInstance().loadHotFeatureList(holder, new DataLayer.LoadCallback<DataLayer.PageResult<MyEmojiFeatureItem>>() {
                        @Override
                        public void onFinish(DataLayer.PageResult<MyEmojiFeatureItem> result, int source) {
                            pendingRequest = null;
                            if (callback != null)
                                callback.onPageLoaded(result != null ? result.size() : 0);
                            addPage(result, source == 2);

                        }

                        @Override
                        public void onProgress(String eventName, long cur, long total, int source) {

                        }

                        @Override
                        public void onFailed(HttpManage.eTYNetworkStatus status, final Exception exception, int source) {
                            pendingRequest = null;
                            if (callback != null)
                                callback.onLoadFailed(status, exception);
                        }
                    });
            }
        }

        /**
         * Uses the same resId search as CachedSource.indexOf, returning a flat index or -1.
         */
        @Override
        public int indexOf(MyEmojiFeatureItem item) {
            int rtnVal = -1;
            if (this.pages.size() >= 1) {
                int i = 0;
                Iterator pageIterator = this.pages.iterator();

                while(pageIterator.hasNext()) {
                    DataLayer.PageResult<MyEmojiFeatureItem> page = (DataLayer.PageResult)pageIterator.next();
                    if (page.size() > 0) {
                        Iterator itemIterator = page.items.iterator();

                        while(itemIterator.hasNext()) {
                            MyEmojiFeatureItem itemInPage = (MyEmojiFeatureItem)itemIterator.next();
                            if (itemInPage.resId == item.resId) {
                                return i;
                            }

                            ++i;
                        }
                    }
                }
            }

            return rtnVal;
        }
        /**
         * Uses the same cases as CachedSource.addPage, except that a page numbered like the first
         * held page is ignored when it came from the server. Example: holding pages 2 to 4, page 1
         * is prepended and page 5 appended; page 3 or 7 replaces everything, and page 2 replaces
         * everything only when fromServer is false. The page must not be null, since its size is
         * read first.
         */
        void addPage(DataLayer.PageResult<MyEmojiFeatureItem> page, boolean fromServer) {
            if (page.size() >= 1) {
                if (this.pages.size() < 1) {
                    this.totalCount = page.size();
                    this.pages.add(page);
                    if (this.adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    int first = this.firstPageIndex();
                    if (page.page < first) {
                        if (page.page == first - 1) {
                            this.pages.add(0, page);
                            this.totalCount += page.size();
                            if (this.adapter != null)
                                adapter.notifyItemRangeInserted(0, page.size());
                        } else {
                            this.pages.clear();
                            this.pages.add(page);
                            this.totalCount = page.size();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    } else if (page.page > this.lastPageIndex()) {
                        if (page.page == this.lastPageIndex() + 1) {
                            this.pages.add(page);
                            this.totalCount += page.size();
                            if (this.adapter != null)
                                adapter.notifyItemRangeInserted(adapter.getItemCount() - page.size(), page.size());
                        } else {
                            this.pages.clear();
                            this.pages.add(page);
                            this.totalCount = page.size();
                            if (this.adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    } else  if (page.page == first) {
                        //同一首页：fromServer 为 true 时保留已有数据
                        if (!fromServer) {
                            this.pages.clear();
                            this.pages.add(page);
                            this.totalCount = page.size();
                            if (this.adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    } else {
                        this.pages.clear();
                        this.pages.add(page);
                        this.totalCount = page.size();
                        if (this.adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        public int count() {
            return this.totalCount;
        }

        /**
         * Walks the pages the same way as CachedSource.getItem, returning null for a negative
         * index or one beyond count().
         */
        public MyEmojiFeatureItem getItem(int pos) {
            MyEmojiFeatureItem rtnItem = null;
            if (pos < 0) {
                rtnItem = null;
            } else {
                if (pages.size() > 0) {
                    Iterator pageIterator = pages.iterator();

                    while(pageIterator.hasNext()) {
                        DataLayer.PageResult<MyEmojiFeatureItem> page = (DataLayer.PageResult)pageIterator.next();
                        if (pos < page.size()) {
                            rtnItem = (MyEmojiFeatureItem)page.items.get(pos);
                            break;
                        }

                        pos -= page.size();
                    }
                }
            }
            return rtnItem;
        }
    }
}

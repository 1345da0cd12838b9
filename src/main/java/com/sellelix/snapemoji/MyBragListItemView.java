/*
 * Shows a titled, horizontally scrolling two-row grid of templates for one emoji name and type,
 * loading them page by page from DataLayer. setmEmoji resets the page, builds the views once
 * through initViews, then calls loadData. loadData picks one of two DataLayer queries by type. Its
 * callbacks pass through isCurrentRequest, so replies for an emoji or type replaced in the
 * meantime are dropped. Accepted replies go to appendTemplates. appendTemplates merges each page
 * into the shared templates list, which the inner EmojiAdapter reads for its count and bindings.
 * Scrolling to the end increments page and loads again, and a failure or an empty page rolls page
 * back.
 */
package com.sellelix.snapemoji;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.common.internal.Preconditions;
import com.sellelix.snapemoji.data.MyEmojiZBTemplate;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.mode.Statistics;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.utils.DeviceUtils;
import com.sellelix.snapemoji.utils.ThreadUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import layout.maker.BragListPresenter;
import layout.maker.LayoutMarker;
import layout.maker.MyBragSearchResultFragment;

public class MyBragListItemView extends RelativeLayout {

    String category;
    String emojiName;
    /**
     * Shared with EmojiAdapter, which reads its size for the item count and binds cells from it by
     * position, so every change must be followed by a notify call.
     */
    public List<MyEmojiZBTemplate> templates = new ArrayList<MyEmojiZBTemplate>();
    MyEmojiZBTemplate template;
    RelativeLayout titleLayout;
    TextView titleView;
    TextView showMoreView;
    public RecyclerView recyclerView;
    public StaggeredGridLayoutManager layoutManager;
    private EmojiAdapter adapter;
    /**
     * Zero-based page index. loadMore increments it before requesting, and a failure or an empty
     * later page decrements it again, never below zero.
     */
    int page;
    WeakReference<LayoutMarker> enumerator;
    int type;
    Object pendingRequest;
    /**
     * Guards initViews so that inflation, the layout manager and the listeners are set up only
     * once per view.
     */
    boolean initialized = false;

    private MyBragListItemView(Context context) {
        super(context);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("RES_LIKE_CHANGE_EVENT");
    }

    public MyBragListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyBragListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Switches the view to a new emoji and type. Resetting page to 0 makes the next reply a
     * first-page refresh, and check is passed as true, while loads triggered by scrolling pass
     * false.
     */
    public void setmEmoji(String emoji, int type, String category) {
        if (pendingRequest != null && template == null) {
            DataLayer.getInstance().cancelTask(pendingRequest);
            pendingRequest = null;
        }

        this.type = type;
        this.emojiName = emoji;
        page = 0;
        initViews();
        loadData(true);
    }

    public  void  loadData(boolean check){
        // Snapshots taken at call time. The callbacks compare them against the live fields, and
        // appendTemplates uses currentPage to tell a first-page reply from a later page even if
        // page has moved on.
        final int currentPage = page;
        final int requestType = type;
        final String requestEmoji = emojiName;
        // Type 0 queries the general template list with an empty string argument. Any other type
        // queries the hot templates for emojiName, which the assertion below requires to be
        // non-empty.
        if (type == 0) {
            DataLayer.getInstance().loadZbTemplates(page,
                    BragListPresenter.getPageSize(),
                    "",
                    check,
                    new DataLayer.LoadCallback() {
                        @Override
                        public void onFinish(Object data, int dataSource) {
                            onTemplates((List) data, dataSource);
                        }

                        public void onTemplates(List<MyEmojiZBTemplate> templates, int dataSource) {
                            // Throws unless the callback runs on the main thread, because the
                            // handler touches the view and the templates list.
                            Preconditions.checkState(ThreadUtils.isMainThread());
                            if (!isCurrentRequest(requestType, requestEmoji)) {
                                return;
                            }
                            appendTemplates(templates, dataSource, currentPage);
                        }

                        @Override
                        public void onProgress(String source, long finished, long total, int type) {
                        }

                        @Override
                        public void onFailed(HttpManage.eTYNetworkStatus status, Exception ex, int dataSource) {
                            Preconditions.checkState(ThreadUtils.isMainThread());
                            if (!isCurrentRequest(requestType, requestEmoji)) {
                                return;
                            }
                            // Undoes the increment made by loadMore, so the next scroll retries
                            // the same page instead of skipping it.
                            if (page > 0) {
                                page--;
                            }
                            // User cancellations fail silently. Any other status shows a short
                            // toast with the status message, followed by the exception message on
                            // a new line when there is one.
                            if (status != HttpManage.eTYNetworkStatus.UserCancel) {
                                String text = DataLayer.getInstance().getStatusMessage(status);
                                if (ex != null) {
                                    text += "\n";
                                    text += ex.getLocalizedMessage();
                                }
                                Toast.makeText(MainActivity.getInstance(), text, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
            );
        } else {
            Assert.assertTrue(emojiName != null && emojiName.length() > 0);
            DataLayer.getInstance().getHotZbTemplates(
                    page, BragListPresenter.getPageSize(),
                    check, emojiName,
                    new DataLayer.LoadCallback() {
                        @Override
                        public void onFinish(Object data, int dataSource) {
                            onTemplates((List) data, dataSource);
                        }

                        public void onTemplates(List<MyEmojiZBTemplate> templates, int dataSource) {
                            Assert.assertTrue(ThreadUtils.isMainThread());
                            if (!isCurrentRequest(requestType, requestEmoji)) {
                                return;
                            }
                            appendTemplates(templates, dataSource, currentPage);
                        }

                        @Override
                        public void onProgress(String source, long finished, long total, int type) {
                        }

                        @Override
                        public void onFailed(HttpManage.eTYNetworkStatus status, Exception ex, int dataSource) {
                            Assert.assertTrue(ThreadUtils.isMainThread());
                            if (!isCurrentRequest(requestType, requestEmoji)) {
                                return;
                            }
                            if (page > 0) {
                                page--;
                            }
                            if (status != HttpManage.eTYNetworkStatus.UserCancel) {
                                String text = DataLayer.getInstance().getStatusMessage(status);
                                if (ex != null) {
                                    text += "\n";
                                    text += ex.getLocalizedMessage();
                                }
                                Toast.makeText(MainActivity.getInstance(), text, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
            );
        }

    }
    

   <T extends  MyEmojiZBTemplate> void appendTemplates(List<T> data , int dataSource ,int currentPage){
       // An empty reply for a later page means there is nothing more to show, so the increment is
       // undone. Data is still only merged below when it is non-empty.
       if ((data == null || data.size() < 1) && page > 0) {
           page--;
       }
       // Only replies whose dataSource is 1 are merged. Replies with any other source change
       // nothing here except the page rollback above.
       if (dataSource == 1 && data != null && data.size() > 0) {
           // A first-page reply that arrives while still on page 0 is compared element by element
           // with the head of the current list. For example, with 20 items held and a reply of 10
           // that equal the first 10, the method returns without change. A longer or different
           // reply clears the list, which is then rebuilt from the reply.
           if (page == currentPage && page == 0) {
               // check new data
               boolean dataChanged = true;
               if (data.size() <= templates.size()) {
                   int index = 0;
                   dataChanged = false;
                   for (MyEmojiZBTemplate temp : data) {
                       if (!temp.equals(templates.get(index))) {
                           dataChanged = true;
                           break;
                       }
                       ++index;
                   }
               }
               if (!dataChanged) {
                   return;
               } else {
                   templates.clear();
               }
           }

           // append and remove duplicate data;
           boolean hasNewItem = false;
           // Counts the items inserted so far, so a first-page reply keeps its own order when
           // placed ahead of older items.
           int index = 0;
           if (data != null && data.size() > 0) {
               // Items already present by equals are skipped. For currentPage 0, new items go to
               // the front: with [A,B] and a reply [C,A,D], C goes to index 0, A is skipped, D
               // goes to index 1, giving [C,D,A,B]. Later pages append at the end.
               for (T temp : data) {
                   boolean existed = templates.indexOf(temp) >= 0;
                   if (!existed) {
                       if (currentPage <= 0 && index < templates.size()) {
                           templates.add(index, temp);
                           hasNewItem = true;
                       } else {
                           templates.add(temp);
                       }
                       ++index;
                   }
               }
           }

           if (recyclerView.getAdapter() == null) {
               Preconditions.checkState(recyclerView.getAdapter() == adapter);
           }
           // A full refresh plus relayout is used because inserts may land anywhere in the list,
           // not only at the end.
           adapter.notifyDataSetChanged();
           recyclerView.requestLayout();

           if (hasNewItem && recyclerView != null) {
               adapter.notifyDataSetChanged();
           }
       }
   }

   /**
    * The only way to build the view, since the one-argument constructor is private. The category
    * is reported in the load-more statistics and handed to each cell.
    */
   public static  MyBragListItemView  create(Context contect , String category){
       MyBragListItemView v = new MyBragListItemView(contect);
       v.category = category;
       return v;
   }


    public void setItemEnumerator(LayoutMarker layoutMarker) {
        // Held weakly so that this view does not keep the marker alive.
        enumerator = new WeakReference<LayoutMarker>(layoutMarker);
    }

    /**
     * Null-safe comparison of a request's snapshot against the current state. For example, a reply
     * requested for "smile" with type 1 is ignored once setmEmoji("cry", 1, …) has run.
     */
    private boolean isCurrentRequest(int requestType, String requestEmoji) {
        return requestType == type
                && (requestEmoji == null ? emojiName == null : requestEmoji.equals(emojiName));
    }

    private void initViews() {
        if (this.initialized == false) {
            inflate(getContext(), R.layout.category_list, this);
            recyclerView = (RecyclerView) findViewById(R.id.category_list);
            titleLayout = (RelativeLayout) findViewById(R.id.title);
            titleView = (TextView) findViewById(R.id.titleName);
            showMoreView = (TextView) findViewById(R.id.showMore);
            // Changes are signalled with notifyDataSetChanged, so item animations are turned off.
            recyclerView.setItemAnimator(null);
            recyclerView.setHasFixedSize(true);
            // With HORIZONTAL orientation, a span count of 2 means two rows that scroll sideways.
            layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.HORIZONTAL);
            recyclerView.setLayoutManager(layoutManager);
            if (adapter == null) {
                adapter = new EmojiAdapter(MainActivity.getInstance());
                recyclerView.setAdapter(adapter);
            }
            // Increments page before loadData, so the snapshot in loadData captures the new page
            // number.
            adapter.addScrollListener(new OnRcvScrollListener.OnLoadMoreListener() {
                @Override
                public void loadMore() {
                    Statistics.getInstance().reportActionCount("上拉加载更多", category);
                    Log.e("haint", "Load More");
                    page++;
                    loadData(false);
                }
            });
            showMoreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Statistics.getInstance().reportActionCount("点击更多按钮", "装逼页面_" + emojiName);
                    // emojiName is read at click time, so the search uses whatever emoji is shown
                    // at that moment.
                    MyBragSearchResultFragment.openSearchResult(emojiName, true, getContext());
                }
            });
            initialized = true;
        }
        // show title
        titleView.setText(this.emojiName);
    }

    /**
     * Uses a single view type. Each cell is a MyCategoryListItemView created with this view's
     * category, and it reads the outer templates list directly.
     */
    class EmojiAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int viewType = 0;
        Context context;

        public EmojiAdapter(Context ctx) {
            context = ctx;

        }

        public void addScrollListener(OnRcvScrollListener.OnLoadMoreListener listener) {
            OnRcvScrollListener scrollListener = new OnRcvScrollListener();
            scrollListener.setOnLoadMoreListener(listener);
            // Attaches to the outer recyclerView, so initViews must have assigned it before this
            // call.
            recyclerView.addOnScrollListener(scrollListener);
        }

        @Override
        public int getItemViewType(int position) {
            return this.viewType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder child = null;
            // Any view type other than 0 yields a null holder.
            if (viewType == this.viewType) {
                MyCategoryListItemView v = MyCategoryListItemView.create(context, category);
                child = new EmojiHolder(v);
            }
            return child;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof EmojiHolder) {
                EmojiHolder sHolder = (EmojiHolder) holder;
               // Binds the template at this position with the "ZB" express and no current
               // template. The getContext() cast requires an Activity context. Each cell is a
               // third of the screen width wide and that plus 20dp tall, so on a 1080px-wide
               // display it is 360px wide and 360px plus 20dp tall.
               if(templates != null && templates.size() > 0 ) {
                   MyEmojiZBTemplate template = templates.get(position);
                   sHolder.getItemView().setmEmoji(template, "ZB", null);
                   DisplayMetrics dm = new DisplayMetrics();
                   ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);

                   RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(dm.widthPixels / 3,
                           dm.widthPixels / 3 + DeviceUtils.dpToPx(20, getContext()));
                   sHolder.getItemView().setLayoutParams(param);
               }
            }
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);
            if (holder instanceof EmojiHolder) {
                EmojiHolder sHolder = (EmojiHolder) holder;
                if (sHolder.getItemView() != null) {
                }
                // Passing a null template cancels the cell's pending image load and clears its
                // drawable, so a reused cell shows no stale image.
                sHolder.getItemView().setmEmoji(null, null, null);
            }
        }

        @Override
        public int getItemCount() {
            return templates != null ? templates.size() : 0;
        }
    }

    class EmojiHolder extends RecyclerView.ViewHolder {

        /**
         * Typed reference to the cell, so binding can call setmEmoji without casting the holder's
         * view.
         */
        MyCategoryListItemView itemView;

        public MyCategoryListItemView getItemView() {
            return itemView;
        }

        public EmojiHolder(MyCategoryListItemView itemView) {
            super(itemView);
            this.itemView = itemView;
            if (this.itemView != null) {
            }

        }
    }


}

/*
 * Drives a paged, pull-to-refresh staggered grid of emoji templates and lets an item detail view
 * step to the next or previous template. createView must run first: it inflates the layout, wires
 * the refresh and load-more listeners and builds the inner adapter, which reads the shared items
 * list. loadPage picks a data source from searchMode and listType, and each callback hides the
 * progress views and hands its result to appendTemplates, which merges it into items and notifies
 * the adapter. The page counter is advanced before a request and stepped back on failure or an
 * empty result, and the loading flag stops the refresh, load-more and next-item paths from
 * starting a request while one is pending.
 */
package layout.maker;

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
import com.sellelix.snapemoji.data.MyEmojiTemplate;
import com.sellelix.snapemoji.data.MyEmojiTemplateFeautureReturn;
import com.sellelix.snapemoji.data.MyEmojiTemplateSearchItem;
import com.sellelix.snapemoji.data.MyHotExpressItem;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.mode.Statistics;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.utils.DeviceUtils;
import com.sellelix.snapemoji.utils.ThreadUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import layout.MyItemDetailFragment;

public class DiyItemsListController implements MyItemDetailFragment.ItemEnumerator {
	static String TAG = "MyDIYItemsList";
	public SwipeRefreshLayout refreshLayout;
	public RecyclerView recyclerView;
	public String keyword;
	/**
	 * When true, loadPage runs a keyword search and pull-to-refresh is dismissed without loading.
	 */
	public boolean	searchMode = false;
	/**
	 * Backing list for EmojiAdapter and for the next/previous lookups; createView replaces it with
	 * a new empty list.
	 */
	public List<MyEmojiTemplate> items = new ArrayList<MyEmojiTemplate>();
	/**
	 * Zero-based page index: reset to 0 on refresh, incremented before a load-more request, and
	 * decremented on failure or an empty result.
	 */
	public int page;
	LinearLayout progressLayout;
	/**
	 * Used only by searchTemplates; the other sources ask for getPageLimit() items per page.
	 */
	public int pageSize = 2;
	WeakReference<Fragment> fragmentRef;
	public StaggeredGridLayoutManager layoutManager;
	/**
	 * The first page-0 result of the listType 0 source; later page-0 results of that source are
	 * checked against it.
	 */
	List<MyEmojiTemplateFeautureReturn> featureResults;
	/**
	 * Shared by the listType 1, 2 and keyword branches, so it holds the first page-0 result of
	 * whichever of them ran first.
	 */
	List<MyEmojiTemplate> templateList;
	/**
	 * Tags statistics reports and is passed to every MyEmojiItemView this controller creates.
	 */
	String source;

	/**
	 *
	 * Initialize Controller for custom emoji item list view
	 * @param frag: Which fragment it belong to
	 * @param src: Passing in a source to track which Controller is calling this
	 * */
	public DiyItemsListController(Fragment frag, String src) {
		source = src;
		fragmentRef = new WeakReference<>(frag);
	}
	// Calculate number of column in RecyclerView base on User's screen size
	// Minimum number of column is 2
	public static int columnCount() {
		Point screenSize = DeviceUtils.getScreenSize(MainActivity.getInstance());
		// A 1080-pixel-wide screen gives 1080 / 170 = 6 columns; a 300-pixel one gives 1, which is
		// raised to 2.
		int resultRes = screenSize.x / 170;
		if (resultRes >= 2)
			return resultRes;
		else
			return 2;


	}
	public View createView(LayoutInflater inflater, ViewGroup container, boolean attachToRoot) {
		// Starts over at the first page; the loading flag is reset further down.
		page = 0;
		View result = inflater.inflate(R.layout.fragment_diy_emoji_items, container, attachToRoot);
		progressLayout = (LinearLayout) result.findViewById(R.id.progressLinerLayout);
		refreshLayout = (SwipeRefreshLayout) result.findViewById(R.id.swipe_refresh_widget);
		refreshLayout.setColorSchemeResources(R.color.orange, R.color.green, R.color.blue);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The action is reported even when the refresh is then ignored.
				Statistics.getInstance().reportActionCount("下拉刷新", source);
				if (searchMode) {
					// Search results are never refreshed, so the spinner is stopped at once.
					refreshLayout.setRefreshing(false);
					return;
				}
				if (isLoading()) {
					// A request is already pending; its completion stops the spinner through
					// setLoading(false).
					return ;
				}
				setLoading(true);
				page = 0; 				// reset page
				// when refresh, always load first page
				DiyItemsListController.this.loadPage(true);
			}
		});
		// Places the spinner's end position 24dp from the top, converted to pixels with the
		// fragment's display metrics.
		refreshLayout.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, fragmentRef.get().getResources().getDisplayMetrics()));
		recyclerView = (RecyclerView) result.findViewById(R.id.recycler_view);
		recyclerView.setItemAnimator(null);
		recyclerView.setHasFixedSize(true);
		layoutManager = new StaggeredGridLayoutManager(columnCount(), StaggeredGridLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);
		adapter = new EmojiAdapter(MainActivity.getInstance());
		loadingMoreStub = (ViewStub) result.findViewById(R.id.vs_loadingmore);
		// The adapter reads items through the field, so it sees this new list rather than any left
		// from an earlier view.
		items = new ArrayList<MyEmojiTemplate>();
		// addScrollListener attaches to recyclerView, so recyclerView must be assigned before this
		// call.
		adapter.addScrollListener(new OnRcvScrollListener.OnLoadMoreListener() {
			@Override
			public void loadMore() {
				if (isLoading()) {
					return ;
				}
				setLoading(true);
				loadingMoreStub.setVisibility(View.VISIBLE);
				loadingMoreStub.bringToFront();
				Statistics.getInstance().reportActionCount("上拉加载更多", source);
				Log.e("haint", "Load More");
				// The page is advanced before the request; the failure handlers and
				// appendTemplates step it back if nothing arrives.
				page++;
				DiyItemsListController.this.loadPage(false);

			}
		});
		recyclerView.setAdapter(adapter);
		// Clears a loading state left from an earlier view; when the flag is already false this
		// changes nothing.
		setLoading(false);
		return result;
	}

	boolean loading = false;
	public ViewStub loadingMoreStub;
	private EmojiAdapter adapter;
	/**
	 * Only the true-to-false transition has side effects, hiding the load-more stub and stopping
	 * the refresh spinner; setting true just sets the flag, so callers show their own indicator.
	 */
	void setLoading(boolean load) {
		if (load != loading) {
			if (loading) {
				loadingMoreStub.setVisibility(View.GONE);
				refreshLayout.setRefreshing(false);
			}
			loading = load;
		}
	}

	boolean isLoading() {
		return loading;
	}
	/**
	 * Page size for every non-search source.
	 */
	public static int getPageLimit() {
		return 50;
	}
	void searchTemplates() {
		if (keyword != null)
			keyword = keyword.trim();
		// junit's assertTrue throws AssertionFailedError, so the keyword must be non-empty after
		// trimming.
		Assert.assertTrue(keyword != null && keyword.length() > 0);
		// Snapshot of the page at request time, passed on so appendTemplates can tell a first-page
		// replacement from paging.
		final int currentPage = page;
		if (page == 0) {
			progressLayout.setVisibility(View.VISIBLE);
		}

		if (keyword != null && keyword.length() > 0) {
			keyword.trim();
			DataLayer.getInstance().searchTemplates(keyword, pageSize, page, new DataLayer.LoadCallback() {
				@Override
				public void onFinish(Object output, int curPage) {
					List<MyEmojiTemplateSearchItem> templates = (List<MyEmojiTemplateSearchItem>)output;
					handleResult(templates, curPage);
				}

				void handleResult(final List<MyEmojiTemplateSearchItem> templates, int curPage) {
					Assert.assertTrue(ThreadUtils.isMainThread());
					progressLayout.setVisibility(View.GONE);
					onSearchResult(templates, curPage, currentPage);
				}

				@Override
				public void onFailed(HttpManage.eTYNetworkStatus status, Exception ex, int curPage) {
					Assert.assertTrue(ThreadUtils.isMainThread());
					progressLayout.setVisibility(View.GONE);
					if (page > 0)
						page--;
					setLoading(false);
					// A user cancel fails silently; any other status shows its message, followed
					// on a new line by the exception's localized message when there is one.
					if (status != HttpManage.eTYNetworkStatus.UserCancel) {
						String msg = DataLayer.getInstance().getStatusMessage(status);
						if (ex != null) {
							msg += "\n";
							msg += ex.getLocalizedMessage();
						}
						Toast.makeText(MainActivity.getInstance(), msg, Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onProgress(String url, long total, long progress, int curPage) {

				}
			});
		}
	}

	void onSearchResult(List<MyEmojiTemplateSearchItem> templates, int page, int currentPage) {
		// A null result becomes an empty list, which appendTemplates treats as no more data.
		List<MyEmojiTemplate> items = new ArrayList<MyEmojiTemplate>(templates != null ? templates.size() : 0);
		if (templates != null) {
			for (MyEmojiTemplateSearchItem item : templates) {
				MyEmojiTemplate template = DataLayer.searchItemToTemplate(item);
				items.add(template);
			}
		}
		appendTemplates(items, page, currentPage);
	}

	<T extends MyEmojiTemplate>
	void appendTemplates(List<T> templates, int curPage, int currentPage) {
		// Any exception while merging is printed and swallowed, leaving items as far as the merge
		// got.
		try {
			// An empty page means the end of the data, so page is stepped back and the next
			// load-more asks for the same index again.
			if ((templates == null || templates.size() < 1) && page > 0)
				page--;
			setLoading(false);

			boolean changed = false;
			// Only a callback page value of 1 with a non-empty list changes items; otherwise only
			// the page and loading flag are updated.
			if (curPage == 1 && templates != null && templates.size() > 0) {
				// A first-page request that is still the current page replaces the list unless it
				// matches the start of what is shown.
				if (page == currentPage && currentPage == 0) {
					// update, first clear
					boolean diff = false;
					// Items [A,B,C,D] and results [A,B] match as a prefix and the update is
					// skipped; results [A,X] differ, so items are cleared and rebuilt as [A,X].
					if (templates.size() <= items.size()) {
						int index = 0;
						for (MyEmojiTemplate temp : templates) {
							if (!temp.equals(items.get(index++))) {
								diff = true;
								break;
							}
						}
					} else
						diff = true;

					if (!diff) {
						// no difference, we can ignore update
						return;
					}

					items.clear();
					adapter.notifyDataSetChanged();
				}

				// Counts only templates not already in items and gives the slot where the next one
				// is inserted.
				int i = 0;
				if (templates != null && templates.size() > 0) {
					for (MyEmojiTemplate template : templates) {
						// Lookup uses MyEmojiTemplate.equals, so templates already present are
						// skipped.
						int idx = items.indexOf(template);
						if (idx < 0) {
							// With currentPage 0 but page already moved on, items [A,B,C] and
							// results [A,D,E] skip A, insert D at 0 and E at 1, giving
							// [D,E,A,B,C]; results for later pages are appended.
							if (currentPage > 0 || i >= items.size()) {
								items.add(template);
								adapter.notifyItemInserted(items.size() - 1);
							} else {
								changed = true;
								items.add(i, template);
							}
							i++;
						}
					}
				}

				if (changed && recyclerView != null) {
					// items were inserted in place, refresh the whole list
					adapter.notifyDataSetChanged();
					recyclerView.invalidate();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void scrollToTop() {
		// Needs createView to have run, as recyclerView is null until then.
		recyclerView.scrollToPosition(0);
	}

	public void clearItems() {
		// Needs createView to have run, as the adapter and recyclerView are set there.
		items.clear();
		adapter.notifyDataSetChanged();
		recyclerView.invalidate();
	}

	public void showRefreshing() {
		if (refreshLayout != null) {
			// Does nothing before createView; the call is queued on the view and runs later on the
			// main thread.
			refreshLayout.post(new Runnable() {
				@Override
				public void run() {
					refreshLayout.setRefreshing(true);
				}
			});
		}
	}

	/**
	 * This selects the source in loadPage, in the order of MyDIYFragment's fixed tabs. 0 uses
	 * loadEmojiTemplates, 1 getHotTemplates with an empty keyword, and 2 getNewTemplates. Any
	 * other value uses getHotTemplates with keyword, which must be non-empty.
	 */
	public int listType;
	/**
	 * searchMode takes precedence and ignores refresh; otherwise refresh is passed to DataLayer,
	 * and the full-screen progress shows only for a first page that is not a pull-to-refresh,
	 * which has its own spinner.
	 */
	public void loadPage(final boolean refresh) {
		if (searchMode) {
			searchTemplates();
			return ;
		} else {
			if (!refresh && page == 0) {
				progressLayout.setVisibility(View.VISIBLE);
			}
			// Snapshot of the page at request time for appendTemplates.
			final int currentPage = page;
			if (listType == 0) {
				DataLayer.getInstance().loadEmojiTemplates(page, getPageLimit(), refresh, new DataLayer.LoadCallback() {
					@Override
					public void onFinish(Object output, int curPage) {
						List<MyEmojiTemplateFeautureReturn> templates = (List<MyEmojiTemplateFeautureReturn>)output;
						handleResult(templates, curPage);
					}

					void handleResult(final List<MyEmojiTemplateFeautureReturn> templates, int curPage) {
						Assert.assertTrue(ThreadUtils.isMainThread());

						// The first page-0 result is cached; a later page-0 result schedules a
						// runnable that stops the refresh spinner two seconds after it arrives.
						if (featureResults == null && page == 0) {
							featureResults = templates;
						}else if (page == 0) {
							// A Handler built with no looper binds to the current thread's, which
							// the assertion above requires to be the main thread.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									refreshLayout.setRefreshing(false);
									if (featureResults.containsAll(templates)) {
										return;
									}
								}
							}, 2000);
						}
						progressLayout.setVisibility(View.GONE);
						appendTemplates(templates, curPage, currentPage);
					}

					@Override
					public void onFailed(HttpManage.eTYNetworkStatus status, Exception ex, int curPage) {
						Assert.assertTrue(ThreadUtils.isMainThread());
						refreshLayout.setRefreshing(false);
						progressLayout.setVisibility(View.GONE);
						if (page > 0)
							page--;
						setLoading(false);
						if (status != HttpManage.eTYNetworkStatus.UserCancel) {
							String msg = DataLayer.getInstance().getStatusMessage(status);
							if (ex != null) {
								msg += "\n";
								msg += ex.getLocalizedMessage();
							}
							// Only this source's failure path checks MainActivity.getInstance()
							// before showing the toast; otherwise it just logs.
							if (fragmentRef != null && MainActivity.getInstance() != null) {
								Toast.makeText(MainActivity.getInstance(), msg, Toast.LENGTH_SHORT).show();
							} else {
								Log.e(TAG, "Crash debug OnFailed is null");
							}
						}
					}

					@Override
					public void onProgress(String url, long total, long progress, int curPage) {

					}
				});
			} else if (listType == 1) {
				DataLayer.getInstance().getHotTemplates(page, getPageLimit(), refresh, "", new DataLayer.LoadCallback() {
					@Override
					public void onFinish(Object output, int curPage) {
						List<MyEmojiTemplate> templates = (List<MyEmojiTemplate>)output;
						handleResult(templates, curPage);
					}

					void handleResult(final List<MyEmojiTemplate> templates, int curPage) {
						Assert.assertTrue(ThreadUtils.isMainThread());
						if (templateList == null && page == 0) {
							templateList = templates;
						}else if (page == 0) {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									refreshLayout.setRefreshing(false);
									if (templateList.containsAll(templates)) {
										return;
									}
								}
							}, 2000);
						}
						progressLayout.setVisibility(View.GONE);
						appendTemplates(templates, curPage, currentPage);
					}

					@Override
					public void onFailed(HttpManage.eTYNetworkStatus status, Exception ex, int curPage) {
						Assert.assertTrue(ThreadUtils.isMainThread());
						refreshLayout.setRefreshing(false);
						progressLayout.setVisibility(View.GONE);
						if (page > 0)
							page--;
						setLoading(false);
						if (status != HttpManage.eTYNetworkStatus.UserCancel) {
							String msg = DataLayer.getInstance().getStatusMessage(status);
							if (ex != null) {
								msg += "\n";
								msg += ex.getLocalizedMessage();
							}
							Toast.makeText(MainActivity.getInstance(), msg, Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onProgress(String url, long total, long progress, int curPage) {

					}
				});
			} else if (listType == 2) {
				// This call takes the keyword before the refresh flag, the reverse of
				// getHotTemplates.
				DataLayer.getInstance().getNewTemplates(page, getPageLimit(), "", refresh, new DataLayer.LoadCallback() {
					@Override
					public void onFinish(Object output, int curPage) {
						List<MyEmojiTemplate> templates = (List<MyEmojiTemplate>)output;
						handleResult(templates, curPage);
					}

					void handleResult(final List<MyEmojiTemplate> templates, int curPage) {
						Assert.assertTrue(ThreadUtils.isMainThread());
						if (templateList == null && page == 0) {
							templateList = templates;
						}else if (page == 0) {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									refreshLayout.setRefreshing(false);
									if (templateList.containsAll(templates)) {
										return;
									}
								}
							}, 2000);
						}
						progressLayout.setVisibility(View.GONE);
						appendTemplates(templates, curPage, currentPage);
					}

					@Override
					public void onFailed(HttpManage.eTYNetworkStatus status, Exception ex, int curPage) {
						Assert.assertTrue(ThreadUtils.isMainThread());
						refreshLayout.setRefreshing(false);
						progressLayout.setVisibility(View.GONE);
						if (page > 0)
							page--;
						setLoading(false);
						if (status != HttpManage.eTYNetworkStatus.UserCancel) {
							String msg = DataLayer.getInstance().getStatusMessage(status);
							if (ex != null) {
								msg += "\n";
								msg += ex.getLocalizedMessage();
							}
							Toast.makeText(MainActivity.getInstance(), msg, Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onProgress(String url, long total, long progress, int curPage) {

					}
				});
			} else {
				// Unlike searchTemplates, the keyword is not trimmed here before the check.
				Assert.assertTrue(keyword != null && keyword.length() > 0);

				DataLayer.getInstance().getHotTemplates(page, getPageLimit(), refresh, keyword, new DataLayer.LoadCallback() {
					@Override
					public void onFinish(Object output, int curPage) {
						List<MyEmojiTemplate> templates = (List<MyEmojiTemplate>)output;
						handleResult(templates, curPage);
					}

					void handleResult(final List<MyEmojiTemplate> templates, int curPage) {
						Assert.assertTrue(ThreadUtils.isMainThread());
						if (templateList == null && page == 0) {
							templateList = templates;
						}else if (page == 0) {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									refreshLayout.setRefreshing(false);
									if (templateList.containsAll(templates)) {
										return;
									}
								}
							}, 2000);
						}
						progressLayout.setVisibility(View.GONE);
						appendTemplates(templates, curPage, currentPage);
					}

					@Override
					public void onFailed(HttpManage.eTYNetworkStatus status, Exception ex, int curPage) {
						Assert.assertTrue(ThreadUtils.isMainThread());
						refreshLayout.setRefreshing(false);
						progressLayout.setVisibility(View.GONE);
						if (page > 0)
							page--;
						setLoading(false);
						if (status != HttpManage.eTYNetworkStatus.UserCancel) {
							String msg = DataLayer.getInstance().getStatusMessage(status);
							if (ex != null) {
								msg += "\n";
								msg += ex.getLocalizedMessage();
							}
							Toast.makeText(MainActivity.getInstance(), msg, Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onProgress(String url, long total, long progress, int curPage) {

					}
				});
			}
		}

	}

    @Override
    public MyEmojiItem getNextItem(MyEmojiItem me) {
        if (items == null)
            return null;
        int idx = items.indexOf(me);
        if (idx >= 0)
            idx++;
        else
            return null;
        if (idx < items.size()) {
            // One position per column; the grid is scrolled only if no column's last visible item
            // reaches idx + 1.
            int[] last = layoutManager.findLastVisibleItemPositions((int[]) null);
            // scroll only when the item after the next one is not visible yet
            boolean found = true;
            if (last != null && last.length > 0) {
                for (int i = 0; i < last.length; i++) {
                    if (last[i] >= (idx + 1)) {
                        found = false;
                        break;
                    }
                }
            }

            if (found) {
                // scroll one item further
                final int position = idx;
                ThreadUtils.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        // Scrolls to the item after the returned one, clamped to the last index;
                        // with 10 items and position 9 it scrolls to 9.
                        recyclerView.smoothScrollToPosition(Math.min(position + 1, items.size() - 1));
                    }
                });
                // Prefetches when the returned item is within 6 of the end, e.g. idx 4 with 10
                // items gives 4 + 6 = 10, so the next page is requested unless one is already
                // loading.
                if ((idx + 6) >= items.size()) {
                    // try to load more items
                    if (!isLoading()) {
                        setLoading(true);
                        page++;
                        DiyItemsListController.this.loadPage(false);
                    }
                }
            }
            return DataLayer.templateToEmojiItem(items.get(idx));
        } else
            return null;
    }

	@Override
	public MyEmojiItem getPrevItem(MyEmojiItem me) {
		if (items == null)
			return null;
		int idx = items.indexOf(me);
		if (idx >= 0)
			idx--;
		else
			return null;

		if (idx >= 0) {
			// One position per column; the grid is scrolled only if no column's first visible item
			// is at or before idx - 1.
			int[] first = layoutManager.findFirstVisibleItemPositions((int[]) null);
			// scroll only when the item before the previous one is not visible yet
			boolean found = true;
			if (first != null && first.length > 0) {
				for (int i = 0; i < first.length; i++) {
					if (first[i] <= (idx - 1)) {
						found = false;
						break;
					}
				}
			}
			if (found) {
				// scroll one item back
				recyclerView.smoothScrollToPosition(Math.max(idx - 1, 0));
			}

			return DataLayer.templateToEmojiItem(items.get(idx));
		} else
			return null;
	}

    @Override
    public List<MyEmojiItem> getRelatedItems(MyEmojiItem me) {
        // Always null: this list offers no related items.
        return null;
    }

	class EmojiViewHolder extends RecyclerView.ViewHolder {
		MyEmojiItemView emojiView;

		public MyEmojiItemView getItemView() {
			return emojiView;
		}

		public EmojiViewHolder(MyEmojiItemView v) {
			super(v);
			emojiView = v;
			if (emojiView != null) {
				// Lets the item view step through this controller's list with getNextItem and
				// getPrevItem.
				emojiView.setItemEnumerator(DiyItemsListController.this);
			}
		}
	}
	/**
	 * Shows one MyEmojiItemView per entry of the controller's items list, with no extra rows.
	 */
	class EmojiAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		Context context;

		private final int viewTypeItem = 0;
		private final int viewTypeLoading = 1;
		private int prefetchDistance = 5;

		public EmojiAdapter(Context _context) {
			context = _context;
		}

		/**
		 * Add a load-more listener to the list.
		 * @param l the listener called when more items should be loaded
		 */
		public void addScrollListener(OnRcvScrollListener.OnLoadMoreListener l) {
			// Wraps l in an OnRcvScrollListener added to recyclerView, so recyclerView must
			// already be set.
			OnRcvScrollListener listener = new OnRcvScrollListener();
			listener.setOnLoadMoreListener(l);
			recyclerView.addOnScrollListener(listener);
		}

		@Override
		public int getItemViewType(int position) {
			return viewTypeItem;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			RecyclerView.ViewHolder vh = null;
			if (viewType == viewTypeItem) {
				MyEmojiItemView view = MyEmojiItemView.create(context, source);
				vh = new EmojiViewHolder(view);
			}
			return vh;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (holder instanceof EmojiViewHolder) {
				EmojiViewHolder vh = (EmojiViewHolder) holder;
				// The array named first holds each column's last visible position; the first
				// column's first visible position and the last entry of that array bound the
				// visible range.
				int[] first = layoutManager.findLastVisibleItemPositions((int[]) null);
				int firstItem = layoutManager.findFirstVisibleItemPositions((int[]) null)[0];
				int lastItem = first[first.length - 1];

				if (items != null && items.size() > 0) {
					// Widening by one marks the rows just outside the view: with 4 to 11 visible,
					// binding position 3 passes items[2] and binding position 12 passes items[13]
					// when it exists.
					firstItem--;
					lastItem++;
					MyEmojiTemplate nextTemplate = null;
					if (position == firstItem) {
						// bind with prev item
						if (position - 1 >= 0)
							nextTemplate = items.get(position - 1);
					} else if (position == lastItem) {
						// bind with next item
						if (position + 1 < items.size())
							nextTemplate = items.get(position + 1);
					}
					final MyEmojiTemplate template = items.get(position);
					// Collects the template's hot express strings; a null hotExpress list gives an
					// empty one.
					ArrayList<String> hotExpress = new ArrayList<>();
					if ((template.hotExpress != null) && (template.hotExpress != null)) {
						for (MyHotExpressItem temp : template.hotExpress) {
							hotExpress.add(temp.hotExpress);
						}
					}
					vh.getItemView().setEmojiHotExpress(hotExpress);
					if (nextTemplate == null) {
						// Every item is bound with the tag "DIY"; the neighbor template is passed
						// only for the edge rows found above.
						vh.getItemView().setmEmoji(DataLayer.templateToEmojiItem(template), "DIY", false, null);
					} else {
						vh.getItemView().setmEmoji(DataLayer.templateToEmojiItem(template), "DIY", false, DataLayer.templateToEmojiItem(nextTemplate));
					}
				}
			}

		}

		@Override
		public void onViewRecycled(RecyclerView.ViewHolder holder) {
			super.onViewRecycled(holder);
			if (holder instanceof EmojiViewHolder) {
				EmojiViewHolder vh = (EmojiViewHolder) holder;
				if (vh.getItemView() != null) {
					// Clears the bound emoji so a recycled view carries no item from its previous
					// position.
					vh.getItemView().setmEmoji(null, null, false, null);
				}
			}
		}

		@Override
		public int getItemCount() {
			return items != null ? items.size() : 0;
		}
	}
}

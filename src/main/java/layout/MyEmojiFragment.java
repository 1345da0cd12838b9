/*
 * Tabbed emoji screen: a ViewPager with a tab strip whose titles come from categories, plus a
 * search field and an add-category button. loadCategories fills categories first from DataLayer's
 * stored list and then from a network fetch that retries on failure. It also registers a callback
 * that replaces the tabs with the user's selected channels, and each change notifies the adapter.
 * The adapter builds one emoji_items_explore page per category and keeps it in fragmentCache by
 * position. The page-select and tab-reselect handlers use that cache to reach live pages.
 * loadCategories runs from the adapter constructor and on every onResume.
 */
package layout;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.SearchFeatureFragment;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.mode.Statistics;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.utils.Action;
import com.sellelix.snapemoji.utils.ThreadUtils;
import com.sellelix.snapemoji.utils.channel.bean.ChannelItem;
import com.sellelix.snapemoji.utils.channel.bean.ChannelManager;
import com.sellelix.snapemoji.utils.channel.db.ChannelDbHelper;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import layout.channel.TabEditChannelFragment;

public class MyEmojiFragment extends Fragment
{

	TextView searchText;
	ImageView searchImage;
	ViewPager viewPager;
	EmojiPagerAdapter pagerAdapter;
	private EmojiFragmentListener listener;

	public interface EmojiFragmentListener
	{
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	/**
	 * Counts consecutive fetch failures; reset whenever a response arrives.
	 */
	int failCount = 0;
	/**
	 * Soft references let pages be collected, so every lookup must handle a null result.
	 */
	HashMap<Integer, SoftReference<emoji_items_explore>> fragmentCache = new HashMap<Integer, SoftReference<emoji_items_explore>>();
	String currentCategory = null;
	emoji_items_explore currentFragment = null;
	String searchCategory = "Emoji";
	
	void loadCategories()
	{
		// Exits when detached, since the default tab title needs the activity's resources.
		if (getActivity() == null)
			return;
		// Seeds tabs from the stored list only when empty, with the default tab placed first.
		if(categories.size() < 1){
			List<String> list = DataLayer.getInstance().getEmojiCategories();
			if(list != null){
				categories.clear();
				categories.add(getActivity().getResources().getString(R.string.default_cata_new));
				categories.addAll(list);

				if(pagerAdapter != null) pagerAdapter.notifyDataSetChanged();
				if(viewPager != null) viewPager.invalidate();
			}
		}
		// The network fetch runs on every call, even when tabs are already filled.
		DataLayer.getInstance().fetchEmojiCategories(new DataLayer.LoadCallback() {

			@Override
			public void onProgress(String message, long loaded, long total, int code) {

			}

			@Override
			public void onFinish(Object data, int code) {
				List<String> list = (List<String>) data;
				handleCategories(list, code);
			}

			public void handleCategories(List<String> list, int code) {
				boolean needRefresh = true;
				failCount = 0;
				if (getActivity() == null)
					return;
				// A null or empty response leaves the tabs unchanged. Example: tabs [default, A,
				// B] and response [B, A] keep the tabs; response [A, C] misses C and rebuilds them
				// as [default, A, C].
				if (list != null && list.size() >= 1) {
					// The current tabs are kept only if they hold exactly one more entry than the
					// response (the default first tab) and both match in both directions, ignoring
					// the first current entry.
					if (list.size() == categories.size() - 1) {
						needRefresh = false;
						for (String s : list) {
							if (categories.indexOf(s) < 0) {
								needRefresh = true;
								break;
							}
						}
						for (int i = 1; i < categories.size(); i++) {
							if (list.indexOf(categories.get(i)) < 0) {
								needRefresh = true;
								break;
							}
						}
					}
					if (needRefresh) {
						categories.clear();
						categories.add(getActivity().getResources().getString(R.string.default_cata_new));
						categories.addAll(list);

						if (pagerAdapter != null) pagerAdapter.notifyDataSetChanged();
						if (viewPager != null) viewPager.invalidate();
					}
				}
			}

			@Override
			public void onFailed(HttpManage.eTYNetworkStatus status, Exception exception, int code) {
				failCount++;
				// The first four failures retry after 5 seconds; from the fifth on, retries wait
				// 50 seconds until a response resets the count.
				if (failCount < 5) {
					ThreadUtils.runOnMainDelayed(new Runnable() {
						@Override
						public void run() {
							loadCategories();
						}
					}, 5 * 1000);
				} else {
					ThreadUtils.runOnMainDelayed(new Runnable() {
						@Override
						public void run() {
							loadCategories();
						}
					}, 5 * 10 * 1000);
				}
			}


		});

		// The listener is replaced on each call. Selected channels replace all tabs without the
		// default tab prepended, and an empty selection keeps the current tabs.
		TabEditChannelFragment.getInstance().setListener(new Action() {
			@Override
			public void run() {
				List<String> channelList = new ArrayList<>();
				List<ChannelItem> items = ChannelManager.getInstance(new ChannelDbHelper(getContext()), getContext()).getSelectedChannels();
				if(items.size() == 0){
					return;
				}
				categories.clear();
				for (int i = 0; i < items.size(); i ++){
					ChannelItem item = items.get(i);
					if (item != null){
						categories.add(item.getName());
					}
				}
				if(pagerAdapter != null) pagerAdapter.notifyDataSetChanged();
				if(viewPager != null) viewPager.invalidate();
			}
		});
	}

	/**
	 * Shared by the loaders and the adapter; getCount and the page titles read it directly.
	 */
	ArrayList<String> categories = new ArrayList<String>(3);
	private class EmojiPagerAdapter extends FragmentStatePagerAdapter
	{
		/**
		 * Guarantees at least one category so index 0 can be read, and records that first category
		 * as the page start and as LATEST_TAB.
		 */
		public EmojiPagerAdapter(FragmentManager fm) {
			super(fm);
			loadCategories();
			if(categories.size() < 1) {
				categories.add(getActivity().getResources().getString(R.string.default_cata_new));
			}
			MobclickAgent.onPageStart("表情_" +  categories.get(0));
			emoji_items_explore.LATEST_TAB = categories.get(0);
		}


		/**
		 * Builds a new page on each call and overwrites the cache entry for that position; an
		 * index outside categories returns null.
		 */
		@Override
		public Fragment getItem(int position) {

			emoji_items_explore fragment = null;
			if(position >= 0 && position < categories.size()){
				fragment = emoji_items_explore.newInstance(categories.get(position), position, false);
				SoftReference softReference = new SoftReference(fragment);
				fragmentCache.put(position, softReference);

				// Relies on viewPager being assigned before the adapter is attached, as
				// onCreateView does.
				if(viewPager.getCurrentItem() == position){
					fragment.setUserVisibleHint(true);
				}
				setCurrentFragment(fragment);
			}

			return fragment;
		}

		@Override
	       public CharSequence getPageTitle(int position) {
			return (position >= 0 && position < categories.size()) ? categories.get(position) : "";
	    }

		@Override
		public int getCount() {
			return categories.size();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.fragment_tab_emoji, container, false);

		searchText = (TextView) root.findViewById(R.id.etSearch);
		searchImage = (ImageView) root.findViewById(R.id.mSearchImage);
		searchText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Statistics.getInstance().reportAaClick("搜索", "表情");
				SearchFeatureFragment.show(searchCategory);
			}
		});
		viewPager = (ViewPager) root.findViewById(R.id.emojiviewer);
		// The adapter is reused across view recreations, so its constructor runs once per fragment
		// instance.
		if(pagerAdapter == null) {pagerAdapter = new EmojiPagerAdapter(getChildFragmentManager());}
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageSelected(int position) {
				// The page may be missing or collected, in which case currentFragment becomes
				// null.
				SoftReference<emoji_items_explore> softReference = fragmentCache.get(position);
				emoji_items_explore fragment = softReference != null ? softReference.get() : null;
				if(fragment != null){
					fragment.trackPageVisibility(true);
					fragment.setUserVisibleHint(true);
				}
				currentFragment = fragment;

				currentCategory = categories.get(position);
				if(categories != null && position < categories.size()){
					Statistics.getInstance().reportAaClick(categories.get(position), "表情");
					Statistics.getInstance().reportActionCount(categories.get(position), "TabBar表情");
				}

			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) root.findViewById(R.id.emoji_pst_tabs);
		// A failure to bind the tab strip is printed and ignored, and the reselect listener is
		// still installed.
		try {
			tabs.setViewPager(viewPager);
		} catch (Exception e) {
			e.printStackTrace();
		}
		tabs.setOnTabReselectedListener(new PagerSlidingTabStrip.OnTabReselectedListener() {
			@Override
			public void onTabReselected(int position) {
				// Reselecting a live tab scrolls it to the top and reloads its list from page 0.
				SoftReference<emoji_items_explore> softReference = fragmentCache.get(position);
				if (softReference != null) {
					emoji_items_explore fragment = softReference.get();
					if (fragment != null) {
						fragment.scrollToTop();
						fragment.getItemsList().showRefreshing();
						fragment.getItemsList().page = 0;
						fragment.getItemsList().loadPage(true);
					}
				}
			}
		});

		ImageView addCategory = (ImageView) root.findViewById(R.id.tab_edit_add_id);
		addCategory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Statistics.getInstance().reportActionCount("点击分类加号按钮", "表情页");
				TabEditChannelFragment.show();
			}
		});

		return root;
	}


	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		loadCategories();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof EmojiFragmentListener)
        	listener = (EmojiFragmentListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }


	/**
	 * Only the first page built fills currentFragment; later pages leave it to onPageSelected.
	 * currentCategory falls back to the default tab title until a page is selected.
	 */
	private void setCurrentFragment(emoji_items_explore fragment) {
		if(currentFragment == null) {
			currentFragment = fragment;
		}
		if(currentCategory == null){
			currentCategory = getResources().getString(R.string.default_cata_new);
		}
	}
}

/*
 * Shows template lists in a tabbed pager, one MyBragListFragment per category title, pushed onto
 * the main activity's back stack by showInStack. Tab titles live in tabTitles. loadTabTitles fills
 * them from cached categories with a default first tab, refreshes them from DataLayer with timed
 * retries, and registers a channel-editor listener that can replace them with the selected
 * channels. The pager adapter reads tabTitles for count and titles and records each created page
 * in fragmentRefs by position. Page selection and tab reselection use those references to reach
 * the live list. The view hides the main activity's bottom bar on creation and restores the saved
 * visibility on detach.
 */
package layout.maker;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.astuetz.PagerSlidingTabStrip;
import com.sellelix.snapemoji.MainActivity;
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

public class MyBragTemplateFragment extends Fragment {
    final String TAG = "MyBragFragment";
    ViewPager viewPager;
    TemplatePagerAdapter pagerAdapter;
    ImageView searchIcon;
    EditText searchInput;
    RelativeLayout searchFrame;
    View rootView;
    private TemplateHost hostListener;

    /**
     * Consecutive failed category loads; it picks the retry delay and is reset to 0 by any
     * successful load.
     */
    int failureCount = 0;

    /**
     * Pages keyed by pager position, written in getItem; the garbage collector may clear a
     * referent, so readers check both the entry and its value for null.
     */
    HashMap<Integer, SoftReference<MyBragListFragment>> fragmentRefs = new HashMap<Integer, SoftReference<MyBragListFragment>>();

    /**
     * Passed to the search screen when the search field gains focus.
     */
    String channelName = "ZB";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static MyBragTemplateFragment newInstance() {
        return new MyBragTemplateFragment();
    }

    /**
     * Adds a fresh instance over the main activity's fragment container, using one timestamped
     * string as both tag and back-stack name; with no main activity it does nothing.
     */
    public static void showInStack() {
        MainActivity activity = MainActivity.getInstance();
        if (activity != null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            MyBragTemplateFragment frag = MyBragTemplateFragment.newInstance();
            String tag = "BragMaker" + System.currentTimeMillis();
            fm.beginTransaction().
                    setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).
                    add(R.id.fragment_container, frag, tag).addToBackStack(tag).commit();
        }
    }

    /**
     * When filled from categories, index 0 is the default square title and the category names
     * follow; the channel listener instead fills it with channel names only.
     */
    private ArrayList<String> tabTitles = new ArrayList<>(3);

    void loadTabTitles(){
        if (getActivity() == null)
            return;
        // Cached categories are used only while there are no titles, so later resumes don't
        // rebuild the tabs from the cache.
        if(tabTitles.size()<1){
            List<String> list = DataLayer.getInstance().getZbTemplateCategories();
            if(list!=null){
                tabTitles.clear();
                tabTitles.add(getActivity().getResources().getString(R.string.default_cata_square));
                tabTitles.addAll(list);
                if(pagerAdapter!=null)
                    pagerAdapter.notifyDataSetChanged();
                if(viewPager!=null)
                    viewPager.invalidate();
            }
        }
        // 1. when the loaded categories differ from the tabs: clear, re-add and notify
        DataLayer.getInstance().loadEmojiTemplateCategories(new DataLayer.LoadCallback() {
            @Override
            public void onProgress(String path, long bytesUploaded, long totalBytes, int resourceType) {

            }

            @Override
            public void onFinish(Object result, int resourceType) {
                List<String> list = (List<String>) result;
                applyCategories(list, resourceType);
            }

            @Override
            public void onFailed(HttpManage.eTYNetworkStatus status, Exception ex, int resourceType) {
                // Each failure schedules another loadTabTitles on the main thread: failures 1 to 4
                // wait 5000 ms, and from the fifth on (failureCount 5 or more) 50000 ms.
                failureCount++;
                if(failureCount<5)
                    ThreadUtils.runOnMainDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadTabTitles();
                        }
                    }, 5000);
                else
                    ThreadUtils.runOnMainDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadTabTitles();
                        }
                    }, 50000);
            }

            void applyCategories(List<String> list, int resourceType){
                // Reset on every successful callback, even when the list is empty or unchanged.
                failureCount = 0;
                if (getActivity() == null)
                    return;
                if(list!=null && list.size()>=1){
                    // Counts as a change when the sizes don't differ by exactly 1 (the default
                    // first tab). Otherwise membership is checked both ways from tab index 1, e.g.
                    // 5 categories against 6 tabs. A pure reordering is not a change.
                    boolean isChange = list.size() != tabTitles.size() - 1;
                    if(list.size()==tabTitles.size()-1){
                        for (String str : list) {
                            if (!(tabTitles.indexOf(str)>=0)) {
                                isChange = true;
                                break;
                            }
                        }
                        for (int i = 1; i < tabTitles.size(); i++) {
                            if (!(list.indexOf(tabTitles.get(i) )>= 0)) {
                                isChange = true;
                                   break;
                            }
                        }
                    }
                    // Rebuilds with the default title first, then notifies the adapter so count
                    // and page titles are read again.
                    if(isChange) {
                        tabTitles.clear();
                        tabTitles.add(getActivity().getResources().getString(R.string.default_cata_square));
                        tabTitles.addAll(list);
                        if (pagerAdapter != null)
                            pagerAdapter.notifyDataSetChanged();
                        if (viewPager != null)
                            viewPager.invalidate();
                    }
                }
            }
        });


        // 2. rebuild the tabs when the channel selection is saved
        final TabEditChannelFragment tabEdit = TabEditChannelFragment.getInstance();
        // Registered again on every call of loadTabTitles, including each resume and each retry.
        tabEdit.setListener(new Action() {

            @Override
            public void run() {
                List<String> list = new ArrayList<String>();
                final ArrayList<ChannelItem> myItems = (ArrayList<ChannelItem>)ChannelManager.getInstance(
                        new ChannelDbHelper(MyBragTemplateFragment.this.getContext()),MyBragTemplateFragment.this.getContext()).getSelectedChannels();
                // An empty selection leaves the tabs as they are; null items are skipped, and no
                // default title is added here.
                if(myItems.size()==0){
                    return;
                }else{
                    tabTitles.clear();
                    for (int i = 0; i < myItems.size(); i++) {
                        ChannelItem item = myItems.get(i);
                        if (item != null) {
                            tabTitles.add(item.getName());
                        }
                    }
                    if (pagerAdapter != null)
                        pagerAdapter.notifyDataSetChanged();
                    if (viewPager != null)
                        viewPager.invalidate();
                }
            }
        });

    }

    /**
     * Relies on onCreateView having set searchInput and rootView; wires the search field, pager,
     * page listener and tab strip.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Gaining focus opens the search screen for this channel; losing focus does
                // nothing.
                if (b == true) {
                    SearchFeatureFragment.show(channelName);

                }
            }
        });

        View view = getView();
        viewPager = (ViewPager) view.findViewById(R.id.zhuangbiviewpager);
        // The adapter is created only once and reused when the view is rebuilt; its constructor
        // calls loadTabTitles.
        if (pagerAdapter == null)
            pagerAdapter = new TemplatePagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                Log.e(TAG, "1111");
            }


            @Override
            public void onPageSelected(int position) {
                // The live page, if still referenced, is told it is visible; analytics get the tab
                // title only when the position is within tabTitles.
                SoftReference<MyBragListFragment> ref = fragmentRefs.get(position);
                MyBragListFragment frag = ref != null ? ref.get() : null;
                if (frag != null) {
                    frag.onVisibilityChanged(true);
                    frag.setUserVisibleHint(true);
                }
                if(tabTitles!=null && position<tabTitles.size()) {
                    Statistics.getInstance().reportActionCount(tabTitles.get(position), "TabBar装逼");
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Log.e(TAG, "2222");

            }
        });

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) view.findViewById(R.id.diy_pst_tabs);
        // Any exception while binding the strip is printed and setup continues.
        try {
            tabs.setViewPager(viewPager);
        } catch (Exception e) {
            e.printStackTrace();
        }
       tabs.setOnTabReselectedListener(new PagerSlidingTabStrip.OnTabReselectedListener() {
           @Override
           public void onTabReselected(int position) {
               // Reselecting a tab reloads that page: reload, start refresh, set the controller's
               // page to 0, then loadTemplates(true), in that order.
               SoftReference<MyBragListFragment> ref = fragmentRefs.get(position);
               if(ref!=null) {
                   MyBragListFragment frag = ref.get();
                   if (frag != null) {
                       frag.reload();
                       frag.getController().startRefresh();
                       frag.getController().page = 0;
                       frag.getController().loadTemplates(true);
                   }
               }
           }
       });
    }
    /**
     * Bottom-bar visibility saved in onCreateView and written back in onDetach.
     */
    boolean previousState = false;
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
       // Assumes a main activity instance exists, as do onDetach and showInStack.
       previousState = MainActivity.getInstance().isBottomBarVisible();
        MainActivity.getInstance().setBottomBarVisible(false);
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_brag_template, container, false);
        searchFrame = (RelativeLayout) rootView.findViewById(R.id.rlSearchFrame);
        searchInput = (EditText) rootView.findViewById(R.id.etSearch);
        searchIcon = (ImageView) rootView.findViewById(R.id.mSearchImage);

        searchFrame.setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume refreshes the categories, which may rebuild the tabs.
        loadTabTitles();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Serves pages from tabTitles; after any change to that list, notifyDataSetChanged must follow
     * so the pager rereads the count.
     */
    private class TemplatePagerAdapter extends FragmentStatePagerAdapter {
        public TemplatePagerAdapter(FragmentManager fm) {
            super(fm);
            // Ensures at least one title so get(0) below can't fail; needs the fragment attached,
            // since it reads resources through getActivity.
            loadTabTitles();
            if(tabTitles.size()<1)
                tabTitles.add(getActivity().getResources().getString(R.string.default_cata_square));
            MobclickAgent.onPageStart("装逼_" + tabTitles.get(0)); // page analytics
            // The first title is stored as the list fragments' shared default tab.
            MyBragListFragment.defaultTab = tabTitles.get(0);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return super.isViewFromObject(view, object);
        }

        @Override
        public Fragment getItem(int position) {
            MyBragListFragment fragment = null;
            // Positions outside tabTitles return null and record nothing.
            if (position >= 0 && position < tabTitles.size()) {
                String title = tabTitles.get(position);
                fragment = MyBragListFragment.newInstance(tabTitles, title, position, false);
                SoftReference<MyBragListFragment> ref = new SoftReference<MyBragListFragment>(fragment);
                fragmentRefs.put(position, ref);
                // A page created at the current position is marked visible at once, so the first
                // page shown is flagged without any page change.
                int pageNow = viewPager.getCurrentItem();
                if (pageNow == position)
                    fragment.setUserVisibleHint(true);
            }
            return fragment;
        }


        @Override
        public CharSequence getPageTitle(int position) {
            if (position >= 0 && position < tabTitles.size()) {
                return tabTitles.get(position);
            }
            return "";
        }

        @Override
        public int getCount() {
            return tabTitles.size();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TemplateHost) {
            hostListener = (TemplateHost) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Restores the bar state saved when the view was created.
        MainActivity.getInstance().setBottomBarVisible(previousState);
        hostListener = null;
    }

    /**
     * Empty marker interface a host activity may implement.
     */
    public interface TemplateHost {
    }
}

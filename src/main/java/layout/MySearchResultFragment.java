/*
 * Shows emoji search results in a fragment whose query, page size and searching flag are held by
 * an EmojiItemsList loader. openSearch either retargets the search fragment on top of
 * MainActivity's back stack or adds a new one under a tag starting with "search". newInstance and
 * onCreate both copy the query, home flag and page size into the loader, and the arguments Bundle
 * keeps these values if the fragment is recreated. onCreateView installs the fragment's toolbar as
 * the host activity's action bar and starts the first load. onDetach restores the up button from
 * homeEnabled and resets the bottom bar.
 */
package layout;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.appwidget.AppWidgetActivity;
import com.sellelix.snapemoji.mode.Statistics;
import com.sellelix.snapemoji.utils.RunningActivityHelper;
import com.umeng.analytics.MobclickAgent;

import layout.maker.search.MakerImageSearchFragment;

/**
 * {@link Fragment} subclass.
 */
public class MySearchResultFragment extends Fragment {

    Toolbar toolbar;
    ImageButton backButton;
    TextView toolbarTitle;
    RelativeLayout showNetResult;

    private SearchResultListener listener;

    /**
     * Every path here sets the query, page size and searching flag on this loader before asking it
     * to load; it also builds the result view and handles scroll-to-top.
     */
    EmojiItemsList loader = new EmojiItemsList(this, "表情搜索");

    /**
     * Up-button state that onDetach writes back to the action bar; it stays true when no arguments
     * supply it.
     */
    boolean homeEnabled = true;

    /**
     * The values go straight into the loader and also into the arguments, so onCreate reads the
     * same values back when the framework recreates the fragment from its Bundle.
     */
    public static MySearchResultFragment newInstance(String query, int maxSearchPage, boolean home) {
        MySearchResultFragment f = new MySearchResultFragment();
        f.loader.query = query;
        f.homeEnabled = home;
        f.loader.pageSize = maxSearchPage;
        f.loader.searching = true;
        Bundle args = new Bundle();
        args.putString("query", query);
        args.putInt("maxSearchPage", maxSearchPage);
        args.putBoolean("home", home);
        f.setArguments(args);
        return f;
    }

    /**
     * Does nothing unless MainActivity has a live instance. Only the topmost back-stack entry is
     * checked, so repeated searches from a search page replace its content instead of stacking new
     * pages.
     */
    public static void openSearch(String query, boolean home, Context context) {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
            int backStackEntryCount = fragmentManager.getBackStackEntryCount();
            if (backStackEntryCount > 0) {
                FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1);
                if (backStackEntry != null) {
                    String tag = backStackEntry.getName();
                    if (tag.startsWith("search")) {
                        Fragment fragment = fragmentManager.findFragmentByTag(tag);
                        if (fragment != null && (fragment instanceof MySearchResultFragment)) {
                            MySearchResultFragment page = (MySearchResultFragment) fragment;
                            // Example: the top page holds "cat"; openSearch("cat") returns with no
                            // reload, while openSearch("dog") calls updateQuery("dog") on that
                            // same page.
                            if (page.loader.query != null && page.loader.query.equals(query)) {
                                return;
                            }
                            page.updateQuery(query);
                            return;
                        }
                    }
                }
            }

            // New pages start with a page size of 2. The timestamp makes each tag unique and keeps
            // the "search" prefix. The same string names the back-stack entry, so getName() above
            // can be passed to findFragmentByTag.
            MySearchResultFragment page = MySearchResultFragment.newInstance(query, 2, home);
            String tag = "search" + System.currentTimeMillis();
            fragmentManager.beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).add(R.id.fragment_container, page, tag).addToBackStack(tag).commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The containsKey check covers fragments created without arguments; the loader then keeps
        // whatever was set at construction.
        if (args != null && args.containsKey("query")) {
            loader.query = args.getString("query");
            homeEnabled = args.getBoolean("home");
            loader.pageSize = args.getInt("maxSearchPage");
            loader.searching = true;
        }

        Statistics.getInstance().countEvent(); // 统计
    }

    /**
     * Retargets an existing page and resets the page size to 2. It writes the query and page size
     * into the arguments so a recreated fragment keeps the new search, then refreshes the title
     * and reloads. It expects arguments to be set, as newInstance does, and onCreateView to have
     * created the toolbar.
     */
    public void updateQuery(String query) {
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loader.query = query;
        loader.pageSize = 2;
        loader.searching = true;
        getArguments().putString("query", query);
        getArguments().putInt("maxSearchPage", 2);

        if (toolbarTitle != null) {
            toolbar.setTitle("");
            toolbarTitle.setText("#" + loader.query + "#" + "  " + getResources().getString(R.string.clickmescrolltop));
        } else {
            toolbar.setTitle(loader.query);
        }

        // The loader is reset before loadPage(true) runs; onCreateView instead calls
        // loadPage(false) with no reset.
        loader.resetItems();
        loader.loadPage(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_search_result, container, false);

        // The app bar and toolbar are hidden, but the toolbar is still installed as the action bar
        // below.
        AppBarLayout appbar = (AppBarLayout) view.findViewById(R.id.my_AppBar);
        appbar.setVisibility(View.GONE);

        toolbar = (Toolbar) view.findViewById(R.id.my_toolbar);
        toolbar.setVisibility(View.GONE);
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        // Tapping the title, whose text ends with the scroll-to-top hint, scrolls the result list
        // back to the top.
        toolbarTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loader.scrollToTop();
            }
        });
        if (toolbarTitle != null) {
            toolbar.setTitle("");
            toolbarTitle.setText("#" + loader.query + "#" + "  " + getResources().getString(R.string.clickmescrolltop));
        } else {
            toolbar.setTitle(loader.query);
        }
        // The class name of the top activity picks the host. AppWidgetActivity gets a navigation
        // listener that pops the back stack. Any other or unknown top activity is cast to
        // MainActivity and has its bottom bar hidden. onDetach makes the same check to undo this.
        RunningActivityHelper runningActivityHelper = new RunningActivityHelper();
        String className = runningActivityHelper.getTopActivityClassName(getContext());
        if (!TextUtils.isEmpty(className)) {
            if (className.equals("com.sellelix.snapemoji.appwidget.AppWidgetActivity")) {
                AppWidgetActivity activity = (AppWidgetActivity) getActivity();
                activity.setSupportActionBar(toolbar);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getFragmentManager().popBackStack();
                    }
                });
                activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            } else {
                MainActivity activity = (MainActivity) getActivity();
                activity.setBottomBarVisible(false);
                activity.setSupportActionBar(toolbar);
                activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        } else {
            MainActivity activity = (MainActivity) getActivity();
            activity.setBottomBarVisible(false);
            activity.setSupportActionBar(toolbar);
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        backButton = (ImageButton) view.findViewById(R.id.back_bt);
        // The button is raised above overlapping siblings so it stays clickable; pressing it pops
        // this fragment off the back stack.
        backButton.bringToFront();
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        FrameLayout detail_container = (FrameLayout) view.findViewById(R.id.searchresultview);
        // The result list is created inside the searchresultview container before the first load
        // is requested.
        loader.createView(inflater, detail_container, true);

        loader.loadPage(false);
        view.setBackgroundColor(getResources().getColor(android.R.color.white));

        showNetResult = (RelativeLayout) view.findViewById(R.id.showNet_result);
        showNetResult.setVisibility(View.VISIBLE);
        // Clicking reports a statistics event, then opens MakerImageSearchFragment in
        // MainActivity's fragment_container with the current query.
        showNetResult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Statistics.getInstance().reportAaClick("查看百度搜索结果", "表情搜索结果");

                MakerImageSearchFragment.show("SEARCH_RESULT", loader.query, MainActivity.getInstance(), R.id.fragment_container);

            }
        });


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with onPageEnd in onPause so the analytics library can time this page.
        MobclickAgent.onPageStart("搜索结果");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("搜索结果");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is kept only when the host implements SearchResultListener, and onDetach
        // clears it.
        if (context instanceof SearchResultListener) {
            listener = (SearchResultListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // Undoes what onCreateView set for the same host: the up button goes back to homeEnabled,
        // and the bottom bar is shown only when MyItemDetailFragment.isTopPageNormal() returns
        // true.
        RunningActivityHelper runningActivityHelper = new RunningActivityHelper();
        String className = runningActivityHelper.getTopActivityClassName(getContext());
        if (!TextUtils.isEmpty(className)) {
            if (className.equals("com.sellelix.snapemoji.appwidget.AppWidgetActivity")) {
                AppWidgetActivity activity = (AppWidgetActivity) getActivity();
                activity.getSupportActionBar().setDisplayHomeAsUpEnabled(homeEnabled);
            } else {
                MainActivity activity = (MainActivity) getActivity();
                activity.getSupportActionBar().setDisplayHomeAsUpEnabled(homeEnabled);
                activity.setBottomBarVisible(MyItemDetailFragment.isTopPageNormal());
            }
        } else {
            MainActivity activity = (MainActivity) getActivity();
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(homeEnabled);
            activity.setBottomBarVisible(MyItemDetailFragment.isTopPageNormal());
        }
    }

    public interface SearchResultListener {

    }
}

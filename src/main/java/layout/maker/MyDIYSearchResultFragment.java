/*
 * Shows a search result list for a keyword inside whichever host activity is on top, the widget
 * activity or MainActivity. showSearch either reuses the search fragment at the top of the back
 * stack or adds a new one with a "search"-prefixed tag. updateSearchKeyword resets the shared
 * DiyItemsListController and reloads it. The view lifecycle installs the toolbar as the host's
 * action bar, and onDetach restores the up arrow to showFlag.
 */
package layout.maker;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.appwidget.AppWidgetActivity;
import com.sellelix.snapemoji.mode.Statistics;
import com.sellelix.snapemoji.utils.RunningActivityHelper;
import com.umeng.analytics.MobclickAgent;

public class MyDIYSearchResultFragment extends Fragment {
    private SearchResultCallbacks callbacks;
    Toolbar toolbar;
    TextView titleView;
    /**
     * The value the host's up arrow is set back to when this fragment detaches.
     */
    boolean showFlag = true;
    /**
     * Owns the keyword, paging settings, result view and loading. Every search-state change in
     * this class goes through it.
     */
    DiyItemsListController searchState = new DiyItemsListController(this, "制图搜索");
    public MyDIYSearchResultFragment() {

    }

    /**
     * Sets search state before the fragment is attached, so the first onCreateView already loads
     * results for this keyword.
     */
    public static MyDIYSearchResultFragment newInstance(String keyword, int pageCount, boolean showFlag) {
        MyDIYSearchResultFragment fragment = new MyDIYSearchResultFragment();
        fragment.searchState.keyword = keyword;
        fragment.showFlag = showFlag;
        fragment.searchState.pageSize = pageCount;
        fragment.searchState.searchMode = true;

        return fragment;
    }

    /**
     * Reuses the top back-stack search fragment when there is one. An equal keyword does nothing,
     * and a different one reloads that fragment in place. Otherwise a new fragment is added with a
     * time-based tag, which is also its back-stack name, so a later call can find it by that name.
     */
    public static void showSearch(final String keyword, boolean showKeyword, Context currentContext) {
        AppCompatActivity act = MainActivity.getInstance();
        RunningActivityHelper helper = new RunningActivityHelper();

        String topActivityName = helper.getTopActivityClassName(currentContext);

        // When the widget activity is on top, the fragment goes into its container instead of
        // MainActivity's. If the chosen activity is null, nothing is shown.
        if (!TextUtils.isEmpty(topActivityName) && topActivityName.equals("com.sellelix.snapemoji.appwidget.AppWidgetActivity")){
            act = AppWidgetActivity.getInstance();
        }

        if (act != null) {

            FragmentManager fm = act.getSupportFragmentManager();
            int bkStackCount = fm.getBackStackEntryCount();
            if (bkStackCount > 0) {
                FragmentManager.BackStackEntry bk = fm.getBackStackEntryAt(bkStackCount - 1);
                if (bk != null && bk.getName().startsWith("search") ) {
                    Fragment searchObj =  fm.findFragmentByTag(bk.getName()) ;
                    if (searchObj != null && (searchObj instanceof  MyDIYSearchResultFragment)) {
                        MyDIYSearchResultFragment  mysearchobj = (MyDIYSearchResultFragment)searchObj ;
                        if (mysearchobj.searchState.keyword != null && mysearchobj.searchState.keyword.equals(keyword))
                            return;
                        mysearchobj.updateSearchKeyword(keyword);


                        return;
                    }
                }
            }
            // Every fragment created here uses a page size of 2, the same value
            // updateSearchKeyword sets.
            MyDIYSearchResultFragment fragment = MyDIYSearchResultFragment.newInstance(keyword, 2, showKeyword);
            String backTag = "search" + System.currentTimeMillis() ;
            fm.beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out)
                    .add(R.id.fragment_container, fragment, backTag).addToBackStack(backTag).commit();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Statistics.getInstance().countEvent();
    }

    /**
     * Used when a search fragment is reused. It shows the up arrow, resets the controller to
     * search mode for the new keyword, updates the title, then clears old items and forces a fresh
     * load.
     */
    public void updateSearchKeyword(String newKey) {
        RunningActivityHelper helper = new RunningActivityHelper();
        String topActivityName = helper.getTopActivityClassName(getContext());
        if (!TextUtils.isEmpty(topActivityName)){
            if (topActivityName.equals("com.sellelix.snapemoji.appwidget.AppWidgetActivity")){
                ((AppWidgetActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }else{
                ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

        }else{
            ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

         searchState.keyword = newKey ;
        searchState.pageSize = 2;
        searchState.searchMode = true;
        // With the custom title view, the toolbar's own title is blanked so the keyword is not
        // shown twice. Without it, the keyword goes into the toolbar title.
        if (titleView != null) {
            toolbar.setTitle("");

            titleView.setText("#" + searchState.keyword + "#  " + getResources().getString(R.string.clickmescrolltop));
        } else
            toolbar.setTitle(searchState.keyword);

        searchState.clearItems();

        searchState.loadPage(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the host's menu items while this fragment is shown. setHasOptionsMenu in
        // onCreateView is what makes this callback run.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savestate) {
        View view = layoutInflater.inflate(R.layout.fragment_my_search_result, parent, false);

        setHasOptionsMenu(true);
        toolbar = (Toolbar) view.findViewById(R.id.my_toolbar);

        titleView = (TextView)toolbar.findViewById(R.id.toolbar_title);

        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchState.scrollToTop();

            }
        });
        if (titleView != null) {
            toolbar.setTitle("");
            titleView.setText("#" + searchState.keyword + "#  " + getResources().getString(R.string.clickmescrolltop));
        } else
            toolbar.setTitle(searchState.keyword);

        RunningActivityHelper helper = new RunningActivityHelper();
        String topActivityName = helper.getTopActivityClassName(getContext());

        // Under the widget activity, the navigation icon pops the back stack. Under MainActivity,
        // the bottom bar is hidden. The toolbar becomes the host's action bar in both cases.
        if (!TextUtils.isEmpty(topActivityName)){
            if (topActivityName.equals("com.sellelix.snapemoji.appwidget.AppWidgetActivity")){
                AppWidgetActivity act = (AppWidgetActivity) getActivity();
                act.setSupportActionBar(toolbar);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getFragmentManager().popBackStack();
                    }
                });
                act.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }else{
                MainActivity act = (MainActivity) getActivity();

                act.setBottomBarVisible(false);


                act.setSupportActionBar(toolbar);
                act.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }else{
            MainActivity act = (MainActivity) getActivity();

            act.setBottomBarVisible(false);


            act.setSupportActionBar(toolbar);
            act.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        FrameLayout frame = (FrameLayout)view.findViewById(R.id.searchresultview) ;

        // The result view must exist before loading, so it is created first and then loaded
        // without forcing.
        searchState.createView(layoutInflater, frame, true) ;
        searchState.loadPage(false);

        view.setBackgroundColor(getResources().getColor(android.R.color.white));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
       // Paired with onPageEnd in onPause so the analytics page timing covers only the visible
       // period.
       MobclickAgent.onPageStart("DIY:搜索结果");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("DIY:搜索结果");
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        if (context instanceof SearchResultCallbacks)
            callbacks = (SearchResultCallbacks)context;
    }
    @Override
    public void onDetach() {
        // Restores the host's up arrow to showFlag and, for MainActivity, keeps the bottom bar
        // hidden. It reads getActivity right after super.onDetach.
        super.onDetach();
        callbacks = null;
        RunningActivityHelper helper = new RunningActivityHelper();
        String topActivityName = helper.getTopActivityClassName(getContext());

        if (!TextUtils.isEmpty(topActivityName)){
            if (topActivityName.equals("com.sellelix.snapemoji.appwidget.AppWidgetActivity")){
                AppWidgetActivity act = (AppWidgetActivity) getActivity();
                act.getSupportActionBar().setDisplayHomeAsUpEnabled(showFlag);
            }else{
                MainActivity act = (MainActivity) getActivity();
                act.getSupportActionBar().setDisplayHomeAsUpEnabled(showFlag);
                act.setBottomBarVisible(false);
            }
        }else{
            MainActivity act = (MainActivity) getActivity();
            act.getSupportActionBar().setDisplayHomeAsUpEnabled(showFlag);
            act.setBottomBarVisible(false);
        }
    }

    public interface SearchResultCallbacks {
    }
}

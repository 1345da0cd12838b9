/*
 * Shows the template search results for one keyword as a fragment stacked on the fragment
 * container of whichever activity is on top. The static openSearchResult picks that host. It
 * reuses the search fragment already at the top of the back stack by calling updateKeyword, or
 * adds a new two-column instance built by newInstance. List building, loading, paging and
 * scrolling all go through the BragListPresenter in searchState. onCreateView sets up the toolbar,
 * title and list, and updateKeyword resets the presenter and reloads it. On detach the fragment
 * applies keepSearchFlag to the host's back button and, for the main activity, restores the
 * bottom-bar visibility saved in previousState.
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

public class MyBragSearchResultFragment extends Fragment {
    private HostListener hostListener;

    /**
     * Holds category, column count, lock flag and loading for this page; the category given here
     * is overwritten by newInstance and updateKeyword.
     */
    BragListPresenter searchState = new BragListPresenter(this, "装逼");
    /**
     * Back-button state handed to the host's action bar helper in onDetach; newInstance sets it
     * from keepSearch, otherwise it stays true.
     */
    boolean keepSearchFlag = true;
    /**
     * Bottom-bar visibility read in onCreateView before the bar is hidden, and written back in
     * onDetach.
     */
    boolean previousState = false;
    Toolbar toolbar;
    TextView titleView;

    public static void openSearchResult(String keyword, boolean keepSearch, Context context) {
        final AppCompatActivity activity = MainActivity.getInstance();
        String runningActivityName = new RunningActivityHelper().getTopActivityClassName(context);
        AppCompatActivity appWidgetactivity = null;
        // The widget activity is used only when its class name equals the top activity name; an
        // empty name or any other class falls back to the main activity instance, and if that is
        // null nothing is shown.
        if(!TextUtils.isEmpty(runningActivityName) && runningActivityName.equals(AppWidgetActivity.class.getName())) {
            appWidgetactivity = AppWidgetActivity.getInstance();
        } else {
            appWidgetactivity = activity;
        }
        if(appWidgetactivity!=null) {
            //check top
            FragmentManager fm = appWidgetactivity.getSupportFragmentManager();
            int backStackCount = fm.getBackStackEntryCount();
            // Only the topmost back-stack entry is checked; its name doubles as the fragment tag,
            // because both are set to the same string below.
            if(backStackCount>0){
                int topIndex = backStackCount-1;
                android.support.v4.app.FragmentManager.BackStackEntry topBSE =  fm.getBackStackEntryAt(topIndex);
                if(topBSE != null){
                    String name = topBSE.getName();
                    if(name.startsWith("zbtemplatesearch")){
                        Fragment frag = fm.findFragmentByTag(name);
                        if(frag!=null && frag instanceof MyBragSearchResultFragment){
                            MyBragSearchResultFragment f = (MyBragSearchResultFragment)frag;
                            // A different or missing category triggers a reload; the same keyword
                            // returns at once, so searching "cat" twice leaves the open list
                            // untouched.
                            if(f.searchState.category ==null || !f.searchState.category.equals(keyword))
                                f.updateKeyword(keyword);
                            return;
                        }
                    }
                }
            }

            // The 2 is the column count given to the presenter.
            MyBragSearchResultFragment f = MyBragSearchResultFragment.newInstance(keyword, 2, keepSearch);
            // The timestamp suffix keeps each tag unique while its prefix lets the top-of-stack
            // check above recognise the fragment.
            String tag = "zbtemplatesearch"+System.currentTimeMillis();
            fm.beginTransaction().
                    setCustomAnimations(android.R.anim.fade_in,
                            android.R.anim.fade_out).add(R.id.fragment_container, f, tag).addToBackStack(tag).commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Statistics.getInstance().countEvent();
    }

    /**
     * Re-targets an open fragment: enables back on the current host's action bar, sets the
     * presenter's fields as newInstance does, updates the title, then calls reset() before
     * loadTemplates(true).
     */
    public void updateKeyword(String category) {
        String runningActivityName = new RunningActivityHelper().getTopActivityClassName(getContext());
        if(!TextUtils.isEmpty(runningActivityName)) {
            if(runningActivityName.equals(AppWidgetActivity.class.getName())) {
                ((AppWidgetActivity) getActivity()).getActionBarHelper().setBackEnabled(true);
            }else{
                ((MainActivity)getActivity()).getActionBarHelper().setBackEnabled(true);
            }
        }else{
            ((MainActivity)getActivity()).getActionBarHelper().setBackEnabled(true);
        }
        searchState.category = category;
        searchState.columns = 2;
        searchState.locked = true;
        // With the custom title view, the toolbar title is blanked and the view shows the keyword
        // in hashes plus a hint string, e.g. "cat" gives "#cat#  " followed by the hint.
        if(titleView != null) {
            toolbar.setTitle("");
            titleView.setText("#" + searchState.category +"#"+ "  " + getResources().getString(R.string.clickmescrolltop));
        }
        else
            toolbar.setTitle(searchState.category);

        searchState.reset();
        searchState.loadTemplates(true);
    }

    /**
     * Sets the presenter fields and flag directly on the new instance; columns is 2 from
     * openSearchResult.
     */
    public static MyBragSearchResultFragment newInstance(String category, int columns, boolean keepSearch){
        MyBragSearchResultFragment f = new MyBragSearchResultFragment();
        f.searchState.category = category;
        f.keepSearchFlag = keepSearch;
        f.searchState.columns = columns;
        f.searchState.locked = true;
        return f;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing drops every item already in the menu, so the result page shows none of the
        // host's actions.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Captured before the main-activity branch below hides the bottom bar.
        if (MainActivity.getInstance() != null)
            previousState = MainActivity.getInstance().isBottomBarVisible();
        View rootView = inflater.inflate(R.layout.fragment_my_search_result, container, false);
        // Required for onCreateOptionsMenu to be called, which empties the menu.
        setHasOptionsMenu(true);

        toolbar = (Toolbar)rootView.findViewById(R.id.my_toolbar);
        titleView = (TextView)toolbar.findViewById(R.id.toolbar_title);
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchState.scrollToTop();
            }
        });
        if(titleView != null) {
            toolbar.setTitle("");
            titleView.setText("#" + searchState.category +"#"+ "  " + getResources().getString(R.string.clickmescrolltop));
        }
        else
            toolbar.setTitle(searchState.category);
        // The widget host gets an explicit navigation listener that pops the back stack; the main
        // host instead has its bottom bar hidden before taking the toolbar.
        String runningActivityName = new RunningActivityHelper().getTopActivityClassName(getContext());
        if(!TextUtils.isEmpty(runningActivityName)) {
            if(runningActivityName.equals(AppWidgetActivity.class.getName())) {
                final AppWidgetActivity appWidgetActivity = (AppWidgetActivity) getActivity();
                appWidgetActivity.setSupportToolbar(toolbar);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getFragmentManager().popBackStack();
                    }
                });
                appWidgetActivity.getActionBarHelper().setBackEnabled(true);
            }else{
                final MainActivity mainActivity = (MainActivity)getActivity();
                mainActivity.setBottomBarVisible(false);
                mainActivity.setSupportToolbar(toolbar);
                mainActivity.getActionBarHelper().setBackEnabled(true);
            }
        }else{
            final MainActivity mainActivity = (MainActivity)getActivity();
            mainActivity.setBottomBarVisible(false);
            mainActivity.setSupportToolbar(toolbar);
            mainActivity.getActionBarHelper().setBackEnabled(true);
        }

        FrameLayout searchResultLayout = (FrameLayout)rootView.findViewById(R.id.searchresultview);
        // The presenter builds its list inside the result frame, then loadTemplates(false) starts
        // the first load.
        searchState.createView(inflater, searchResultLayout, true, getContext());
        searchState.loadTemplates(false);
        rootView.setBackgroundColor(getResources().getColor(android.R.color.white));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause under the same page name.
        MobclickAgent.onPageStart("装逼_搜索结果"); // page analytics
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("装逼_搜索结果");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is kept only when the context implements the interface, and dropped in
        // onDetach.
        if (context instanceof HostListener) {
            hostListener = (HostListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        hostListener = null;
        // The host is chosen by the same top-activity test as on creation; only the main-activity
        // paths restore the bottom bar.
        String runningActivityName = new RunningActivityHelper().getTopActivityClassName(getContext());
        if(!TextUtils.isEmpty(runningActivityName)) {
            if(runningActivityName.equals(AppWidgetActivity.class.getName()))
                ((AppWidgetActivity)getActivity()).getActionBarHelper().setBackEnabled(keepSearchFlag);
            else{
                ((MainActivity)getActivity()).getActionBarHelper().setBackEnabled(keepSearchFlag);
                MainActivity.getInstance().setBottomBarVisible(previousState);
            }
        }else{
            ((MainActivity)getActivity()).getActionBarHelper().setBackEnabled(keepSearchFlag);
            MainActivity.getInstance().setBottomBarVisible(previousState);
        }

    }

    /**
     * Empty marker interface a host activity may implement.
     */
    public interface HostListener {
    }
}

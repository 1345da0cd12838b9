/*
 * Shows search results in a fragment on top of the widget activity, with an edit box and button
 * for searching again. showSearch sends click statistics, then either reuses the search fragment
 * on top of the back stack through updateSearch or builds a new one through create and adds it
 * with a "search" plus timestamp tag. The query state (keyword, search type, ready flag, source,
 * launch package) lives in the presenter, which builds the result view in onCreateView and fetches
 * pages. Submitting a non-blank term stores it in a preference list and calls showSearch again, so
 * a new term refreshes the top page instead of stacking another. Tapping the transparent display
 * area finishes the whole activity.
 */
package layout.appwidget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelix.snapemoji.PrefsListStore;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.appwidget.AppWidgetActivity;
import com.sellelix.snapemoji.appwidget.AppWidgetItemsPresenter;
import com.sellelix.snapemoji.mode.AppSettings;
import com.sellelix.snapemoji.mode.Statistics;
import com.umeng.analytics.MobclickAgent;

public class AppWidgetSearchResultFragment extends Fragment {

    public interface SearchResultListener{

    }

    /**
     * The presenter is built with this fragment when the field is initialised, so create() can
     * fill its query fields before the fragment is attached or has a view.
     */
    AppWidgetItemsPresenter controller = new AppWidgetItemsPresenter(this);

    EditText searchEdit;
    ImageView searchButton;

    public void setQuery(String text){
        query = text;

    }

    private SearchResultListener listener;
    private String query;
    boolean closeOnBack = true;
    /**
     * Package string passed on as the presenter's launch package in updateSearch and as the source
     * when the user searches again from this page.
     */
    private String thirdPacket;
    /**
     * Only sets state; no request is made here. onCreateView later builds the result view and
     * calls requestPage(false) with the keyword, type and ready flag set here. Example:
     * create("cat", 2, true, "") stores "cat" and type 2, and because the packet is empty
     * thirdPacket is read from the "prevthirdpacket" config value.
     */
    public static AppWidgetSearchResultFragment create(String query, int type, boolean closeOnBack, String packet){
        AppWidgetSearchResultFragment fragment = new AppWidgetSearchResultFragment();
        fragment.controller.keyword = query;
        fragment.closeOnBack = closeOnBack;
        fragment.controller.searchType = type;
        fragment.controller.searchReady = true;

        // TextUtils.isEmpty treats null and "" alike, so both fall back to the stored config
        // value.
        if (TextUtils.isEmpty(packet)) {
            fragment.thirdPacket = AppSettings.getInstance().getConfigValue("prevthirdpacket");
        } else {
            fragment.thirdPacket = packet;
        }
        return fragment;
    }

    /**
     * source must not be null, because equals is called on it directly. Three known sources map to
     * a label used only in the statistics; any other source gives an empty label. Returns null
     * when no widget activity instance exists, so callers must check the result.
     */
    public static AppWidgetSearchResultFragment showSearch(String keyword, boolean closeOnBack, String source){
        String appNames = "";
        if(source.equals("com.tencent.mm")){
            appNames = "微信";

        }else if(source.equals("com.tencent.mobileqq")){
            appNames = "QQ";
        }else if(source.equals("com.sina.weibo")){
            appNames="微博";
        }
        // Three reports per search: a plain total, a per-app count using the label, and an action
        // count whose name has the label appended.
        Statistics.getInstance().reportAaClick("\u60ac\u6d6e\u7a97\u641c\u7d22\u603b\u6b21\u6570", "");

        Statistics.getInstance().reportAaClick("\u60ac\u6d6e\u7a97\u641c\u7d22",appNames);
        Statistics.getInstance().reportActionCount("\u70b9\u51fb\u641c\u7d22\u6309\u94ae", "\u60ac\u6d6e\u7a97\u641c\u7d22"+appNames);

        AppWidgetActivity activity = AppWidgetActivity.getInstance();
        AppWidgetSearchResultFragment fragment = null;
        if (activity != null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            boolean recreate = true;
            // reuse the search page on top of the back stack if there is one
            int count = fm.getBackStackEntryCount();
            if (count > 0) {
                FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(count -1);
                // Only the topmost entry is checked, and its name must start with "search", the
                // prefix of the tags built below.
                if (entry != null && entry.getName().startsWith("search")) {
                    Fragment f = fm.findFragmentByTag(entry.getName());
                    if (f != null && f instanceof AppWidgetSearchResultFragment) {
                        fragment = (AppWidgetSearchResultFragment) f;
                        // Reusing the page reruns the query in place; the keyboard is then hidden
                        // through searchEdit, which is only set once onCreateView has run.
                        fragment.updateSearch(keyword, source);
                        recreate = false;
                        InputMethodManager imm = (InputMethodManager) AppWidgetActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(fragment.searchEdit.getWindowToken(), 0);
                    }
                }
            }
            if (recreate) {
                Statistics.getInstance().reportWidgetLevel3("appwidget_startsearch", "SearchResultPage",source);
                // New pages always use search type 2, the same type updateSearch sets, and the
                // source doubles as the packet.
                fragment = create(keyword, 2, closeOnBack,source);
                // The timestamp keeps each tag unique while keeping the "search" prefix that the
                // reuse check above looks for.
                String tag = "search" + System.currentTimeMillis();
                // commitAllowingStateLoss lets the page be added even after the activity has saved
                // its state, at the cost that the transaction is not kept if that state is
                // restored.
                fm.beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).add(R.id.fragment_container, fragment, tag).addToBackStack(tag).commitAllowingStateLoss();
            }
        }
        return fragment;
    }

    public AppWidgetSearchResultFragment(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Statistics.getInstance().countEvent();
    }

    /**
     * Replaces the query on an existing page: state is set first, then the old items are cleared
     * and requestPage(true) is called. launchPackage is assigned only after that call. The edit
     * box is updated when the view exists.
     */
    public void updateSearch(String keyword, String source){
        controller.source = source;
        controller.keyword = keyword;
        controller.searchType = 2;
        controller.searchReady = true;
        controller.clearItems();
        controller.requestPage(true);
        controller.launchPackage = thirdPacket;

        // searchEdit is null until onCreateView runs.
        if (searchEdit != null) {
            searchEdit.setText(controller.keyword);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_appwidget_search_result, container, false);
        view.setBackgroundColor(0);
        FrameLayout resultView = (FrameLayout)view.findViewById(R.id.searchresultview);
        controller.createView(inflater, resultView, true);

        // Hides any open keyboard using the decor view's token; peekDecorView may return null, and
        // a view that is not yet attached has no token, so both are checked.
        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {   //如果开启
            View v = getActivity().getWindow().peekDecorView();
            if (null != v && v.getWindowToken() != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0); //强制隐藏键盘
            }
        }

        // First page load for the keyword set by create or updateSearch.
        controller.requestPage(false);

        searchEdit = (EditText)view.findViewById(R.id.etSearch);
        searchEdit.setText(controller.keyword);

        searchButton = (ImageView)view.findViewById(R.id.mSearchImage);

        setupListeners();

        // The display area is made transparent and covers the space outside the results, acting as
        // a tap-to-close region.
        TextView displayScreen = (TextView)view.findViewById(R.id.display_screen);
        displayScreen.setBackgroundColor(0);
        displayScreen.getBackground().setAlpha(10);
        displayScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Statistics.getInstance().reportWidgetLevel3("appwidget_close_search", "SearchResultPage","");
                AppWidgetActivity activity = AppWidgetActivity.getInstance();
                if (activity != null) {
                    activity.finish();
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        // Page timing starts here and is ended in onPause under the same page name, so the two
        // strings must stay identical.
        super.onResume();
        MobclickAgent.onPageStart("\u60ac\u6d6e\u7a97_\u641c\u7d22\u7ed3\u679c"); //统计页面
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("\u60ac\u6d6e\u7a97_\u641c\u7d22\u7ed3\u679c");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is kept only when the host implements the interface, and it is cleared
        // again in onDetach.
        if(context instanceof SearchResultListener){
            listener = (SearchResultListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    void setupListeners(){
        // 3 is the platform's IME_ACTION_SEARCH id.
        searchEdit.setImeActionLabel("Search",3);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the search (3), go (2), next (5) and done (6) action ids. Because &&
                // binds tighter than ||, the key-down check applies only to action 0, so event is
                // read only in that case.
                if(actionId == 3 || actionId ==2||actionId==5||actionId==6||actionId==0 && event.getAction()==KeyEvent.ACTION_DOWN){
                    String term = v.getText().toString();
                    if(term!=null){
                        term = term.trim();

                        // Blank or whitespace-only input is neither stored nor searched, but the
                        // keyboard is still hidden below.
                        if(term.length()>0){
                            PrefsListStore.addToList(getContext(), "TAKEOFFANDROID", "Countries",term);
                            AppWidgetSearchResultFragment.showSearch(term,true,thirdPacket);

                        }
                    }
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                }
                // Returns true for every action id, so the edit box consumes all editor actions,
                // including ones it does not handle.
                return true;
            }
        });
        // The button repeats the editor path: trim, store if non-blank, search, then hide the
        // keyboard.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String term = searchEdit.getText().toString();
                if(term!=null){
                    term = term.trim();
                    if(term.length()>0){
                        PrefsListStore.addToList(getContext(), "TAKEOFFANDROID", "Countries", term);
                        AppWidgetSearchResultFragment.showSearch(term,true,thirdPacket);
                    }

                }

                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);  // 关闭输入键盘
            }
        });
    }
}

/*
 * A fragment wrapping one EmojiItemsList tab. It passes the query, sort type and search flag into
 * the list, lets the list build the view, and loads the first page when the tab is shown. The
 * static LATEST_TAB and instanceRef are shared by every instance. trackPageVisibility moves
 * analytics page tracking from the previously tracked tab to this one and records this fragment as
 * the one currentInstance returns.
 */
package layout;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellelix.snapemoji.mode.Statistics;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;

/**
 * A fragment representing a list of Items.
 */
public class emoji_items_explore extends Fragment {
    /**
     * Starts as the newest tab's name and is overwritten by trackPageVisibility with the query of
     * the tab last shown.
     */
    public static String LATEST_TAB = "最新";

    private ExploreListener listener;
    final String fragmentTag;
    EmojiItemsList items;
    /**
     * Weak, so a destroyed fragment is not kept alive; currentInstance returns null once it is
     * collected.
     */
    static WeakReference<emoji_items_explore> instanceRef;

    public EmojiItemsList getItemsList() {
        return items;
    }

    /**
     * The list already exists from the constructor, so its fields can be set before any view
     * exists. They are also stored in the fragment arguments, so a fragment the system recreates
     * restores them in onCreate.
     */
    public static emoji_items_explore newInstance(String query, int sortType, boolean searching) {
        emoji_items_explore fragment = new emoji_items_explore();
        fragment.items.query = query;
        fragment.items.sortType = sortType;
        fragment.items.searching = searching;
        Bundle args = new Bundle();
        args.putString("query", query);
        args.putInt("sortType", sortType);
        args.putBoolean("searching", searching);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public emoji_items_explore() {
        fragmentTag = "emojiItemExplore";
        // Each fragment owns its list from construction, so newInstance can set the list's fields
        // before any view exists.
        items = new EmojiItemsList(this, "表情");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments are present only for fragments made through newInstance, and the query key is
        // the one checked.
        if (args != null && args.containsKey("query")) {
            items.query = args.getString("query");
            items.sortType = args.getInt("sortType");
            items.searching = args.getBoolean("searching");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view itself.
        View rv = items.createView(inflater, container, false);


        // The tab whose query is the newest-tab name registers itself as current as soon as its
        // view exists.
        if(items.query!=null && items.query.equals("最新")) {
            instanceRef = new WeakReference<>(this);
        }

        // Only a tab visible to the user loads right away, with a forced refresh; other tabs load
        // through trackPageVisibility.
        if (getUserVisibleHint()) {
            items.loadPage(true);
        }
        return rv;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page timing starts and ends here only while this tab's query matches LATEST_TAB.
        if(items.query!=null && items.query.equals(LATEST_TAB)) {
            MobclickAgent.onPageStart("表情_" + LATEST_TAB);
        }
    }

    public void scrollToTop() {
        items.scrollToTop();
    }

    @Override
    public void onPause(){
        super.onPause();
        if(items.query!=null && items.query.equals(LATEST_TAB)) {
            MobclickAgent.onPageEnd("表情_" + LATEST_TAB);
        }
    }
    public void trackPageVisibility(boolean visible) {
        if (visible) {
            // Ends timing for the previously tracked tab before LATEST_TAB switches to this tab's
            // query. When the same tab is shown again, its timing is not ended first.
            if (LATEST_TAB != null && !LATEST_TAB.equals(items.query)){
                MobclickAgent.onPageEnd("表情_" + LATEST_TAB);
            }

            LATEST_TAB = items.query;
            MobclickAgent.onPageStart("表情_" + LATEST_TAB);
            Statistics.getInstance().countUniqueShare(LATEST_TAB);
            // Loads without forcing each time the tab becomes visible.
            items.loadPage(false);
            instanceRef = new WeakReference<>(this);

        }else {
            MobclickAgent.onPageEnd("表情_" + LATEST_TAB);
        }
    }
    public static emoji_items_explore currentInstance() {
        return instanceRef != null ? instanceRef.get() : null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // listener is set only when the host implements ExploreListener.
        if (context instanceof ExploreListener) {
            listener = (ExploreListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface ExploreListener {

    }

}

/*
 * Shows one category tab of brag templates, delegating view creation, loading and scrolling to a
 * BragListPresenter. The category settings are written both to the presenter and to the fragment
 * arguments, so onCreate can restore them after recreation. Outside calls to onVisibilityChanged
 * drive page analytics, template loading and the static current instance. The static defaultTab is
 * shared by every tab and holds the category last made visible.
 */
package layout.maker;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellelix.snapemoji.mode.Statistics;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MyBragListFragment extends Fragment {

    /**
     * Created with the fragment; newInstance and onCreate fill its fields before onCreateView uses
     * them.
     */
    BragListPresenter controller = new BragListPresenter(this, "装逼");

    public  BragListPresenter getController(){
        return controller;
    }

    /**
     * Points at the "广场" tab when that tab's view is created, and at whichever tab
     * onVisibilityChanged last showed.
     */
    static WeakReference<MyBragListFragment> currentInstance;

    /**
     * Shared by every instance and rewritten by onVisibilityChanged; onResume and onPause time a
     * page only for the tab matching it.
     */
    public static String defaultTab = "广场";

    private BragListListener listener;




    public  interface BragListListener {

    }


    public static MyBragListFragment newInstance(ArrayList<String> list,
                                                 String category,
                                                 int sourceType,
                                                 boolean locked
    ) {
        MyBragListFragment fragment = new MyBragListFragment();
        fragment.controller.categories = list;
        fragment.controller.category = category;
        fragment.controller.sourceType = sourceType;
        fragment.controller.locked = locked;
        Bundle args = new Bundle();
        args.putStringArrayList("categories", list);
        args.putString("category", category);
        args.putInt("sourceType", sourceType);
        args.putBoolean("locked", locked);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Restores only when the arguments carry a category, so a fragment built without
        // newInstance keeps the presenter's defaults.
        if (args != null && args.containsKey("category")) {
            controller.categories = args.getStringArrayList("categories");
            controller.category = args.getString("category");
            controller.sourceType = args.getInt("sourceType");
            controller.locked = args.getBoolean("locked");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = getController().createView(inflater, container, false, getContext());
        // Only the tab visible when its view is created loads with true; the others load with
        // false once onVisibilityChanged(true) arrives.
        if (getUserVisibleHint()) {
            getController().loadTemplates(true);
        }


        // category is dereferenced directly here, so it must be non-null by this point.
        if (getController().category.equals("广场")) {
            currentInstance = new WeakReference<MyBragListFragment>(this);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getController().category != null && getController().category.equals(defaultTab)) {
            MobclickAgent.onPageStart("装逼_" + defaultTab); //统计页面
        }
    }

    public void reload(){
        getController().scrollToTop();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getController().category != null && getController().category.equals(defaultTab)) {
            MobclickAgent.onPageEnd("装逼_" + defaultTab);
        }
    }

    public void onVisibilityChanged(boolean visible){
        if (visible){
            // Closes the previous tab's page timing before switching defaultTab to this category
            // and starting its own timing; on hide, the timing ends under the current defaultTab.
            if (defaultTab != null && !defaultTab.equals(getController().category)){
                MobclickAgent.onPageEnd("装逼_" + defaultTab);
            }
            defaultTab = getController().category;
            MobclickAgent.onPageStart("装逼_" + defaultTab);
            Statistics.getInstance().countUniqueShare(defaultTab);

            getController().loadTemplates(false);


            currentInstance = new WeakReference<MyBragListFragment>(this);
        }else{
            MobclickAgent.onPageEnd("装逼_" + defaultTab);
        }
    }

    /**
     * Returns null when no tab has registered yet or the registered tab has been collected.
     */
    public static MyBragListFragment getCurrent() {

        if (currentInstance != null) {
            MyBragListFragment current = currentInstance.get();
            if (current != null) {
                return current;
            }
        }
        return null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Set only when the host implements BragListListener; onDetach clears it again.
        if (context instanceof BragListListener) {
            listener = (BragListListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }
}

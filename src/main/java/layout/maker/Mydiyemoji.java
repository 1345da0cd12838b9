/*
 * A list fragment that delegates its view and loading to a DiyItemsListController and reports page
 * views to MobclickAgent for the tab that is currently showing. The keyword, list type and search
 * mode are copied into the controller and also into the arguments, so onCreate can restore them
 * after the fragment is recreated. A static tab name and a static weak reference are shared by all
 * instances, so whichever fragment became visible last is the one that getInstance returns.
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

public class Mydiyemoji extends Fragment {

    /**
     * Static, so all instances share one current tab; the onResume, onPause and setTabVisible
     * analytics calls are matched against it.
     */
    public static String currentTab ="精选";

    /**
     * Weak, so the static reference does not keep a destroyed fragment alive; getInstance returns
     * null once it is collected.
     */
    static WeakReference<Mydiyemoji> instance;

    public interface DiyCallback {

    }

    private DiyCallback callback;

    /**
     * Built during field initialization with this fragment as owner, before any arguments are
     * read.
     */
    DiyItemsListController template = new DiyItemsListController(this,"制图模板");


  public DiyItemsListController getTemplate(){
   return this.template;
  }

    /**
     * Values go both into the controller directly and into the argument bundle; the bundle is what
     * survives recreation by the system.
     */
    public static Mydiyemoji newInstance(String keyword, int listType, boolean isSearchMode) {

        Mydiyemoji fragment = new Mydiyemoji();
        fragment.template.keyword=keyword;
        fragment.template.listType=listType;
        fragment.template.searchMode=isSearchMode;
        Bundle args = new Bundle();
        args.putString("keyword", keyword);
        args.putInt("listType", listType);
        args.putBoolean("searchMode", isSearchMode);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the fragment is restored, these bundle values overwrite the controller's defaults.
        Bundle args = getArguments();
        if (args != null) {
            template.keyword = args.getString("keyword");
            template.listType = args.getInt("listType");
            template.searchMode = args.getBoolean("searchMode");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The controller builds the view. The list loads here only if this fragment is already
        // visible; other tabs load later through setTabVisible.
        View view = template.createView(inflater, container, false);
        if (getUserVisibleHint()) {
            template.loadPage(false);
        }
        // The fragment whose keyword is "精选" registers itself at view creation, so getInstance
        // works before any tab switch.
        if (template.keyword != null && template.keyword.equals("精选")) {
            instance = new WeakReference<>(this);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Page start and end are reported only for the fragment matching currentTab, so pausing a
        // hidden tab does not end the active page.
        if (template.keyword!=null&&template.keyword.equals(currentTab)) {
            MobclickAgent.onPageStart("DIY_" + currentTab);
        }
    }

    public void refreshTemplate(){
        template.scrollToTop();

    }

    @Override
    public void onPause() {
        super.onPause();

        if (template.keyword!=null&&template.keyword.equals(currentTab)) {
            MobclickAgent.onPageEnd("DIY_" + currentTab);
        }
    }

    /**
     * Showing a tab ends the previous tab's page when it differs, makes this keyword current,
     * starts its page, counts it, loads the list and registers this instance. Hiding ends the page
     * of whatever tab is current at that moment.
     */
    public void setTabVisible(boolean visible) {
        if (visible) {
            if (currentTab != null){
                if (!currentTab.equals(template.keyword)){
                    MobclickAgent.onPageEnd("DIY_" + currentTab);
                }
            }
            currentTab = template.keyword;
            MobclickAgent.onPageStart("DIY_" + currentTab);
            Statistics.getInstance().countUniqueShare(currentTab);
            template.loadPage(false);
            instance = new WeakReference<>(this);
        } else {
            MobclickAgent.onPageEnd("DIY_" + currentTab);
        }
    }




    /**
     * May return null, either before any registration or after the fragment has been collected.
     */
    public static Mydiyemoji getInstance() {
        return instance!=null?instance.get():null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The callback is set only when the host implements DiyCallback; otherwise it stays null.
        if (context instanceof DiyCallback) {
            callback = (DiyCallback) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }


}

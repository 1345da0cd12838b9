/*
 * Fragment that hosts a MyFeatureList, which builds the view and fetches the content. newInstance
 * picks a cached source for source 0 and a paged one otherwise, and stores both arguments so
 * onCreate can rebuild the list when the fragment is created without newInstance. The static
 * featuredTitle holds the category tracked as visible and drives analytics page start and end.
 * currentInstance weakly records the instance most recently made current, which getCurrent
 * returns.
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

public class MyFeature extends Fragment 
{
	/**
	 * Shared by all instances; onVisibilityChanged overwrites it with the newly visible category.
	 */
	public static String featuredTitle = "精选";
	private FeatureFragmentListener listener;
	
	public interface FeatureFragmentListener
	{
	}
	
	MyFeatureList featureList;
	public MyFeatureList getFeatureList(){
		return featureList;
	}

	/**
	 * Weak, so getCurrent returns null once the recorded fragment is collected.
	 */
	static WeakReference<MyFeature> currentInstance;
	public static MyFeature newInstance(String category, int source) {
        MyFeature f = new MyFeature();
        if(source == 0){
        	f.featureList = new MyFeatureList(f, "趣图", new MyFeatureList.CachedSource());
        }else{
        	f.featureList   = new MyFeatureList(f, "趣图", new MyFeatureList.PagedSource());
        }
        
        f.featureList.category = category;
        Bundle args = new Bundle();
        args.putString("category", category);
        args.putInt("source", source);
        f.setArguments(args);
        return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// featureList is null only when the fragment was built without newInstance; the saved
		// arguments then restore it.
		if(featureList == null && getArguments() != null){
			Bundle args = getArguments();
			if(args.getInt("source") == 0){
				featureList = new MyFeatureList(this, "趣图", new MyFeatureList.CachedSource());
			}else{
				featureList = new MyFeatureList(this, "趣图", new MyFeatureList.PagedSource());
			}
			featureList.category = args.getString("category");
		}
	}

	@Override
	public View onCreateView(LayoutInflater	inflater, ViewGroup container, Bundle savedInstanceState) {
		final View root = featureList.createView(inflater, container, false);
		// Only a page visible at view creation forces a refresh; others fetch in
		// onVisibilityChanged.
		if(getUserVisibleHint()){
			// force to refresh the content, always to refresh.
			featureList.fetch(MyFeatureList.eFetchType.ForceToRefresh);
		}
		
		// Compares with the same literal that featuredTitle starts as, not with its current value.
		if(featureList.category != null && featureList.category.equals("精选")){
			currentInstance = new WeakReference<MyFeature>(this);
		}

		return root;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if(featureList.category != null && featureList.category.equals(featuredTitle)){
			MobclickAgent.onPageStart("趣图_" + featuredTitle);
		}
		
	}

	public void refresh() {
		featureList.scrollToTop();
	}

	@Override
	public void onPause() {
		super.onPause();
		if(featureList.category != null && featureList.category.equals(featuredTitle)){
			MobclickAgent.onPageEnd("趣图_" + featuredTitle);
		}
	}


	/**
	 * When shown, it ends tracking for a different previous category, takes over featuredTitle,
	 * counts the view, fetches with Init and becomes current. When hidden, it ends tracking under
	 * featuredTitle, which may hold another instance's category.
	 */
	public void onVisibilityChanged(boolean visible) {
		if(visible){
			if(featuredTitle != null && !featuredTitle.equals(featureList.category)){
				MobclickAgent.onPageEnd("趣图_" + featuredTitle);
			}
			
			featuredTitle = featureList.category;
			MobclickAgent.onPageStart("趣图_" + featuredTitle);
			Statistics.getInstance().countUniqueShare(featuredTitle);
			featureList.fetch(MyFeatureList.eFetchType.Init);
			currentInstance = new WeakReference<MyFeature>(this);
		}else{
			MobclickAgent.onPageEnd("趣图_" + featuredTitle);
		}
	}

	public static MyFeature getCurrent() {
		return currentInstance != null ? currentInstance.get() : null;
	}
	
	@Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FeatureFragmentListener)
        	listener = (FeatureFragmentListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}

/*
 * Runs a search screen: a text box with live keyword suggestions and two rows of clickable recent
 * and popular tags, each of which opens a results screen. The static show method pushes a new
 * instance onto the activity's back stack. onCreateView hides the bottom bar, binds the views and
 * calls setupSearch to wire the text box, suggestion list and search icon. Each onResume runs
 * loadTags, which fetches recent and feature tags from DataLayer into the adapters and keyword
 * lists; renderRecentTags and renderHotTags then turn those lists into tag views. Every search
 * path chooses a result screen by searchType and hides the soft keyboard, and onDetach restores
 * the bottom bar state saved at creation.
 */
package com.sellelix.snapemoji;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.sellelix.snapemoji.data.MyFeatureResourceTag;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.mode.Statistics;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.utils.ThreadUtils;
import layout.EmojiItemsList;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import junit.framework.Assert;

import layout.MyItemDetailFragment;
import layout.MySearchResultFragment;
import layout.MySearchTagLayout;
import layout.maker.MyBragSearchResultFragment;
import layout.maker.MyDIYSearchResultFragment;

public class SearchFeatureFragment extends Fragment {
    /**
     * Set in onAttach only when the context implements SearchFeatureHost, and cleared in onDetach,
     * so it is null at other times.
     */
    private SearchFeatureHost host;
    /**
     * Both tag layouts are emptied and refilled from scratch on each render call.
     */
    private MySearchTagLayout recentTagLayout;
    private MySearchTagLayout featureTagLayout;

    EditText searchEdit;
    ImageView searchImage;
    ListView searchList;
    SearchView searchView;
    LinearLayout progressLayout;
    /**
     * Registered in onCreate for "ADD_RECENT_SEARCH_EVENT" through LocalBroadcastManager and
     * removed in onDestroy, so it only receives in-process broadcasts while the fragment exists.
     */
    private BroadcastReceiver searchReceiver =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A recent search was added, reload the tags
            ThreadUtils.runOnMain(new Runnable() {
                @Override
                public void run() {
                    loadTags();
                }
            });
        }
    };
    /**
     * Chooses the result screen: "Emoji" or "Feature" go to MySearchResultFragment, "DIY" to
     * MyDIYSearchResultFragment, "ZB" to MyBragSearchResultFragment. Any other value opens
     * nothing. These checks use case-sensitive equals.
     */
    String searchType;
    final String tag = "SearchFeatureFragment";

    /**
     * Declares no methods; onAttach only records whether the activity implements it.
     */
    public interface SearchFeatureHost {
    }

    RecentTagAdapter recentAdapter;
    HotTagAdapter hotAdapter;
    RelativeLayout recentLayout;
    RelativeLayout hotTagsLayout;
    /**
     * Holds the tagName of each tag from the latest fetch, in order. The tag views are built from
     * these strings, while the adapters keep the full tag objects.
     */
    ArrayList<String> recentKeywords = new ArrayList<String>();
    ArrayList<String> hotKeywords = new ArrayList<String>();

    public SearchFeatureFragment() {
        // Required empty public constructor
    }



    /**
     * The type is stored both in the field and in the arguments Bundle. onCreate reads it back
     * from the arguments, so it survives when the framework re-creates the fragment through the
     * empty constructor, which leaves the field unset.
     */
    public static SearchFeatureFragment newInstance(String type) {

        SearchFeatureFragment fragment = new SearchFeatureFragment();
        fragment.searchType = type;
        Bundle args = new Bundle();
        args.putString("searchType", type);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            searchType = getArguments().getString("searchType");
        }

        // Paired with the unregister call in onDestroy; registering here rather than in
        // onCreateView means tag reloads keep arriving while the fragment's view is torn down on
        // the back stack.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(searchReceiver,
                new IntentFilter("ADD_RECENT_SEARCH_EVENT"));
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(searchReceiver);
    }
    /**
     * Dereferences searchEdit, searchImage and searchList, so it must run only after onCreateView
     * has looked them up.
     */
    void setupSearch(){
        if (searchView != null){
            searchView.setSubmitButtonEnabled(true);
            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(tag, "onClick: search");

                }
            });
        }

        // Starts empty; the text watcher below captures this adapter and refills it with each set
        // of suggestions.
        SearchListAdapter adapter = new SearchListAdapter(getContext(), new ArrayList<String>(), false);
        searchList.setVisibility(View.VISIBLE);
        searchList.setAdapter(adapter);

        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                Statistics.getInstance().reportActionCount("\u70b9\u51fb\u6a21\u7cca\u67e5\u8be2\u5217\u8868","\u641c\u7d22\u9875\u9762"+searchType);
                // String.valueOf turns the adapter item into the search term, giving "null" for a
                // null item.
                final String item = String.valueOf(parent.getItemAtPosition(position));
                // A tapped suggestion is saved under "TAKEOFFANDROID"/"Countries" before opening
                // results. clearHistoryButton wipes that same store.
                PrefsListStore.addToList(getContext(), "TAKEOFFANDROID", "Countries", item);
                if(searchType.equals("Emoji")||searchType.equals("Feature")){
                    MySearchResultFragment.openSearch(item,true,getContext());
                } else if (searchType.equals("DIY")) {
                    MyDIYSearchResultFragment.showSearch(item,true,getContext());
                }else if(searchType.equals("ZB")){
                    MyBragSearchResultFragment.openSearchResult(item,true,getContext());
                }
                InputMethodManager imm = (InputMethodManager)getContext(). getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
            }
        });
        searchEdit.setImeActionLabel("Search",EditorInfo.IME_ACTION_SEARCH);
        // The Enter or search key on the keyboard runs the same save-and-open steps as the search
        // icon.
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Accepts search, go, next and done actions, plus an unspecified action that
                // arrives with a key-down event, such as a hardware Enter. Other actions skip the
                // search but still return true.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_GO||actionId == EditorInfo.IME_ACTION_NEXT||actionId == EditorInfo.IME_ACTION_DONE
                        || (actionId == EditorInfo.IME_ACTION_UNSPECIFIED &&
                        event.getAction() == KeyEvent.ACTION_DOWN)) {
                    String item = view.getText().toString();
                    if(item != null){
                        // After trimming, text of only spaces has length 0, so nothing is saved or
                        // opened, but the keyboard is still hidden below.
                        item = item.trim();
                        if(item.length()>0){
                            PrefsListStore.addToList(getContext(), "TAKEOFFANDROID", "Countries", item);
                            if(searchType.equals("Emoji")||searchType.equals("Feature")){
                                MySearchResultFragment.openSearch(item,true,getContext());
                            } else if (searchType.equals("DIY")) {
                                MyDIYSearchResultFragment.showSearch(item,true,getContext());
                            }else if(searchType.equals("ZB")){
                                MyBragSearchResultFragment.openSearchResult(item,true,getContext());
                            }
                        }
                    }
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                }

                // Returning true for every action consumes it, so the editor's default handling
                // (such as moving focus on next) never runs.
                return true;
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                MainActivity.logger.info("beforeTextChanged");
            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                MainActivity.logger.info("onTextChanged");
                // Each non-empty edit starts a new findKeys lookup. Clearing the box hides the
                // suggestion list without a lookup.
                if(s.length()>0){
                    // Fuzzy lookup of keywords matching the input
                    DataLayer.getInstance().findKeys(s.toString(), new DataLayer.LoadCallback() {
                        @Override
                        public void onProgress(String msg,long current, long all,int state) {

                        }

                        @Override
                        public void onFinish(Object result, int state) {
                            // The result is cast to a list of keyword strings.
                            showResult((List<String>)result,state);
                        }

                        public void showResult(List<String> keys, int state){
                            // A non-empty result shows the list and replaces its items. A null or
                            // empty result hides the list and leaves the adapter's old items in
                            // place.
                            if(keys!= null && keys.size()>0){
                                if(searchList.getVisibility()!= View.VISIBLE){
                                    searchList.setVisibility(View.VISIBLE);
                                }
                                adapter.updateItems(keys, true);
                            }else{
                                searchList.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onFailed(HttpManage.eTYNetworkStatus status, Exception e,int state) {
                            // A failed lookup hides the list, the same as no matches.
                            searchList.setVisibility(View.GONE);
                        }
                    });

                }else{
                    searchList.setVisibility(View.GONE);

                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                MainActivity.logger.info("afterTextChanged");
                System.out.print("afterTextChanged");

            }
        });
        searchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the editor action path, the search icon also reports an analytics count
                // tagged with searchType.
                Statistics.getInstance().reportActionCount("\u70b9\u51fb\u641c\u7d22\u6309\u94ae","\u641c\u7d22\u9875\u9762"+searchType);
                String item = searchEdit.getText().toString();
                if(item != null){
                    item = item.trim();
                    if(item.length()>0){
                        PrefsListStore.addToList(getContext(), "TAKEOFFANDROID", "Countries", item);
                        if(searchType.equals("Emoji")||searchType.equals("Feature")){
                            MySearchResultFragment.openSearch(item,true,getContext());
                        } else if (searchType.equals("DIY")) {
                            MyDIYSearchResultFragment.showSearch(item,true,getContext());
                        }else if(searchType.equals("ZB")){
                            MyBragSearchResultFragment.openSearchResult(item,true,getContext());
                        }
                    }
                }
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
// 隐藏软键盘
                imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
            }
        });
        // The keyboard request below waits 300 ms on a Timer after focus is taken.
        searchEdit.requestFocus();

//延迟弹出键盘
        final Timer timer = new Timer();
        // The TimerTask runs on the Timer's own background thread and reaches the input service
        // through MainActivity's application context. The catch only logs, so a failure to open
        // the keyboard leaves the screen as it is.
        timer.schedule(new TimerTask() {
            public void run() {
                try{
                    InputMethodManager inputManager = (InputMethodManager) MainActivity.getInstance().getApplicationContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);

                    // Both calls ask for the keyboard with SHOW_FORCED. The isActive result is
                    // only logged and does not change what happens.
                    inputManager.showSoftInput(searchEdit, inputManager.SHOW_FORCED);
                    inputManager.toggleSoftInput(inputManager.SHOW_FORCED,inputManager.HIDE_IMPLICIT_ONLY);

                    boolean softIsOpen = inputManager.isActive();
                    MainActivity.logger.info("softIsOpen:"+String.valueOf(softIsOpen));
                    Log.d("snap0000000",String.valueOf(softIsOpen));

                }catch (Exception e){
                    MainActivity.logger.info("OpenSoftException:"+e.toString());
                    Log.d("snap0000000",e.toString());
                }
                // Cancelling after the single run ends the Timer's thread, which makes this a
                // one-shot delay.
                timer.cancel();




            }
        }, 300);

    }

    /**
     * Removing all views first keeps repeated loadTags calls from stacking duplicate tags. One
     * params object with 15-pixel margins on every side is shared by every tag view.
     */
    private void renderRecentTags(){
        recentTagLayout.removeAllViews();
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 15;
        params.rightMargin = 15;
        params.topMargin = 15;
        params.bottomMargin = 15;
        // One TextView per keyword, in list order; its text is the search term passed on click.
        for (String keyword : recentKeywords){
            final TextView tagView = new TextView(MainActivity.getInstance());
            tagView.setText(keyword);
            tagView.setTextColor(Color.parseColor("#0099CC"));
            tagView.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_textview_bg));
            // A tapped recent tag opens results directly without being added again to the
            // "TAKEOFFANDROID" prefs, unlike typed or suggested searches.
            tagView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Statistics.getInstance().reportActionCount("\u70b9\u51fb\u6700\u8fd1\u641c\u7d22\u6807\u7b7e","\u641c\u7d22\u9875\u9762");
                    if(searchType.equals("Emoji")||searchType.equals("Feature")){
                        MySearchResultFragment.openSearch(tagView.getText().toString(),true,getContext());
                    } else if (searchType.equals("DIY")) {
                        MyDIYSearchResultFragment.showSearch(tagView.getText().toString(),true,getContext());
                    }else if(searchType.equals("ZB")){
                        MyBragSearchResultFragment.openSearchResult(tagView.getText().toString(),true,getContext());
                    }
                    InputMethodManager imm = (InputMethodManager) MainActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                }
            });
            recentTagLayout.addView(tagView, params);
        }
    }

    /**
     * Follows the same pattern as renderRecentTags, but draws hotKeywords into featureTagLayout,
     * and each click also sends reportAaClick.
     */
    private void renderHotTags(){
        featureTagLayout.removeAllViews();
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 15;
        params.rightMargin = 15;
        params.topMargin = 15;
        params.bottomMargin = 15;
        for (String keyword : hotKeywords){
            final TextView tagView = new TextView(MainActivity.getInstance());
            tagView.setText(keyword);
            tagView.setTextColor(Color.parseColor("#0099CC"));
            tagView.setBackgroundDrawable(MainActivity.getInstance().getResources().getDrawable(R.drawable.tag_textview_bg));
            tagView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Statistics.getInstance().reportAaClick("\u70ed\u95e8\u6807\u7b7e","");
                    Statistics.getInstance().reportActionCount("\u70b9\u51fb\u70ed\u95e8\u6807\u7b7e","\u641c\u7d22\u9875\u9762");
                    if(searchType.equals("Emoji")||searchType.equals("Feature")){
                        MySearchResultFragment.openSearch(tagView.getText().toString(),true,getContext());
                    } else if (searchType.equals("DIY")) {
                        MyDIYSearchResultFragment.showSearch(tagView.getText().toString(),true,getContext());
                    }else if(searchType.equals("ZB")){
                        MyBragSearchResultFragment.openSearchResult(tagView.getText().toString(),true,getContext());
                    }
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                }
            });
            featureTagLayout.addView(tagView, params);
        }
    }

    /**
     * Bottom bar visibility captured before this screen hides it; onDetach puts it back.
     */
    boolean savedState = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Must be read before the next line hides the bar, or the saved value would always be
        // false.
        savedState = MainActivity.getInstance().isBottomBarVisible();
        MainActivity.getInstance().setBottomBarVisible(false);
        View v = inflater.inflate(R.layout.fragment_search_feature, container, false);
        int span = (int)(EmojiItemsList.getSpanCount() * 1.5);
        recentAdapter = new RecentTagAdapter(getContext());
        hotAdapter = new HotTagAdapter(getContext());
        recentLayout = (RelativeLayout)v.findViewById(R.id.recentLayout);
        hotTagsLayout = (RelativeLayout)v.findViewById(R.id.hottagsLayout);
        progressLayout = (LinearLayout)v.findViewById(R.id.progressLinerLayout);
        recentTagLayout = (MySearchTagLayout)v.findViewById(R.id.mrecenttaglayout);
        featureTagLayout = (MySearchTagLayout)v.findViewById(R.id.mfeaturetaglayout);
        searchEdit = (EditText)v.findViewById(R.id.etSearch);
        searchImage = (ImageView)v.findViewById(R.id.mSearchImage);
        searchList = (ListView)v.findViewById(R.id.list_search);
        // Emoji and Feature keep the layout's default hint. Only this ZB check ignores case.
        if(searchType != null){
            if (searchType.equals("DIY")){
                searchEdit.setHint(R.string.searchTemplate_hint);
            }else if(searchType.equalsIgnoreCase("ZB")){
                searchEdit.setHint(R.string.searchZBTemplate_hint);
            }
        }
        // Runs after every findViewById above, because setupSearch uses those views right away.
        setupSearch();
        Button clearHistoryButton = (Button)v.findViewById(R.id.clearHistoryButton);
        clearHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Statistics.getInstance().reportActionCount("\u6e05\u9664\u6700\u8fd1\u641c\u7d22\u6309\u94ae","\u641c\u7d22\u9875\u9762"+searchType);
                // Clears both the DataLayer recent searches and the prefs written by addToList.
                // The shown tags are not redrawn here.
                DataLayer.getInstance().clearRecentSearches();
                PrefsListStore.clearPrefs(getContext(), "TAKEOFFANDROID");
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tags reload on every resume, so coming back from a results screen refreshes both rows.
        loadTags();
    }

    void loadTags(){
        ThreadUtils.runOnMain(new Runnable() {
            @Override
            public void run() {
                // Hides an empty recent section while the fetch runs. The null check covers a call
                // before onCreateView has created the adapter.
                if(recentAdapter == null || (recentAdapter.getCount() < 1 &&
                        recentLayout.getVisibility() == View.VISIBLE)){
                    recentLayout.setVisibility(View.GONE);
                }
            }
        });

        // The progress view is shown here but hidden only by the feature-tag callbacks, so it
        // follows that fetch and not the recent one.
        if(progressLayout != null){
            progressLayout.setVisibility(View.VISIBLE);
        }
        // Both fetches start one after the other without waiting, and either may finish first.
        DataLayer.getInstance().fetchRecentTags(new DataLayer.LoadCallback() {
            @Override
            public void onProgress(String msg,long current, long all,int state) {

            }

            @Override
            public void onFinish(Object result, int state) {
                showTags((List<MyFeatureResourceTag>) result, state);
            }

            public void showTags(List<MyFeatureResourceTag> tags, int state){
                // Fails with an AssertionFailedError unless DataLayer delivers this callback on
                // the UI thread.
                Assert.assertTrue(ThreadUtils.isMainThread());

                // updateItems reports whether the contents changed, so notifyDataSetChanged runs
                // only when needed.
                boolean hasData = recentAdapter.updateItems(tags);
                recentKeywords.clear();
                for (MyFeatureResourceTag tag: tags){
                    recentKeywords.add(tag.tagName);
                }
                // An empty keyword list does not redraw the tags; the section is hidden below
                // instead.
                if (recentKeywords.size() > 0){
                    renderRecentTags();
                }
                if(hasData){
                    recentAdapter.notifyDataSetChanged();
                }
                // Visibility follows the adapter count. With three tags the section is shown;
                // after an empty fetch the count is 0 and it is hidden.
                if(recentAdapter.getCount() > 0){
                    if(recentLayout.getVisibility() != View.VISIBLE){
                        recentLayout.setVisibility(View.VISIBLE);
                    }
                }else{
                    if(recentLayout.getVisibility() == View.VISIBLE){
                        recentLayout.setVisibility(View.GONE);
                    }
                }

            }
            @Override
            public void onFailed(HttpManage.eTYNetworkStatus status, Exception e,int state) {
                // A failure only logs, so the recent section keeps its earlier contents and
                // visibility.
                Log.e(tag, "getRecentSearchKeywords.onFailed: status:" + status, e);
            }
        });

        DataLayer.getInstance().fetchFeatureTags(new DataLayer.LoadCallback() {
            @Override
            public void onProgress(String msg,long current, long all,int state) {

            }

            @Override
            public void onFinish(Object result, int state) {
                showTags((List<MyFeatureResourceTag>) result, state);
            }

            public void showTags(List<MyFeatureResourceTag> tags, int state){
                Assert.assertTrue(ThreadUtils.isMainThread());

                // The progress view is hidden whenever this fetch finishes, even with a null
                // result.
                if(progressLayout != null){
                    progressLayout.setVisibility(View.GONE);
                }
                // A null list leaves the adapter, hotKeywords and the tag views unchanged.
                if(tags!= null){
                    boolean hasData = hotAdapter.updateItems(tags);

                    hotKeywords.clear();
                    for (MyFeatureResourceTag tag: tags){
                        hotKeywords.add(tag.tagName);
                    }
                    if (hotKeywords.size() > 0){
                        renderHotTags();
                    }
                    if(hasData){
                        hotAdapter.notifyDataSetChanged();
                    }
                }
            }
            @Override
            public void onFailed(HttpManage.eTYNetworkStatus status, Exception e,int state) {
                // A failure hides the progress view and keeps the previous hot tags.
                Log.e(tag, "getRecentSearchKeywords.onFailed: status:", e);
                if(progressLayout != null){
                    progressLayout.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * getView builds a fresh view on every call and ignores convertView.
     */
    public class RecentTagAdapter extends BaseAdapter {
        ArrayList<MyFeatureResourceTag> items = new ArrayList<MyFeatureResourceTag>();
        private Context context;

        // Replaces the items when they differ; returns whether anything changed.
        public boolean updateItems(List<MyFeatureResourceTag> newItems) {
            boolean updated = false;
            if (newItems != null && newItems.size() > 0) {
                // A size mismatch marks a change without scanning. Equal sizes fall through to the
                // item-by-item check.
                if (newItems.size() != items.size()) {
                    updated = true;
                } else {
                    updated = false;
                }
                if (!updated) {
                    // Each new tag is looked up with indexOf, which relies on the tag type's
                    // equals. A missing tag, or one whose imageUrl differs (two nulls count as
                    // equal), marks a change. For example, holding [A, B] and receiving [A, C]
                    // finds no C and replaces the list. Receiving [B, A] finds both with the same
                    // URLs and changes nothing, so order alone is ignored.
                    for (MyFeatureResourceTag si : newItems) {
                        int index = items.indexOf(si);

                        if (index < 0) {
                            updated = true;
                            break;
                        } else {
                            MyFeatureResourceTag tag = items.get(index);

                            if (!TextUtils.equals(tag.imageUrl, si.imageUrl)) {
                                updated = true;
                                break;
                            }
                        }
                    }
                }
                // addAll copies the references into this adapter's own list, so later changes to
                // the caller's list do not reach it.
                if(updated){
                    items.clear();
                    items.addAll(newItems);
                }
            } else {

                // A null or empty input clears the list and returns true only if something was
                // held. Holding 3 tags returns true; holding none returns false.
                if (items.size() > 0) {
                    items.clear();
                    updated = true;
                }
            }

            return updated;
        }


        public RecentTagAdapter(Context c) {
            context = c;
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }


        /**
         * Returns null only when the list is empty, which getCount of 0 already rules out for
         * normal calls.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            return items.size()>0 ?  MyHotTagItemView.createWithTag(context,items.get(position)) : null;
        }

    }
    /**
     * Uses the same update rules as RecentTagAdapter, applied to feature tags.
     */
    public class HotTagAdapter extends BaseAdapter {
        ArrayList<MyFeatureResourceTag> items = new ArrayList<MyFeatureResourceTag>();
        private Context context;

        public HotTagAdapter(Context c) {
            context = c;
        }

        // Replaces the items when they differ; returns whether anything changed.
        public boolean updateItems(List<MyFeatureResourceTag> newItems) {
            boolean updated = false;
            // Same comparison as the recent adapter: a size change, a tag not found, or a
            // different imageUrl replaces the list, and a null or empty input clears it.
            if (newItems != null && newItems.size() > 0) {
                if (newItems.size() != items.size()) {
                    updated = true;
                } else {
                    updated = false;
                }
                if (!updated) {
                    for (MyFeatureResourceTag si : newItems) {
                        int index = items.indexOf(si);

                        if (index < 0) {
                            updated = true;
                            break;
                        } else {
                            MyFeatureResourceTag tag = items.get(index);

                            if (!TextUtils.equals(tag.imageUrl, si.imageUrl)) {
                                updated = true;
                                break;
                            }
                        }
                    }
                }
                if(updated){
                    items.clear();
                    items.addAll(newItems);
                }

            } else {

                if (items.size() > 0) {
                    items.clear();
                    updated = true;
                }
            }

            return updated;
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }


        /**
         * A new view is created on each call, as in RecentTagAdapter.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            return items.size()>0 ? MyHotTagItemView.createWithTag(context,items.get(position)) : null;
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host stays null when the context does not implement the interface.
        if (context instanceof SearchFeatureHost) {
            host = (SearchFeatureHost) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
        // Restores the bottom bar state that onCreateView saved before hiding it.
        MainActivity.getInstance().setBottomBarVisible(savedState);
        // The fullscreen flag is cleared only when MyItemDetailFragment.isNotDiyCustomTop returns
        // true.
        if(MyItemDetailFragment.isNotDiyCustomTop())
            MainActivity.getInstance().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    public static void show(String searchType){
        MainActivity activity = MainActivity.getInstance();
        // Does nothing when no MainActivity instance is available.
        if(activity !=null){
            FragmentManager fm =  activity.getSupportFragmentManager();

            SearchFeatureFragment frag = SearchFeatureFragment.newInstance(searchType);
            // The timestamp makes each tag unique, so each call adds its own fragment and
            // back-stack entry.
            String stackID = "SearchFeature" + System.currentTimeMillis();
            // add rather than replace keeps the current content under this fragment, and pressing
            // back pops just this entry with a fade-out.
            fm.beginTransaction().setCustomAnimations(
                    android.R.anim.fade_in, android.R.anim.fade_out)
                    .add(R.id.fragment_container,frag,stackID).addToBackStack(stackID)
                    .commit();
        }
    }
}

/*
 * A search page for the widget activity: a query box, a grid of recent search tags, a
 * clear-history button and tap areas that leave the page. A submitted, non-blank query is appended
 * to a preferences list and handed to AppWidgetSearchResultFragment.showSearch. The recent tags
 * are fetched from DataLayer on each resume and on every ADD_RECENT_SEARCH_EVENT broadcast.
 * TagGridAdapter.updateTags decides whether the grid must redraw, and recentLayout is shown only
 * while the adapter holds tags. The broadcast receiver is registered in onCreate and unregistered
 * in onDestroy.
 */
package layout.appwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelix.snapemoji.MyHotTagItemView;
import com.sellelix.snapemoji.PrefsListStore;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.appwidget.AppWidgetActivity;
import com.sellelix.snapemoji.data.MyFeatureResourceTag;
import com.sellelix.snapemoji.mode.AppSettings;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.mode.Statistics;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.utils.DeviceUtils;
import com.sellelix.snapemoji.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import junit.framework.Assert;

public class AppWidgetSearchFeatureFragment extends Fragment {

    /**
     * Only the root view's touch listener logs with this tag.
     */
    final String logTag = "AppFeatureFragment";
    GridView gridView;
    TagGridAdapter tagAdapter;
    EditText searchEdit;
    ImageView searchImage;
    private SearchFeatureHost host;
    /**
     * Package name of the app the search came from. It is passed with every search and is the
     * first choice for the app launched when the page is tapped with no recent tags; it may be
     * null until setSearchSource is called.
     */
    private String searchSource;

    public AppWidgetSearchFeatureFragment() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and unregistered in onDestroy, so refresh broadcasts are handled for the
        // whole life of the fragment instance.
        LocalBroadcastManager.getInstance(getContext()).
                registerReceiver(refreshReceiver, new IntentFilter("ADD_RECENT_SEARCH_EVENT"));


    }

    public interface SearchFeatureHost {
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);

    }

    void setupSearchInput() {


        searchEdit.setImeActionLabel("Search", EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the common IME submit actions, plus a hardware Enter press, which
                // arrives as IME_NULL. The event is only read in that last case, where the ||
                // chain has already ruled out the other actions. It always returns true so the
                // editor consumes every action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_GO ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        (actionId == EditorInfo.IME_NULL &&
                                event.getAction() == KeyEvent.ACTION_DOWN)) {

                    String q = v.getText().toString();


                    // Blank or all-space queries do nothing beyond hiding the keyboard below.
                    if (q != null) {
                        q = q.trim();
                        if (q.length() > 0) {

                            // Saved into the same preferences list that the clear-history button
                            // empties, before the results are shown.
                            PrefsListStore.addToList(getContext(), "TAKEOFFANDROID", "Countries", q);
                            AppWidgetSearchResultFragment.showSearch(q, true, searchSource);
                        }
                    }

                    // The keyboard is hidden whether or not a search ran.
                    InputMethodManager imm =
                            (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                }

                return true;
            }
        });
        // The search icon repeats the editor's steps: trim, skip if blank, save, show results,
        // hide the keyboard.
        searchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String q = searchEdit.getText().toString();

                if (q != null) {
                    q = q.trim();
                    if (q.length() > 0) {
                        PrefsListStore.addToList(getContext(), "TAKEOFFANDROID", "Countries", q);
                        AppWidgetSearchResultFragment.showSearch(q, true, searchSource);
                    }
                }
                InputMethodManager imm =
                        (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
            }
        });
        searchEdit.requestFocus();
        // The keyboard request runs 100 ms later on the Timer's thread; the task cancels its own
        // Timer, so that thread ends after this single run.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                timer.cancel();
                InputMethodManager inputManager = (InputMethodManager) searchEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(searchEdit, InputMethodManager.SHOW_FORCED);
                inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

            }
        }, 100);
    }/**
     * Column Count of tags grid view.
     *
     * @return column count of grid view.
     */
    public static int computeColumnCount() {

        // Each column is given 110 units of screen width, with integer division. A width of 1080
        // gives 1080 / 110 = 9 columns, and a width of 200 gives 1, which is raised to the minimum
        // of 2.
        final int widthsizetime = 110;
        int cols = (DeviceUtils.getScreenSize(AppWidgetActivity.getInstance()).x) / widthsizetime;
        if (cols < 2) {
            cols = 2;
        }
        return cols;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_appwidget_search_feature, container, false);
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        gridView = (GridView) view.findViewById(R.id.recentGridView);

        int  cols = computeColumnCount();

        gridView.setNumColumns(cols);

        tagAdapter = new TagGridAdapter(getContext());
        gridView.setAdapter(tagAdapter);
        recentLayout = (RelativeLayout) view.findViewById(R.id.recentLayout);
        searchEdit = (EditText) view.findViewById(R.id.etSearch);
        searchImage = (ImageView)view.findViewById(R.id.mSearchImage);
        setupSearchInput();

        // Clearing logs a statistics event, then empties both places searches are kept:
        // DataLayer's recent list and the preferences list that submissions append to.
        Button bClear = (Button) view.findViewById(R.id.clearHistoryButton);
        bClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 添加一条日志，关于清除历史记录
                Statistics.getInstance().reportWidgetLevel2("清除最近搜索按钮", "", "SearchFeaturePage");

                DataLayer.getInstance().clearRecentSearches();

                PrefsListStore.clearPrefs(getContext(),"TAKEOFFANDROID");
            }
        });



        TextView textView=(TextView)view.findViewById(R.id.display_screen);
        textView.setBackgroundColor(Color.TRANSPARENT);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // getInstance may return null, in which case the tap does nothing.
                AppWidgetActivity am = AppWidgetActivity.getInstance();
                if(am!=null){
                    am.finish();
                }
            }
        });

        // When the grid has tags, a touch only logs. When it is empty, the touch launches the
        // source app: searchSource first, then the "prevthirdpacket" config value. Nothing is
        // launched if neither is set or the package has no launch intent. It returns false so the
        // touch is never consumed.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {


                if (tagAdapter.getCount() > 0) {
                    android.util.Log.e(logTag, "colnum is " + tagAdapter.getCount());
                } else {
                    String pack = null;
                    if (!TextUtils.isEmpty(searchSource)) {
                        pack = searchSource;
                    } else if (!TextUtils.isEmpty(AppSettings.getInstance().getConfigValue("prevthirdpacket"))) {
                        pack = AppSettings.getInstance().getConfigValue("prevthirdpacket");
                    }
                    if (!TextUtils.isEmpty(pack)) {
                        Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(pack);
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                }
                return false;
            }
        });
        return view;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so tags added while the page was hidden appear.
        refreshRecent();
    }


   RelativeLayout recentLayout;
    /**
     * Moves to the main thread before refreshRecent, whose callback asserts it runs there.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            ThreadUtils.runOnMain(new Runnable() {
                @Override
                public void run() {
                    refreshRecent();
                }
            });
        }
    };

    void refreshRecent() {
        // Before fetching, an already empty adapter hides a still-visible recent section.
        ThreadUtils.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (tagAdapter.getCount() < 1 && recentLayout.getVisibility() == View.VISIBLE) {
                    recentLayout.setVisibility(View.GONE);
                }
            }
        });
        // The fetch result arrives through the callback. Progress and failure are ignored, leaving
        // the grid as it was.
        DataLayer.getInstance().fetchRecentTags(new DataLayer.LoadCallback() {
            @Override
            public void onProgress(String via, long progress, long max, int requestId) {

            }

            @Override
            public void onFinish(Object object, int requestId) {
                // The result object must be a List of MyFeatureResourceTag; the cast is unchecked.
                refreshRecentTags((List<MyFeatureResourceTag>) object, requestId);
            }

            @Override
            public void onFailed(HttpManage.eTYNetworkStatus reason, Exception e, int requestId) {

            }

            public void refreshRecentTags(List<MyFeatureResourceTag> recentTags, int requestId) {
                // The assertion throws if DataLayer delivers this callback off the main thread.
                Assert.assertTrue(ThreadUtils.isMainThread());


                // The grid is redrawn only when updateTags reports that the content changed.
                if (tagAdapter.updateTags(recentTags)) {
                    tagAdapter.notifyDataSetChanged();
                    gridView.invalidate();
                }

                // Visibility follows the tag count: any tags show the section, and none hide it.
                if (tagAdapter.getCount() > 0) {
                    if (recentLayout.getVisibility() != View.VISIBLE) {
                        recentLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (recentLayout.getVisibility() == View.VISIBLE) {
                        recentLayout.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SearchFeatureHost) {
            host = (SearchFeatureHost) context;
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    public void setSearchSource(String searchSource) {
        this.searchSource = searchSource;
    }


    /**
     * Holds its own list of tags, which updateTags replaces or clears as a whole. Each cell is a
     * fresh MyHotTagItemView built for its tag.
     */
    public class TagGridAdapter extends BaseAdapter {

        private Context context;
        ArrayList<MyFeatureResourceTag> tags = new ArrayList<>();


        public TagGridAdapter(Context c) {
            context = c;
        }

        @Override
        public int getCount() {
            return tags.size();
        }

        @Override
        public Object getItem(int position) {
            return tags.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // With no tags there is nothing to index, so no view is built.
            if (tags.size() > 0) {
                final View view = MyHotTagItemView.createWithTag(context, tags.get(position));

                return view;
            }

            return null;
        }

        /**
         * Returns true only when the list was replaced or cleared. A null or empty input clears
         * the list, which counts as a change only if tags were there. If the sizes differ, the
         * list is replaced. If they match, each new tag must be found via equals with an equal
         * imageUrl, or the list is replaced. For example, old [a, b] and new [b, a] with the same
         * urls give false and keep the old order.
         */
        public boolean updateTags(List<MyFeatureResourceTag> newTags) {
            boolean changed = false;


            if (newTags != null && newTags.size() > 0) {
                changed = tags.size() != newTags.size();


                if (!changed) {


                    for (MyFeatureResourceTag tag : newTags) {
                        int ix = tags.indexOf(tag);
                        if (ix >= 0) {
                            if (!TextUtils.equals(tags.get(ix).imageUrl, tag.imageUrl)) {
                                changed = true;
                                break;

                            }
                        } else {
                            changed = true;
                            break;
                        }
                    }

                    if (changed) {
                        tags.clear();;
                        tags.addAll(newTags);

                    }

                } else {
                    tags.clear();;
                    tags.addAll(newTags);

                }

            } else if (tags.size() > 0) {
                changed = true;;
                 this.tags.clear();

            }
            return changed;

        }


    }
}

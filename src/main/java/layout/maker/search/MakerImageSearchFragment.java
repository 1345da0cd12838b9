/*
 * A bottom-sheet fragment for finding images on the web. show adds it to the back stack.
 * onCreateView wires a search box and a WebView that loads a search URL from AppSettings, and in
 * "BG" mode also a horizontal RecyclerView filled by DataLayer keyword searches. Tapping an image
 * in the WebView without dragging passes its URL to openResult. For "BG" and "STICKER" that
 * broadcasts the URL to the editor, and for "SEARCH_RESULT" it opens a detail fragment in
 * MainActivity. The fragment's own receiver listens for those same broadcasts and pops the back
 * stack, so picking an image closes the sheet. The search callbacks and appendItems share
 * requestCount, items and adapter.
 */
package layout.maker.search;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.PrefsListStore;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.data.MyEmojiItem;
import com.sellelix.snapemoji.data.MyEmojiSearchItem;
import com.sellelix.snapemoji.mode.AppSettings;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.utils.FileUtils;
import com.sellelix.snapemoji.utils.HashUtils;
import com.sellelix.snapemoji.utils.ThreadUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import layout.MyItemDetailFragment;
import layout.maker.MyEmojiEditorActivity;

public class MakerImageSearchFragment extends Fragment {

    String defaultQuery;
    /**
     * Compared against "BG", "STICKER" and "SEARCH_RESULT"; other values reach none of the
     * mode-specific branches.
     */
    String mode;
    EditText searchEdit;
    ImageView searchButton;
    TextView sourcesLabel;
    RelativeLayout frameLayout;
    RecyclerView resultList;
    private SearchAdapter adapter;
    /**
     * The list the adapter shows; only appendItems adds to it or clears it.
     */
    List<MyEmojiItem> items = new ArrayList<>();
    public StaggeredGridLayoutManager layoutManager;
    private WebView webView;
    private ProgressBar progressBar;


    public MakerImageSearchFragment() {
    }

    /**
     * Set by show and again by onAttach. The adapter and the local broadcast registration use it.
     */
    Context activity;

    BroadcastReceiver netReceiver;

    /**
     * mode and defaultQuery are also kept in the arguments, so a recreated instance restores them;
     * activity is taken again on attach. The tag includes the current time, so each shown instance gets its
     * own tag and back-stack entry.
     */
    public static void show(String mode,String keyword,AppCompatActivity activity,int hostViewId)
    {
        if(activity!=null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            MakerImageSearchFragment makerSearch = new MakerImageSearchFragment();
            makerSearch.mode = mode;
            makerSearch.activity = activity;
            // The keyword gets a fixed suffix before it becomes the default query.
            makerSearch.defaultQuery = keyword + "表情包";
            Bundle args = new Bundle();
            args.putString("mode", makerSearch.mode);
            args.putString("query", makerSearch.defaultQuery);
            makerSearch.setArguments(args);

            String tagName = "MakerImageSearch" + System.currentTimeMillis();
            fm.beginTransaction()
                    .setCustomAnimations(R.anim.bottomview_anim_enter, R.anim.bottomview_anim_exit)
                    .add(hostViewId, makerSearch, tagName)
                    .addToBackStack(tagName)
                    .commit();
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mode = args.getString("mode");
            defaultQuery = args.getString("query");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the registration made in onCreateView for each view, and nulling the field stops
        // a second unregister.
        if (netReceiver != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(netReceiver);
            netReceiver = null;
        }
    }
    /**
     * The keyboard action and the button run the same steps. A trimmed, nonempty query is stored
     * through PrefsListStore, the keyboard is hidden, and the WebView loads the query. In "BG"
     * mode a nonempty query also starts a DataLayer search.
     */
    void setupSearchInput()
    {
        searchEdit.setImeActionLabel("Search", EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL comes from a hardware Enter key; only its key-down counts, so one press
                // does not search twice.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (actionId == EditorInfo.IME_NULL
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {

                    String query = v.getText().toString();
                    if (query != null) {
                        query = query.trim();
                        if (query.length() > 0) {
                            PrefsListStore.addToList(getContext(), "TAKEOFFANDROID", "Countries", query);
                        }
                    }

                    if (true) {    // hide soft keyboard
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                    }
                    // The WebView is loaded even for an empty query, in which case only the base
                    // search URL is requested.
                    loadSearchUrl(query);
                    if(mode != null && mode.equals("BG") && query.length() > 0)
                    {
                        search(query);
                    }
                }
                // Returns true for every action id, so the editor never falls back to the default
                // handling, even for unmatched actions.
                return true;
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String query = searchEdit.getText().toString();
                if (query != null) {
                    query = query.trim();
                    if (query.length() > 0) {
                        PrefsListStore.addToList(getContext(), "TAKEOFFANDROID", "Countries", query);
                    }
                }

                if (true) {    // hide soft keyboard
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                }

                loadSearchUrl(query);
                if(mode != null && mode.equals("BG") && query.length() > 0)
                {
                    search(query);
                }
            }
        });
        searchEdit.requestFocus();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_maker_image_search, container, false);

        // Every mode except "SEARCH_RESULT" tells the editor activity's shared instance to show
        // its editor, so that instance must exist in those modes.
        if(mode!=null){
            if(!mode.equals("SEARCH_RESULT")) {
                MyEmojiEditorActivity myEmojiEditorActivity = MyEmojiEditorActivity.getInstance();
                myEmojiEditorActivity.setEditorHidden(false);
            }
        }
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        frameLayout = (RelativeLayout)view.findViewById(R.id.rlSearchFrame);
        searchEdit = (EditText)view.findViewById(R.id.etSearch);
        searchButton = (ImageView)view.findViewById(R.id.mSearchImage);
        sourcesLabel = (TextView)view.findViewById(R.id.snap_emoji_sources);


        resultList = (RecyclerView)view.findViewById(R.id.maker_search_list);

        // Only "BG" mode shows the result strip. Other modes hide the list and the sources label
        // and leave just the WebView.
        if(mode != null && mode.equals("BG"))
        {
            resultList.setItemAnimator(null);
            resultList.setHasFixedSize(true);
            layoutManager =
                    new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
            resultList.setLayoutManager(layoutManager);

            if (adapter == null) {
                adapter = new SearchAdapter(activity);
                resultList.setAdapter(adapter);
            }
            // The first search uses the default query, which always holds at least the suffix, so
            // the blank-query assertion in search passes.
            search(defaultQuery);
        }else{
            resultList.setVisibility(View.GONE);
            sourcesLabel.setVisibility(View.GONE);
        }

        webView = (WebView)view.findViewById(R.id.baidu_search_view);
        progressBar = (ProgressBar) view.findViewById(R.id.pg);
        progressBar.bringToFront();
        setupSearchInput();
        RelativeLayout parent = (RelativeLayout)view.findViewById(R.id.display_screen);
        // A tap on the surrounding area pops the back stack and closes the sheet.
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MakerImageSearchFragment.this.getFragmentManager().popBackStack();
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        String ua = webView.getSettings().getUserAgentString();
        webView.getSettings().setUserAgentString(ua);
        loadSearchUrl(defaultQuery);
        webView.setWebViewClient(new SearchWebViewClient());
        // Separates taps from drags. A single move step of more than 5 px on either axis marks the
        // gesture as a drag. Each step is measured from the previous point, so two 3 px steps
        // still count as a tap. The hit test is read only on ACTION_UP of a tap.
        webView.setOnTouchListener(new View.OnTouchListener(){
            float lastX, lastY;
            boolean hasMove = false;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                float x = motionEvent.getRawX();
                float y = motionEvent.getRawY();
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        hasMove = false;
                        lastX = x;
                        lastY = y;
                        break;
                    case MotionEvent.ACTION_MOVE:

                        float dx = x - lastX;
                        float dy = y - lastY;

                        if(Math.abs(dx) > 5 ||
                                Math.abs(dy) > 5) {
                            hasMove = true;
                        }

                        lastX = x;
                        lastY = y;

                        break;
                    case MotionEvent.ACTION_UP:
                        if(!hasMove)
                        {
                            WebView.HitTestResult result = webView.getHitTestResult();
                            if (null == result)
                                break;

                            int type = result.getType();

                            // Only image hits are used, either a plain image or an image inside a
                            // link; getExtra then holds the image URL.
                            if (type == WebView.HitTestResult.IMAGE_TYPE ||
                                    type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE ) {

                                String imageURL = result.getExtra();

                                openResult(imageURL,mode);
                                // In "SEARCH_RESULT" mode the block script is run one second after
                                // the detail fragment is opened; the Handler posts to the thread
                                // handling the touch.
                                if(mode.equals("SEARCH_RESULT")) {
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            runBlockScript();

                                        }
                                    },1000);
                                }

                            }
                        }
                        break;
                }
                    // Returning false leaves every event to the WebView, so scrolling and link
                    // taps still work alongside the tap detection.
                    return false;

            }
        });

        registerNetReceiver();
        return view;
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    private ImageSearchListener imageListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = context;
        // imageListener is set only when the host implements the interface, which declares no
        // methods.
        if (context instanceof ImageSearchListener) {
            imageListener = (ImageSearchListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        imageListener = null;
        // The WebView is destroyed on detach, not when the view is destroyed.
        if (webView != null) {
            webView.setVisibility(View.GONE);
            webView.removeAllViews();
            webView.destroy();
        }
    }

    /**
     * Static, so it reaches the screens through the editor's and MainActivity's shared instances.
     * mode must be non-null, and any mode other than the three handled does nothing.
     */
    public static void openResult(String imageURL, String mode){
        Log.d("xibalama",imageURL);
        Log.d("xibalama",imageURL);
        if(mode.equals("BG"))
        {
            Intent intent = new Intent("LOAD_NETIMAGE_FINISH");
            intent.putExtra("url",imageURL);
            LocalBroadcastManager.getInstance(MyEmojiEditorActivity.getInstance()).sendBroadcast(intent);
        }else if(mode.equals("STICKER")){
            Intent intent = new Intent("LOAD_NETSTICKER_FINISH");
            intent.putExtra("url",imageURL);
            LocalBroadcastManager.getInstance(MyEmojiEditorActivity.getInstance()).sendBroadcast(intent);
        }else if(mode.equals("SEARCH_RESULT")){
            MyEmojiItem mEmoji = new MyEmojiItem();
            mEmoji.mdImageUrl = imageURL;
            mEmoji.hqImageUrl = imageURL;
            mEmoji.fileExt = FileUtils.getFileExtension(imageURL);
            try {
                // The id is a hash of the URL, so the same image URL always gets the same id; if
                // the hash algorithm is unavailable, resId keeps its default.
                mEmoji.resId = HashUtils.hashString(imageURL);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            FragmentManager fm = MainActivity.getInstance().getSupportFragmentManager();

            MyItemDetailFragment newFrag= MyItemDetailFragment.newInstance(mEmoji,"");

            Fragment fragment=newFrag;
            if(fragment!=null){
                fm.beginTransaction()
                        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                                android.R.anim.fade_in, android.R.anim.fade_out)
                        .add(R.id.fragment_container,fragment)
                        .addToBackStack("itemdetail")
                        .commit();
            }
        }
    }



    private class SearchWebViewClient extends WebViewClient{
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigated link loads inside this WebView; returning true stops the system from
            // handling it elsewhere.
            view.loadUrl(url);

            return true;
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            view.getSettings().setJavaScriptEnabled(true);
            progressBar.setVisibility(View.GONE);
            super.onPageFinished(view, url);
            // The inject script from AppSettings is loaded as a URL after every page that finishes
            // loading.
            loadHomePage();

        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            view.getSettings().setJavaScriptEnabled(true);
            super.onPageStarted(view, url, favicon);
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

    }
    private void loadHomePage(){
        String injectJS =  AppSettings.getInstance().getBaiduInjectScript();
        webView.loadUrl(injectJS);
    }
    private void runBlockScript(){
        Log.d("xibahahah","执行block JS");
        String blockJs =  AppSettings.getInstance().getBaiduBlockScript();
        webView.loadUrl(blockJs);
    }

    /**
     * The query is URL-encoded and appended to the configured base URL; for example, "cat dog" is
     * appended as "cat+dog". If encoding throws, nothing is appended.
     */
    private void loadSearchUrl(String query){
        String urlSearchNoEncode =  AppSettings.getInstance().getBaiduImageSearchUrl();
        String urlPrefix = "";
        try {
            urlPrefix = URLEncoder.encode(query,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        urlSearchNoEncode += urlPrefix;
        webView.loadUrl(urlSearchNoEncode);

    }
    /**
     * Passed to DataLayer as the request number and compared in appendItems; failures and empty
     * results lower it, never below 0.
     */
    int requestCount;
    void search(String query) {
        if(query!=null) {
            query = query.trim();
        }
        // junit's Assert throws AssertionFailedError for a null or blank query whatever the JVM
        // assertion settings, so callers must pass text that is not blank.
        Assert.assertTrue(query!=null&&query.length()>0);

        if(query!=null&&query.length()>0) {
            query = query.trim();
            {
                // Captures the count as it is now; it arrives in appendItems as orgReqCnt and is
                // compared there with the count at that time.
                int requestNo = requestCount;
                DataLayer.getInstance()
                        .searchEmojiByKeyword(query, 2, this.requestCount,
                                new DataLayer.LoadCallback() {
                                    @Override
                                    public void onFinish(Object result, int requestNo) {
                                        handleResults((List<MyEmojiSearchItem>) result, requestNo);
                                    }

                                    // Inside this method requestNo is the captured value, while
                                    // the callback's own number arrives as the parameter named
                                    // requestCount.
                                    public void handleResults(List<MyEmojiSearchItem> items, int requestCount) {
                                        Assert.assertTrue(ThreadUtils.isMainThread());
                                        onSearchResults(items, requestCount, requestNo);
                                    }

                                    @Override
                                    public void onProgress(String hint, long progress, long total, int partialId) {

                                    }

                                    @Override
                                    public void onFailed(HttpManage.eTYNetworkStatus reason, final Exception error, int requestNo) {
                                        Assert.assertTrue(ThreadUtils.isMainThread());
                                        // A failure lowers the count. UserCancel shows no message,
                                        // and the toast is skipped when the fragment is no longer
                                        // attached.
                                        if (MakerImageSearchFragment.this.requestCount > 0)
                                            MakerImageSearchFragment.this.requestCount--;

                                        if (reason != HttpManage.eTYNetworkStatus.UserCancel) {
                                            String hint = DataLayer.getInstance().getStatusMessage(reason);
                                            if (error != null) {
                                                hint = hint + "\n" + error.getLocalizedMessage();
                                            }

                                            if (getActivity() != null)
                                                Toast.makeText(getActivity(), hint, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
            }
        }
    }
    /**
     * Each search item is converted with DataLayer.toEmojiItem. A null result becomes an empty
     * list, which still reaches appendItems and lowers the count.
     */
    void onSearchResults(List<MyEmojiSearchItem> result, int requestCount, int orgReqCnt){
        List<MyEmojiItem> emojis = new ArrayList<MyEmojiItem>(result != null ? result.size() : 0);
        if (result != null){
            for (MyEmojiSearchItem item : result)
                emojis.add(DataLayer.toEmojiItem(item));
        }
        appendItems(emojis, requestCount, orgReqCnt);
    }
    <T extends MyEmojiItem> void appendItems(List<T> result, int requestCount, int orgReqCnt)
    {
        // A null or empty result only lowers requestCount, not below 0; the merge below needs a
        // nonempty result.
        if(result==null||result.size()<1) {
            if(this.requestCount>0)
                this.requestCount--;
        }
        // Only a callback number of 1 with a nonempty result merges anything; other numbers leave
        // the list as it is.
        if (requestCount == 1 && result != null && result.size() > 0) {

            // When the current and captured counts are both 0, the result is compared with the
            // front of the list. For items [A,B,C], result [A,B] matches and the method returns
            // with no change, while [A,X], or any result longer than the list, clears the list
            // first.
            if(this.requestCount==orgReqCnt
                    && orgReqCnt == 0) {
                boolean needReset = true;
                if(result.size() <= this.items.size()) {
                    needReset = false;
                    int i = 0;
                    for(T item: result)
                    {
                        if(!item.equals(this.items.get(i)))
                        {
                            needReset = true;
                            break;
                        }
                        i++;
                    }
                }

                if(needReset) {
                    this.items.clear();
                    adapter.notifyDataSetChanged();
                }
                else return;
            }


            // Items already in the list, by equals, are skipped, and i counts only new ones. A new
            // item is appended with notifyItemInserted when orgReqCnt is above 0 or i is past the
            // end. Otherwise it is inserted at i and a full refresh is flagged. After a reset the
            // list starts empty, so [A,B] is appended as A then B.
            int changeInCnt = 0;
            if (result != null && result.size() > 0) {
                int i = 0;
                for(T item : result )
                {
                    int posi = this.items.indexOf(item);
                    if (posi< 0)
                    {
                        if(orgReqCnt>0 || i>= this.items.size())
                        {
                            this.items.add(item);
                            adapter.notifyItemInserted(this.items.size()-1);
                        }
                        else{
                            this.items.add(i, item);
                            changeInCnt = 1;
                        }
                        i++;
                    }
                }

            }

            if (true) {
                // The full refresh runs only when some item was inserted into the middle of the
                // list.
                if (changeInCnt >0 && resultList != null) {
                    adapter.notifyDataSetChanged();
                    resultList.invalidate();
                }
            }
        }
    }

    /**
     * 注册广播
     */
    void registerNetReceiver(){
        // Both actions pop this sheet, and any exception from popping is ignored. Registration
        // uses the activity field set in show.
        IntentFilter filter = new IntentFilter(
                "LOAD_NETIMAGE_FINISH");
        filter.addAction("LOAD_NETSTICKER_FINISH");
        netReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("LOAD_NETIMAGE_FINISH") ) {
                    try {
                        getFragmentManager().popBackStack();
                    }catch (Exception eee){}
                }else if(action.equals("LOAD_NETSTICKER_FINISH") ){
                    try {
                        getFragmentManager().popBackStack();
                    }catch (Exception eee){}
                }
            }
        };
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this process, such
        // as those from openResult, reach it.
        LocalBroadcastManager.getInstance(activity).registerReceiver(
                netReceiver, filter);
    }
    public interface ImageSearchListener {

    }
    /**
     * Has one view type, 0, and every cell is a MyMakerSearchItemView bound to an entry of the
     * fragment's items list.
     */
    class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int viewType = 0;
        Context context;
        public SearchAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemViewType(int position) {
                return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


            SearchViewHolder holder = null;

                // Only type 0 builds a holder; getItemViewType always returns 0, so this case is
                // always taken.
                switch (viewType) {
                    case 0:
                        MyMakerSearchItemView itemView = MyMakerSearchItemView.create(this.context, "");
                        holder = new SearchViewHolder(itemView);
                        break;
                }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            if (holder instanceof SearchViewHolder) {
                SearchViewHolder searchHolder = (SearchViewHolder) holder;
                if (items == null || items.size() <= 0)
                    return;
                MyEmojiItem mEmoji = items.get(position);
                searchHolder.getItemView().setmEmoji(mEmoji);
                // Each bound cell is made square at a third of the screen width; for example, a
                // 1080 px wide screen gives 360 by 360. This requires the fragment's context to be
                // an Activity.
                DisplayMetrics dm = new DisplayMetrics();
                ((Activity) MakerImageSearchFragment.this.getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dm.widthPixels /3, dm.widthPixels /3);
                searchHolder.getItemView().setLayoutParams(params);

            }

        }
        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);
            if (holder instanceof SearchViewHolder) {
                SearchViewHolder searchHolder = (SearchViewHolder) holder;
                if (searchHolder.getItemView() != null) {
                }
                // Clears the emoji from a recycled cell so it no longer holds its old item.
                searchHolder.getItemView().setmEmoji(null);
            }
        }
        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }
    }
    /**
     * Keeps the typed item view in its own field, which hides the ViewHolder field of the same
     * name.
     */
    class SearchViewHolder extends RecyclerView.ViewHolder{

        public MyMakerSearchItemView getItemView() {
            return itemView;
        }

        MyMakerSearchItemView itemView;
        public SearchViewHolder(MyMakerSearchItemView item) {
            super(item);
            this.itemView = item;
            if(this.itemView!=null) {
            }
        }
    }
}

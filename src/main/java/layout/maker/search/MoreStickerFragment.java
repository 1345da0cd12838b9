/*
 * Shows a picker with a horizontal row of category tabs above a four-column staggered grid of
 * stickers, filled 50 at a time through DataLayer. onCreateView finds the views and loads the
 * categories. It then calls setupLists, which loads the first page under a fixed default tag and
 * wires the tabs, the scroll-to-end paging and the item clicks. Choosing a tab resets page to 0
 * and replaces the grid with that category's first page, while scrolling appends the next page
 * through loadPage or loadPageByCategory. The stickers, page, pendingPage and pendingRequest
 * fields carry this paging state between those calls. Tapping a sticker sends a local
 * "LOAD_NETSTICKER_FINISH" broadcast, and this fragment's own receiver answers it by popping the
 * back stack.
 */
package layout.maker.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sellelix.snapemoji.OnRcvScrollListener;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.data.MyEmojiItem;
import com.sellelix.snapemoji.data.MyStickerItem;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import layout.maker.MyEmojiEditorActivity;
import layout.maker.MyStickerRecyclerView;
import layout.maker.StickerAdapter;
import layout.maker.sticker.StickerTextCallback;
import layout.maker.sticker.StickerTabAdapter;

public class MoreStickerFragment extends Fragment {
    /**
     * The list the grid shows; set to null while a first page is loading, replaced by that page's
     * result, and grown in place by later pages.
     */
    private List<MyStickerItem> stickers;
    private StickerAdapter stickerAdapter;
    private RecyclerView titleRecycler;
    private MyStickerRecyclerView stickerRecycler;
    private StickerTabAdapter titleAdapter;
    /**
     * Counts category fetch failures in a row; a successful fetch resets it to 0.
     */
    int failCount = 0;

    /**
     * Empty interface; onAttach keeps the attaching context as host only when it implements this.
     */
    public interface Host{

    }
    private Host host;

    public MoreStickerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The receiver is registered in onCreateView; nulling it after unregistering makes a
        // second call skip this block.
        if (finishReceiver != null) {
            LocalBroadcastManager.getInstance(MyEmojiEditorActivity.getInstance()).unregisterReceiver(finishReceiver);
            finishReceiver = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_more_sticker, container, false);
        MyEmojiEditorActivity.getInstance().setEditorHidden(false);

        v.setBackgroundColor(Color.TRANSPARENT);
        v.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        titleRecycler = (RecyclerView) v.findViewById(R.id.sticker_title);
        titleRecycler.setHasFixedSize(true);

        stickerRecycler = (MyStickerRecyclerView)v.findViewById(R.id.sticker_item);
        // Runs before setupLists, so on a first view the cached categories go into the list before
        // the tab adapter that displays them is built.
        loadCategories();
        // Kept in a field so the tab callback can hand the same inflater to loadStickersByCategory
        // later.
        this.inflater = LayoutInflater.from(MyEmojiEditorActivity.getInstance());
        setupLists(this.inflater);

        TextView displayScreen = (TextView)v.findViewById(R.id.display_screen);
        displayScreen.setBackgroundColor(Color.TRANSPARENT);

        displayScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping this area closes the picker the same way a sticker pick does.
                getFragmentManager().popBackStack();

            }
        });
        // Registered last, so the picker closes itself once any sticker pick is broadcast.
        registerFinishReceiver();
        return v;
    }


    /**
     * Index of the last page loaded into the grid; loadMore asks for page + 1.
     */
    int page = 0;
    private List<String> categories = new ArrayList<String>();
    /**
     * Null or empty means the default tag listing is shown; any other value is the selected tab.
     */
    String category = null;
    /**
     * The page index of the append in flight, or -1 when none is running; loadPage and
     * loadPageByCategory use it to drop repeat scroll requests.
     */
    int pendingPage = -1;
    /**
     * Handle returned by DataLayer for the current append, kept so a newer request can cancel it.
     */
    Object pendingRequest;
    LayoutInflater inflater;
    List<MyEmojiItem> emojiItems = new ArrayList<>();
    /**
     * Loads the first page of the default tag and replaces the grid contents; its request handle
     * is not stored, so it cannot be canceled here.
     */
    private void loadStickers(final LayoutInflater inflater){
        stickers = null;
        // Passes true in the argument slot that loadPage fills with its fromCache flag.
        DataLayer.getInstance().loadNewStickers(page, pageSize(),"暴走",true,new DataLayer.LoadCallback(){
            @Override
            public void onFinish(Object o, int id) {
                List<MyStickerItem> stickerList = (List<MyStickerItem>)o;
                handleResult(stickerList, id);
            }

            @Override
            public void onFailed(HttpManage.eTYNetworkStatus etyNetworkStatus, Exception ex, int id) {
                // The callbacks are asserted to run on the main thread; a UserCancel status, as
                // after cancelTask, shows no toast.
                Assert.assertTrue(ThreadUtils.isMainThread());
                if (etyNetworkStatus != HttpManage.eTYNetworkStatus.UserCancel){
                    String msg = DataLayer.getInstance().getStatusMessage(etyNetworkStatus);
                    if (ex != null )
                        msg += "\n" + ex.getLocalizedMessage();
                    Toast.makeText(MyEmojiEditorActivity.getInstance(), msg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onProgress(String key, long progress, long total, int id) {

            }

            // Replaces the whole list instead of appending, and builds the adapter here only if
            // setupLists has not already done so.
            public void handleResult(List<MyStickerItem> stickerList, int id) {
                Assert.assertTrue(ThreadUtils.isMainThread());
                stickers = stickerList;
                if (stickerAdapter == null){
                    stickerRecycler.setBackgroundColor(Color.TRANSPARENT);
                    stickerAdapter = new StickerAdapter(inflater, stickers);
                    stickerRecycler.setAdapter(stickerAdapter);

                }
                stickerAdapter.setStickers(stickers);
                stickerAdapter.notifyDataSetChanged();

            }

        });
    }
    /**
     * Cancels any append in flight and clears pendingPage first, so the switch to a new category
     * is not blocked by the guard in the paging methods.
     */
    private void loadStickersByCategory(final LayoutInflater inflater,String category){
        // Until the result arrives, item clicks are ignored and appends skip the list, since both
        // check stickers for null.
        stickers = null;
        if (pendingRequest != null){
            DataLayer.getInstance().cancelTask(pendingRequest);
            pendingRequest = null;
        }
        pendingPage = -1;
        DataLayer.getInstance().loadHotStickers(page, pageSize(),true,category,new DataLayer.LoadCallback(){

            @Override
            public void onFinish(Object o, int id) {

                List<MyStickerItem> stickerList = (List<MyStickerItem>)o;
                handleResult(stickerList, id);
            }

            public void handleResult(List<MyStickerItem> stickerList, int id) {
                Assert.assertTrue(ThreadUtils.isMainThread());
                stickers = stickerList;
                if (stickerAdapter == null){
                    stickerRecycler.setBackgroundColor(Color.TRANSPARENT);
                    stickerAdapter = new StickerAdapter(inflater, stickerList);
                    stickerRecycler.setAdapter(stickerAdapter);

                }
                stickerAdapter.setStickers(stickers);
                stickerAdapter.notifyDataSetChanged();

            }


            public void onFailed(HttpManage.eTYNetworkStatus etyNetworkStatus, Exception ex, int id) {
                Assert.assertTrue(ThreadUtils.isMainThread());
                if (etyNetworkStatus != HttpManage.eTYNetworkStatus.UserCancel){
                    String msg = DataLayer.getInstance().getStatusMessage(etyNetworkStatus);
                    if (ex != null )
                        msg += "\n" + ex.getLocalizedMessage();
                    Toast.makeText(MyEmojiEditorActivity.getInstance(), msg, Toast.LENGTH_SHORT).show();
                }
            }
            public void onProgress(String key, long progress, long total, int id) {

            }
        });
    }
    /**
     * A request for a page other than 0 is dropped while another append is pending; for example,
     * with pendingPage 2, a scroll asking for page 3 returns at once. A page-0 request always goes
     * ahead and cancels the pending one.
     */
    private void loadPage(final int page,boolean fromCache){
        if (pendingPage != -1 && page != 0){
            return;
        }else {
            if (pendingRequest != null) {
                DataLayer.getInstance().cancelTask(pendingRequest);
            }
            pendingPage = page;
            pendingRequest = DataLayer.getInstance().loadNewStickers(page, pageSize(), "暴走", fromCache, new DataLayer.LoadCallback() {

                @Override
                public void onFinish(Object o, int id) {

                    List<MyStickerItem> stickerList = (List<MyStickerItem>) o;
                    handleResult(stickerList, id);
                }

                public void handleResult(List<MyStickerItem> stickerList, int id) {
                    pendingRequest = null;
                    // Appends only when a first page is already in place and the result is not
                    // empty; an empty result leaves page unchanged, so the next scroll asks for
                    // the same page again.
                    if (stickers != null && stickerList.size() > 0) {
                        // With 50 stickers shown and 50 fetched, insert is 50 and the adapter is
                        // told of positions 50 to 99.
                        int insert = stickers.size();
                        stickers.addAll(stickerList);
                        for (int i = 0; i < stickerList.size(); i++) {
                            // One insert notice per new item lets the grid animate the added cells
                            // instead of rebuilding every cell.
                            stickerAdapter.notifyItemInserted(insert + i);
                        }

                        // Advances page only after a successful append, so a failed load is
                        // retried at the same index.
                        MoreStickerFragment.this.page = page;
                        stickerAdapter.setStickers(stickers);
                    }
                    pendingPage = -1;
                }


                public void onFailed(HttpManage.eTYNetworkStatus etyNetworkStatus, Exception ex, int id) {
                    // Clearing the pending state on failure lets the next scroll retry the same
                    // page.
                    pendingPage = -1;
                    pendingRequest = null;
                    if (etyNetworkStatus != HttpManage.eTYNetworkStatus.UserCancel) {
                        String msg = DataLayer.getInstance().getStatusMessage(etyNetworkStatus);
                        if (ex != null)
                            msg += "\n" + ex.getLocalizedMessage();
                        Toast.makeText(MyEmojiEditorActivity.getInstance(), msg, Toast.LENGTH_SHORT).show();
                    }
                }

                public void onProgress(String key, long progress, long total, int id) {

                }
            });
        }
    }

    /**
     * Same guard and append logic as loadPage, but fetches hot stickers for the given category.
     */
    private void loadPageByCategory(final int page,boolean fromCache,String category){

        if (pendingPage != -1 && page != 0){
            return;
        }
        else{
            if (pendingRequest != null){
                DataLayer.getInstance().cancelTask(pendingRequest);
            }
            pendingPage = page;
            pendingRequest = DataLayer.getInstance().loadHotStickers(page, pageSize(),fromCache, category,new DataLayer.LoadCallback(){

                @Override
                public void onFinish(Object o, int id) {

                    List<MyStickerItem> stickerList = (List<MyStickerItem>)o;
                    handleResult(stickerList, id);
                }

                public void handleResult(List<MyStickerItem> stickerList, int id) {
                    pendingRequest = null;
                    if (stickers != null && stickerList.size() > 0){
                        // With 100 stickers shown and 50 fetched, positions 100 to 149 are
                        // reported as inserted.
                        int insert = stickers.size();
                        stickers.addAll(stickerList);
                        for (int i = 0; i < stickerList.size(); i++) {
                            stickerAdapter.notifyItemInserted(insert+i);
                        }
                        MoreStickerFragment.this.page = page;
                        stickerAdapter.setStickers(stickers);
                    }
                    pendingPage = -1;
                }


                public void onFailed(HttpManage.eTYNetworkStatus etyNetworkStatus, Exception ex, int id) {
                    pendingPage = -1;
                    pendingRequest = null;
                    if (etyNetworkStatus != HttpManage.eTYNetworkStatus.UserCancel){
                        String msg = DataLayer.getInstance().getStatusMessage(etyNetworkStatus);
                        if (ex != null )
                            msg += "\n" + ex.getLocalizedMessage();
                        Toast.makeText(MyEmojiEditorActivity.getInstance(), msg, Toast.LENGTH_SHORT).show();
                    }
                }
                public void onProgress(String key, long progress, long total, int id) {

                }
            });

        }
    }

    /**
     * Fills the tab list from the cache only when it is empty; otherwise the current list is kept
     * and the tabs are refreshed. A fetch then always follows to bring the list up to date.
     */
    private void loadCategories(){
        if(categories.size() < 1){
            List<String> cachedCategories = DataLayer.getInstance().getStickerCategories();
            if (cachedCategories != null) {
                categories.clear();
                categories.addAll(cachedCategories);
            }
        }
        else {
            titleAdapter.notifyDataSetChanged();
        }
        DataLayer.getInstance().fetchStickerCategories(new DataLayer.LoadCallback() {
            @Override
            public void onFinish(Object o, int id) {
                handleCategories((List<String>)o, id);
            }

            public void handleCategories(List<String> categories, int id){
                failCount = 0;
                // A null or empty result keeps the current tabs, such as those from the cache.
                if (categories == null || categories.size() < 1)
                    return;

                // Replace the current list only when the fetched categories differ
                boolean changed = false;
                // The list is kept only when the fetched list is exactly one entry shorter, every
                // fetched entry is already present, and every current entry after index 0 is
                // fetched. For example, current [A, B, C] with fetched [B, C] is kept, while
                // fetched [A, B, C] or [B, D] replaces it.
                if (categories.size() == MoreStickerFragment.this.categories.size()-1) {
                    changed = false;
                    for (String category : categories) {
                        if (MoreStickerFragment.this.categories.indexOf(category) < 0) {
                            changed = true;
                            break;
                        }
                    }
                    for (int i = 1; i < MoreStickerFragment.this.categories.size(); i++) {
                        String category = MoreStickerFragment.this.categories.get(i);
                        if (categories.indexOf(category) < 0) {
                            changed = true;
                            break;
                        }
                    }
                } else {
                    changed = true;
                }
                if (changed) {
                    MoreStickerFragment.this.categories.clear();
                    MoreStickerFragment.this.categories.addAll(categories);
                    titleAdapter.notifyDataSetChanged();
                }


            }

            // A failed fetch only counts the failure; the cached tabs stay as they are.
            public void onFailed(HttpManage.eTYNetworkStatus etyNetworkStatus, Exception e, int id){failCount++;}
            public void onProgress(String key, long progress, long total, int id){}
        });
    }
    /**
     * Page size for every sticker request made here.
     */
    public static int pageSize() {
        return 50;
    }

    private void setupLists(final LayoutInflater inflater) {

        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL);
        stickerRecycler.setLayoutManager(layoutManager);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        titleRecycler.setLayoutManager(linearLayoutManager);

        // An adapter that survives from an earlier view is reused, so it keeps its list until the
        // reload below replaces it.
        if (stickerAdapter == null){
            stickerAdapter = new StickerAdapter(inflater, stickers);
        }
        stickerRecycler.setBackgroundColor(Color.TRANSPARENT);
        stickerRecycler.setAdapter(stickerAdapter);
        this.inflater =inflater;
        // Each scroll to the end asks for the page after page, from the default listing or the
        // selected category.
        setScrollListener(new OnRcvScrollListener.OnLoadMoreListener() {

            @Override
            public void loadMore() {
                if (TextUtils.isEmpty(category)){
                    loadPage(page + 1, false);

                }
                else {
                    loadPageByCategory(page + 1, false, category);
                }
            }
        });



        // Every new view starts on the default listing at page 0, whatever tab was chosen before.
        category = null;
        page = 0;
        titleAdapter = new StickerTabAdapter(getContext(),categories,category);
        titleAdapter.setSelectedTag("暴走");
        // Loads the default tag's first page, matching the tab marked as selected above.
        loadStickers(inflater);
        titleRecycler.setAdapter(titleAdapter);
        if (titleAdapter != null){
            titleAdapter.setTagListener(new StickerTextCallback() {
                @Override
                public void onSubmit(String category) {
                    // The tab's category is stored first, so later scroll loads page through it as
                    // well.
                    MoreStickerFragment.this.category = category;
                    titleAdapter.setSelectedTag(MoreStickerFragment.this.category);
                    // Page restarts at 0 because the new category's list replaces the old one.
                    page = 0;
                    loadStickersByCategory(MoreStickerFragment.this.inflater,category);

                }

            });
        }
        stickerAdapter.setClickListener(new StickerAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // Skips clicks while the list is being reloaded or when the position is negative.
                if(stickers != null && position >= 0 && view != null){
                    MyStickerItem sticker = stickers.get(position);
                    DataLayer.getInstance().addStickerToUsed(sticker, "");
                    // This fragment's finish receiver listens for this action and closes the
                    // picker.
                    Intent intent = new Intent("LOAD_NETSTICKER_FINISH");
                    intent.putExtra("url",sticker.imageUrl);
                    LocalBroadcastManager.getInstance(MyEmojiEditorActivity.getInstance()).sendBroadcast(intent);
                }

            }
        });

    }

    /**
     * Adds a new listener on each call without removing earlier ones.
     */
    public void setScrollListener(OnRcvScrollListener.OnLoadMoreListener listener){
        OnRcvScrollListener rcvScrollListener = new OnRcvScrollListener();
        rcvScrollListener.setOnLoadMoreListener((OnRcvScrollListener.OnLoadMoreListener)listener);
        stickerRecycler.addOnScrollListener(rcvScrollListener);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Contexts that don't implement Host leave host null.
        if (context instanceof Host){
            host = (Host) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }
    BroadcastReceiver finishReceiver;
    /**
     * Each call builds and registers a new receiver and overwrites the field, and onDestroyView
     * unregisters only the receiver held there.
     */
    void registerFinishReceiver(){
        IntentFilter filter = new IntentFilter("LOAD_NETSTICKER_FINISH");
        finishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("LOAD_NETSTICKER_FINISH")) {
                    try{
                        // Any exception from popping the back stack is caught and ignored, so a
                        // late broadcast does not crash the app.
                        getFragmentManager().popBackStack();
                    }catch (Exception e){
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(MyEmojiEditorActivity.getInstance()).registerReceiver(finishReceiver,filter);
    }

}

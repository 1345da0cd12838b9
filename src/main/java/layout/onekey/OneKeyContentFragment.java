/*
 * Hosts the one-key emoji screen. It loads emoji templates for the keyword in contentId and shows
 * them in a staggered grid through the shared OnekeyAdapter. A row of buttons then sends or saves
 * the selected items. openWithContent stores the keyword and adds the single static instance;
 * onCreateView wires the views and sends the first template request, and the next-page button
 * advances pageIndex and reloads. A share or save tap calls prepareAndShare, which works on the IO
 * pool: it reuses files the adapter already generated or exports new GIFs, and collects their
 * paths in savedPaths. When savedPaths holds one path per editor view, dispatchShare builds an
 * intent from the action code, or a toast reports the save result.
 */
package layout.onekey;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.data.MyEmojiItem;
import com.sellelix.snapemoji.data.MyEmojiTemplateSearchItem;
import com.sellelix.snapemoji.data.MySize;
import com.sellelix.snapemoji.gifmaker.MyGifMaker;
import com.sellelix.snapemoji.mode.AppSettings;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.mode.Statistics;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.utils.DeviceUtils;
import com.sellelix.snapemoji.utils.FileUtils;
import com.sellelix.snapemoji.utils.HashUtils;
import com.sellelix.snapemoji.utils.ImageSaver;
import com.sellelix.snapemoji.utils.ThreadUtils;
import com.sellelix.snapemoji.utils.onekey.EditorClickListener;
import com.sellelix.snapemoji.utils.onekey.OnekeyAdapter;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import junit.framework.Assert;

import layout.MyProgressDialogFragment;
import layout.common.ButtonAdapter;
import layout.common.MyImageAboveTextButton;
import layout.maker.OnekeyEditorView;

import pl.droidsonroids.gif.GifImageView;

/**
 * 一键编辑器主界面
 * A simple {@link Fragment} subclass.
 *
 */
public class OneKeyContentFragment extends Fragment {

    /**
     * Created once when the class loads. getInstance and openWithContent both hand out this
     * object, so field values persist from one opening of the screen to the next.
     */
    private static OneKeyContentFragment sInstance = new OneKeyContentFragment();

    /**
     * Log tag used by every Log call in this class.
     */
    private final String tag = "OneKeyContentFragment";

    /**
     * 保存表情
     */
    private List<String> savedPaths = new ArrayList<String>();

    /**
     * Adapter for the horizontal share button row, built in setupShareList.
     */
    private ButtonAdapter shareAdapter;
    /**
     * 分享按钮绑定列表
     */
    ArrayList<ButtonAdapter.ItemData> shareItems = new ArrayList<ButtonAdapter.ItemData>();
    /**
     * 搜索结果
     */
    List<MyEmojiTemplateSearchItem> searchItems = new ArrayList<MyEmojiTemplateSearchItem>();
    /**
     * Assigned in onCreateView from OnekeyAdapter.getInstance().init; the template-load callbacks
     * call notifyDataSetChanged on it after handing the new list to the shared adapter.
     */
    private OnekeyAdapter editorAdapter;
    /**
     * 生成表情列表页
     */
    RecyclerView recyclerView;
    /**
     * 当前搜索条件页码
     */
    int pageIndex = 0;

    /**
     * Created in onCreateView only while it is still null, so one instance outlives recreated
     * views.
     */
    GifImageView gifView;
    /**
     * Arc progress view looked up from the inflated layout in onCreateView.
     */
    ArcProgress progressView;
    /**
     * 一键表情当前选中的view
     */
    OnekeyEditorView editorView;

    /**
     * Set to true when a batch starts and set to false when ImageSaver.saveImage throws. The
     * save-complete toast reads it.
     */
    boolean saveSucceeded = true;

    /**
     * 列表头部view
     */
    View recyclerHead;

    /**
     * Text view found by the id editTextDitance; its click handler only writes a log line.
     */
    TextView distanceText;

    /**
     * 编辑文本框
     */
    TextView editText;

    /**
     * Installed as the activity's support action bar in setupToolbar, with the up arrow enabled.
     */
    private Toolbar toolbar;

    /**
     * Horizontal list of share buttons filled by setupShareList; a click on the grid makes it
     * visible.
     */
    private RecyclerView shareRecycler;

    /**
     * Its click handler hides shareLayout and raises recyclerHead back to the front.
     */
    ImageView closeButton;
    /**
     * Requests the next page of templates; DebouncedClickListener drops clicks that come within
     * one second of the last accepted one.
     */
    TextView nextButton;
    /**
     * 关键字
     */
    String contentId;

    /**
     * Vertical staggered grid whose column count comes from getSpanCount when the view is created.
     */
    StaggeredGridLayoutManager layoutManager;
    boolean ready = true;

    /**
     * Context from the last onEditorChanged call. GIF export and ImageSaver both use it, so it is
     * null until an editor item has been clicked at least once.
     */
    Context context;

    /**
     * Dialog shown while a batch is gathered. It is created and dismissed on the main thread and
     * reset to null after dismissal, so later dismiss attempts are skipped.
     */
    MyProgressDialogFragment progressDialog;

    /**
     * Returns the static instance instead of a new fragment, so every caller shares the same
     * screen state.
     */
    public static OneKeyContentFragment getInstance(){
        return sInstance;
    }

    /**
     * Requests template page pageIndex for contentId. On success the list goes to OnekeyAdapter
     * and the grid is refreshed; on failure the page number is rolled back and a toast may be
     * shown.
     */
    private void loadEmojiTemplates(){

        // Cleared first, so searchItems stays null while the request is in flight and remains null
        // if it fails.
        searchItems = null;
        // The callback receives a queryId with every result; the handlers here accept it but never
        // compare it.
        DataLayer.getInstance().searchEmojiTemplateOnekeyByKeyword(contentId, pageIndex, new DataLayer.LoadCallback(){

            @Override
            public void onFinish(Object data, int queryId) {
                // Unchecked cast: the result of this DataLayer query is treated as a list of
                // template search items.
                List<MyEmojiTemplateSearchItem> searchResult = (List<MyEmojiTemplateSearchItem>)data;
                handleResult(searchResult, queryId);
            }

            @Override
            public void onProgress(String file, long progress, long total, int queryId) {
            }

            public void handleResult(final List<MyEmojiTemplateSearchItem> searchResult, int queryId){
                // The handler touches adapters, so the assertion demands delivery on the main
                // thread.
                Assert.assertTrue(ThreadUtils.isMainThread());
                searchItems = searchResult;

                // The new page replaces the shared adapter's emoji list, and notifying
                // editorAdapter redraws the grid with it.
                OnekeyAdapter.getInstance().setEmojis(searchItems);
                editorAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailed(HttpManage.eTYNetworkStatus eStatus, Exception e, int queryId) {
                searchItems = null;
                Assert.assertTrue(ThreadUtils.isMainThread());
                // Undoes the increment made by the next-page button, so a retry asks for the same
                // page again. Example: a click moves pageIndex from 2 to 3, and a failure returns
                // it to 2. The check keeps it from going below zero.
                if (pageIndex > 0) {
                    pageIndex--;
                }
                // A user-cancelled request shows nothing. Other failures show the status text,
                // with the exception's localized message on a second line when an exception is
                // present.
                if(eStatus != HttpManage.eTYNetworkStatus.UserCancel) {
                    String msg = DataLayer.getInstance().getStatusMessage(eStatus);
                    if(e != null) {
                        msg += "\n";
                        msg += e.getLocalizedMessage();
                    }
                    Toast.makeText(MainActivity.getInstance(), msg, Toast.LENGTH_SHORT).show();
                }
            }

        });
    }
    /**
     * 点击搜索下一页
     */
    final void loadNextBatch(){

        // Same request and handlers as loadEmojiTemplates, except searchItems is not cleared
        // first. The previous page's list stays until a result replaces it or a failure nulls it.
        // The caller has already incremented pageIndex before this runs.
        DataLayer.getInstance().searchEmojiTemplateOnekeyByKeyword(contentId, pageIndex, new DataLayer.LoadCallback(){

            @Override
            public void onFinish(Object data, int queryId) {
                List<MyEmojiTemplateSearchItem> searchResult = (List<MyEmojiTemplateSearchItem>)data;
                handleResult(searchResult, queryId);
            }

            @Override
            public void onProgress(String file, long progress, long total, int queryId) {
            }

            public void handleResult(final List<MyEmojiTemplateSearchItem> searchResult, int queryId){
                Assert.assertTrue(ThreadUtils.isMainThread());
                searchItems = searchResult;

                OnekeyAdapter.getInstance().setEmojis(searchItems);
                editorAdapter.notifyDataSetChanged();

            }

            @Override
            public void onFailed(HttpManage.eTYNetworkStatus eStatus, Exception e, int queryId) {
                searchItems = null;
                Assert.assertTrue(ThreadUtils.isMainThread());
                // As in loadEmojiTemplates, the failed page is stepped back so pageIndex again
                // names the last page shown.
                if (pageIndex > 0) {
                    pageIndex--;
                }

                if(eStatus != HttpManage.eTYNetworkStatus.UserCancel) {
                    String msg = DataLayer.getInstance().getStatusMessage(eStatus);
                    if(e != null) {
                        msg += "\n";
                        msg += e.getLocalizedMessage();
                    }
                    Toast.makeText(MainActivity.getInstance(), msg, Toast.LENGTH_SHORT).show();
                }
            }

        });
    }
    /**
     * The framework uses this no-argument constructor when it restores fragments; the app itself
     * reuses sInstance.
     */
    public OneKeyContentFragment() {
        // Required empty public constructor
    }


    /**
     * Inflates the layout and wires the views. It then sends the first template request, sets up
     * the toolbar, next button and share row, and finally attaches the shared adapter to the grid
     * with its listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_diy_onekey_content, container, false);

        // Reset on every view creation because the singleton's fields keep their old values;
        // reopening therefore starts from the first page.
        pageIndex = 0;

        recyclerHead = view.findViewById(R.id.onekey_recycler_head_id);
        // Raised above its siblings and given a click listener that only logs, so taps on it are
        // consumed rather than reaching views underneath.
        recyclerHead.bringToFront();
        recyclerHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(tag, "do nothing");
            }
        });
        // Only created when absent, so a recreated view keeps the earlier GifImageView.
        if(null == gifView) {
            gifView = new GifImageView(this.getContext());
        }
        gifView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.e(tag, "showView");
            }
        });


        //top分享所在的view
        shareRecycler = (RecyclerView) view.findViewById(R.id.shareView);
        recyclerView = (RecyclerView) view.findViewById(R.id.onekey_recycler_id);
        // A click on the grid itself reveals the share row and its close button.
        recyclerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareRecycler.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.VISIBLE);
            }
        });

        closeButton = (ImageView) view.findViewById(R.id.onekey_close_bnt);

        distanceText = (TextView) view.findViewById(R.id.editTextDitance);
        distanceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(tag, "editTextDitance clicked:");
            }
        });
        editText = (TextView) view.findViewById(R.id.editText);
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(tag, "editText:");
            }
        });
        // Raised above overlapping siblings so the text view stays visible over the grid.
        editText.bringToFront();

        // shareLayout is declared further down the class. onEditorChanged shows it, and
        // closeButton hides it.
        shareLayout = view.findViewById(R.id.hide_shareLayout);

        //关闭第三方分享所在的view
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the share panel and raising recyclerHead restores the stacking order set
                // at the start of onCreateView.
                shareLayout.setVisibility(View.GONE);
                recyclerHead.bringToFront();
            }
        });

        //加载进度条所在的view
        progressView = (ArcProgress) view.findViewById(R.id.send_arc_progress_id);

        // Example: a screen 1080 pixels wide gives 1080 / 170 = 6 columns.
        layoutManager = new StaggeredGridLayoutManager(getSpanCount(), StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        int spacing;
        // Grids of three or more columns use 20 for spacing; a two-column grid uses 40.
        if (getSpanCount() > 2) {
            spacing = 20;
        } else {
            spacing = 40;
        }
        // includeEdge true adds outer margins on the left and right, above the first row and below
        // every item.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(getSpanCount(), spacing, true));
        recyclerView.smoothScrollToPosition(0);
        // The bottom bar of MainActivity is hidden while this screen is shown.
        MainActivity.getInstance().setBottomBarVisible(false);

        // Requests page 0, since pageIndex was just reset, for the keyword stored by
        // openWithContent.
        loadEmojiTemplates();
        setupToolbar(view);
        setupNextButton(view);
        view.bringToFront();
        setupShareList();

        // init prepares the shared adapter for this context and keyword. Editor clicks are
        // forwarded to onEditorChanged, which opens the share panel.
        editorAdapter = OnekeyAdapter.getInstance().init(getContext(), contentId);
        editorAdapter.setItemSelectListener(new OnekeyAdapter.ItemSelectListener() {
        });
        editorAdapter.setClickListener(new EditorClickListener() {
            @Override
            public void onEditorClick(Context context, OnekeyEditorView editorView) {
                onEditorChanged(context, editorView);

            }
        });

        // The scroll listener only logs the scroll state and the deltas.
        RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener(){

            @Override
            public void onScrollStateChanged(RecyclerView v, int newState) {
                super.onScrollStateChanged(v, newState);
                Log.i(tag, "-----------onScrollStateChanged-----------");
                Log.i(tag, "newState: " + newState);
            }

            @Override
            public void onScrolled(RecyclerView v, int dx, int dy) {
                super.onScrolled(v, dx, dy);
                Log.i(tag, "-----------onScrolled-----------");
                Log.i(tag, "dx: " + dx);
                Log.i(tag, "dy: " + dy);
            }

        };

        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.setAdapter(editorAdapter);
        recyclerView.bringToFront();

        // Hides any soft keyboard left open by the previous screen.
        hideKeyboard(view);

        return view;
    }

    /**
     * Hides the soft keyboard for the window of the given view, but only when the input method
     * manager reports it is active.
     */
    private void hideKeyboard(View currentFocusView){
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(getContext().INPUT_METHOD_SERVICE);
        if(imm.isActive()){
            imm.hideSoftInputFromWindow(currentFocusView.getApplicationWindowToken(), 0);
        }
    }

    /**
     * Shows the share panel and stores the click context for later exports. It then flips the
     * clicked editor's selection and empties savedPaths so the next send starts a new batch. A
     * null editorView changes nothing.
     */
    public void onEditorChanged(Context mContext, OnekeyEditorView editorView){

        if(editorView != null){
            shareLayout.setVisibility(View.VISIBLE);
            shareLayout.bringToFront();

            context = mContext;
            this.editorView = new OnekeyEditorView(mContext);

            this.editorView = editorView;

            // Toggles selection: a selected view becomes unselected and an unselected one becomes
            // selected.
            if(this.editorView.hasSelection()) {
                this.editorView.setHasSelected(false);
            }

            else {
                this.editorView.setHasSelected(true);
            }

            savedPaths.clear();
        }
    }

    /**
     * 在后台准备选中的表情,然后执行分享或保存
     */
    private void prepareAndShare(final int action, final String packageName, final String mode){

        // All gathering runs on the IO pool. action picks the target in dispatchShare (0 for
        // saving, 1 to 5 for the share builders), packageName names the target app, and mode is
        // for_Share, for_Save or for_Fav.
        try {
            ThreadUtils.getIoPool().execute(new Runnable() {
                @Override
                public void run() {

                    // At least one editor view must exist in the adapter; otherwise a toast posted
                    // to the main thread asks the user to pick items to send first.
                    if (editorAdapter.getEditorViews() != null && editorAdapter.getEditorViews().size() >= 1) {
                        // savedPaths must be empty before processGifsThenAction runs, or that
                        // method does nothing.
                        if(savedPaths == null) {
                            savedPaths = new ArrayList<String>();
                        } else {
                            savedPaths.clear();
                        }

                        saveSucceeded = true;
                        processGifsThenAction(action, packageName, mode);
                    } else {
                        ThreadUtils.runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.getInstance(), "获取文件失败,请先选择要发送的资源", Toast.LENGTH_SHORT).show();

                            }
                        });

                    }
                }
            });
        } catch (Exception ex) {
            // Only exceptions thrown while submitting the task reach this catch; exceptions inside
            // run() are not caught here.
            Log.e(tag, "GifDrawable exception.");
        }
    }

    /**
     * 生成完毕后执行相关的分享和保存动作
     */
    private void processGifsThenAction(final int action, final String packageName, final String mode){
        // Runs only when savedPaths is empty, which prepareAndShare ensures just before the call.
        if (savedPaths.size() == 0) {

            List<OnekeyEditorView> editorViews = editorAdapter.getEditorViews();

            // The progress dialog appears for every mode except for_Fav. It is posted to the main
            // thread while this loop keeps running on the IO thread.
            if (!mode.equals("for_Fav")) {
                ThreadUtils.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog = new MyProgressDialogFragment();
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        progressDialog.show(fm, "rebuilt Gif");
                    }
                });

            }

            // Each editor view either reuses a file already generated for the same template and
            // keyword, or triggers a new GIF export. Each path goes into savedPaths, and the
            // addition that makes its size equal total finishes the batch. Example: with 3 views,
            // 2 cached and 1 exported, the export callback adds the third path and starts the
            // share or save.
            for(final OnekeyEditorView editorItem : editorViews) {

                // total is the number of editor views, so the batch finishes when one path per
                // view has been collected.
                final int total = editorViews.size();
                boolean found = false;
                String resId = null;

                try {
                    // The cache key hashes the template's resId joined with contentId, so the same
                    // template under another keyword is generated again.
                    resId = HashUtils.hashString(editorItem.emoji.resId + contentId);
                } catch(NoSuchAlgorithmException ex) {
                    ex.printStackTrace();
                }

                if(null == editorItem) {
                    continue;
                }

                // Generated items are files from earlier exports, which the export callback below
                // registers through addGeneratedItem.
                List<OneKeyResource> resources = editorAdapter.getGeneratedItems();
                for(final OneKeyResource resource : resources) {
                    // A matching cached resource adds its label, which is a file path, to
                    // savedPaths. When hashing failed, resId is null and nothing matches.
                    if(resId != null && resource.resId.equals(resId)) {

                    savedPaths.add(resource.label);

                    // In save mode each file is also passed to ImageSaver with the extension taken
                    // from its path; an exception marks the batch as failed.
                    if(mode.equals("for_Save")) {
                        try {
                            ImageSaver.saveImage(FileUtils.getFileExtension(resource.label), resource.label, context, null);
                        } catch(Exception ex) {
                            saveSucceeded = false;
                        }
                    }

                    // Completion: the dialog is dismissed on the main thread. For sharing, the
                    // intent is then built on this thread; for saving, a toast reports whether
                    // every save succeeded.
                    if(savedPaths.size() == total) {
                        // finish all work
                        ThreadUtils.runOnMain(new Runnable() {
                            @Override
                            public void run() {

                                if(progressDialog != null) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }
                            }
                        });

                        if(mode.equals("for_Share")) {
                            dispatchShare(action, packageName);
                        } else if(mode.equals("for_Save")){
                            ThreadUtils.runOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    if(saveSucceeded) {
                                        Toast.makeText(MainActivity.getInstance(), "保存成功", Toast.LENGTH_SHORT).show();
                                    }
                                    else {
                                        Toast.makeText(MainActivity.getInstance(), "保存失败", Toast.LENGTH_SHORT).show();
                                    }

                                }
                            });
                        }
                        // Cleared only after dispatchShare has copied the paths into its intent.
                        savedPaths.clear();
                    }

                    found = true;
                }

                }

                // With no cached file, a GIF is exported asynchronously. The listener receives the
                // output path and applies the same record, save and completion steps as the cached
                // branch.
                if(!found) {

                    editorItem.exportGif(context, new MyGifMaker.GifListener(){

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onProgress(float percentage) {
                            return;
                        }

                        @Override
                        public void onFinished(boolean success, String filePath, MyGifMaker.eGeneratePictureType generatePictureType, MySize imageSize) {
                            if(success){
                                savedPaths.add(filePath);
                                if (mode.equals("for_Save")) {
                                    try {
                                        ImageSaver.saveImage(FileUtils.getFileExtension(filePath), filePath, context, null);
                                    } catch (Exception ex) {
                                        saveSucceeded = false;
                                    }
                                }
                                if(savedPaths.size() == total) {
                                    // finish all work
                                    ThreadUtils.runOnMain(new Runnable() {
                                        @Override
                                        public void run() {

                                            if(progressDialog != null) {
                                                progressDialog.dismiss();
                                                progressDialog = null;
                                            }
                                        }
                                    });

                                    if(mode.equals("for_Share")) {
                                        dispatchShare(action, packageName);
                                    } else if(mode.equals("for_Save")){
                                        ThreadUtils.runOnMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(saveSucceeded) {
                                                    Toast.makeText(MainActivity.getInstance(), "保存成功", Toast.LENGTH_SHORT).show();
                                                }
                                                else {
                                                    Toast.makeText(MainActivity.getInstance(), "保存失败", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }
                                    savedPaths.clear();
                                }

                            } else {
                                // A failed export dismisses the dialog and returns before caching
                                // anything. savedPaths then never reaches total for this batch, so
                                // no share or save follows.
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }
                                return;
                            }

                            // A successful export is registered with the shared adapter under the
                            // same hashed key, so a later batch with this template and keyword
                            // reuses the file instead of exporting again.
                            OneKeyResource resource = new OneKeyResource();
                            try {
                                resource.resId = HashUtils.hashString(editorItem.emoji.resId + contentId);
                                resource.label = filePath;
                                resource.size = imageSize;
                            } catch(NoSuchAlgorithmException ex) {
                                ex.printStackTrace();
                            }

                            if(resource != null) {
                                OnekeyAdapter.getInstance().addGeneratedItem(resource);
                            }
                        }
                    });
                }
            }

            ThreadUtils.runOnMain(new Runnable() {
                @Override
                public void run() {
                }
            });


        }

    }

    /**
     * 分享
     */
    private void dispatchShare(int action, String packageName){

        // Maps action codes to intent builders. 1 opens a chooser limited to the package; 2, 3 and
        // 5 target fixed activity components; 4 sends SEND_MULTIPLE to the package. Any other
        // code, including 0 from a save, does nothing, and an empty savedPaths shows a toast
        // instead.
        if(savedPaths != null && savedPaths.size() > 0) {

            if(action == 1) {
                shareToPackageChooser(packageName);
            }
            else if(action == 2) {
                openQzonePublish(packageName);
            }
            else if(action == 3) {
                openWeChatShareUi(packageName);
            }

            else if(action == 4) {
                shareToPackage(packageName);
            }

            else if(action == 5) {
                openWeChatTimeline(packageName);
            }

        } else {

            ThreadUtils.runOnMain(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.getInstance(), "请选中要发送的文件", Toast.LENGTH_SHORT).show();

                }
            });

        }
    }

    /**
     * 清空选中
     */
    final void clearEditorItems(){
        // Empties the adapter's selected-emoji list and its editor view list. This runs before
        // another page loads and on detach, so old selections cannot be sent later.
        List<OnekeyEditorView> editorViews = editorAdapter.getEditorViews();
        if(null != editorViews && editorViews.size() > 0) {
            editorAdapter.getSelectedEmojis().clear();
            editorAdapter.getEditorViews().clear();
        }
    }

    /**
     * 用关键字打开一键生成界面
     */
    public void openWithContent(String content){
        // Does nothing without a running activity or with an empty keyword.
        MainActivity activity = MainActivity.getInstance();
        if(activity == null || TextUtils.isEmpty(content)) {
            return;
        }

        FragmentManager manager = activity.getSupportFragmentManager();
        // Pending transactions are flushed first so isAdded reflects any add already committed; a
        // quick second call then returns instead of adding the fragment twice.
        manager.executePendingTransactions();
        if (sInstance.isAdded()) {
            return;
        }

        this.contentId = content;

        // The current time in milliseconds gives each opening a distinct fragment tag and
        // back-stack name.
        String backId = "onekeycontent_id" + System.currentTimeMillis();
        manager.beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .add(R.id.fragment_container, sInstance, backId)
                .addToBackStack(backId)
                .commit();
    }

    /**
     * Puts the localized title into the custom title view and leaves the toolbar's own title
     * empty, so only one title shows.
     */
    private void setupToolbar(View view){
        String subTitle = getContext().getResources().getString(R.string.onekeydiy_title);

        toolbar = (Toolbar) view.findViewById(R.id.onekey_content_toolbar);
        TextView toolbarTitle = (TextView) view.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(subTitle);
        toolbar.setTitle("");

        toolbar.setSubtitleTextColor(Color.BLACK);
        toolbar.bringToFront();
        // Makes this toolbar the activity's action bar with the up arrow shown; setHasOptionsMenu
        // lets the fragment take part in the options menu.
        MainActivity.getInstance().setSupportActionBar(toolbar);
        MainActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        setHasOptionsMenu(true);
    }

    private void setupNextButton(View view){
        nextButton = (TextView)view.findViewById(R.id.search_next_id);
        nextButton.setOnClickListener(new DebouncedClickListener(){
            @Override
            public void onViewClick(View v){

                Statistics.getInstance().reportActionCount("点击换一批", "一键生成页面");

                // pageIndex must advance before the request reads it, and a failed request steps
                // it back. Selections are cleared and the grid scrolled to the top at once,
                // without waiting for the result.
                pageIndex++;
                loadNextBatch();
                clearEditorItems();
                recyclerView.scrollToPosition(0);
            }
        });

        nextButton.bringToFront();


    }

    /**
     * 根据屏幕宽度计算列数,至少2列
     */
    public static int getSpanCount(){
        // Screen width in pixels is divided by 170 with integer division and raised to at least 2.
        // Example: 720 gives 4, while 300 gives 1, which becomes 2.
        Point size = DeviceUtils.getScreenSize(MainActivity.getInstance());
        int width = size.x;
        int spanCount = width / 170;
        if (spanCount < 2) {
            spanCount = 2;
        }
        return spanCount;
    }
    /**
     * 网格列表的item间距
     */
    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // The column is the adapter position modulo spanCount. Offsets are split so all
            // columns get the same total width: with edges, left shrinks and right grows by
            // spacing / spanCount per column. Example: spanCount 2, spacing 40 gives column 0 left
            // 40 and right 20, and column 1 left 20 and right 40. The middle gap is then 40,
            // matching the outer edges.
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column

            if (includeEdge) {
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                // Only the first row gets a top gap, while every item gets a bottom gap, so rows
                // are separated by exactly one spacing.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // Without edges the outer margins are zero. Example: spanCount 2, spacing 40 gives
                // column 0 left 0 and right 20, and column 1 left 20 and right 0. Rows after the
                // first get a top gap instead of a bottom one.
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }
    /**
     * 分享目标应用种类
     */
    enum eMySystemPackage{
        /**
         * Only ALL is passed in this class, from the fallback branch of the share row click
         * handler.
         */
        ALL,
        QQ,
        Facebook,
        Email,
        Message
    }
    //分享栏所在的view
    View shareLayout;

    /**
     * 防止两次点击间隔过快的view监听器
     */
    public interface ViewClickListener {
        void onViewClick(final View v);
    }


    /**
     * Forwards a click to onViewClick only when more than 1000 ms have passed since the last
     * forwarded click; dropped clicks do not restart the wait. Each listener instance keeps its
     * own timestamp, and the first click always passes because lastClickTime starts at 0.
     */
    public abstract class DebouncedClickListener implements View.OnClickListener, ViewClickListener {
        private long lastClickTime = 0;
        @Override
        public void onClick(final View v) {
            long now = Calendar.getInstance().getTimeInMillis();
            long delt = now - lastClickTime;
            if (delt > 1000) {
                lastClickTime = now;
                onViewClick(v);
            }
        }

    }

    /**
     * 退出fragment
     */
    @Override
    public void onDetach(){
        // Selections are cleared when the fragment leaves its activity, so reopening the singleton
        // starts with nothing selected.
        super.onDetach();
        //清空选中的编辑器
        clearEditorItems();
    }

    /**
     * Builds the horizontal button row and does nothing if shareRecycler was not found. Each
     * button's itemId is its drawable id, which the click handler compares to choose a share
     * target or saving.
     */
    void setupShareList(){
        if(shareRecycler != null) {
            shareRecycler.setHasFixedSize(true);


            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

            List<ButtonAdapter.ItemData> items = buildShareItems();
            shareRecycler.setLayoutManager(layoutManager);
            shareRecycler.addItemDecoration(new TopSpacingItemDecoration(5));

            shareAdapter = new ButtonAdapter(getContext(), 60);
            shareAdapter.setItems(items);
            shareAdapter.setItemClickListener(new ButtonAdapter.ItemClickListener(){

                @Override
                public void onItemClick(MyImageAboveTextButton view) {
                    editorAdapter.getEditorViews();
                    if (view.itemId == R.drawable.qq_large){
                        shareToQq();
                    } else if (view.itemId == R.drawable.qqkj_large){
                        shareToQzone();
                    } else if (view.itemId == R.drawable.weixin_large) {
                        shareToWeChat();

                    } else if (view.itemId == R.drawable.sinawb_large) {
                        shareToWeibo();
                    } else if (view.itemId == R.drawable.weixinpengyou_large){
                        shareToWeChatMoments();
                    } else if (view.itemId == R.drawable.save_large) {
                        // Saving uses the same batch path with action 0 and mode for_Save; no
                        // package is needed.
                        Statistics.getInstance().reportActionCount("点击保存按钮", "一键生成页面");
                        prepareAndShare(0, null, "for_Save");
                    } else {
                        // Any button whose id matches none of the branches above falls back to
                        // this handler.
                        shareToOtherApps(eMySystemPackage.ALL);
                    }
                }

            });
            shareRecycler.setAdapter(shareAdapter);

        }
    }



    //分享到微信
    void shareToWeChat(){
        // Records three statistics counters, then starts a batch with action 3 only when the
        // target package is installed; otherwise a toast asks the user to install the client.
        Statistics.getInstance().reportAaShare("分享到微信总次数","");
        Statistics.getInstance().reportAaShare("分享到微信","一键生成");
        Statistics.getInstance().reportActionCount("分享次数", "一键生成");

        if (isAppInstalled(this.getContext(), "com.tencent.mm")) {
            prepareAndShare(3, "com.tencent.mm", "for_Share");
        } else {
            Toast.makeText(MainActivity.getInstance(), "请安装微信客户端", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 打开微信分享
     *
     * @param packageName
     */
    private void openWeChatShareUi(String packageName) {
        // Sends the non-empty paths in savedPaths as file URIs to a fixed activity in the target
        // package. One file goes with SEND and a single stream, several with SEND_MULTIPLE and a
        // list. Any exception, including a missing activity, is printed and dropped.
        Intent intent = new Intent();
        ComponentName comp = new ComponentName(packageName, "com.tencent.mm.ui.tools.ShareImgUI");

        ArrayList<Uri> files = new ArrayList<Uri>();

        try {
            for(int i=0; i < savedPaths.size(); i++) {
                if(!TextUtils.isEmpty(savedPaths.get(i))) {
                    files.add(Uri.fromFile(new File(savedPaths.get(i))));

                }
            }

            // The count is taken after empty paths are skipped, so it can be smaller than
            // savedPaths.size().
            if(files.size() == 1) {
                intent = new Intent("android.intent.action.SEND");
                intent.putExtra(Intent.EXTRA_STREAM, files.get(0));
            } else {
                intent = new Intent("android.intent.action.SEND_MULTIPLE");
                intent.putParcelableArrayListExtra("android.intent.extra.STREAM", files);
            }

            intent.setComponent(comp);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_SUBJECT, "来自于表情in的分享");
            intent.putExtra(Intent.EXTRA_TEXT, "来自于表情in的分享 ");
            startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    //分享到微博
    void shareToWeibo(){
        Statistics.getInstance().reportAaShare("分享到微博总次数","");
        Statistics.getInstance().reportAaShare("分享到微博","一键生成");
        Statistics.getInstance().reportActionCount("分享次数", "一键生成");

        // Same pattern as shareToWeChat, but with action 4, which dispatchShare routes to
        // shareToPackage.
        if (isAppInstalled(this.getContext(), "com.sina.weibo")) {
            prepareAndShare(4, "com.sina.weibo", "for_Share");
        } else {
            Toast.makeText(MainActivity.getInstance(), "请安装新浪微博客户端分享", Toast.LENGTH_SHORT).show();
        }
    }

    /*分享到指定应用*/
    private void shareToPackage(String packageName) {
        // The intent is limited to packageName and always uses SEND_MULTIPLE, even for a single
        // file.
        Intent localIntent = new Intent("android.intent.action.SEND");
        localIntent.setPackage(packageName);
        localIntent.setAction("android.intent.action.SEND_MULTIPLE");
        localIntent.setType("image/*");
        localIntent.putExtra(Intent.EXTRA_SUBJECT, "来自于表情in的分享");
        localIntent.putExtra(Intent.EXTRA_TEXT, "来自于表情in的分享");
        localIntent.putExtra("Kdescription", "来自于表情in的分享");

        ArrayList<Uri> files = new ArrayList<Uri>();
        for(int i=0; i < savedPaths.size(); i++) {
            Uri uri = null;
            try {
                // Each path is first passed through DataLayer.getLocalFilePathFromUrl and then
                // wrapped as a file URL. A path that fails to parse adds a null entry to the list.
                uri = Uri.parse(new URL("file://" + DataLayer.getInstance().getLocalFilePathFromUrl(savedPaths.get(i))).toURI().toString());
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            files.add(uri);

        }

        localIntent.putParcelableArrayListExtra("android.intent.extra.STREAM", files);

        // Started only while the fragment is attached to a context.
        if(null != getContext()) {
            getContext().startActivity(localIntent);
        }
    }

    //分享到微信朋友圈
    void shareToWeChatMoments(){
        Statistics.getInstance().reportAaShare("分享到朋友圈总次数","");
        Statistics.getInstance().reportAaShare("分享到朋友圈","一键生成");
        Statistics.getInstance().reportActionCount("分享次数", "一键生成");

        // Same install check as shareToWeChat, but with action 5, which routes to the timeline
        // activity.
        if (isAppInstalled(this.getContext(), "com.tencent.mm")) {
            prepareAndShare(5, "com.tencent.mm", "for_Share");
        } else {
            Toast.makeText(MainActivity.getInstance(), "请安装微信客户端", Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * 打开微信朋友圈接口
     *
     * @param packageName
     */
    private void openWeChatTimeline(String packageName) {
        // Always sends SEND_MULTIPLE to a fixed timeline activity, using each path directly as a
        // file URL. Exceptions from building or starting the intent are swallowed without a log.
        Intent intent = new Intent();
        ComponentName comp = new ComponentName(packageName,
                "com.tencent.mm.ui.tools.ShareToTimeLineUI");

        intent.setComponent(comp);
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_SUBJECT, "来自于表情in的分享");
        intent.putExtra(Intent.EXTRA_TEXT, "来自于表情in的分享");
        intent.putExtra("Kdescription", "来自于表情in的分享");

        ArrayList<Uri> files = new ArrayList<Uri>();
        try {
            for (int i = 0; i < savedPaths.size(); i++) {
                Uri uri = null;
                try {
                    uri = Uri.parse(new URL("file://" + savedPaths.get(i)).toURI()
                            .toString());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                files.add(uri);

            }
            intent.putParcelableArrayListExtra("android.intent.extra.STREAM", files);

            startActivity(intent);
        } catch (Exception e) {
        }
    }

    //分享到QQ
    void shareToQq(){
        Statistics.getInstance().reportAaShare("分享到QQ总次数", "");
        Statistics.getInstance().reportAaShare("分享到QQ", "一键生成");
        Statistics.getInstance().reportActionCount("分享次数", "一键生成");

        // Starts a batch with action 1, which dispatchShare sends to the package-limited chooser.
        if (isAppInstalled(this.getContext(), "com.tencent.mobileqq")) {
            prepareAndShare(1, "com.tencent.mobileqq", "for_Share");
        } else {
            Toast.makeText(MainActivity.getInstance(), "请安装腾讯QQ客户端分享", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 打开qq分享
     *
     * @param packageName
     */
    private void shareToPackageChooser(String packageName) {
        // Builds file URIs from the non-empty paths. With at least one, it wraps a SEND or
        // SEND_MULTIPLE intent limited to packageName in a chooser titled Share; with none,
        // nothing is started.
        ArrayList<Uri> files = new ArrayList<Uri>();

        for(int i=0; i < savedPaths.size(); i++) {
            try {
                if (TextUtils.isEmpty(savedPaths.get(i))) {
                    continue;
                }

                Uri uri = null;
                try {
                    uri = Uri.parse(new URL("file://" + savedPaths.get(i)).toURI().toString());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                files.add(uri);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        if (files.size() > 0) {

            Intent intent = null;
            if (files.size() == 1) {
                intent = new Intent("android.intent.action.SEND");
                intent.putExtra(Intent.EXTRA_STREAM, files.get(0));
            } else {
                intent = new Intent("android.intent.action.SEND_MULTIPLE");
                intent.putParcelableArrayListExtra("android.intent.extra.STREAM", files);
            }

            intent.setPackage(packageName);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_SUBJECT, "来自于表情in的分享");
            intent.putExtra(Intent.EXTRA_TEXT, "来自于表情in的分享");
            intent.putExtra("Kdescription", "来自于表情in的分享");

            startActivity(Intent.createChooser(intent, "Share"));
        }
    }


    //分享到QQ空间
    void shareToQzone(){
        Statistics.getInstance().reportAaShare("分享到QQ空间总次数","");
        Statistics.getInstance().reportAaShare("分享到QQ空间","一键生成");
        Statistics.getInstance().reportActionCount("分享次数", "一键生成");

        // Unlike the other share entry points, the missing-client toast here is posted through
        // ThreadUtils.runOnMain.
        if (isAppInstalled(this.getContext(), "com.qzone")) {
            prepareAndShare(2, "com.qzone", "for_Share");
        } else {
            ThreadUtils.runOnMain(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.getInstance(), "请安装QQ空间客户端分享", Toast.LENGTH_SHORT).show();

                }
            });

        }
    }
    /**
     * 打开qq空间分享
     *
     * @param packageName
     */
    private void openQzonePublish(String packageName) {
        // Targets a fixed activity in packageName with SEND_MULTIPLE. It builds a Uri.fromFile for
        // each non-empty path and adds a text extra but no subject.
        Intent intent = new Intent();
        ComponentName comp = new ComponentName(packageName,
                "com.qzonex.module.operation.ui.QZonePublishMoodActivity");

        intent.setComponent(comp);
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_TEXT, "来自于表情in的分享");
        ArrayList<Uri> files = new ArrayList<Uri>();

        for (int i = 0; i < savedPaths.size(); i++) {
            try {
                if (TextUtils.isEmpty(savedPaths.get(i))) {
                    continue;
                }
                Uri uri = Uri.fromFile(new File(savedPaths.get(i)));
                files.add(uri);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        intent.putParcelableArrayListExtra("android.intent.extra.STREAM", files);

        startActivity(intent);
    }
    private void shareToOtherApps(eMySystemPackage sysPackage){
        Statistics.getInstance().reportActionCount("分享次数", "一键生成");

        MyEmojiItem emojiItem = createEmojiItem();
    }

    /**
     * 表情生成
     */
    private MyEmojiItem createEmojiItem(){
        MyEmojiItem emojiItem = new MyEmojiItem();
        return emojiItem;
    }



    /**
     * Returns true if an App is installed.
     *
     * @param packageName
     * @return
     */
    public static boolean isAppInstalled(Context mContext, String packageName) {
        // Looks the package up with flags 0. A NameNotFoundException leaves installed false, so
        // the method returns false after printing the trace.
        boolean installed = false;

        PackageManager pm = mContext.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            if (info != null) {
                installed = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return installed;
    }

    public class TopSpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spacing;

        public TopSpacingItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Every item for which parent.getChildLayoutPosition(view) is nonzero gets a top gap
            // of spacing (5 as set in setupShareList).
            if (parent.getChildLayoutPosition(view) != 0) {
                outRect.top = spacing;
            }
        }
    }



    /**
     * Builds the share buttons in display order: four fixed targets, a fifth only when
     * AppSettings.isSinaSdkEnabled() is true, and save last. Each itemId must match a drawable id
     * tested in the click handler in setupShareList.
     */
    List<ButtonAdapter.ItemData> buildShareItems(){
        List<ButtonAdapter.ItemData> shareItems = new ArrayList<ButtonAdapter.ItemData>();

        ButtonAdapter.ItemData item = new ButtonAdapter.ItemData();

        item = new ButtonAdapter.ItemData();
        item.title = "QQ";
        item.itemId = R.drawable.qq_large;
        shareItems.add(item);

        item = new ButtonAdapter.ItemData();
        item.title = "QQ空间";
        item.itemId = R.drawable.qqkj_large;
        shareItems.add(item);

        item = new ButtonAdapter.ItemData();
        item.title = "微信";
        item.itemId = R.drawable.weixin_large;
        shareItems.add(item);

        item = new ButtonAdapter.ItemData();
        item.title = "朋友圈";
        item.itemId = R.drawable.weixinpengyou_large;
        shareItems.add(item);

        if (AppSettings.getInstance().isSinaSdkEnabled()) {
            item = new ButtonAdapter.ItemData();
            item.title = "新浪微博";
            item.itemId = R.drawable.sinawb_large;
            shareItems.add(item);
        }

        item = new ButtonAdapter.ItemData();
        item.title = "保存";
        item.itemId = R.drawable.save_large;
        shareItems.add(item);

        return shareItems;
    }




}

/*
 * Runs the emoji template editor: the template's preview image loads into a MyEditorView, the user
 * adds text, stickers and background images or colors, and OK renders the canvas through saveGif
 * into a saved DIY emoji. The template JSON, place string and phrase list arrive as launch extras
 * from start() and are read again on recreation; onCreate must run restoreState before initViews
 * because the hot-phrase ListView adapter wraps the history list. Images from the camera, gallery,
 * crop screen, Adobe editor, image search and eraser come back through onActivityResult or a local
 * broadcast receiver. There the pickingSticker and replacingImage flags decide whether an image
 * becomes a new sticker, replaces the active sticker or becomes the background. The sticker panel
 * loads sticker lists 50 at a time through DataLayer, and stickerRequest and loadingPage keep
 * loads from overlapping. A static weak reference lets callbacks reach the live activity through
 * getInstance().
 */
package layout.maker;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adobe.creativesdk.aviary.AdobeImageIntent;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.gson.Gson;
import com.sellelix.snapemoji.OnRcvScrollListener;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.data.MyEmojiItem;
import com.sellelix.snapemoji.data.MySize;
import com.sellelix.snapemoji.data.MyStickerItem;
import com.sellelix.snapemoji.gifmaker.MyGifMaker;
import com.sellelix.snapemoji.mode.AppSettings;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.mode.MyImageManage;
import com.sellelix.snapemoji.mode.Statistics;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.utils.BitmapUtils;
import com.sellelix.snapemoji.utils.ColorPickerView;
import com.sellelix.snapemoji.utils.DeviceUtils;
import com.sellelix.snapemoji.utils.FileUtils;
import com.sellelix.snapemoji.utils.HashUtils;
import com.sellelix.snapemoji.utils.ThreadUtils;
import com.sellelix.snapemoji.utils.ui.EditorInsertCallback;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import layout.common.LoadingDialog;
import layout.common.SelectionManager;
import layout.maker.search.MakerImageSearchFragment;
import layout.maker.sticker.StickerTabAdapter;
import layout.maker.sticker.StickerTextCallback;

/**
 * Screen-level controller for one editing session. Its fields fall into groups: the template item
 * and launch data, the editor canvas, the bottom tool buttons with their three option panels, the
 * text style used for newly added text, and the paging state of the sticker grid. Most work
 * happens in click listeners and in asynchronous DataLayer or MyImageManage callbacks that write
 * these fields back.
 */
public class MyEmojiEditorActivity extends AppCompatActivity {

    FrameLayout fragmentContainer;
    RelativeLayout contentLayout;

    LoadingDialog waitDialog;

    /**
     * Template being edited, parsed from JSON in restoreState. Its preview URL drives
     * loadGifImage, and its fileExt seeds saved items in buildEmojiItem. Background replacements
     * overwrite its fileExt and hqSize, and several branches recreate it when it or its hqSize is
     * null.
     */
    private MyEmojiItem emojiItem;
    /**
     * Carried unchanged from the launch extras into saved state and back.
     */
    public String itemPlace;

    private ImageButton cancelButton;
    private TextView okButton;

    /**
     * Canvas that holds the background drawable, the text items and the stickers; every tool on
     * this screen edits it, and saveGif renders it.
     */
    private MyEditorView editorView;

    /**
     * Fixed file under external storage where launchCamera asks the camera to write its photo;
     * onActivityResult crops this file for request code 1.
     */
    private String photoPath;
    /**
     * Decides where the next picked, photographed or cropped image goes: true makes it a new
     * sticker, false makes it the background. The panel buttons set it before each launch, and
     * applyBitmap clears it after adding a sticker.
     */
    private boolean pickingSticker;

    private EditText inputEdit;

    private LinearLayout colorBlackButton;
    private LinearLayout colorWhiteButton;

    /**
     * Image handed to the Adobe editor: the active sticker's uri, or backgroundUri when no sticker
     * is active.
     */
    private Uri pendingUri;
    /**
     * Uri of the current background image. Every path that replaces the background updates it, and
     * the remove-image button clears it; the Adobe button needs it non-null to edit the
     * background.
     */
    private Uri backgroundUri;

    /**
     * Backing list of the sticker grid. Full loads replace it and set it to null while they are in
     * flight. Paging loads append to it in place and then pass it to setStickers again.
     */
    private List<MyStickerItem> stickerItems;

    //表情模式part，部分
    DonutProgress progressView;
    LinearLayout assistView;
    LinearLayout editBottomView;
    RelativeLayout bgButtonRy;
    RelativeLayout textButtonRy;
    RelativeLayout stickerButtonRy;
    RelativeLayout eraserButtonRy;
    RelativeLayout adobeButtonRy;
    FrameLayout bgButton;
    FrameLayout textButton;
    FrameLayout stickerButton;
    FrameLayout eraserButton;
    FrameLayout adobeButton;
    View bgPanel;
    View textPanel;
    View stickerPanel;
    /**
     * Whichever of bgPanel or textPanel was chosen last; the sticker button slides it out and the
     * hide button slides it back in.
     */
    View currentPanel;
    /**
     * Both animations are built in initViews. Each moves a view along the Y axis by its own height
     * over 500 ms: this one from its place to one height below, the other from one height below
     * back to its place.
     */
    TranslateAnimation slideUpAnim;
    TranslateAnimation slideDownAnim;

    /**
     * Last sticker added through addStickerView; the tools that act on a selected sticker use
     * StickerViewItem.activeItem instead.
     */
    StickerViewItem stickerView;

    /**
     * Hot-phrase strings shown in the text panel's ListView. The ArrayAdapter wraps this exact
     * list object, so restoreState has to fill it before initTextPanel builds the adapter;
     * assigning a new list to this field afterwards would not reach the adapter.
     */
    ArrayList<String> history = new ArrayList<>();

    /**
     * Style for text added from now on: color and typeface go to addText, and each style control
     * also restyles the currently selected text item.
     */
    private int textColor = Color.BLACK;
    private int textBgColor = Color.TRANSPARENT;
    private Typeface textTypeface = Typeface.DEFAULT_BOLD;
    LinearLayout transparentBgButton;
    /**
     * Set when the template preview finishes loading and cleared when it fails.
     */
    boolean gifLoaded = false;
    /**
     * True while an Adobe edit targets the active sticker rather than the background; applyBitmap
     * checks it before anything else and resets it.
     */
    boolean replacingImage;

    private StickerAdapter stickerGridAdapter;
    private MyStickerRecyclerView stickerItemList;
    private RecyclerView stickerTitleList;

    StickerTabAdapter.OnTabClickListener stickerTabListener;
    LayoutInflater inflater;


    StickerTabAdapter stickerAdapter;
    List<String> categories = new ArrayList<>();
    /**
     * Currently chosen sticker tag. Null or empty means the default category, which loadStickers
     * and loadStickerPage fetch with the fixed tag "暴走".
     */
    String tagFilter = null;
    /**
     * Failures of fetchStickerCategories since its last success; any successful response resets it
     * to zero.
     */
    int failCount = 0;
    //当前页码
    int page = 0;

    //正在加载的页码
    int loadingPage = -1;

    //加载贴图的Task
    Object stickerRequest;
    //加载GIF图片的Task
    Object gifRequest;

    /**
    *@name 广播接收器
    */
    BroadcastReceiver receiver;

    // 显示或隐藏片段容器
    public void setEditorHidden(boolean hidden) {
        // Showing the container also raises it above the editor content. The null check is on
        // contentLayout, which initViews sets.
        if (contentLayout != null) {
            fragmentContainer.setVisibility(hidden ? View.GONE : View.VISIBLE);
            fragmentContainer.bringToFront();
        }
    }

    /**
     * Held weakly so a finished activity can be collected; getInstance returns null once it is.
     * onCreate sets it after restoreState.
     */
    static WeakReference<MyEmojiEditorActivity> activityRef;

    /**
     * Returns the most recently created editor that is still alive, or null. Many listeners and
     * Toast calls here use it as their Context, so they rely on the activity still existing when
     * they run.
     */
    public static MyEmojiEditorActivity getInstance() {
        return activityRef != null ? activityRef.get() : null;
    }

    /**
     * Serialises the template with Gson and passes it, with the place string and phrase list,
     * under the keys restoreState reads. The cast to ArrayList throws ClassCastException if the
     * caller passes any other List type.
     */
    public static void start(Activity activity, MyEmojiItem emojiItem, String itemPlace, List<String> list) {
        Gson gson = new Gson();
        Intent intent = new Intent(activity, MyEmojiEditorActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("emojiItem", gson.toJson(emojiItem));
        bundle.putString("itemPlace", itemPlace);
        bundle.putParcelableArrayList("list", (ArrayList) list);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * Saves the template, the place and the current history list under the keys start() uses, so
     * restoreState can treat saved state as an override of the launch extras.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("emojiItem", new Gson().toJson(emojiItem));
        outState.putString("itemPlace", itemPlace);
        // The saved list is history, so a restore brings back whatever restoreState produced the
        // first time, including the AppSettings list.
        outState.putParcelableArrayList("list", (ArrayList) history);
    }

    /**
     * Builds history and the item from the launch extras, then lets saved state, when present,
     * replace the item, the place and the history strings. Keys match those written by
     * start() and onSaveInstanceState().
     */
    private void restoreState(Bundle savedInstanceState) {
        // The launch extras are read on every creation, so the intent needs the keys start()
        // writes even when saved state exists.
        Bundle bundle2 = getIntent().getExtras();
        ArrayList dArrays = bundle2.getParcelableArrayList("list");
        for (int i = 0; i < dArrays.size(); i++) {
            // When the first passed entry is the literal "空白模板", history becomes the app-wide hot
            // expression list from AppSettings instead of the passed strings.
            if (dArrays.get(0).equals("空白模板")) {
                history = AppSettings.getInstance().getHotExpressionList();
            } else {
                history.add((String) dArrays.get(i));
            }
        }
        String dtair = bundle2.getString("emojiItem");
        Gson gson = new Gson();
        // Gson rebuilds the template from the JSON that start() wrote.
        emojiItem = gson.fromJson(dtair, MyEmojiItem.class);
        itemPlace = bundle2.getString("itemPlace");
        // Saved strings replace the ones from the launch intent in a new list, so history holds
        // only the saved set after a restore.
        if (savedInstanceState != null) {
            ArrayList dArray = savedInstanceState.getParcelableArrayList("list");
            history = new ArrayList<>();
            for (int i = 0; i < dArray.size(); i++) {
                history.add((String) dArray.get(i));
            }
            emojiItem = gson.fromJson(savedInstanceState.getString("emojiItem"), MyEmojiItem.class);
            itemPlace = savedInstanceState.getString("itemPlace");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AppSettings is set up before restoreState, which may read its hot expression list.
        AppSettings.getInstance().init(this);
        restoreState(savedInstanceState);
        activityRef = new WeakReference<>(this);

        setContentView(R.layout.activity_my_emoji_editor);

        photoPath = Environment.getExternalStorageDirectory() + File.separator + "photo.jpeg";

        // initViews builds all panels and starts the sticker loaders, and loadGifImage needs the
        // progressView and editorView it looks up, so this order matters.
        initViews();
        loadGifImage();

        // The receiver is registered last, once inputEdit and editorView exist for its handlers;
        // onDestroy removes it.
        registerReceiver2();
    }

    @Override
    protected void onDestroy() {
        // Unregisters from LocalBroadcastManager, which is where registerReceiver2 registered it.
        // The null check and the reset make a second call do nothing.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }

    /**
     * Loads the template preview into the editor as drawable mode 1. Any earlier preview request
     * is cancelled first. Each callback compares its key with the current preview URL, so a result
     * for a different URL leaves the view alone. The progress ring appears only when the image is
     * not already cached.
     */
    void loadGifImage() {
        try {
            if (gifRequest != null) {
                DataLayer.getInstance().cancelTask(gifRequest);
                gifRequest = null;
            }
            String url = AppSettings.getInstance().getPreviewUrl(emojiItem);
            // Without a preview URL, nothing is requested and the method only logs.
            if (url == null || url.length() < 1) {
                Log.e("MyEmojiEditorActivity", "initGifImage: null url");
                return;
            }
            if (!MyImageManage.getInstance().hasCache(url)) {
                progressView.setVisibility(View.VISIBLE);
                progressView.bringToFront();
            }

            // The template's high-quality URL is passed as the fallback source for the preview.
            gifRequest = MyImageManage.getInstance().loadImageWithFallback(url,
                    null, emojiItem.hqImageUrl, new MyImageManage.ImageLoadListener() {
                        @Override
                        public void onLoaded(String key, String localPath, Drawable drawable) {
                            // backgroundUri is updated before the key check, so any loaded result
                            // becomes the source the Adobe editor gets for the background.
                            backgroundUri = Uri.fromFile(new File(localPath));
                            if (key.equals(AppSettings.getInstance().getPreviewUrl(emojiItem))) {
                                gifLoaded = true;
                                // Mode 1 is used only here for the template preview; every
                                // background replacement elsewhere in this class uses mode 2.
                                editorView.setDrawable(drawable, 1);

                                try {
                                    progressView.setVisibility(View.GONE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                gifRequest = null;
                            }
                        }

                        @Override
                        public void onFailed2(String key, Exception e, Drawable old) {
                            // On failure the ring is hidden and a failure toast appears; gifLoaded
                            // is left false.
                            if (key.equals(AppSettings.getInstance().getPreviewUrl(emojiItem))) {
                                gifLoaded = false;
                                gifRequest = null;

                                progressView.setVisibility(View.GONE);
                                Toast.makeText(MyEmojiEditorActivity.getInstance(), R.string.status_faile,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onProgress2(String key, float progress) {
                            if (key.equals(AppSettings.getInstance().getPreviewUrl(emojiItem))) {
                                // progress is a fraction: 0.42 becomes 42 on the ring.
                                progressView.setProgress((int) (progress * 100));
                            }
                        }
                    }
            );

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread after saveGif reports success. The wait dialog decides whether the
     * save goes ahead. If the dialog is showing, it is dismissed and the save proceeds. If it
     * exists but is not showing, OK is re-enabled and the method returns without saving. If it is
     * null, the save proceeds.
     */
    void saveEmoji(final String path, final MyGifMaker.eGeneratePictureType type, final MySize size) {
        ThreadUtils.runOnMain(new Runnable() {
            @Override
            public void run() {
                if(waitDialog!=null){
                    if(waitDialog.isShowing()){
                        waitDialog.dismiss();
                        waitDialog=null;
                    }else{
                        okButton.setClickable(true);
                        return;
                    }
                }
                Toast.makeText(MyEmojiEditorActivity.getInstance(),"保存成功",Toast.LENGTH_LONG).show();
                // The item is stored under the "DIY" category, and then a finish overlay is added
                // to the fragment container on the back stack, so Back removes it.
                MyEmojiItem item = buildEmojiItem(path, type, size);

                // 保存DIY图片
                DataLayer.getInstance().addDiyEmoji(item, "DIY", "");

                MyEmojiEditorActivity activity = getInstance();
                if (activity != null) {
                    okButton.setClickable(true);

                    FragmentManager manager = activity.getSupportFragmentManager();
                    MyCustomFinishFragment overlay = MyCustomFinishFragment.create(item, "模板制作");
                    // create may return null; then no overlay appears, although OK has already
                    // been re-enabled.
                    if (overlay != null) {
                        manager.beginTransaction()
                                .setCustomAnimations(
                                        android.R.anim.fade_in, android.R.anim.fade_out,
                                        android.R.anim.fade_in, android.R.anim.fade_out)
                                .add(R.id.Emoji_Editor_fragment_container, overlay)
                                .addToBackStack("itemdetail")
                                .commit();
                    }
                }

                getInstance().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.parse("file://" + path)));
            }
        });
    }

    /**
     * Creates the saved item from the output file: both image URLs point at the path and both
     * sizes share the same MySize. resId is a hash of the file's bytes. If that hash algorithm is
     * unavailable it falls back to hashing the path, and if that fails too, resId stays unset.
     * fileExt starts as the template's and is overwritten for Gif or PNG output; any other type
     * keeps the template's extension.
     */
    MyEmojiItem buildEmojiItem(String path, MyGifMaker.eGeneratePictureType type, MySize size) {
        MyEmojiItem item = new MyEmojiItem();
        item.mdImageUrl = path;
        item.hqImageUrl = path;
        item.fileExt = emojiItem.fileExt;
        item.hqSize = size;
        item.mqSize = size;

        try {
            item.resId = HashUtils.hashBytes(FileUtils.readBytes(path, 0, -1));
        } catch (NoSuchAlgorithmException e1) {
            try {
                item.resId = HashUtils.hashString(path);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            e1.printStackTrace();
        }

        if (type == MyGifMaker.eGeneratePictureType.Gif) {
            item.fileExt = "gif";
        } else if (type == MyGifMaker.eGeneratePictureType.PNG) {
            item.fileExt = "png";
        }

        return item;
    }

    void initViews() {
        slideUpAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1);
        slideUpAnim.setDuration(500);

        slideDownAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1,
                Animation.RELATIVE_TO_SELF, 0);
        slideDownAnim.setDuration(500);

        fragmentContainer = (FrameLayout)findViewById(R.id.Emoji_Editor_fragment_container);
        contentLayout = (RelativeLayout)findViewById(R.id.activity_content);

        cancelButton = (ImageButton) findViewById(R.id.btn_cancel);
        // The header buttons move to the front of their parent's drawing order, above the editor
        // canvas.
        cancelButton.bringToFront();
        okButton = (TextView)findViewById(R.id.btn_ok);
        okButton.bringToFront();

        editorView = (MyEditorView) findViewById(R.id.create_image);

        //表情模式part
        progressView = (DonutProgress) findViewById(R.id.progress);
        assistView = (LinearLayout)findViewById(R.id.assist_view);
        editBottomView = (LinearLayout)findViewById(R.id.edit_bottom_view);
        bgButtonRy = (RelativeLayout)findViewById(R.id.bg_bt_ry);
        textButtonRy = (RelativeLayout)findViewById(R.id.text_bt_ry);
        stickerButtonRy = (RelativeLayout)findViewById(R.id.sticker_bt_ry);
        eraserButtonRy = (RelativeLayout)findViewById(R.id.eraser_bt_ry);
        adobeButtonRy = (RelativeLayout) findViewById(R.id.AdobeImageEd_bt_ry);
        bgButton = (FrameLayout)findViewById(R.id.bg_bt);
        textButton = (FrameLayout)findViewById(R.id.text_bt);
        // The text tool starts selected, matching the text panel shown at the end of this method.
        textButton.setSelected(true);
        stickerButton = (FrameLayout)findViewById(R.id.sticker_bt);
        eraserButton = (FrameLayout)findViewById(R.id.eraser_bt);
        adobeButton = (FrameLayout) findViewById(R.id.AdobeImageEd_bt);

        // Listeners go on the Ry container views, whose ids onbtnClick compares; the inner
        // FrameLayouts only carry the selected state.
        for (View v : getButtons())
            v.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    onbtnClick(v);
                }
            });

        // assistView is emptied before the background and text panels are added to it; the sticker
        // panel goes into editBottomView instead.
        assistView.removeAllViews();
        initBgPanel();
        initTextPanel();
        initStickerPanel();

        currentPanel = textPanel;
        bgPanel.setVisibility(View.GONE);
        textPanel.setVisibility(View.VISIBLE);
        stickerPanel.setVisibility(View.GONE);
    }

    /**
     * Views wired to onbtnClick; their order in the list has no effect.
     */
    public List<View> getButtons() {
        List<View> list = new ArrayList<>();
        list.add(cancelButton);
        list.add(okButton);
        list.add(bgButtonRy);
        list.add(textButtonRy);
        list.add(stickerButtonRy);
        list.add(eraserButtonRy);
        list.add(adobeButtonRy);
        return list;
    }

    /**
     * Dispatches by view id through separate if blocks, and each id matches one block. OK clears
     * the selection on the current text item and the active sticker, then renders through saveGif.
     * The background and text blocks toggle the option area, and the sticker, eraser and Adobe
     * blocks open their own flows.
     */
    public void onbtnClick(View v) {
        final int id = v.getId();

        if (id == R.id.btn_cancel) {
            //表情模式
            //编辑：（顶栏）叉号点击
            Statistics.getInstance().reportAaClick("叉号", "制作");

            finish();
        }

        if (id == R.id.btn_ok) {
            //表情模式
            //编辑：（顶栏）对号点击
            Statistics.getInstance().reportAaClick("对号", "制作");

            // OK stays disabled until a listener or saveEmoji re-enables it, so a second tap
            // cannot start another save while one is running.
            okButton.setClickable(false);

            waitDialog = new LoadingDialog(getInstance());
            getInstance().getSupportFragmentManager();
            waitDialog.show();

            if (editorView.currentTextItem != null && editorView.currentTextItem.view != null) {
                TextItem editView = editorView.currentTextItem.view;
                editView.setSelected(false);
            }

            if (StickerViewItem.activeItem != null) {
                StickerViewItem editSticker = StickerViewItem.activeItem.get();
                if (editSticker != null)
                    editSticker.setSelected(false, false);
            }

            // saveGif reports through this listener. Here onStart is handled as an early stop: it
            // closes the dialog, restores OK and shows the "请添加文字或贴纸元素" prompt. A failed
            // onFinished does the same cleanup on the main thread, and a success goes to
            // saveEmoji.
            editorView.saveGif(this, new MyGifMaker.GifListener() {
                @Override
                public void onStart() {
                    if(waitDialog!=null){
                        okButton.setClickable(true);
                        waitDialog.dismiss();
                        waitDialog=null;
                    }
                    Toast.makeText(MyEmojiEditorActivity.getInstance(),"请添加文字或贴纸元素",Toast.LENGTH_LONG).show();
                }

                @Override
                public void onProgress(float percent) {

                }

                @Override
                public void onFinished(boolean suc, String path, MyGifMaker.eGeneratePictureType type, MySize size) {
                    if (!suc) {
                        ThreadUtils.runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                if (waitDialog != null) {
                                    waitDialog.dismiss();
                                    waitDialog = null;
                                }
                                okButton.setClickable(true);
                                Toast.makeText(MyEmojiEditorActivity.this, R.string.status_faile,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    }
                    saveEmoji(path, type, size);
                }
            });
        }

        //背景
        if (id == R.id.bg_bt_ry) {
            //表情模式
            //编辑：（底部）背景点击
            Statistics.getInstance().reportAaClick("背景", "制作");

            // A second tap on the selected background tool collapses the option area. Otherwise
            // the tap selects only the background tool and swaps bgPanel in.
            if (bgButton.isSelected()) {
                assistView.setVisibility(View.GONE);
                bgButton.setSelected(false);
            } else {
                assistView.setVisibility(View.VISIBLE);
                bgButton.setSelected(true);
                textButton.setSelected(false);
                stickerButton.setSelected(false);
                eraserButton.setSelected(false);
                adobeButton.setSelected(false);

                currentPanel = bgPanel;
                bgPanel.setVisibility(View.VISIBLE);
                textPanel.setVisibility(View.GONE);
                stickerPanel.setVisibility(View.GONE);
            }
        }

        //文字
        if (id == R.id.text_bt_ry) {
            //表情模式
            //编辑：（底部）文字点击
            Statistics.getInstance().reportAaClick("文字", "制作");
            // Same toggle as the background tool, with textPanel as the panel shown.
            if (textButton.isSelected()) {
                textButton.setSelected(false);
                assistView.setVisibility(View.GONE);
            } else {
                assistView.setVisibility(View.VISIBLE);
                bgButton.setSelected(false);
                textButton.setSelected(true);
                stickerButton.setSelected(false);
                eraserButton.setSelected(false);
                adobeButton.setSelected(false);

                currentPanel = textPanel;
                bgPanel.setVisibility(View.GONE);
                textPanel.setVisibility(View.VISIBLE);
                stickerPanel.setVisibility(View.GONE);
            }
        }

        if (id == R.id.sticker_bt_ry) {
            //表情模式
            //贴纸
            Statistics.getInstance().reportAaClick("贴纸", "制作");
            // There is no toggle here: the current panel slides out and the sticker panel slides
            // in, and the tool buttons keep their selected state.
            currentPanel.startAnimation(slideUpAnim);
            currentPanel.setVisibility(View.GONE);


            stickerPanel.startAnimation(slideDownAnim);
            stickerPanel.setVisibility(View.VISIBLE);
        }

        if (id == R.id.eraser_bt_ry) {
            //表情模式
            //橡皮擦
            Statistics.getInstance().reportAaClick("橡皮擦", "制作");
            Bitmap bitmap = null;
            // The active sticker takes priority. The background drawable is used only when no
            // sticker bitmap was produced, and with neither image a toast is shown.
            if (StickerViewItem.activeItem != null) {
                StickerViewItem activeSticker = StickerViewItem.activeItem.get();
                if (activeSticker != null) {
                    bitmap = BitmapUtils.drawableToBitmap(activeSticker.imageView.getDrawable());
                    Eraser_Fragment.show(bitmap, "STICKER");
                }
            }
            if (bitmap == null) {
                if (editorView.gifView.getDrawable() != null) {
                    bitmap = BitmapUtils.drawableToBitmap(editorView.gifView.getDrawable());
                    Eraser_Fragment.show(bitmap, "BG");
                } else {
                    Toast.makeText(getInstance(),"没有图片可以擦除",Toast.LENGTH_LONG).show();
                }
            }
        }
        if (id == R.id.AdobeImageEd_bt_ry) {
            //表情模式
            //美化
            Statistics.getInstance().reportAaClick("美化", "制作");

            // replacingImage and pendingUri pick the target: the active sticker's uri when a
            // sticker is selected, otherwise the background uri. applyBitmap later reads
            // replacingImage to decide where the edited image goes.
            if (StickerViewItem.activeItem != null && StickerViewItem.activeItem.get() != null) {
                replacingImage = true;
                pendingUri = StickerViewItem.activeItem.get().imageUri;
            } else {
                replacingImage = false;
            }
            if (!replacingImage) {
                pendingUri = backgroundUri;
            }
            if (pendingUri != null) {
                // The edited image replaces a sticker or the background, never adds a sticker.
                pickingSticker = false;
                Intent finalIntent = new AdobeImageIntent.Builder(getInstance())
                        .setData(pendingUri)
                        .build();
                // Request code 3001 is handled in onActivityResult, which reads the edited uri
                // from the "extra-output-uri" extra.
                startActivityForResult(finalIntent, 3001);
            }
            else {
                Toast.makeText(getInstance(), "没有图片可以美化", Toast.LENGTH_LONG).show();
            }
        }

    }

    //初始化底部选项点击后弹出来的选项之一，此方法为背景
    void initBgPanel() {

        // The picker spans the full display width and is 125 dp tall, the same size the text panel
        // uses for its pickers.
        final int displayWidth = getWindowManager().getDefaultDisplay().getWidth();

        bgPanel = View.inflate(MyEmojiEditorActivity.this,
                R.layout.emoji_editor_bgpicture_change, null);
        final LinearLayout chooseWhere = (LinearLayout) bgPanel.findViewById(R.id.picture_choose_where);
        final RelativeLayout colorChooseLayout = (RelativeLayout) bgPanel.findViewById(R.id.picture_bg_colorchoose);
        LinearLayout colorPickLayout = (LinearLayout) bgPanel.findViewById(R.id.picture_bg_colorpick);
        ColorPickerView colorPickerView = new ColorPickerView(this,
                DeviceUtils.dpToPx(125, this), displayWidth);
        colorPickerView.setmListener(bgColorListener);
        colorPickLayout.addView(colorPickerView);
        LinearLayout transparentButton = (LinearLayout) bgPanel.
                findViewById(R.id.picture_bg_colortransparent);
        transparentButton.bringToFront();
        transparentButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                // 0xffffff has a zero alpha byte, so as an ARGB color it is fully transparent
                // white.
                editorView.setBgColor(0xffffff);
            }
        });

        final TextView changeButton = (TextView) bgPanel.findViewById(R.id.picture_bg_change);
        final TextView colorButton = (TextView) bgPanel.findViewById(R.id.picture_bg_color);
        changeButton.setSelected(true);
        // The two tabs switch between the image source choices and the color picker.
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeButton.setSelected(true);
                colorButton.setSelected(false);
                colorChooseLayout.setVisibility(View.GONE);
                chooseWhere.setVisibility(View.VISIBLE);
            }
        });
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeButton.setSelected(false);
                colorButton.setSelected(true);
                colorChooseLayout.setVisibility(View.VISIBLE);
                chooseWhere.setVisibility(View.GONE);
            }
        });

        RelativeLayout rlremoveBgBt = (RelativeLayout) bgPanel.findViewById(R.id.rlremove_bg);
        rlremoveBgBt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //表情模式
                //编辑：背景-去图片
                Statistics.getInstance().reportAaClick("去除图片", "制作-背景");
                //清空背景图片
                editorView.clearDrawable();

                // With backgroundUri cleared, a later Adobe tap with no active sticker shows the
                // nothing-to-edit toast. The color tab is made visible again.
                backgroundUri = null;
                colorButton.setVisibility(View.VISIBLE);
            }
        });

        RelativeLayout cameraBt = (RelativeLayout) bgPanel.findViewById(R.id.rlcustom_camera);
        cameraBt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // false sends the camera result to the background branch of applyBitmap.
                pickingSticker = false;
                //表情模式
                //编辑：背景-相机
                Statistics.getInstance().reportAaClick("相机总", "");
                Statistics.getInstance().reportAaClick("相机", "模板-背景");
                launchCamera();
            }
        });

        RelativeLayout galleryBt = (RelativeLayout) bgPanel.findViewById(R.id.rlcustom_Gallery);
        galleryBt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // false makes the gallery result, whether a gif or a cropped image, replace the
                // background.
                pickingSticker = false;
                //表情模式
                //编辑：背景-相册
                Statistics.getInstance().reportAaClick("相册总", "");
                Statistics.getInstance().reportAaClick("相册", "模板-背景");
                pickFromGallery();
            }
        });

        RelativeLayout netBt = (RelativeLayout) bgPanel.findViewById(R.id.rlNet_Picture);
        netBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the search fragment over the editor in the fragment container, with "BG"
                // as its target.
                MakerImageSearchFragment.show("BG", "表情",MyEmojiEditorActivity.getInstance(), R.id.Emoji_Editor_fragment_container);
                Statistics.getInstance().reportAaClick("网络图片", "制作-背景");
            }
        });

        assistView.addView(bgPanel);
    }

    /**
     * Background picker colors go straight to the canvas; no field keeps the chosen background
     * color.
     */
    ColorPickerView.OnColorChangedListener bgColorListener = new ColorPickerView.OnColorChangedListener() {
        @Override
        public void onColorChanged(int color) {
            editorView.setBgColor(color);
        }
    };

    //文字
    void initTextPanel() {
        textPanel = View.inflate(this, R.layout.emoji_editor_add_text, null);
        final TextView editButton = (TextView) textPanel.findViewById(R.id.font_edit);
        final TextView hotButton = (TextView) textPanel.findViewById(R.id.font_content);
        final TextView colorButton = (TextView) textPanel.findViewById(R.id.font_color);
        final TextView alignButton = (TextView) textPanel.findViewById(R.id.font_align_style);
        final TextView typefaceButton = (TextView) textPanel.findViewById(R.id.font_style);
        final TextView colorBgButton = (TextView) textPanel.findViewById(R.id.bg_color);

        final LinearLayout editLayout = (LinearLayout) textPanel.findViewById(R.id.input_rl);
        final ListView hotList = (ListView) textPanel.findViewById(R.id.hotExpressList);
        final RelativeLayout colorChooseLayout = (RelativeLayout) textPanel.findViewById(R.id.colorchoose);
        final LinearLayout alignchooseLayout = (LinearLayout) textPanel.findViewById(R.id.alignstyle_choose);
        final RelativeLayout typefaceChooseLayout = (RelativeLayout) textPanel.findViewById(R.id.font_type);
        final RelativeLayout colorBgChooseLayout = (RelativeLayout) textPanel.findViewById(R.id.colorchoose_bg);

        // One SelectionManager handles the six text tabs. Each tab's listener shows its own layout
        // on select and hides it on deselect. A click selects its tab only when that tab is not
        // already selected, so repeated taps do nothing.
        final SelectionManager manager = new SelectionManager();
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //表情模式
                //编辑：（二级菜单）输入点击
                Statistics.getInstance().reportAaClick("输入", "制作-文字");

                if (!manager.isSelected(view)) {
                    manager.select(view);
                }
            }
        });
        manager.register(editButton, new SelectionManager.SelectionListener() {
            @Override
            public void onSelected() {
                editLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onDeselected() {
                editLayout.setVisibility(View.GONE);
            }
        });
        // The input tab starts selected, so the edit row is the first layout shown.
        manager.select(editButton);

        hotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //表情模式
                //编辑：（二级菜单）热词点击
                Statistics.getInstance().reportAaClick("热词", "制作-文字");

                if (!manager.isSelected(view)) {
                    manager.select(view);
                }
            }
        });

        manager.register(hotButton, new SelectionManager.SelectionListener() {
            @Override
            public void onSelected() {
                hotList.setVisibility(View.VISIBLE);
            }

            @Override
            public void onDeselected() {
                hotList.setVisibility(View.GONE);
            }
        });

        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //表情模式
                //编辑：（二级菜单）文字颜色点击
                Statistics.getInstance().reportAaClick("文字颜色", "制作-文字");

                if (!manager.isSelected(view)) {
                    manager.select(view);
                }
            }
        });

        manager.register(colorButton, new SelectionManager.SelectionListener() {
            @Override
            public void onSelected() {
                colorChooseLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onDeselected() {
                colorChooseLayout.setVisibility(View.GONE);
            }
        });
        alignButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //表情模式
                //编辑：（二级菜单）对齐方式点击
                Statistics.getInstance().reportAaClick("对齐方式", "制作-文字");

                if (!manager.isSelected(view)) {
                    manager.select(view);
                }
            }
        });
        manager.register(alignButton, new SelectionManager.SelectionListener() {
            @Override
            public void onSelected() {
                alignchooseLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onDeselected() {
                alignchooseLayout.setVisibility(View.GONE);
            }
        });

        typefaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //表情模式
                //编辑：（二级菜单）字体点击
                Statistics.getInstance().reportAaClick("字体", "制作-文字");

                if (!manager.isSelected(view)) {
                    manager.select(view);
                }
            }
        });
        manager.register(typefaceButton, new SelectionManager.SelectionListener() {
            @Override
            public void onSelected() {
                typefaceChooseLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onDeselected() {
                typefaceChooseLayout.setVisibility(View.GONE);
            }
        });

        colorBgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //表情模式
                //编辑：（二级菜单）字体点击
                Statistics.getInstance().reportAaClick("字体", "制作-文字");

                if (!manager.isSelected(view)) {
                    manager.select(view);
                }
            }
        });
        manager.register(colorBgButton, new SelectionManager.SelectionListener() {
            @Override
            public void onSelected() {
                colorBgChooseLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onDeselected() {
                colorBgChooseLayout.setVisibility(View.GONE);
            }
        });

        //1.输入栏
        inputEdit = (EditText) textPanel.findViewById(R.id.input_edit);
        // Keeps the selected text item in step with the input box: before each change the item is
        // marked active, and after it the whole current text goes to setCurrentText. Every
        // programmatic setText on inputEdit passes through here as well.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                Log.d("TAG", "afterTextChanged--------------->");

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                Log.d("TAG", "beforeTextChanged--------------->");
                if (editorView.currentTextItem != null && editorView.currentTextItem.view != null) {
                    editorView.currentTextItem.view.setActiveState(true);
                }
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                Log.d("TAG", "onTextChanged--------------->");
                editorView.setCurrentText(inputEdit.getText().toString());
            }
        };
        // Turning off horizontal scrolling lets the input wrap onto several lines.
        inputEdit.setHorizontallyScrolling(false);
        inputEdit.addTextChangedListener(textWatcher);

        //输入框的添加按钮
        final Button addButton = (Button) textPanel.findViewById(R.id.edit_fontAdd);
        // Empty input only shows a toast. With text, a new item is added only when none is
        // current, because the watcher has already pushed edits into a current item. The item is
        // then deselected, the keyboard hidden and the box cleared. clearSelection runs before
        // setText(""), so the empty string the watcher sends arrives after the deselection.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = inputEdit.getText().toString();
                if (text == null || text.length() == 0) {
                    Toast.makeText(MyEmojiEditorActivity.getInstance(),"请输入文字",Toast.LENGTH_LONG).show();
                } else {
                    if (!editorView.hasCurrentText()) {
                        editorView.addText(text, textColor, 0, textTypeface);
                        syncTextToEditor();
                    }

                    // 取消当前文字编辑
                    editorView.clearSelection();

                    InputMethodManager imm = (InputMethodManager)
                            getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);

                    inputEdit.setText("");
                }
            }
        });

        //2.热词列表
        ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(MyEmojiEditorActivity.this, R.layout.custom_list_item, history);
        // The adapter shares the history list that restoreState built.
        listAdapter.notifyDataSetChanged();
        hotList.setAdapter(listAdapter);
        hotList.bringToFront();
        // Setting inputEdit's text fires the watcher, so the phrase reaches any current text item
        // before the branch below runs. With a current item, couldLoad chooses between adding
        // another text item and updating the current one. With none, a new item is added and wired
        // through syncTextToEditor.
        hotList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                view.setSelected(true);
                String text = adapterView.getItemAtPosition(i).toString();

                inputEdit.setText(text);
                inputEdit.setSelection(text.length());

                if (editorView.hasCurrentText()) {
                    if (editorView.couldLoad) {
                        editorView.addText(text, textColor, 0, textTypeface);
                    } else {
                        editorView.setCurrentText(text);
                        editorView.currentTextItem.view.setSelected(true);
                    }
                } else {
                    editorView.addText(text, textColor, 0, textTypeface);
                    syncTextToEditor();
                }
            }
        });

        //3.文字颜色
        //颜色选择盘初始化
        final int displayWidth = getWindowManager().getDefaultDisplay().getWidth();
        LinearLayout colorPickLayout = (LinearLayout) textPanel.findViewById(R.id.colorpick);
        ColorPickerView colorPickerView = new ColorPickerView(this,
                DeviceUtils.dpToPx(125, this), displayWidth);
        colorPickerView.setmListener(textColorListener);
        colorPickLayout.addView(colorPickerView);

        // The black and white presets behave like radio buttons, and textColorListener clears both
        // when the picker chooses a color.
        LinearLayout colorWhiteAndBlackLayout = (LinearLayout) textPanel.findViewById(R.id.white_and_black);
        colorBlackButton = (LinearLayout) textPanel.findViewById(R.id.colorblack);
        colorBlackButton.setSelected(true);
        colorWhiteButton = (LinearLayout) textPanel.findViewById(R.id.colorwhite);
        colorWhiteAndBlackLayout.bringToFront();
        colorBlackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                colorBlackButton.setSelected(true);
                colorWhiteButton.setSelected(false);
                textColor = Color.BLACK;
                editorView.setCurrentTextColor(textColor);
            }
        });
        colorWhiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                colorBlackButton.setSelected(false);
                colorWhiteButton.setSelected(true);
                textColor = Color.WHITE;
                editorView.setCurrentTextColor(textColor);
            }
        });

        //4.字体更换
        final Button typeTL = (Button) textPanel.findViewById(R.id.font_typeTL);
        final Button typeTR = (Button) textPanel.findViewById(R.id.font_typeTR);
        final Button typeBL = (Button) textPanel.findViewById(R.id.font_typeBL);
        final Button typeBR = (Button) textPanel.findViewById(R.id.font_typeBR);

        // Three fonts bundled in assets, plus the default bold face, fill the four typeface
        // buttons.
        Typeface typeFace2 = Typeface.createFromAsset(getAssets(), "fonts/katon.ttf");
        Typeface typeFace3 = Typeface.createFromAsset(getAssets(), "fonts/pangyu.ttf");
        Typeface typeFace4 = Typeface.createFromAsset(getAssets(), "fonts/wawa.ttf");
        typeTL.setTypeface(Typeface.DEFAULT_BOLD);
        typeTR.setTypeface(typeFace2);
        typeBL.setTypeface(typeFace3);
        typeBR.setTypeface(typeFace4);
        // Each typeface button reads the face back from inputEdit after setting it, so
        // textTypeface, the input box and the selected text item all use the same face.
        typeTL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                typeTL.setSelected(true);
                typeTR.setSelected(false);
                typeBL.setSelected(false);
                typeBR.setSelected(false);
                inputEdit.setTypeface(typeTL.getTypeface());
                textTypeface = inputEdit.getTypeface();

                editorView.setCurrentTextFont(textTypeface);
            }
        });
        typeTR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                typeTL.setSelected(false);
                typeTR.setSelected(true);
                typeBL.setSelected(false);
                typeBR.setSelected(false);
                inputEdit.setTypeface(typeTR.getTypeface());
                textTypeface = inputEdit.getTypeface();

                editorView.setCurrentTextFont(textTypeface);
            }
        });
        typeBL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                typeTL.setSelected(false);
                typeTR.setSelected(false);
                typeBL.setSelected(true);
                typeBR.setSelected(false);
                inputEdit.setTypeface(typeBL.getTypeface());
                textTypeface = inputEdit.getTypeface();

                editorView.setCurrentTextFont(textTypeface);
            }
        });
        typeBR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                typeTL.setSelected(false);
                typeTR.setSelected(false);
                typeBL.setSelected(false);
                typeBR.setSelected(true);
                inputEdit.setTypeface(typeBR.getTypeface());
                textTypeface = inputEdit.getTypeface();

                editorView.setCurrentTextFont(textTypeface);
            }
        });

        //5.对齐
        final RelativeLayout leftStyleButton = (RelativeLayout) textPanel.findViewById(R.id.rlalign_left);
        // Left is shown as the initial alignment. These buttons only change the current text item;
        // no field stores alignment for later text.
        leftStyleButton.setSelected(true);
        final RelativeLayout centerStyleButton = (RelativeLayout) textPanel.findViewById(R.id.rlalign_center);
        final RelativeLayout rightStyleButton = (RelativeLayout) textPanel.findViewById(R.id.rlalign_right);
        centerStyleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                centerStyleButton.setSelected(true);
                leftStyleButton.setSelected(false);
                rightStyleButton.setSelected(false);

                editorView.setCurrentTextAlign(Gravity.CENTER);
            }
        });
        leftStyleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                centerStyleButton.setSelected(false);
                leftStyleButton.setSelected(true);
                rightStyleButton.setSelected(false);

                editorView.setCurrentTextAlign(Gravity.LEFT);
            }
        });
        rightStyleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                centerStyleButton.setSelected(false);
                leftStyleButton.setSelected(false);
                rightStyleButton.setSelected(true);

                editorView.setCurrentTextAlign(Gravity.RIGHT);
            }
        });

        //6.文字背景
        transparentBgButton = (LinearLayout) textPanel.findViewById(R.id.colortransparent);
        // Transparent starts selected, and textBgColorListener clears it when the picker chooses a
        // color. The chosen color goes to the current text item and to textBgColor.
        transparentBgButton.bringToFront();
        transparentBgButton.setSelected(true);
        transparentBgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                transparentBgButton.setSelected(true);
                textBgColor = Color.TRANSPARENT;
                editorView.setCurrentTextBgColor(textBgColor);
            }
        });
        LinearLayout colorPickLayout2 = (LinearLayout) textPanel.findViewById(R.id.colorpick_bg);
        ColorPickerView colorPickerView2 = new ColorPickerView(this,
                DeviceUtils.dpToPx(125, this), displayWidth);
        colorPickerView2.setmListener(textBgColorListener);
        colorPickLayout2.addView(colorPickerView2);

        assistView.addView(textPanel);
    }

    /**
     * Sets the color for new text and for the current text item; any picker color deselects both
     * the black and white presets.
     */
    ColorPickerView.OnColorChangedListener textColorListener = new ColorPickerView.OnColorChangedListener() {
        @Override
        public void onColorChanged(int color) {
            textColor = color;
            editorView.setCurrentTextColor(textColor);

            colorWhiteButton.setSelected(false);
            colorBlackButton.setSelected(false);
        }
    };

    ColorPickerView.OnColorChangedListener textBgColorListener = new ColorPickerView.OnColorChangedListener() {
        @Override
        public void onColorChanged(int color) {
            textBgColor = color;
            editorView.setCurrentTextBgColor(textBgColor);
            transparentBgButton.setSelected(false);
        }
    };

    //同步文字到对应的item位置
    void syncTextToEditor() {
        // Hooks the current text item so that when it reports its text, that item becomes current
        // and its text loads into the input box with the cursor at the end. Empty text is ignored.
        // Loading the text fires the watcher, which pushes the same text back to the item.
        if (editorView.currentTextItem != null && editorView.currentTextItem.view != null) {
            editorView.currentTextItem.view.setEditListener(new EditorInsertCallback() {
                @Override
                public void registerEditorListener(String text, MyEditorView.TextItem item) {
                    if (!TextUtils.isEmpty(text)) {
                        editorView.currentTextItem = item;
                        inputEdit.setText(text);
                        inputEdit.setSelection(text.length());
                    }
                }
            });
        }
    }

    //init，初始化底部选项点击后弹出来的选项之一，此为贴纸按钮
    void initStickerPanel() {
        // The sticker panel sits in editBottomView rather than assistView, and its source buttons
        // set pickingSticker so their results become new stickers.
        stickerPanel = View.inflate(this, R.layout.emoji_editor_add_sticker, null);

        RelativeLayout cameraBt = (RelativeLayout) stickerPanel.findViewById(R.id.rlcustom_camera_sticker);
        RelativeLayout galleryBt = (RelativeLayout) stickerPanel.findViewById(R.id.rlcustom_Gallery_sticker);
        RelativeLayout netBt = (RelativeLayout) stickerPanel.findViewById(R.id.rlNet_Picture_sticker);

        cameraBt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // true makes applyBitmap add the cropped photo as a new sticker.
                pickingSticker = true;
                //表情模式
                //编辑：贴纸-相机
                Statistics.getInstance().reportAaClick("相机总", "");
                Statistics.getInstance().reportAaClick("相机", "模板-贴纸");
                launchCamera();
            }
        });

        galleryBt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // true makes a gallery gif or cropped image become a new sticker.
                pickingSticker = true;
                //表情模式
                //编辑：贴纸-相册
                Statistics.getInstance().reportAaClick("相册总", "");
                Statistics.getInstance().reportAaClick("相册", "模板-贴纸");
                pickFromGallery();
            }
        });

        netBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the same search fragment with "STICKER" as its target.
                MakerImageSearchFragment.show("STICKER","in表情贴纸",MyEmojiEditorActivity.getInstance(), R.id.Emoji_Editor_fragment_container);
                Statistics.getInstance().reportAaClick("网络图片", "制作-贴纸");
            }
        });
        //贴纸标签栏
        stickerTitleList = (RecyclerView) stickerPanel.findViewById(R.id.sticker_title);
        stickerTitleList.setHasFixedSize(true);
        LinearLayout hide = (LinearLayout) stickerPanel.findViewById(R.id.hide_btn);
        // Reverses the sticker button: currentPanel slides back in and the sticker panel slides
        // out.
        hide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //表情模式
                //编辑：贴纸-隐藏贴纸
                currentPanel.startAnimation(slideDownAnim);
                currentPanel.setVisibility(View.VISIBLE);

                stickerPanel.startAnimation(slideUpAnim);
                stickerPanel.setVisibility(View.GONE);
            }
        });

        final LinearLayout stickerChooseWhere = (LinearLayout) stickerPanel.findViewById(R.id.sticker_choose_where);

        stickerItemList = (MyStickerRecyclerView) stickerPanel.findViewById(R.id.sticker_item);
        //设置标签

        loadStickerTabs();

        //设置加载适配器
        inflater = LayoutInflater.from(MyEmojiEditorActivity.getInstance());

        // Tab 0 is the first entry loadStickerTabs adds, "本地". Choosing it swaps the grid for the
        // source buttons, and any other tab shows the grid.
        stickerTabListener = new StickerTabAdapter.OnTabClickListener() {
            @Override
            public void onTabClick(View itemView, int position) {
                if (position == 0) {
                    stickerItemList.setVisibility(View.GONE);
                    stickerChooseWhere.setVisibility(View.VISIBLE);
                } else {
                    stickerItemList.setVisibility(View.VISIBLE);
                    stickerChooseWhere.setVisibility(View.GONE);
                }
            }
        };

        // initStickerList creates stickerAdapter, so loadStickerTabs above ran while it was still
        // null. That call does not touch it, because categories starts empty and only the branch
        // that fills the list runs.
        initStickerList(inflater);

        editBottomView.addView(stickerPanel);
    }

    /**
     * Number of stickers every sticker loader in this class asks for per request.
     */
    public static int getPageSize() {
        return 50;
    }

    //初始化表情选择列表
    private void initStickerList(LayoutInflater inflater) {

        // Stickers use a four-column vertical staggered grid, and tabs use a horizontal strip. The
        // grid adapter is built with stickerItems, which is still null here; later results arrive
        // through setStickers.
        StaggeredGridLayoutManager manager1 = new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL);
        stickerItemList.setLayoutManager(manager1);

        LinearLayoutManager manager2 = new LinearLayoutManager(getInstance());
        manager2.setOrientation(LinearLayoutManager.HORIZONTAL);
        stickerTitleList.setLayoutManager(manager2);

        if (stickerGridAdapter == null) {
            stickerItemList.setBackgroundColor(0);
            stickerGridAdapter = new StickerAdapter(inflater, stickerItems);
            stickerItemList.setAdapter(stickerGridAdapter);
        }

        // The inflater is stored for the tag listener, which passes it to loadStickersByTab.
        this.inflater = inflater;

        //设置滑动加载监听
        setScrollListener(new OnRcvScrollListener.OnLoadMoreListener() {
            @Override
            public void loadMore() {
                // With no tag chosen, load-more pages the default category. Otherwise it pages the
                // chosen tag, except the local "最近" list, which has no further pages.
                if (TextUtils.isEmpty(tagFilter)) {
                    loadStickerPage(page + 1, false);
                } else if (!"最近".equals(tagFilter)) {
                    loadStickerPageByTag(page + 1, false, tagFilter);
                }
            }
        });

        // The tab adapter shares the categories list, so loadStickerTabs can change the tabs by
        // editing that list and notifying. "暴走" is marked selected to match the default category
        // that loadStickers fetches.
        stickerAdapter = new StickerTabAdapter(getInstance(), categories, tagFilter);
        stickerAdapter.setSelectedTag("暴走");
        //加载贴纸
        loadStickers(this.inflater);

        //给Title添加adapter
        stickerTitleList.setAdapter(stickerAdapter);

        // 标签改变后加载对应的贴纸
        if (stickerAdapter != null) {
            // Choosing a tag records it for load-more, restarts paging at page 0 and replaces the
            // grid.
            stickerAdapter.setTagListener(new StickerTextCallback() {
                @Override
                public void onSubmit(String tag) {
                    tagFilter = tag;
                    stickerAdapter.setSelectedTag(tagFilter);
                    page = 0;
                    loadStickersByTab(MyEmojiEditorActivity.this.inflater, tag);
                }
            });
        }

        stickerAdapter.setOnTabClickListener(stickerTabListener);

        // A tapped sticker is recorded as used and broadcast as LOAD_NETSTICKER_FINISH; this
        // activity's own receiver loads that url and adds it to the canvas as a sticker.
        stickerGridAdapter.setClickListener(new StickerAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (stickerItems != null && position >= 0 && view != null) {
                    MyStickerItem item = stickerItems.get(position);

                    DataLayer.getInstance().addStickerToUsed(item, "");

                    Intent intent = new Intent("LOAD_NETSTICKER_FINISH");
                    intent.putExtra("url", item.imageUrl);
                    LocalBroadcastManager.getInstance(getInstance()).sendBroadcast(intent);
                }
            }
        });
    }

    /**
     * Replaces the grid with the first results for a tag. "最近" reads the used-sticker list from
     * DataLayer, and that request is not stored in stickerRequest, so nothing can cancel it. Other
     * tags fetch page `page`, which onSubmit has just reset to 0, with force set to true.
     */
    private void loadStickersByTab(final LayoutInflater inflater, String tag) {
        stickerItems = null;
        // An earlier sticker request is cancelled so its result cannot replace this tab's grid.
        if (stickerRequest != null) {
            DataLayer.getInstance().cancelTask(stickerRequest);
            stickerRequest = null;
            loadingPage = -1;
        }
        if (tag.equals("最近")) {
            DataLayer.getInstance().getUsedStickers(new DataLayer.LoadCallback() {
                @Override
                public void onFinish(Object sender, int id) {
                    onResult((List<MyStickerItem>) sender, id);
                }

                public void onResult(List<MyStickerItem> items, int id) {
                    stickerItems = items;
                    if (stickerGridAdapter == null) {
                        stickerItemList.setBackgroundColor(0);
                        stickerGridAdapter = new StickerAdapter(MyEmojiEditorActivity.this.inflater, stickerItems);
                        stickerItemList.setAdapter(stickerGridAdapter);
                    }
                    stickerGridAdapter.setStickers(stickerItems);
                    stickerGridAdapter.notifyDataSetChanged();

                    // The grid returns to the top only when the used list has entries.
                    if(stickerItems.size()>0) {
                        stickerItemList.scrollToPosition(0);//更新后回到原位置上
                    }
                }

                @Override
                public void onFailed(HttpManage.eTYNetworkStatus errorCode, Exception e, int statusCode) {
                    Log.e("MyEmojiEditorActivity", "getUserUseList.onFailed: status=" + errorCode, e);
                }

                @Override
                public void onProgress(String key, long bytes, long size, int percent) {

                }
            });
        } else  {
            stickerRequest = DataLayer.getInstance().loadHotStickers(page, getPageSize(), true, tag, new DataLayer.LoadCallback() {
                @Override
                public void onFinish(Object sender, int id) {
                    onResult((List<MyStickerItem>) sender, id);
                }

                public void onResult(List<MyStickerItem> items, int id) {
                    // The callback touches the adapter and views, so it has to arrive on the main
                    // thread; the junit assertion throws otherwise.
                    Assert.assertTrue(ThreadUtils.isMainThread());

                    stickerItems = items;
                    if (stickerGridAdapter == null) {
                        stickerItemList.setBackgroundColor(0);
                        stickerGridAdapter = new StickerAdapter(inflater, stickerItems);
                        stickerItemList.setAdapter(stickerGridAdapter);
                    }
                    stickerGridAdapter.setStickers(stickerItems);
                    stickerGridAdapter.notifyDataSetChanged();
                }

                @Override
                public void onProgress(String key, long bytes, long size, int percent) {

                }

                @Override
                public void onFailed(HttpManage.eTYNetworkStatus errorCode, Exception e, int statusCode) {
                    Assert.assertTrue(ThreadUtils.isMainThread());
                    // A user cancel shows no toast. Other errors show DataLayer's status message,
                    // with the exception text on a second line when there is one.
                    if (errorCode != HttpManage.eTYNetworkStatus.UserCancel) {
                        String statusMsg = DataLayer.getInstance().getStatusMessage(errorCode);
                        if (e != null) {
                            statusMsg += "\n";
                            statusMsg += e.getLocalizedMessage();
                        }
                        Toast.makeText(MyEmojiEditorActivity.getInstance(), statusMsg, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Appends the next default-category page. While a page is loading (loadingPage not -1), any
     * request other than page 0 is dropped, so repeated scroll callbacks start one request at a
     * time. Any previous request is cancelled before the new one is stored.
     */
    private void loadStickerPage(final int pageIndex, final boolean force) {
        if (loadingPage != -1 && pageIndex != 0)
            return;

        if (stickerRequest != null) {
            DataLayer.getInstance().cancelTask(stickerRequest);
        }

        loadingPage = pageIndex;

        stickerRequest = DataLayer.getInstance().loadNewStickers(pageIndex, getPageSize(), "暴走", force, new DataLayer.LoadCallback() {
            @Override
            public void onFinish(Object sender, int id) {
                onResult((List<MyStickerItem>) sender, id);
            }

            public void onResult(List<MyStickerItem> items, int id) {
                stickerRequest = null;
                // Nothing is appended while a full load is pending (stickerItems null) or when the
                // page is empty. page advances only on a real append: if page is 2 and page 3
                // comes back empty, page stays 2 and the next scroll asks for page 3 again.
                if (stickerItems != null && items.size() > 0) {
                    // Positions for the new items start right after the existing list. With 50
                    // stickers shown, startIndex is 50, and a 50-item page gives 50..99.
                    int startIndex = stickerItems.size();
                    if (startIndex < 0)
                        startIndex = 0;

                    stickerItems.addAll(items);
                    for (int i = 0; i < items.size(); i++) {
                        stickerGridAdapter.notifyItemInserted(startIndex + i);
                    }

                    page = pageIndex;
                    stickerGridAdapter.setStickers(stickerItems);
                }
                // loadingPage goes back to -1 after every result, appended or not, which lets
                // paging start again.
                loadingPage = -1;
            }

            @Override
            public void onFailed(HttpManage.eTYNetworkStatus errorCode, Exception e, int statusCode) {
                // A failure also lets paging start again; a user cancel shows no toast.
                loadingPage = -1;
                stickerRequest = null;
                if (errorCode != HttpManage.eTYNetworkStatus.UserCancel) {
                    String statusMsg = DataLayer.getInstance().getStatusMessage(errorCode);
                    if (e != null) {
                        statusMsg += "\n";
                        statusMsg += e.getLocalizedMessage();
                    }
                    Toast.makeText(MyEmojiEditorActivity.getInstance(), statusMsg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onProgress(String key, long bytes, long size, int percent) {

            }
        });
    }

    /**
     * Same paging rules as loadStickerPage, but it fetches hot stickers for the chosen tag and
     * passes the force flag through.
     */
    private void loadStickerPageByTag(final int pageIndex, final boolean force, String tag) {
        if (loadingPage != -1 && pageIndex != 0)
            return;

        if (stickerRequest != null) {
            DataLayer.getInstance().cancelTask(stickerRequest);
        }

        loadingPage = pageIndex;

        stickerRequest = DataLayer.getInstance().loadHotStickers(pageIndex, getPageSize(), force, tag, new DataLayer.LoadCallback() {
            @Override
            public void onFinish(Object sender, int id) {
                onResult((List<MyStickerItem>) sender, id);
            }

            public void onResult(List<MyStickerItem> items, int id) {
                stickerRequest = null;
                // Same append rule as the default pager: with 50 stickers shown, a 50-item page is
                // inserted at positions 50 to 99.
                if (stickerItems != null && items.size() > 0) {
                    int startIndex = stickerItems.size();
                    if (startIndex < 0)
                        startIndex = 0;

                    stickerItems.addAll(items);
                    for (int i = 0; i < items.size(); i++) {
                        stickerGridAdapter.notifyItemInserted(startIndex + i);
                    }

                    page = pageIndex;
                    stickerGridAdapter.setStickers(stickerItems);
                }
                loadingPage = -1;
            }

            @Override
            public void onFailed(HttpManage.eTYNetworkStatus errorCode, Exception e, int statusCode) {
                loadingPage = -1;
                stickerRequest = null;
                if (errorCode != HttpManage.eTYNetworkStatus.UserCancel) {
                    String statusMsg = DataLayer.getInstance().getStatusMessage(errorCode);
                    if (e != null) {
                        statusMsg += "\n";
                        statusMsg += e.getLocalizedMessage();
                    }
                    Toast.makeText(MyEmojiEditorActivity.getInstance(), statusMsg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onProgress(String key, long bytes, long size, int percent) {

            }
        });
    }

    /**
     * Replaces the grid with the first default-category page. Like the paging loaders, this
     * request is stored in stickerRequest, so picking a tag cancels it.
     */
    private void loadStickers(final LayoutInflater inflater) {
        // Clearing stickerItems first makes any paging result that arrives before this load
        // finishes skip its append.
        stickerItems = null;
        // Uses the current page, which is 0 on first creation, with force set to true.
        stickerRequest = DataLayer.getInstance().loadNewStickers(page, getPageSize(), "暴走", true, new DataLayer.LoadCallback() {
            @Override
            public void onFinish(Object sender, int id) {
                onResult((List<MyStickerItem>) sender, id);
            }

            public void onResult(List<MyStickerItem> items, int id) {
                Assert.assertTrue(ThreadUtils.isMainThread());

                stickerItems = items;
                if (stickerGridAdapter == null) {
                    stickerItemList.setBackgroundColor(0);
                    stickerGridAdapter = new StickerAdapter(inflater, stickerItems);
                    stickerItemList.setAdapter(stickerGridAdapter);
                }
                stickerGridAdapter.setStickers(stickerItems);
                stickerGridAdapter.notifyDataSetChanged();
            }

            @Override
            public void onProgress(String key, long bytes, long size, int percent) {

            }

            @Override
            public void onFailed(HttpManage.eTYNetworkStatus errorCode, Exception e, int statusCode) {
                Assert.assertTrue(ThreadUtils.isMainThread());
                if (errorCode != HttpManage.eTYNetworkStatus.UserCancel) {
                    String statusMsg = DataLayer.getInstance().getStatusMessage(errorCode);
                    if (e != null) {
                        statusMsg += "\n";
                        statusMsg += e.getLocalizedMessage();
                    }
                    Toast.makeText(MyEmojiEditorActivity.getInstance(), statusMsg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Fills the tabs in two steps. Locally cached categories go in at once, behind "本地" and "最近".
     * A network fetch then rebuilds the list only when it differs. Failures only increase
     * failCount.
     */
    private void loadStickerTabs() {
        if (categories.size() < 1) {
            List<String> localCategories = DataLayer.getInstance().getStickerCategories();
            // With no local categories, the list stays empty until the fetch succeeds.
            if (localCategories != null) {
                categories.clear();
                categories.add("本地");
                categories.add("最近");
                categories.addAll(localCategories);
            }
        } else {
            stickerAdapter.notifyDataSetChanged();
        }

        DataLayer.getInstance().fetchStickerCategories(new DataLayer.LoadCallback() {
            @Override
            public void onFinish(Object sender, int id) {
                onResult((List<String>) sender, id);
            }

            public void onResult(List<String> tags, int id) {
                failCount = 0;
                if (tags == null || tags.size() < 1)
                    return;

                // The default is to rebuild; only the comparison below can turn that off.
                boolean changed = true;

                // The comparison runs only when the fetched list has one entry fewer than
                // categories. Example: categories [本地, 最近, a, b] and tags [a, b, c]. 3 equals 4 -
                // 1, c sets missing, and allFound is cleared at 最近 because the check starts at
                // index 1. changed stays true and the tabs are rebuilt.
                if (tags.size() == categories.size() - 1) {
                    boolean missing = false;
                    for (String t : tags) {
                        if (categories.indexOf(t) < 0) {
                            missing = true;
                            break;
                        }
                    }

                    // 现有标签都在新列表中时，只看新列表是否有新增标签
                    boolean allFound = true;
                    for (int i = 1; i < categories.size(); i++) {
                        String t = categories.get(i);
                        if (tags.indexOf(t) < 0) {
                            allFound = false;
                            break;
                        }
                    }
                    if (allFound) {
                        changed = missing;
                    }
                }

                // A rebuild always puts the two fixed tabs back in front of the fetched tags.
                if (changed) {
                    categories.clear();
                    categories.add("本地");
                    categories.add("最近");
                    categories.addAll(tags);
                    stickerAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onProgress(String key, long bytes, long size, int percent) {

            }

            @Override
            public void onFailed(HttpManage.eTYNetworkStatus errorCode, Exception e, int statusCode) {
                failCount++;
            }
        });
    }

    /**
     * Each call adds another OnRcvScrollListener to the grid; this class calls it once, from
     * initStickerList.
     */
    public void setScrollListener(OnRcvScrollListener.OnLoadMoreListener listener) {
        OnRcvScrollListener scrollListener =
                new OnRcvScrollListener();
        scrollListener.setOnLoadMoreListener(listener);
        stickerItemList.addOnScrollListener(scrollListener);
    }


    /**
     * Uses request code 1. The output extra is set only when external storage is mounted, and for
     * code 1 onActivityResult crops photoPath whenever the result is not a cancel. If the intent
     * fails to start, the error is only logged.
     */
    private void launchCamera() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // 判断存储卡是否可用，存储照片文件
            if (FileUtils.isExternalStorageMounted()) {
                File file = new File(photoPath);
                Uri uri = Uri.fromFile(file);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

            }
            startActivityForResult(intent,1);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("MyEmojiEditorActivity", "启用摄像头异常");
        }
    }

    /**
     * Request code 2. A gif result skips cropping; any other image goes to the crop screen.
     */
    private void pickFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(intent,2);
    }

    /**
     * Routes image results by request code: 1 for the camera, 2 for the gallery, the crop
     * library's code, and 3001 for the Adobe editor. Camera images and non-gif gallery images go
     * through cropImage, and cropped and Adobe results reach applyBitmap through
     * loadCroppedBitmap.
     */
    @Override
    public   void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            //相机
            case 1:
                if (resultCode != RESULT_CANCELED) {
                    Log.d("editor_debug", "camera");
                    cropImage(Uri.fromFile(new File(photoPath)));
                }
                break;
            //相册
            case 2:
                Log.d("editor_debug", "data");
                // The file path comes from the MediaStore DATA column. A null column value or any
                // query error falls back to the uri's path, and an empty cursor gives an empty
                // name.
                if (data != null) {
                    String name;
                    try {
                        String[] proj = {MediaStore.Images.Media.DATA};
                        Cursor cursor = getContentResolver().query(data.getData(), proj, null, null, null);
                        try {
                            if (cursor.moveToFirst()) {
                                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                                name = cursor.getString(column_index);
                            } else
                                name = "";
                        } finally {
                            // The cursor closes in finally, even when reading the column throws.
                            cursor.close();
                        }
                        if (name == null)
                            name = data.getData().getPath();
                    } catch (Exception e) {
                        name = data.getData().getPath();
                    }

                    Log.d("editor_debug", name);
                    // Gifs are used as they are, without cropping. GifDrawable reads the file, and
                    // if that throws, the scaled-bitmap loader is used instead.
                    if (FileUtils.getFileExtension(name).equals("gif")) {
                        Drawable drawable = null;
                        try {
                            drawable = new pl.droidsonroids.gif.GifDrawable(name, "gif");
                        } catch (Exception e) {
                            e.printStackTrace();
                            drawable = MyImageManage.getInstance().loadScaledBitmapDrawable(name, 300);
                        }

                        if (pickingSticker) {
                            MyStickerItem item = new MyStickerItem();
                            // The drawable's intrinsic size becomes the sticker's hqSize, built
                            // height first and then width, as in applyBitmap.
                            int width = drawable.getIntrinsicWidth();
                            int height = drawable.getIntrinsicHeight();
                            item.fileExt = "png";
                            item.hqSize = new MySize(height, width);
                            item.imageUrl = name;

                            try {
                                item.resId = HashUtils.hashBytes(FileUtils.readBytes(name, 0, -1));
                            } catch (NoSuchAlgorithmException e1) {
                                try {
                                    item.resId = HashUtils.hashString(name);
                                } catch (NoSuchAlgorithmException e) {
                                    e.printStackTrace();
                                }
                                e1.printStackTrace();
                            }
                            DataLayer.getInstance().addStickerToUsed(item, "");
                            stickerView = addStickerView(null, drawable, data.getData());
                            stickerGridAdapter.notifyDataSetChanged();
                        } else {
                            // The gallery uri, not the file path, is kept as the background source
                            // for the Adobe editor.
                            backgroundUri = data.getData();
                            int h = drawable.getIntrinsicHeight();
                            int w = drawable.getIntrinsicWidth();

                            // As a background the gif is set in mode 2, and the template's
                            // extension and size follow it.
                            editorView.setDrawable(drawable, 2);

                            if (emojiItem == null) {
                                emojiItem = new MyEmojiItem();
                                emojiItem.hqSize = new MySize();
                            }
                            emojiItem.fileExt = "gif";
                            emojiItem.hqSize.height = h;
                            emojiItem.hqSize.width = w;
                        }
                        // Returning here keeps the gif out of cropImage.
                        return;
                    }
                    // 裁剪
                    cropImage(data.getData());
                }
                break;
            // Crop results for both camera and gallery images come back here.
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                if (data != null) {
                    CropImage.ActivityResult result = CropImage.getActivityResult(data);
                    // Only RESULT_OK loads the image. The library's error code shows its error in
                    // a toast, and any other code, such as a cancel, does nothing.
                    if (resultCode == RESULT_OK) {
                        loadCroppedBitmap(result.getUri());
                    } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                        Toast.makeText(this, "Cropping failed: " + result.getError(), Toast.LENGTH_LONG).show();
                    }
                }

                break;
            case 3001:
                // data is read only when the Adobe editor reports RESULT_OK.
                if (resultCode == RESULT_OK) {
                    Uri editedImageUri = (Uri) data.getParcelableExtra("extra-output-uri");
                    loadCroppedBitmap(editedImageUri);
                }
                break;
        }
    }

    //剪裁照片
    private void cropImage(Uri uri) {
        // Opens the crop screen with guidelines, a fixed aspect ratio and PNG output; the result
        // comes back under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(uri).setGuidelines(CropImageView.Guidelines.ON).setFixAspectRatio(true).setOutputCompressFormat(Bitmap.CompressFormat.PNG)
                .start(MyEmojiEditorActivity.this);
    }


    // 加载剪裁后的图片
    private void loadCroppedBitmap(Uri uri) {
        // Decodes the uri through MediaStore; a null uri shows the same failure toast as a failed
        // decode.
        Bitmap bitmap = null;
        if (uri != null) {
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getInstance().getContentResolver(),
                        uri);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A failed decode shows the failure toast instead of applying an empty bitmap. The
            // catch in applyBitmap handles failures in the sticker and background branches.
            if (bitmap != null) {
                applyBitmap(bitmap, uri);
            } else {
                Toast.makeText(getInstance(),"操作失败",Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getInstance(),"操作失败",Toast.LENGTH_SHORT).show();
        }
    }

    //装置剪裁或这美化后的图片
    private void applyBitmap(Bitmap bitmap, Uri uri) {
        // Places the image by priority. replacingImage swaps the active sticker's bitmap and uri.
        // pickingSticker adds a new sticker and records it in the used list. Otherwise the image
        // becomes the background in mode 2, with the template's ext set to png and its size
        // copied. Both flags are reset after use, and exceptions are only logged.
        try {
            if (replacingImage) {
                if (StickerViewItem.activeItem != null) {
                    StickerViewItem activeSticker = StickerViewItem.activeItem.get();
                    if (activeSticker != null) {
                        activeSticker.imageView.setImageBitmap(bitmap);
                        activeSticker.imageUri = uri;
                    }
                }
                replacingImage = false;
            } else if (pickingSticker) {
                BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);

                MyStickerItem item = new MyStickerItem();
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                item.fileExt = "png";
                item.hqSize = new MySize(height, width);
                // The sticker's resId is a hash of the file at the uri's path, falling back to a
                // hash of the path string.
                item.imageUrl = uri.getPath();

                try {
                    item.resId = HashUtils.hashBytes(FileUtils.readBytes(uri.getPath(), 0, -1));
                } catch (NoSuchAlgorithmException e1) {
                    try {
                        item.resId = HashUtils.hashString(uri.getPath());
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                    e1.printStackTrace();
                }
                DataLayer.getInstance().addStickerToUsed(item, "");
                stickerView = addStickerView(null, drawable, uri);
                stickerGridAdapter.notifyDataSetChanged();
                pickingSticker = false;
            } else {
                backgroundUri = uri;
                final int height = bitmap.getHeight();
                final int width = bitmap.getWidth();

                Drawable drawable = new BitmapDrawable(getResources(), bitmap);
                editorView.setDrawable(drawable, 2);

                if (emojiItem == null) {
                    emojiItem = new MyEmojiItem();
                    emojiItem.hqSize = new MySize();
                }
                emojiItem.fileExt = "png";
                emojiItem.hqSize.height = height;
                emojiItem.hqSize.width = width;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //添加图片元素
    public StickerViewItem addStickerView(Bitmap drawable, Drawable d, Uri imageUri) {
        // Thin wrapper over editorView.addSticker: the first two arguments pass straight through,
        // and the third is always null here.
        return editorView.addSticker(drawable, d, null, imageUri);
    }

    //接收广播后执行添加控件

    void registerReceiver2() {
        // Listens on the local broadcast bus for five actions: text finished, network background,
        // network sticker, and eraser results for the background and for a sticker. onCreate
        // registers it and onDestroy removes it.
        IntentFilter filter= new IntentFilter("CUSTOM_FINISHADDTEXT");
        filter.addAction("LOAD_NETIMAGE_FINISH");
        filter.addAction("LOAD_NETSTICKER_FINISH");
        filter.addAction("BG_EraserView_FINISH");
        filter.addAction("STICKER_EraserView_FINISH");

        receiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Hides the keyboard, ignoring any failure, then clears the input; the clear goes
                // through the watcher to the current text item.
                if (action.equals("CUSTOM_FINISHADDTEXT")){

                    InputMethodManager imm = null;
                    try {
                        imm = (InputMethodManager)getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
                    }catch (Exception e){

                    }

                    inputEdit.setText("");

                }

                else if (action.equals("LOAD_NETIMAGE_FINISH")) {
                    // Once loaded, the url becomes the background in mode 2, and the template's
                    // ext is set to gif with the drawable's intrinsic size. Load failures are
                    // ignored.
                    String url = intent.getStringExtra("url");
                    MyImageManage.getInstance().loadImageWithFallback(url, null, null,
                            new MyImageManage.ImageLoadListener() {
                                @Override
                                public void onLoaded(String key, String localPath, Drawable drawable) {
                                    backgroundUri = Uri.fromFile(new File(localPath));

                                    int h = drawable.getIntrinsicHeight();
                                    int w = drawable.getIntrinsicWidth();

                                    editorView.setDrawable(drawable, 2);

                                    if (emojiItem == null || emojiItem.hqSize == null) {
                                        emojiItem = new MyEmojiItem();
                                        emojiItem.hqSize = new MySize();
                                    }
                                    emojiItem.fileExt = "gif";
                                    emojiItem.hqSize.height = h;
                                    emojiItem.hqSize.width = w;
                                }

                                @Override
                                public void onFailed2(String key, Exception e, Drawable old) {
                                }

                                @Override
                                public void onProgress2(String key, float progress) {

                                }
                            }
                    );
                }

                else if (action.equals("LOAD_NETSTICKER_FINISH")) {
                    // The loaded image is added as a new sticker; taps in the sticker grid also
                    // arrive by this path.
                    String url = intent.getStringExtra("url");
                    MyImageManage.getInstance().loadImageWithFallback(url, null, null,
                            new MyImageManage.ImageLoadListener() {
                                @Override
                                public void onLoaded(String key, String localPath, Drawable drawable) {
                                    stickerView = addStickerView(null, drawable, Uri.fromFile(new File(localPath)));
                                }

                                @Override
                                public void onFailed2(String key, Exception e, Drawable old) {
                                }

                                @Override
                                public void onProgress2(String key, float progress) {

                                }
                            }
                    );
                } else if (action.equals("BG_EraserView_FINISH")) {
                    // img_url is a file path. The decoded bitmap becomes the background in mode 2,
                    // and the template's ext is set to jpeg with the bitmap's size.
                    String url = intent.getStringExtra("img_url");
                    backgroundUri = Uri.fromFile(new File(url));

                    Bitmap bitmap = BitmapFactory.decodeFile(url);

                    int h = bitmap.getHeight();
                    int w = bitmap.getWidth();
                    Drawable drawable = new BitmapDrawable(bitmap);
                    editorView.setDrawable(drawable, 2);

                    if (emojiItem == null || emojiItem.hqSize == null) {
                        emojiItem = new MyEmojiItem();
                        emojiItem.hqSize = new MySize();
                    }
                    emojiItem.fileExt = "jpeg";
                    emojiItem.hqSize.height = h;
                    emojiItem.hqSize.width = w;
                }
                else if (action.equals("STICKER_EraserView_FINISH")) {
                    // Swaps the active sticker's bitmap and uri; when no sticker is active,
                    // nothing changes.
                    String img_url = intent.getStringExtra("img_url");
                    Bitmap bitmap1 = BitmapFactory.decodeFile(img_url);
                    if (StickerViewItem.activeItem != null) {
                        StickerViewItem activeSticker = StickerViewItem.activeItem.get();
                        if (activeSticker != null) {
                            activeSticker.imageView.setImageBitmap(bitmap1);
                            activeSticker.imageUri = Uri.fromFile(new File(img_url));
                        }
                    }
                }

            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }
}

/*
 * Shows a three-column grid of emoji items, lets the user tick several of them, and sends the
 * ticked ones to an external app chosen from a horizontal row of share buttons. newInstance stores
 * the starting item, and setNavigator must be called before onCreateView if the grid should hold
 * that item's related items instead of the item alone. Each share button first records statistics
 * and checks that the target package is installed. It then calls collectSelectedItems, which pairs
 * each ticked item with the drawable of its on-screen cell and hands both lists to convertItems.
 * convertItems prepares the items one at a time through ShareManage and reports the prepared files
 * to a ShareCallback, which builds and starts a share Intent of file Uris. While the fragment is
 * shown, the main activity's bottom bar is hidden; onDetach restores it and deletes the prepared
 * share media.
 */
package layout.floatwidget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.data.MyEmojiItem;
import com.sellelix.snapemoji.mode.AppSettings;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.mode.Statistics;
import com.sellelix.snapemoji.utils.FileUtils;
import com.sellelix.snapemoji.utils.ShareManage;
import com.sellelix.snapemoji.utils.multiselect.MultiSelectListener;
import com.sellelix.snapemoji.utils.multiselect.MyEmojiItemViewSelect;
import com.sellelix.snapemoji.utils.multiselect.divider.GridDividerDecoration;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import layout.MyItemDetailFragment;
import layout.common.ButtonAdapter;
import layout.common.MyImageAboveTextButton;

/**
 * State is shared between the view setup in onCreateView, the share buttons and the inner adapter,
 * which writes selectedCount and selectCountView from its selection listeners.
 */
public class MultiSelectFragment extends Fragment {
    private RecyclerView shareRecycler;
    private ButtonAdapter shareButtonAdapter;

    /**
     * Written only by the adapter's selection listener, as the count followed by a unit.
     */
    private TextView selectCountView;//选中的个数

    private final String tag = "MultiSelectFragment";
    private int position = 0;
    private int pageNo = 0;
    private ArrayList<String> stringList = new ArrayList<String>();
    /**
     * Despite the name, this is the full list shown in the grid, ticked or not; the adapter is
     * given this same list object, so selection flags set on its items are what
     * collectSelectedItems later reads.
     */
    List<MyEmojiItem> selectedItems = new ArrayList<>();
    RecyclerView selectRecycler;
    MultiSelectAdapter selectAdapter;
    /**
     * Set by newInstance. It must be non-null by onCreateView, which calls setSelected on it and
     * scrolls the grid to its index.
     */
    MyEmojiItem currentItem;
    /**
     * Starts at 1 because onCreateView marks currentItem as selected before the grid is shown. The
     * selection listener then moves it up or down and keeps it from going below 0.
     */
    int selectedCount = 1;// 已经选中的个数

    /**
     * Held weakly so this fragment does not keep the provider alive; it is read once, in
     * onCreateView.
     */
    WeakReference<MyItemDetailFragment.ItemEnumerator> detailProvider;
    public MultiSelectFragment() {
    }
    Toolbar toolbar;
    /**
     * Installs the layout's toolbar as the activity's action bar, through the MainActivity
     * singleton, with a blank title.
     */
    private void initToolbar(View view) {
        toolbar = (Toolbar) view.findViewById(R.id.multi_select_toolbar);
        toolbar.setTitle("");
        MainActivity.getInstance().setSupportActionBar(toolbar);
        setHasOptionsMenu(true);// 设置是否可以拥有选项菜单

    }

    /**
     * The item is put straight into the field and no arguments Bundle is written; two statistics
     * events are reported on every call.
     */
    public static MultiSelectFragment newInstance(MyEmojiItem item) {
        Statistics.getInstance().registerActionFrequency("进入多选发送页面_", "multiselectfragment");
        Statistics.getInstance().reportActionCount("进入多选发送页面", "");
        MultiSelectFragment fragment = new MultiSelectFragment();
        fragment.currentItem = item;
        return fragment;
    }

    /**
     * Builds four fixed buttons, plus a fifth only when AppSettings.isSinaSdkEnabled() returns
     * true. Each button's drawable resource id doubles as its itemId, which is the key the click
     * listener in setupShareButtons dispatches on.
     */
    List<ButtonAdapter.ItemData> createShareButtons() {
        ArrayList<ButtonAdapter.ItemData> items = new ArrayList<>();
        ButtonAdapter.ItemData defaultItem = new ButtonAdapter.ItemData();

        ButtonAdapter.ItemData item = new ButtonAdapter.ItemData();
        item.title = "QQ";
        item.itemId = R.drawable.qq_large;
        items.add(item);

        ButtonAdapter.ItemData item2 = new ButtonAdapter.ItemData();
        item2.title = "QQ空间";
        item2.itemId = R.drawable.qqkj_large;
        items.add(item2);

        ButtonAdapter.ItemData item3 = new ButtonAdapter.ItemData();
        item3.title = "微信";
        item3.itemId = R.drawable.weixin_large;
        items.add(item3);

        ButtonAdapter.ItemData item4 = new ButtonAdapter.ItemData();
        item4.title = "朋友圈";

        item4.itemId = R.drawable.weixinpengyou_large;
        items.add(item4);

        if (AppSettings.getInstance().isSinaSdkEnabled()) {
            ButtonAdapter.ItemData item6 = new ButtonAdapter.ItemData();
            item6.title = "新浪微博";
            item6.itemId = R.drawable.sinawb_large;
            items.add(item6);
        }

        return items;

    }

    /**
     * Does nothing if shareRecycler has not been looked up yet, so it must run after onCreateView
     * finds R.id.shareView. The buttons are laid out in one horizontal row with 5 px spacing.
     */
    void setupShareButtons() {
        if (shareRecycler != null) {
            shareRecycler.setHasFixedSize(true);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
            linearLayoutManager.setOrientation(0/*LinearLayoutManager.HORIZONTAL*/);
            List<ButtonAdapter.ItemData> list = createShareButtons();
            shareRecycler.setLayoutManager(linearLayoutManager);
            shareRecycler.addItemDecoration(new SpacingDecoration(5));
            shareButtonAdapter = new ButtonAdapter(getContext(), 60);
            shareButtonAdapter.setItems(list);
            shareButtonAdapter.setItemClickListener(new ButtonAdapter.ItemClickListener() {
                @Override
                public void onItemClick(MyImageAboveTextButton button) {
                    // Dispatch compares the clicked button's itemId with the same drawable ids
                    // used in createShareButtons. Any other id falls through to
                    // handleSystemPackage with ALL.
                    if (button.itemId == R.drawable.qq_large) {
                        shareToQQ();
                    } else if (button.itemId == R.drawable.qqkj_large) {
                        shareToQZone();
                    } else if (button.itemId == R.drawable.weixin_large) {
                        shareToWeChat();
                    } else if (button.itemId == R.drawable.sinawb_large) {
                        shareToWeibo();
                    } else if (button.itemId == R.drawable.weixinpengyou_large) {
                        shareToMoments();
                    } else {
                        // 更多
                        handleSystemPackage(eMySystemPackage.ALL);
                    }
                }
            });
            shareRecycler.setAdapter(shareButtonAdapter);
        }


    }

    private void handleSystemPackage(eMySystemPackage mPackage) {
    }

    //微信分享
    void shareToWeChat() {
        // The three statistics events are sent before the install check, so they count attempts
        // even when the target app is missing.
        Statistics.getInstance().reportAaShare("分享到微信总次数", "");
        Statistics.getInstance().reportAaShare("分享到微信", "多选发送");
        Statistics.getInstance().reportActionCount("分享到微信", "多选发送");
        // When the package is absent this method returns without a toast, unlike shareToQQ,
        // shareToQZone and shareToWeibo.
        if (isAppInstalled(getContext(), "com.tencent.mm")) {
            shareFilesToComponent("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
        }
    }

    //微信朋友圈
    void shareToMoments() {
        Statistics.getInstance().reportAaShare("分享到朋友圈总次数", "");
        Statistics.getInstance().reportAaShare("分享到朋友圈", "多选发送");
        Statistics.getInstance().reportActionCount("分享到朋友圈", "多选发送");
        if (isAppInstalled(getContext(), "com.tencent.mm")) {
            // Goes through shareImagesToComponent, which shares each item's downloaded localPath
            // directly, rather than through shareFilesToComponent, which copies to the extension
            // path first.
            shareImagesToComponent("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
        }
    }

    //QQ分享
    void shareToQQ() {
        Statistics.getInstance().reportAaShare("分享到QQ总次数", "");
        Statistics.getInstance().reportAaShare("分享到QQ", "多选发送");
        Statistics.getInstance().reportActionCount("分享到QQ", "多选发送");
        // A missing package shows a toast and stops before any selected items are collected or
        // downloaded.
        if (!isAppInstalled(getContext(), "com.tencent.mobileqq")) {
            Toast.makeText(MainActivity.getInstance(), "请安装腾讯QQ客户端分享", Toast.LENGTH_SHORT).show();
            return;
        }
        shareFilesToComponent("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
    }

    //qq空间
    void shareToQZone() {
        Statistics.getInstance().reportAaShare("分享到QQ空间总次数", "");
        Statistics.getInstance().reportAaShare("分享到QQ空间", "多选发送");
        Statistics.getInstance().reportActionCount("分享到QQ空间", "多选发送");
        if (!isAppInstalled(getContext(), "com.qzone")) {
            Toast.makeText(MainActivity.getInstance(), "请安装QQ空间客户端分享", Toast.LENGTH_SHORT).show();
            return;
        }
        shareFilesToComponent("com.qzone", "com.qzonex.module.operation.ui.QZonePublishMoodActivity");
    }

    //判断某app是否安装
    private static boolean isAppInstalled(Context context, String packagename) {
        PackageInfo packageInfo;
        try {
            PackageManager packageManager = context.getPackageManager();
            packageInfo = packageManager.getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            packageInfo = null;
        }
        return packageInfo != null;
    }


    /**
     * Unlike the other targets, the Intent is limited with setPackage rather than an explicit
     * ComponentName, so the system picks which activity in that package handles it.
     */
    void shareToWeibo() {
        Statistics.getInstance().reportAaShare("分享到微博总次数", "");
        Statistics.getInstance().reportAaShare("分享到微博", "多选发送");
        Statistics.getInstance().reportActionCount("分享到微博", "多选发送");
        if (!isAppInstalled(getContext(), "com.sina.weibo")) {
            Toast.makeText(MainActivity.getInstance(), "请安装新浪微博客户端分享", Toast.LENGTH_SHORT).show();
            return;
        }
        this.collectSelectedItems(new ShareCallback() {
            @Override
            public void onSuccess(List<ConvertedItem> items) {
                try {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setPackage("com.sina.weibo");
                    // setAction replaces the ACTION_SEND given to the constructor, so the Intent
                    // that is sent carries ACTION_SEND_MULTIPLE.
                    shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "来自于表情in的分享");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "来自于表情in的分享");
                    shareIntent.putExtra("Kdescription", "来自于表情in的分享");
                    ArrayList<Uri> imageUris = new ArrayList<Uri>();
                    for (int i = 0; i < items.size(); i++) {
                        ConvertedItem item = items.get(i);
                        if (isInvalidItem(item)) {
                            continue;
                        }
                        try {
                            // DataLayer derives a path from the source url and cache key. If no
                            // file exists there yet, the downloaded localPath is copied to it, so
                            // the Uri that is shared points at that derived path.
                            String path = DataLayer.getInstance().getLocalFilePathWithExtension(
                                    item.sourceUrl,
                                    item.cacheKey);
                            String sPath = item.localPath;
                            if (!FileUtils.fileExists(path)) {
                                FileUtils.copyFileIfExists(sPath, path);
                            }
                            URL url = new URL("file://" + path);
                            URI uri = url.toURI();
                            Uri uri1 = Uri.parse(uri.toString());
                            imageUris.add(uri1);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                    // The activity is started only when at least one Uri survived the filter. If
                    // the fragment has no Context by then, nothing is started and no toast
                    // appears.
                    if (imageUris.size() > 0) {
                        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                        if (getContext() != null) {
                            getContext().startActivity(shareIntent);
                        }
                    } else {
                        Toast.makeText(getContext(), R.string.msg_sharefail, Toast.LENGTH_SHORT)
                                .show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), R.string.msg_sharefail, Toast.LENGTH_SHORT)
                            .show();
                }
            }

            @Override
            public void onFailure(String msg) {
                Toast.makeText(getContext(), R.string.msg_sharefail, Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }


    /**
     * Works through emojiItems and drawables recursively, one item per step, and mutates all three
     * lists. Each step removes the head of both input lists in lockstep, so they must have the
     * same length, and waits for ShareManage before recursing. Successes are appended to
     * converted; failures are logged and skipped. When the input is empty, the callback gets
     * onFailure if nothing was converted and onSuccess otherwise. For example, with 3 items where
     * the second fails, converted ends with 2 entries and onSuccess receives them.
     */
    void convertItems(final ArrayList<MyEmojiItem> emojiItems, final ArrayList<Drawable> drawables,
                      final ArrayList<ConvertedItem> converted, final ShareCallback callback) {
        if (emojiItems.size() < 1) {
            if (converted.size() < 1) {
                if (callback != null) {
                    callback.onFailure(getString(R.string.nodata));
                }
            } else {
                if (callback != null) {
                    callback.onSuccess(converted);
                }
            }
            return;
        }
        // Head-first removal keeps the original selection order in converted.
        MyEmojiItem item = emojiItems.remove(0);
        Drawable drawable = drawables.remove(0);
        ShareManage.shareAfterDownload(item, drawable, getActivity(), false, new ShareManage.ShareResultCallback() {
            @Override
            public void onSuccess(String url, String localPath, String cacheKey) {
                ConvertedItem converted1 = new ConvertedItem();
                converted1.emojiItem = item;
                converted1.localPath = localPath;
                converted1.sourceUrl = url;
                converted1.cacheKey = cacheKey;
                converted.add(converted1);
                convertItems(emojiItems, drawables, converted, callback);
            }

            @Override
            public void onFailure(String url, String msg) {
                Log.e(tag, "doConvertList.OnFail: url=" + url + ",msg=" + msg);
                convertItems(emojiItems, drawables, converted, callback);
            }

        });
    }
    //获取到用户选中的表情
    private void collectSelectedItems(final ShareCallback callback) {
        ArrayList<MyEmojiItem> items = new ArrayList<MyEmojiItem>();
        ArrayList<Drawable> drawables = new ArrayList<Drawable>();
        try {
            // An absent or empty adapter list is reported as onFailure with the nodata string, and
            // no conversion starts.
            if (selectAdapter == null || selectAdapter.items == null
                    || selectAdapter.items.size() <= 0) {
                if (callback != null) {
                    callback.onFailure(getString(R.string.nodata));
                }
                return;
            }
            for (int i = 0; i < selectAdapter.items.size(); i++) {
                final MyEmojiItem item = selectAdapter.items.get(i);
                if (!item.isSelected()) {
                    continue;
                }
                boolean sucessGot = false;
                // findViewByPosition returns null for positions not currently laid out, such as
                // rows scrolled off screen.
                View view = selectRecycler.getLayoutManager().findViewByPosition(i);
                if (view != null) {
                    // The adapter only ever creates SelectItemViewHolder, so this cast matches the
                    // holders it produces.
                    MultiSelectAdapter.SelectItemViewHolder viewHolder = (MultiSelectAdapter.SelectItemViewHolder) selectRecycler.getChildViewHolder(view);
                    if (viewHolder != null && viewHolder.emojiView != null) {
                        if (viewHolder.emojiView.gifView != null) {
                            Drawable drawable = viewHolder.emojiView.gifView.getDrawable();
                            drawables.add(drawable);
                            sucessGot = true;
                        }
                    }
                }
                // A null placeholder keeps drawables index-aligned with items, which convertItems
                // depends on when it removes from both lists together.
                if (!sucessGot) {
                    drawables.add(null);
                }
                items.add(item);
            }
            ArrayList<ConvertedItem> converted = new ArrayList<ConvertedItem>();
            // When nothing is ticked, items is empty, and convertItems immediately reports
            // onFailure with the nodata string.
            convertItems(items, drawables, converted, callback);

        } catch (Exception e) {
            Log.e(tag, "getSelectedMyEmojiItem: ", e);
            if (callback != null) {
                callback.onFailure(e.getLocalizedMessage());
            }
        }

    }

    /**
     * Sends to an explicit activity named by package and class. Each valid item is first copied to
     * DataLayer's extension path, and that path is wrapped with Uri.fromFile.
     */
    private void shareFilesToComponent(final String classPackage, final String className) {
        this.collectSelectedItems(new ShareCallback() {
            @Override
            public void onSuccess(List<ConvertedItem> items) {
                // This Intent is replaced inside the try below; only the ComponentName built next
                // carries over.
                Intent intent = new Intent();
                ComponentName comp = new ComponentName(classPackage, className);
                ArrayList<Uri> imageUris = new ArrayList<Uri>();
                for (int i = 0; i < items.size(); i++) {
                    ConvertedItem item = items.get(i);
                    if (MultiSelectFragment.this.isInvalidItem(item)) {
                        continue;
                    }
                    try {
                        String path = DataLayer.getInstance().getLocalFilePathWithExtension(
                                item.sourceUrl,
                                item.cacheKey);
                        String sPath = item.localPath;
                        if (!FileUtils.fileExists(path)) {
                            FileUtils.copyFileIfExists(sPath, path);
                        }
                        if (!TextUtils.isEmpty(path)) {
                            imageUris.add(Uri.fromFile(new File(path)));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // If every item was filtered out, get(0) throws IndexOutOfBoundsException.
                    // That exception lands in the catch, so an empty result ends in the
                    // share-failure toast.
                    String extension = FileUtils.getFileExtension(imageUris.get(0).getPath());
                    // Only a single file with the gif extension is sent as ACTION_SEND with one
                    // EXTRA_STREAM Uri. Anything else, such as one png or two gifs, goes as
                    // ACTION_SEND_MULTIPLE with a Uri list.
                    if (imageUris.size() == 1
                            && extension.equals("gif")) {
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_STREAM, imageUris.get(0));
                    } else {
                        intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        intent
                                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                    }
                    intent.setComponent(comp);
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_SUBJECT, "来自于表情in的分享");
                    intent.putExtra(Intent.EXTRA_TEXT, "来自于表情in的分享 ");


                    // If the named component cannot be started, startActivity throws, and the
                    // catch shows the failure toast.
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getContext(), R.string.msg_sharefail, Toast.LENGTH_SHORT).show();

                }
            }

            @Override
            public void onFailure(String msg) {
                Toast.makeText(getContext(), R.string.msg_sharefail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * An item is skipped when it is null, has an empty localPath, or its localPath file does not
     * exist on disk.
     */
    boolean isInvalidItem(ConvertedItem item) {
        return item == null || TextUtils.isEmpty(item.localPath) || !FileUtils.fileExists(item.localPath);
    }

    /**
     * Like shareFilesToComponent but always sends ACTION_SEND_MULTIPLE. It uses each item's
     * localPath as is, with no copy to the extension path.
     */
    private void shareImagesToComponent(final String packageString, final String className) {
        // The list is created per call and filled inside the callback; the outer try covers only
        // the call to collectSelectedItems itself.
        ArrayList<Uri> imageUris = new ArrayList<Uri>();
        try {
            this.collectSelectedItems(new ShareCallback() {
                @Override
                public void onSuccess(List<ConvertedItem> items) {
                    Intent intent = new Intent();
                    ComponentName comp = new ComponentName(packageString, className);
                    intent.setComponent(comp);
                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_SUBJECT, "来自于表情in的分享");
                    intent.putExtra(Intent.EXTRA_TEXT, "来自于表情in的分享");
                    intent.putExtra("Kdescription", "来自于表情in的分享");
                    for (int i = 0; i < items.size(); i++) {
                        ConvertedItem item = items.get(i);
                        if (isInvalidItem(item)) {
                            continue;
                        }
                        try {
                            // The same URL-to-URI-to-Uri round trip as in shareToWeibo; a bad path
                            // is skipped with a stack trace.
                            URL url = new URL("file://" + item.localPath);
                            URI uri = url.toURI();
                            Uri uri1 = Uri.parse(uri.toString());
                            imageUris.add(uri1);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                    }

                    // With no usable Uri the target is not opened, and the user sees the failure
                    // toast.
                    if (imageUris.size() > 0) {
                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                        startActivity(intent);

                    } else {
                        Toast.makeText(getContext(), R.string.msg_sharefail, Toast.LENGTH_SHORT)
                                .show();
                    }
                }

                @Override
                public void onFailure(String msg) {
                    Toast.makeText(getContext(), R.string.msg_sharefail, Toast.LENGTH_SHORT)
                            .show();
                }
            });
        } catch (Exception e) {
        }
    }


    /**
     * Only has an effect when called before onCreateView, which is the single place detailProvider
     * is read.
     */
    public void setNavigator(MyItemDetailFragment.ItemEnumerator provider) {
        this.detailProvider = new WeakReference<>(provider);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_multi_select, container, false);
        LinearLayout bottomLayout = (LinearLayout) view.findViewById(R.id.shareLayout);
        bottomLayout.setBackgroundColor(Color.WHITE);
        shareRecycler = (RecyclerView) view.findViewById(R.id.shareView);
        selectCountView = (TextView) view.findViewById(R.id.select_count);

        // The provider's related-items list becomes the grid's backing list; without a provider,
        // the grid holds only currentItem.
        if (detailProvider != null) {
            this.selectedItems = detailProvider.get().getRelatedItems(this.currentItem);
        } else {
            this.selectedItems.add(this.currentItem);
        }
        // Marking the item here keeps the grid's first state consistent with selectedCount
        // starting at 1.
        this.currentItem.setSelected(true);
        // Must follow the shareRecycler lookup above, since setupShareButtons silently skips when
        // shareRecycler is null.
        setupShareButtons();
        initToolbar(view);

        Log.e(tag, "mPosition:[" + position + "],mPageNo:[" + pageNo + "]");
        selectRecycler = (RecyclerView) view.findViewById(R.id.select_recycler_id);
        // Three columns per row.
        selectRecycler.setLayoutManager(new GridLayoutManager(getContext(), 3));
        selectAdapter = new MultiSelectAdapter(getContext(), this.selectedItems);
        selectRecycler.setAdapter(selectAdapter);
        selectRecycler.addItemDecoration(new GridDividerDecoration(getContext()));//添加分隔界限
        int index = this.selectedItems.indexOf(this.currentItem);
        selectRecycler.scrollToPosition(index);
        // Hidden for as long as this fragment is attached; onDetach decides whether to show it
        // again.
        MainActivity.getInstance().setBottomBarVisible(false);
        return view;
    }


    @Override
    public void onDetach() {
        super.onDetach();

        // Removes the share media produced for sending through AppSettings.
        AppSettings.getInstance().deleteShareMedia();

        // The bar comes back only if MyItemDetailFragment.isTopPageNormal() returns true.
        MainActivity.getInstance().setBottomBarVisible(MyItemDetailFragment.isTopPageNormal());

    }

    /**
     * Grid adapter with a single view type. It keeps the list it is given by reference, so it
     * reads and writes the same items as the fragment's selectedItems.
     */
    class MultiSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int spanCount = 0;
        public List<MyEmojiItem> items = new ArrayList<>();
        private Context context;
        private LayoutInflater inflater;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        public MultiSelectAdapter(Context context, List<MyEmojiItem> item) {
            inflater = LayoutInflater.from(context);
            this.context = context;
            items = item;

        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        public SelectItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.select_grid_item, parent, false);
            MyEmojiItemViewSelect emojiView = (MyEmojiItemViewSelect) layout.findViewById(R.id.id_item_image);
            SelectItemViewHolder holder = new SelectItemViewHolder(layout, emojiView);
            return holder;
        }

        /**
         * Binds the item to the cell's view and attaches a MultiSelectListener to the item on
         * every bind. A func of 0 passes the current selectedCount to the item's limit interface,
         * if one is set. Any other func adds or removes one from selectedCount and rewrites the
         * label. For example, a count of 1 becomes 2 on a new tick, and the label then shows " 2 "
         * followed by the unit.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof SelectItemViewHolder) {
                SelectItemViewHolder viewHolder = (SelectItemViewHolder) holder;
                // The guard only checks that the list is non-empty; position is assumed to be
                // within getItemCount.
                if (items != null && items.size() > 0) {
                    viewHolder.getEmojiView().setmEmoji(items.get(position), null);
                    if (items.get(position) != null) {
                        final MyEmojiItem item = items.get(position);
                        items.get(position).setMultiSelectNumsFunc(new MultiSelectListener() {
                            @Override
                            public void onSelectionChanged(boolean isSelected, int func) {
                                if (func == 0) {//调用限制图片个数界面
                                    if (item.getLimitPictureNumsInterface() != null) {
                                        item.getLimitPictureNumsInterface().onSelectedCountChanged(selectedCount);
                                    }
                                } else {//调用选中个数的变化
                                    if (isSelected) {
                                        selectedCount++;
                                    } else {
                                        // Keeps the count at 0 when an untick arrives at zero, so
                                        // it never goes negative.
                                        if (selectedCount < 1) {
                                            selectedCount = 0;
                                        } else {
                                            selectedCount--;
                                        }
                                    }
                                    selectCountView.setText(" " + selectedCount + " " + "张");
                                }
                            }
                        });
                    }

                }
            }
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);
            if (holder instanceof SelectItemViewHolder) {
                SelectItemViewHolder viewHolder = (SelectItemViewHolder) holder;
                if (viewHolder.getEmojiView() != null) {
                    viewHolder.getEmojiView().setmEmoji(null, null);
                }
            }

        }

        @Override
        public int getItemCount() {
            return (items != null) ? (items.size()) : (0);
        }


        /**
         * Its emojiView is what collectSelectedItems reads through gifView to get a ticked item's
         * current drawable.
         */
        public class SelectItemViewHolder extends RecyclerView.ViewHolder {
            MyEmojiItemViewSelect emojiView;

            public MyEmojiItemViewSelect getEmojiView() {
                return emojiView;
            }

            public SelectItemViewHolder(View itemView, MyEmojiItemViewSelect emojiView) {
                super(itemView);
                this.emojiView = emojiView;
            }
        }


    }

    /**
     * onSuccess receives the items convertItems managed to prepare, in selection order; onFailure
     * receives a message, which the share methods in this class do not show.
     */
    interface ShareCallback {
        void onSuccess(List<ConvertedItem> items);

        void onFailure(String msg);
    }

    /**
     * Filled from ShareManage's success result: localPath is the downloaded file, while sourceUrl
     * and cacheKey are what DataLayer uses to derive the extension path.
     */
    public class ConvertedItem {
        public String localPath;
        public String cacheKey;
        public String sourceUrl;

        public MyEmojiItem emojiItem;

    }

    /**
     * Passed to handleSystemPackage; the click listener passes ALL for any button it does not
     * recognise.
     */
    enum eMySystemPackage {
        ALL,
        QQ,
        Facebook,
        Email,
        Message
    }

    /**
     * Adds the given spacing, in pixels, to the top of each share button except where
     * parent.getChildLayoutPosition(view) is 0.
     */
    public class SpacingDecoration extends RecyclerView.ItemDecoration {
        /**
         * Set once in the constructor; setupShareButtons passes 5.
         */
        private int spacing;

        public SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            if (parent.getChildLayoutPosition(view) != 0) {
                outRect.top = spacing;
            }
        }
    }

}

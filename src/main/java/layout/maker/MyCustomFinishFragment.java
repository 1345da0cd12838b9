/*
 * Shows one finished emoji item as an animated preview, with a horizontal share bar, favorite,
 * save and report buttons, and swipe or arrow navigation to neighbouring items. create sets the
 * item and its place label. onCreateView restores saved state, binds every view and then calls
 * refreshAll, which showItem calls again whenever navigation picks another item. Neighbours come
 * from an ItemNavigator held weakly in navigatorRef, and the arrows hide when it returns nothing.
 * The preview loads asynchronously through MyImageManage, and its callbacks drop any result whose
 * URL no longer matches the current item's preview URL.
 */
package layout.maker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.gson.Gson;
import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.appwidget.GuideUserAction;
import com.sellelix.snapemoji.data.MyEmojiItem;
import com.sellelix.snapemoji.mode.AppSettings;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.mode.MyImageManage;
import com.sellelix.snapemoji.mode.Statistics;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.service.EmojiAppWidgetService;
import com.sellelix.snapemoji.utils.ShareManage;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import layout.TouchSwipeListener;
import layout.common.ButtonAdapter;
import layout.common.ButtonAdapter.ItemData;
import layout.common.MyImageAboveTextButton;
import layout.onekey.OneKeyContentFragment;
import layout.setting.AppWidgetSetting;

import pl.droidsonroids.gif.GifImageView;

public class MyCustomFinishFragment extends Fragment {
    /**
     * Supplies the neighbours of the current item; a null return hides the matching arrow and
     * makes the matching swipe do nothing.
     */
    public interface ItemNavigator {
        public MyEmojiItem getNextItem(MyEmojiItem currentItem);
        public MyEmojiItem getPrevItem(MyEmojiItem currentItem);
    }

    /**
     * Held weakly, so this fragment does not keep the navigator alive; if it is unset or cleared,
     * getPrevItem and getNextItem both return null.
     */
    WeakReference<ItemNavigator> navigatorRef;
    /**
     * Appended after a fixed prefix to every statistics label here; create turns null or empty
     * into "unknown", but a restored value is used as stored.
     */
    public String itemPlace;

    // Log Tag
    private static final String TAG = "ItemDetailFragment";
    // share list
    RecyclerView shareRecycler;
    private ButtonAdapter shareAdapter;

    private MyEmojiItem emojiItem;
    /**
     * Handle of the preview load in flight, non-null only until that load succeeds or fails;
     * initGifImage cancels it before starting another so an earlier item's image cannot land.
     */
    Object imageRequest;
    GifImageView gifView;
    /**
     * Set true only by a successful load of the current URL, and reset by showItem and by a failed
     * load.
     */
    boolean imageLoaded = false;
    RelativeLayout favoriteLayout, saveLayout, reportLayout;

    DonutProgress progressView;

    /**
     * Weak reference to the fragment most recently built by create, so the static field does not
     * pin it in memory.
     */
    static WeakReference<MyCustomFinishFragment> lastInstance;
    /**
     * Always returns a new fragment and records it in lastInstance; for example create(item, "")
     * yields itemPlace "unknown".
     */
    static public MyCustomFinishFragment create(MyEmojiItem item, String itemPlace) {
        MyCustomFinishFragment fra = null;
        if(lastInstance != null){
            fra = lastInstance.get();
        }
        fra = new MyCustomFinishFragment();
        lastInstance = new WeakReference<>(fra);

        fra.emojiItem = item;
        fra.itemPlace = itemPlace;
        if (fra.itemPlace == null || fra.itemPlace.length() < 1) {
            fra.itemPlace = "unknown";
        }

        return fra;
    }

    /**
     * Used by both the swipe gestures and the arrow buttons; refreshAll then updates the arrows,
     * share bar, preview and favorite icon for the new item.
     */
    public void showItem(MyEmojiItem item) {
        imageLoaded = false;
        this.emojiItem = item;
        refreshAll();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // setup share list item
    List<ButtonAdapter.ItemData> buildShareItems() {
        List<ButtonAdapter.ItemData> shareItems = new ArrayList<>();

        {
            ItemData data = new ItemData();
            data.title = "微信";
            data.itemId = R.drawable.weixin_large;
            shareItems.add(data);
        }
        {
            ItemData data = new ItemData();
            data.title = "朋友圈";
            data.itemId = R.drawable.weixinpengyou_large;
            shareItems.add(data);
        }
        {
            ItemData data = new ItemData();
            data.title = "QQ";
            data.itemId = R.drawable.qq_large;
            shareItems.add(data);
        }
        // Skipped when the SDK is disabled, so the click branch for this id is then never reached.
        if(AppSettings.getInstance().isSinaSdkEnabled()) {

            ItemData data = new ItemData();
            data.title = "新浪微博";
            data.itemId = R.drawable.sinawb_large;
            shareItems.add(data);
        }
        {
            ItemData data = new ItemData();
            data.title = "更多";
            data.itemId = R.drawable.shareapp;
            shareItems.add(data);
        }

        return shareItems;
    }

    // init share list
    void initShareList(){
        // Rebuilt on every refreshAll, each time with a fresh adapter that replaces the previous
        // one.
        shareRecycler.setHasFixedSize(true);
        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        List<ItemData> itemDatas = buildShareItems();
        shareRecycler.setLayoutManager(layoutManager);
        shareAdapter = new ButtonAdapter(getContext(), 60);
        shareAdapter.setItems(itemDatas);
        shareAdapter.setItemClickListener(new ButtonAdapter.ItemClickListener() {
            @Override
            public void onItemClick(MyImageAboveTextButton v) {
                // These three targets may first show the widget guide; the moments entry always
                // shares at once, and any other id, here only the last entry, opens the system
                // chooser with ALL.
                if(v.itemId == R.drawable.weixin_large ||  v.itemId == R.drawable.sinawb_large || v.itemId == R.drawable.qq_large){

                    // When the guide is shown, the share waits until the user picks cancel in the
                    // dialog; picking ok opens the widget setting and does not share.
                    if (new GuideUserAction().canShowGuide()) {
                        // 提示用户小部件
                        showAppWidgetGuide(v.itemId);
                    } else {
                        if (v.itemId == R.drawable.weixin_large) {
                            shareToWechat();
                        } else if (v.itemId == R.drawable.sinawb_large) {
                            shareToWeibo();
                        } else if (v.itemId == R.drawable.qq_large) {
                            shareToQQ();
                        }
                    }
                }else if(v.itemId == R.drawable.weixinpengyou_large){
                    shareToMoments();
                }else{
                    shareToSystem(eMySystemPackage.ALL);
                }
            }
        });
        shareRecycler.setAdapter(shareAdapter);
    }

    /**
     * The share for itemId happens only on the negative button, after the widget is turned off and
     * the click date is recorded through GuideUserAction.
     */
    void showAppWidgetGuide(final int itemId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getResources().getString(R.string.setting_appwidget_guide_title));
        builder.setMessage(getResources().getString(R.string.setting_appwidget_guide_message));

        builder.setNegativeButton(getResources().getString(R.string.setting_appwidget_guide_cancel), new DialogInterface.OnClickListener() { //“取消”
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //关闭添加
                EmojiAppWidgetService.getInstance().stopSelf();
                // Stores the widget switch as the string "false" in the settings config.
                AppSettings.getInstance().setConfig("AppWidget_open", "false");

                new GuideUserAction().recordClickDate();

                if (itemId == R.drawable.weixin_large) {
                    shareToWechat();
                } else if (itemId == R.drawable.qq_large) {
                    shareToQQ();
                } else if (itemId == R.drawable.sinawb_large) {
                    shareToWeibo();
                }
            }
        });

        // Opens the widget setting screen; any exception is swallowed, so nothing happens and no
        // share follows.
        builder.setPositiveButton(getResources().getString(R.string.setting_appwidget_guide_ok), new DialogInterface.OnClickListener() {//“确定”
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    AppWidgetSetting s = new AppWidgetSetting();
                    s.open(getContext());
                } catch (Exception e) {

                }
            }
        });

        builder.show();
    }

    /**
     * Statistics are reported before the install check, so the counts include attempts when the
     * app is missing; while a load is pending the drawable is null because initGifImage clears it.
     */
    void shareToQQ() {
        Statistics.getInstance().reportAaShare("分享到QQ总次数", "");
        Statistics.getInstance().reportAaShare("分享到QQ", "模板");
        Statistics.getInstance().reportShare(emojiItem, "QQ", "制作完成" + itemPlace);
        if(OneKeyContentFragment.isAppInstalled(getContext(), "com.tencent.mobileqq")) {
            ShareManage.shareToQq(emojiItem, gifView.getDrawable(), getActivity());
        } else {
            Toast.makeText(MainActivity.getInstance(), "请安装腾讯QQ客户端分享", Toast.LENGTH_SHORT).show();
        }
    }

    void shareToWeibo() {
        Statistics.getInstance().reportAaShare("分享到微博总次数", "");
        Statistics.getInstance().reportAaShare("分享到微博", "模板");
        Statistics.getInstance().reportShare(emojiItem, "新浪微博", "制作完成"+itemPlace);
        // Logs and stops when there is no item or view, after the statistics have already been
        // sent.
        if(emojiItem == null || gifView == null){
            Log.e(TAG, "shareToWechat: null emoji");
        }else if(OneKeyContentFragment.isAppInstalled(getContext(), "com.sina.weibo")) {
            ShareManage.shareWithBitmap(emojiItem, gifView.getDrawable(), getActivity(), null);
        } else {
            Toast.makeText(MainActivity.getInstance(), "请安装新浪微博客户端分享", Toast.LENGTH_SHORT).show();
        }
    }

    //分享至系统（多个平台）
    enum eMySystemPackage {
        ALL,
        QQ,
        Facebook,
        Email,
        Message
    }

    /**
     * Usage is recorded under "System" even when gifView is null and nothing is shared.
     */
    private void shareToSystem(eMySystemPackage eMySystemPackage){
        Statistics.getInstance().reportAaShare("系统分享总次数", "");
        Statistics.getInstance().reportAaShare("分享到系统", "模板");

        Statistics.getInstance().reportShare(emojiItem, "系统", "制作完成"+itemPlace);

        if(gifView != null) {
            ShareManage.shareToSystem(emojiItem, gifView.getDrawable(), getActivity(), "");
        }
        DataLayer.getInstance().addToUsed(emojiItem, "System", "");
    }

    /**
     * Usage is recorded even when the app is missing and only the toast is shown.
     */
    void shareToWechat(){
        Statistics.getInstance().reportAaShare("分享到微信总次数", "");
        Statistics.getInstance().reportAaShare("分享到微信", "模板");
        Statistics.getInstance().reportShare(emojiItem, "微信", "制作完成"+itemPlace);
        if(OneKeyContentFragment.isAppInstalled(getContext(), "com.tencent.mm")) {
            if (gifView != null) {
                ShareManage.shareToWechatFile(emojiItem, gifView.getDrawable(), getActivity());
            }
        }else{
            Toast.makeText(MainActivity.getInstance(), "请安装微信客户端", Toast.LENGTH_SHORT).show();
        }
        DataLayer.getInstance().addToUsed(emojiItem, "wechat", "");
    }

    /**
     * Uses the emoji-style share call, unlike shareToWechat, which shares a file; usage is still
     * recorded without the app.
     */
    void shareToMoments(){
        Statistics.getInstance().reportAaShare("分享到朋友圈总次数", "");
        Statistics.getInstance().reportAaShare("分享到朋友圈", "模板");
        Statistics.getInstance().reportShare(emojiItem, "朋友圈", "制作完成" + itemPlace);
        if(OneKeyContentFragment.isAppInstalled(getContext(), "com.tencent.mm")) {
            if (gifView != null) {
                ShareManage.shareToWechatEmoji(emojiItem, gifView.getDrawable(), (Activity) getActivity());
            }
        }else{
            Toast.makeText(MainActivity.getInstance(), "请安装微信客户端", Toast.LENGTH_SHORT).show();
        }
        DataLayer.getInstance().addToUsed(emojiItem, "wechat_firend", "");
    }

    void prepareImage() {
    }

    void initGifImage() {
        try {
            // Stops the previous item's load first, so its callbacks cannot run against the new
            // item.
            if (imageRequest != null) {
                DataLayer.getInstance().cancelTask(imageRequest);
                imageRequest = null;
            }

            String url = AppSettings.getInstance().getPreviewUrl(emojiItem);
            // With no preview URL, the old image and progress ring are cleared.
            if (url == null || url.length() < 1) {
                Log.e(TAG, "initGifImage: null url");
                progressView.setVisibility(View.GONE);
                gifView.setImageDrawable(null);
                return;
            }

            // A cached image loads without showing the ring; otherwise the ring is shown and
            // raised above the preview.
            if (!MyImageManage.getInstance().hasCache(url)) {
                progressView.setVisibility(View.VISIBLE);
                progressView.bringToFront();
            }
            gifView.setImageDrawable(null);

            // hqImageUrl is passed as the fallback source for the preview URL.
            imageRequest = MyImageManage.getInstance().loadImageWithFallback(url, null, emojiItem.hqImageUrl, new MyImageManage.ImageLoadListener() {
                @Override public void onLoaded(String url, String path, Drawable drawable) {
                    // Drops a stale callback: after a swipe from item A to B, a late result for
                    // A's URL no longer equals B's preview URL and is ignored.
                    if (url.equals(AppSettings.getInstance().getPreviewUrl(emojiItem))) {
                        imageLoaded = true;

                        gifView.setImageDrawable(drawable);
                        progressView.setVisibility(View.GONE);
                        imageRequest = null;
                    }
                }
                @Override
                public void onFailed2(String url, Exception e, Drawable errImage) {
                    if (url.equals(AppSettings.getInstance().getPreviewUrl(emojiItem))) {
                        imageLoaded = false;
                        imageRequest = null;

                        progressView.setVisibility(View.GONE);
                        // A failure shows the error image supplied by the loader in place of the
                        // preview.
                        gifView.setImageDrawable(errImage);
                    }
                }
                @Override
                public void onProgress2(String url, float progress) {
                    if (url.equals(AppSettings.getInstance().getPreviewUrl(emojiItem))) {
                        // progress is a fraction, so 0.375 becomes 37 after truncation.
                        progressView.setProgress((int)(progress * 100));
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    Button swipeLeftButton;
    Button swipeRightButton;
    /**
     * INVISIBLE rather than GONE keeps each arrow's space, so the layout does not shift while
     * browsing.
     */
    void updateSwipeButtons() {
        if (getPrevItem() == null) {
            swipeLeftButton.setVisibility(View.INVISIBLE);
        } else {
            swipeLeftButton.setVisibility(View.VISIBLE);
        }

        if (getNextItem() == null) {
            swipeRightButton.setVisibility(View.INVISIBLE);
        } else {
            swipeRightButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every view used here is bound in onCreateView, so this must not run before that method has
     * found them.
     */
    void refreshAll() {
        updateSwipeButtons();
        // refresh share item
        initShareList();
        // init previw image
        prepareImage();
        initGifImage();
        // check favorite state
        checkFavoriteStatus();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The item is stored as Gson JSON and parsed back into MyEmojiItem in onCreateView.
        outState.putString("emojiItem", new Gson().toJson(this.emojiItem));
        outState.putString("itemPlace", this.itemPlace);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_my_customfinish, container, false);

        // Saved values override those set by create, and the saved place is not defaulted to
        // "unknown" again.
        if (savedInstanceState != null) {
            emojiItem = new Gson().fromJson(savedInstanceState.getString("emojiItem"), MyEmojiItem.class);
            itemPlace = savedInstanceState.getString("itemPlace");
        }

        // Shows the editor while this fragment is attached; onDetach hides it again.
        MyEmojiEditorActivity.getInstance().setEditorHidden(false);

        gifView = (GifImageView) v.findViewById(R.id.gifviewsssssssssssssss);
        // Puts the editor activity's window into fullscreen.
        MyEmojiEditorActivity.getInstance().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        LinearLayout li = (LinearLayout) v.findViewById(R.id.shareLayout);
        li.setBackgroundColor(Color.WHITE);
        // share layout
        shareRecycler = (RecyclerView)v.findViewById(R.id.shareView);
        shareRecycler.setBackgroundColor(Color.WHITE);

        progressView = (DonutProgress) v.findViewById(R.id.progress);

        RelativeLayout imageRelativeLayout = (RelativeLayout) v.findViewById(R.id.imageRelativeLayout);
        // A right swipe shows the previous item, a left swipe shows the next one, and a tap closes
        // this screen.
        imageRelativeLayout.setOnTouchListener(new TouchSwipeListener(getActivity()) {
            @Override
            public void onSwipeUp() {
            }
            @Override
            public void onSwipeRight() {
                MyEmojiItem item = getPrevItem();
                if (item != null) {
                    showItem(item);
                }
            }
            @Override
            public void onSwipeLeft() {
                MyEmojiItem item = getNextItem();
                if (item != null) {
                    showItem(item);
                }
            }
            @Override
            public void onSwipeDown() {
            }
            @Override
            public boolean onTap(MotionEvent ev) {

                onBackPressed();

                return true;
            }
        });

        swipeLeftButton = (Button) v.findViewById(R.id.swipeLeftButton);
        swipeLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the left arrow reports a statistics event; the right arrow navigates
                // without one.
                Statistics.getInstance().reportActionCount("详情页点击左按钮", "制作完成"+itemPlace);
                MyEmojiItem item = getPrevItem();
                if (item != null) {
                    showItem(item);
                }
            }
        });
        swipeRightButton = (Button) v.findViewById(R.id.swiperightbutton);
        swipeRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyEmojiItem item = getNextItem();
                if (item != null) {
                    showItem(item);
                }
            }
        });

        initButtons(v);

        refreshAll();

        return v;
    }

    /**
     * Asks the navigator for the neighbour of the current emojiItem and returns null when no
     * navigator is set or still alive.
     */
    MyEmojiItem getPrevItem() {
        if (navigatorRef != null) {
            ItemNavigator n = navigatorRef.get();
            if (n != null) {
                return n.getPrevItem(emojiItem);
            }
        }

        return null;
    }

    MyEmojiItem getNextItem() {
        if (navigatorRef != null) {
            ItemNavigator n = navigatorRef.get();
            if (n != null) {
                return n.getNextItem(emojiItem);
            }
        }

        return null;
    }

    /**
     * Pops the editor's back stack right away; failures such as the IllegalStateException thrown
     * after state is saved are only logged.
     */
    void onBackPressed() {
        MyEmojiEditorActivity instance = MyEmojiEditorActivity.getInstance();
        if(instance != null) {
            try {
                instance.getSupportFragmentManager().popBackStackImmediate();
            } catch (Exception ex) {
                Log.e(TAG, "onPressBackButton failed.");
            }
        }

    }

    /**
     * Local copy of the favorite state, set by checkFavoriteStatus and flipped by toggleFavorite.
     */
    boolean favorited;
    ImageView favoriteImage;
    void initButtons(View v) {
        favoriteLayout = (RelativeLayout) v.findViewById(R.id.favorite);
        favoriteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFavorite();
            }
        });
        favoriteImage = (ImageView) favoriteLayout.findViewById(R.id.fav_image);

        saveLayout = (RelativeLayout) v.findViewById(R.id.save);
        saveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveImage();
            }
        });

        reportLayout = (RelativeLayout) v.findViewById(R.id.report);
        reportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportEmoji();
            }
        });
    }

    /**
     * Flips the local flag and icon before storing, without waiting; a checkFavoriteStatus result
     * that arrives later overwrites the flag.
     */
    void toggleFavorite() {
        Statistics.getInstance().reportShare(emojiItem, "Favorite", "制作完成"+itemPlace);

        favorited = !favorited;

        if (favoriteImage != null) {
            favoriteImage.setImageResource(favorited ? R.drawable.favorite_select : R.drawable.favorite);
        }

        DataLayer.getInstance().setFavorite(emojiItem, favorited);
    }

    void saveImage(){
        // A missing item or view only shows the failure toast, with no statistics reported.
        if (emojiItem == null || gifView == null) {
            Toast.makeText(getActivity(), R.string.save_fail, Toast.LENGTH_SHORT).show();
        }else {
            Statistics.getInstance().reportShare(emojiItem, "Save", "制作完成" + itemPlace);
            ShareManage.saveToGallery(emojiItem, gifView.getDrawable(), getActivity());
        }
    }

    /**
     * The body has the form "resid:...;hqurl:...;uid:..." and is empty when there is no item; if
     * no email app handles it, a toast is shown.
     */
    void reportEmoji() {
        //举报发送邮件
        StringBuilder sb = new StringBuilder();
        if(emojiItem != null){
            sb.append("resid:"+emojiItem.resId);
            sb.append(";hqurl:"+emojiItem.hqImageUrl);
            sb.append(";uid:"+ DataLayer.getInstance().getUserId());
        }
        ShareManage.sendEmail(getString(R.string.report_str), sb.toString(), getContext(), new ShareManage.ActivityNotFoundCallback() {
            @Override
            public void onNotFound() {
                Toast.makeText(getContext(), R.string.email_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Failures and progress are ignored, so on error the icon and flag keep their earlier values.
     */
    void checkFavoriteStatus() {
        DataLayer.getInstance().getFavorites(new DataLayer.LoadCallback() {
            @Override
            public void onFailed(HttpManage.eTYNetworkStatus status, Exception e, int percent) {

            }

            @Override
            public void onProgress(String tag, long total, long done, int percent) {

            }

            @Override
            public void onFinish(Object result, int percent) {
                List<MyEmojiItem> list = (List<MyEmojiItem>)result;
                favorited = false;
                if (list != null && list.size() > 0) {
                    for (MyEmojiItem it : list) {
                        // Items match by resId only; entries with a null resId are skipped.
                        if (it.resId != null && it.resId.equals(emojiItem.resId)) {
                            favorited = true;
                            break;
                        }
                    }

                    if (favoriteImage != null) {
                        favoriteImage.setImageResource(favorited ? R.drawable.favorite_select : R.drawable.favorite);
                    }
                } else {
                    // An empty or null list means the item is not a favorite, and favorited has
                    // already been reset above.
                    if (favoriteImage != null) {
                        favoriteImage.setImageResource(R.drawable.favorite);
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page tracking starts here and ends in onPause under the same page name.
        MobclickAgent.onPageStart("表情详情页");
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("表情详情页");
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Clears share media left by this screen and hides the editor again, undoing onCreateView.
        AppSettings.getInstance().deleteShareMedia();


        MyEmojiEditorActivity.getInstance().setEditorHidden(true);
    }
}

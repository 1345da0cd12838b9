/*
 * Displays one finished emoji as a GIF and lets the user share, save, favourite or report it. It
 * can also step to neighbouring items by swipe or arrow button through an ItemNavigator.
 * refreshContent is the central step: onCreateView runs it after the views are bound, and setItem
 * runs it on every navigation, re-evaluating the arrows, rebuilding the share list and reloading
 * the image and favourite state. Image callbacks compare their URL with the current item's preview
 * URL, so results for an item the user has already left are dropped. The item and its origin label
 * survive recreation as Gson JSON in the saved state. The fragment also sets the main activity's
 * fullscreen flag and bottom bar on creation and restores them on detach, depending on the back
 * stack.
 */
package layout.maker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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
import layout.common.MyImageAboveTextButton;
import layout.onekey.OneKeyContentFragment;
import layout.setting.AppWidgetSetting;

import pl.droidsonroids.gif.GifImageView;

public class MyBragFinishFragment extends Fragment {
    /**
     * Held weakly so the fragment does not keep the navigator alive; when it is unset or
     * collected, both neighbour lookups return null, which hides the arrows and makes swipes do
     * nothing.
     */
    WeakReference<ItemNavigator>  itemNavigator;

    /**
     * Becomes true only when the callback for the current preview URL delivers a drawable; setItem
     * and a failed load reset it.
     */
    boolean imageLoaded = false;

    RecyclerView shareList;
    ArrayList<ButtonAdapter.ItemData> shareItems =
            new ArrayList<ButtonAdapter.ItemData>();
    private ButtonAdapter shareAdapter;


    private MyEmojiItem emojiItem;
    GifImageView gifView;
    /**
     * Handle for the in-flight image load; loadGifImage passes it to DataLayer.cancelTask before
     * starting another, and the matching callback clears it.
     */
    Object imageRequest;

    DonutProgress progressView;

    Button leftButton;
    Button rightButton;

    RelativeLayout favoriteLayout;
    RelativeLayout saveLayout;
    RelativeLayout reportLayout;

    ImageView favoriteIcon;

    /**
     * Whether the current item is in the favourites list; loadFavoriteState sets it asynchronously
     * and toggleFavorite flips it locally.
     */
    boolean isFavorite;

    /**
     * Appended to a fixed prefix in every statistics report, so from "x" is reported as "制作完成x";
     * newInstance turns null or empty into "unknown".
     */
    public String from;

    /**
     * Supplies the neighbours of the shown item; null in either direction marks the end of the
     * sequence.
     */
    public interface ItemNavigator {
        MyEmojiItem getNextItem(MyEmojiItem current);
        MyEmojiItem getPrevItem(MyEmojiItem current);
    }

    /**
     * Replaced by a weak handle to each new instance on every newInstance call.
     */
    static WeakReference<MyBragFinishFragment> current;
    /**
     * The fields are set directly rather than through arguments, so emojiItem and from survive
     * recreation only through onSaveInstanceState and onCreate.
     */
    public static MyBragFinishFragment newInstance(final MyEmojiItem item,String from) {

        if (current != null) {
            MyBragFinishFragment existing = current.get();
        }

        MyBragFinishFragment fragment = new MyBragFinishFragment();
        current = new WeakReference<MyBragFinishFragment>(fragment);
        fragment.emojiItem = item;
        fragment.from = from;
        if (fragment.from == null || fragment.from.length() < 1){
            fragment.from = "unknown";
        }
        return fragment;
    }

    /**
     * Only valid after onCreateView, because refreshContent touches the buttons, list and image
     * view created there.
     */
    public void setItem(final MyEmojiItem item) {
        imageLoaded = false;
        emojiItem = item;
        refreshContent();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system, the item comes back from the saved Gson JSON.
        if (savedInstanceState != null) {
            // Restored before onCreateView, so the first refreshContent already sees the item.
            emojiItem = new Gson().fromJson(savedInstanceState.getString("emojiItem"), MyEmojiItem.class);
            from = savedInstanceState.getString("from");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The whole item is written as one JSON string because the Bundle holds it as plain text;
        // onCreate parses it back with Gson.
        outState.putString("emojiItem", new Gson().toJson(emojiItem));
        outState.putString("from", from);
    }

    /**
     * Builds the share buttons in display order, using each drawable id as the itemId that the
     * click listener switches on. The Sina entry is added only when that SDK setting is enabled,
     * so the list holds four or five entries.
     */
    List<ButtonAdapter.ItemData> buildShareItems(){
        ArrayList<ButtonAdapter.ItemData> rstArrayList = new ArrayList<ButtonAdapter.ItemData>();
        ButtonAdapter.ItemData weixin = new ButtonAdapter.ItemData();
        weixin.title = "微信";
        weixin.itemId = R.drawable.weixin_large;
        rstArrayList.add(weixin);
        ButtonAdapter.ItemData pengyouquan = new ButtonAdapter.ItemData();
        pengyouquan.title = "朋友圈";
        pengyouquan.itemId = R.drawable.weixinpengyou_large;
        rstArrayList.add(pengyouquan);
        ButtonAdapter.ItemData qq = new ButtonAdapter.ItemData();
        qq.title = "QQ";
        qq.itemId = R.drawable.qq_large;
        rstArrayList.add(qq);
        if (AppSettings.getInstance().isSinaSdkEnabled()) {
            ButtonAdapter.ItemData wb = new ButtonAdapter.ItemData();
            wb.title = "新浪微博";
            wb.itemId = R.drawable.sinawb_large;
            rstArrayList.add(wb);
        }
        ButtonAdapter.ItemData more = new ButtonAdapter.ItemData();
        more.title = "更多";
        more.itemId = R.drawable.shareapp;
        rstArrayList.add(more);
        return rstArrayList;
    }

    /**
     * Runs on every refreshContent, so each item change swaps in a new adapter with a freshly
     * built list.
     */
    void setupShareList(){
        shareList.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(0);//横向
        // This local variable shadows the shareList field, which is why the field is reached
        // through this. below.
        List<ButtonAdapter.ItemData> shareList = buildShareItems();
        this.shareList.setLayoutManager(linearLayoutManager);
        shareAdapter = new ButtonAdapter(getContext(), 60);
        shareAdapter.setItems(shareList);
        shareAdapter.setItemClickListener(
                new ButtonAdapter.ItemClickListener() {
                    @Override
                    public void onItemClick(MyImageAboveTextButton myImageAboveTextButton) {

                        // itemId equals the drawable id set in buildShareItems, so the switch
                        // dispatches on which icon was tapped.
                        switch (myImageAboveTextButton.itemId) {
                            case R.drawable.weixin_large:
                            case R.drawable.sinawb_large:
                            case R.drawable.qq_large:{//三个都是直接分享的，需要时先弹一下Widget的引导
                                // While the guide may be shown, the share is deferred to the
                                // dialog: its cancel button shares, and its ok button opens widget
                                // settings without sharing.
                                if( (new GuideUserAction()).canShowGuide()){
                                    showAppWidgetGuide(myImageAboveTextButton.itemId);
                                }else{
                                    if (myImageAboveTextButton.itemId == R.drawable.weixin_large) {
                                        shareToWechat();
                                    } else if(myImageAboveTextButton.itemId == R.drawable.sinawb_large){
                                        shareToWeibo();
                                    } else if (myImageAboveTextButton.itemId == R.drawable.qq_large) {
                                        shareToQQ();
                                    }
                                }

                                break;
                            }
                            case R.drawable.weixinpengyou_large:{//微信朋友圈
                                shareToMoments();
                                break;
                            }
                            // Any id not matched above, which in buildShareItems is only the "更多"
                            // entry, goes to the system share sheet.
                            default:{//更多
                                shareToSystem(eMySystemPackage.ALL);
                            }
                        }
                    }
                }
        );
        this.shareList.setAdapter(shareAdapter);
    }

    void showAppWidgetGuide(int itemId){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(getResources().getString(R.string.setting_appwidget_guide_title));  // 设置标题
        builder.setMessage(getResources().getString(R.string.setting_appwidget_guide_message));   // 设置内容

        // Copied into a final local so the anonymous listener can read it after this method
        // returns.
        final int drawableId = itemId;


        builder.setNegativeButton(getResources().getString(R.string.setting_appwidget_guide_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining the guide stops the widget service, stores AppWidget_open as "false"
                // and records the click date before running the deferred share.
                EmojiAppWidgetService.getInstance().stopSelf();
                AppSettings.getInstance().setConfig("AppWidget_open","false");
                new GuideUserAction().recordClickDate();

                if (drawableId == R.drawable.weixin_large){
                    shareToWechat();
                }else if(drawableId == R.drawable.qq_large){
                    shareToQQ();
                }else if (drawableId == R.drawable.sinawb_large) {
                    shareToWeibo();
                }
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.setting_appwidget_guide_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any exception from opening the widget settings is swallowed, so the dialog
                // simply closes.
                try {
                    AppWidgetSetting appWidgetSetting = new AppWidgetSetting();
                    appWidgetSetting.open(getContext());
                }catch (Exception e){
                }
            }
        });
        builder.show();

    }

    void shareToQQ() {
        // Statistics are sent before the install check, so a tap is counted even when only the
        // toast appears.
        Statistics.getInstance().reportAaClick("分享到QQ总次数", "");
        Statistics.getInstance().reportAaClick("分享到QQ", "装逼");
        Statistics.getInstance().reportShare(emojiItem, "QQ","制作完成"+from);

        if (OneKeyContentFragment.isAppInstalled(getContext(), "com.tencent.mobileqq")){
            ShareManage.shareToQq(emojiItem, gifView.getDrawable(), getActivity());
        }else{
            Toast.makeText(MainActivity.getInstance(), "请安装腾讯QQ客户端分享", Toast.LENGTH_SHORT).show();
        }


    }

    void shareToWeibo() {
        Statistics.getInstance().reportAaClick("分享到微博总次数", "");
        Statistics.getInstance().reportAaClick("分享到微博", "装逼");
        Statistics.getInstance().reportShare(emojiItem, "新浪微博","制作完成"+from);

        // This check runs after the reports, so the tap is still counted when nothing is shared.
        if (emojiItem == null || gifView == null) {
            Log.e("ItemDetailFragment", "shareToWechat: null emoji");
            return;
        }

        if (OneKeyContentFragment.isAppInstalled(getContext(), "com.sina.weibo")){
            // Left null, so shareWithBitmap receives only the drawable currently shown.
            Bitmap composedImage = null;

            ShareManage.shareWithBitmap(emojiItem, gifView.getDrawable(), getActivity(), composedImage);
        }else{
            Toast.makeText(MainActivity.getInstance(), "请安装新浪微博客户端分享", Toast.LENGTH_SHORT).show();
        }


    }

    enum eMySystemPackage{
        ALL,
        QQ,
        Facebook,
        Email,
        Message
    };

    /**
     * Hands the currently shown drawable to the system share flow with an empty last argument. The
     * item is then recorded as used under "System" whether or not the view existed.
     */
    private void shareToSystem(eMySystemPackage systemPackage) {
        Statistics.getInstance().reportAaClick("系统分享总次数", "");
        Statistics.getInstance().reportAaClick("分享到系统", "装逼");
        Statistics.getInstance().reportShare(emojiItem, "系统","制作完成"+from);

        if (gifView != null) {
            ShareManage.shareToSystem(emojiItem, gifView.getDrawable(),getActivity(),"");
        }

        DataLayer.getInstance().addToUsed(emojiItem, "System", "");
    }

    void shareToWechat() {
        Statistics.getInstance().reportAaClick("分享到微信总次数", "");
        Statistics.getInstance().reportAaClick("分享到微信", "装逼");
        Statistics.getInstance().reportShare(emojiItem, "微信","制作完成" +from);
        if (OneKeyContentFragment.isAppInstalled(getContext(), "com.tencent.mm")) {
            if (gifView != null) {
                ShareManage.shareToWechatFile(emojiItem, gifView.getDrawable(), getActivity());
            }
        } else {
            Toast.makeText(MainActivity.getInstance(), "请安装微信客户端", Toast.LENGTH_SHORT).show();
        }
        // Runs even when the client is missing and only the toast was shown.
        DataLayer.getInstance().addToUsed(emojiItem, "wechat", "");
    }

    /**
     * Follows the same steps as shareToWechat, but sends through the emoji path and records the
     * use under "wechat_firend".
     */
    void shareToMoments(){
        Statistics.getInstance().reportAaClick("分享到朋友圈总次数", "");
        Statistics.getInstance().reportAaClick("分享到朋友圈", "装逼");
        Statistics.getInstance().reportShare(emojiItem, "朋友圈","制作完成"+from);

        if (OneKeyContentFragment.isAppInstalled(getContext(), "com.tencent.mm")) {
            if (gifView != null) {
                ShareManage.shareToWechatEmoji(emojiItem, gifView.getDrawable(),(Activity)getActivity());
            }
        } else {
            Toast.makeText(MainActivity.getInstance(), "请安装微信客户端", Toast.LENGTH_SHORT).show();
        }

        DataLayer.getInstance().addToUsed(emojiItem, "wechat_firend", "");
    }

    void clearState() {
    }

    void saveImage(){
        if (emojiItem != null && gifView!=null){
            Statistics.getInstance().reportShare(emojiItem, "Save","制作完成"+from);
            // Saves whatever drawable the view holds at tap time; while a load is running that is
            // null, because loadGifImage clears the view first.
            ShareManage.saveToGallery(emojiItem, gifView.getDrawable(),getActivity());
        }else{
            Toast.makeText(getActivity(), R.string.save_fail, Toast.LENGTH_SHORT).show();
        }
    }

    void reportItem(){
        // Builds a semicolon-separated body such as "resid:<id>;hqurl:<url>;uid:<user>"; with no
        // item the body is empty, but sendEmail is still called.
        StringBuilder sb = new StringBuilder();
        if (emojiItem != null){
            sb.append("resid:"+emojiItem.resId);
            sb.append(";hqurl:"+emojiItem.hqImageUrl);
            sb.append(";uid:"+DataLayer.getInstance().getUserId());
        }

        ShareManage.sendEmail(
                getString(R.string.report_str),
                sb.toString(), getContext(),
                new ShareManage.ActivityNotFoundCallback() {
                    @Override
                    public void onNotFound() {
                        // Shown when no activity can handle the email.
                        Toast.makeText(getContext(), R.string.email_fail, Toast.LENGTH_SHORT).show();
                    }
                }
        );
    }


    /**
     * Cancels any pending request first, so only one load is tracked at a time. The progress ring
     * appears only when the URL is not already cached.
     */
    void loadGifImage() {

        try {
            if (this.imageRequest != null) {
                DataLayer.getInstance().cancelTask(imageRequest);
                imageRequest = null;
            }

            String url = AppSettings.getInstance().getPreviewUrl(emojiItem);
            // With no preview URL there is nothing to load: the ring is hidden, the image is
            // cleared and imageRequest stays null.
            if (url == null || url.length() < 1) {
                Log.e("ItemDetailFragment", "initGifImage: null url");
                progressView.setVisibility(View.GONE);
                gifView.setImageDrawable(null);
            } else {
                if (!MyImageManage.getInstance().hasCache(url)) {
                    progressView.setVisibility(View.VISIBLE);
                    progressView.bringToFront();
                }

                // Cleared before loading so the previous item's image is not shown while the new
                // one arrives.
                gifView.setImageDrawable(null);

                // The item's hqImageUrl is passed as the fallback source.
                imageRequest = MyImageManage.getInstance().loadImageWithFallback(url, null, emojiItem.hqImageUrl,
                        new MyImageManage.ImageLoadListener() {
                            @Override
                            public void onLoaded(String url, String filePath, Drawable targetdraw) {
                                // Callbacks can arrive after the user has moved to another item;
                                // only a URL equal to the current item's preview URL is applied.
                                if (url.equals(AppSettings.getInstance().getPreviewUrl(emojiItem))) {
                                    imageLoaded = true;
                                    gifView.setImageDrawable(targetdraw);
                                    progressView.setVisibility(View.GONE);
                                    imageRequest = null;
                                }
                            }

                            @Override
                            public void onProgress2(String url, float persentage) {
                                if (url.equals(AppSettings.getInstance().getPreviewUrl(emojiItem))) {
                                    // The value is scaled by 100 and truncated, so 0.427 shows as
                                    // 42 on the ring.
                                    progressView.setProgress((int) (persentage * 100));
                                }
                            }

                            @Override
                            public void onFailed2(String url, Exception exception, Drawable deault) {
                                if (url.equals(AppSettings.getInstance().getPreviewUrl(emojiItem))) {
                                    imageLoaded = false;
                                    imageRequest = null;
                                    progressView.setVisibility(View.GONE);
                                    // On failure the loader's default drawable replaces the image.
                                    gifView.setImageDrawable(deault);
                                }
                            }
                        }
                );


            }
        } catch (Exception e) {
            // Any exception during setup is only printed, leaving the views as they were at that
            // point.
            e.printStackTrace();
        }
    }

    /**
     * Arrows become INVISIBLE rather than GONE, so they keep their layout space when there is no
     * neighbour.
     */
    void updateSwipeButtons(){
        MyEmojiItem preItem = getPreviousItem();
        if (preItem == null){
            leftButton.setVisibility(View.INVISIBLE);
        }else{
            leftButton.setVisibility(View.VISIBLE);
        }

        MyEmojiItem nextItem = getNextItem();
        if (nextItem == null){
            rightButton.setVisibility(View.INVISIBLE);
        }else{
            rightButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every step needs views from onCreateView. clearState runs before loadGifImage, and the
     * favourite icon is refreshed last, asynchronously.
     */
    void refreshContent(){
        updateSwipeButtons();
        setupShareList();
        clearState();
        loadGifImage();
        loadFavoriteState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View contentView = inflater.inflate(R.layout.fragment_my_customfinish, container, false);
        gifView = (GifImageView) contentView.findViewById(R.id.gifviewsssssssssssssss);

        // Cleared again in onDetach only when shouldPopOnDetach returns true.
        MainActivity.getInstance().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);



        ((LinearLayout)contentView.findViewById(R.id.shareLayout)).setBackgroundColor(Color.WHITE);
        shareList = (RecyclerView) contentView.findViewById(R.id.shareView);
        shareList.setBackgroundColor(Color.WHITE);


        progressView = (DonutProgress) contentView.findViewById(R.id.progress);

        // Hidden while this page is shown; onDetach sets it from the result of shouldPopOnDetach.
        MainActivity.getInstance().setBottomBarVisible(false);

        RelativeLayout imageLayout = (RelativeLayout) contentView.findViewById(R.id.imageRelativeLayout);
        // A right swipe goes to the previous item and a left swipe to the next, matching the
        // arrows; a tap pops the back stack, and returning true consumes it.
        imageLayout.setOnTouchListener(new TouchSwipeListener(getActivity()) {
            @Override
            public void onSwipeUp() {
            }

            @Override
            public void onSwipeRight() {
                MyEmojiItem pre = getPreviousItem();
                if (pre != null) {
                    setItem(pre);
                }
            }

            @Override
            public void onSwipeLeft() {
                MyEmojiItem next = getNextItem();
                if (next != null) {
                    setItem(next);
                }
            }

            @Override
            public void onSwipeDown() {
            }

            @Override
            public boolean onTap(MotionEvent e) {
                goBack();
                return true;
            }
        });

        leftButton = (Button)contentView.findViewById(R.id.swipeLeftButton);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the left arrow reports an action count; swipes and the right arrow do not.
                Statistics.getInstance().reportActionCount("详情页点击左按钮","制作完成"+from);
                MyEmojiItem pre = getPreviousItem();
                if (pre != null) {
                    setItem(pre);
                }
            }
        });
        rightButton = (Button)contentView.findViewById(R.id.swiperightbutton);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyEmojiItem next = getNextItem();
                if (next != null) {
                    setItem(next);
                }
            }
        });

        // Has to come before refreshContent, because it finds the favoriteIcon that
        // loadFavoriteState updates.
        bindViews(contentView);
        refreshContent();
        return  contentView;
    }

    /**
     * Updates the icon at once and persists the new state with setFavorite, without waiting for
     * the favourites list to reload.
     */
    void toggleFavorite(){
        Statistics.getInstance().reportShare(emojiItem, "Favorite", "制作完成"+from);
        isFavorite = !isFavorite;

        if (favoriteIcon != null){
            favoriteIcon.setImageResource(isFavorite? R.drawable.favorite_select:R.drawable.favorite);
        }
        DataLayer.getInstance().setFavorite(emojiItem, isFavorite);
    }

    void loadFavoriteState(){
        // Scans the list asynchronously and matches by resId, skipping entries whose resId is
        // null. A null or empty list leaves the icon unselected, while a failure or progress
        // update changes nothing.
        DataLayer.getInstance().getFavorites(
                new DataLayer.LoadCallback() {
                    @Override
                    public void onFinish(Object result, int source) {
                        // Reset before each scan, so an item missing from the list ends up not
                        // favourited.
                        isFavorite = false;
                        // An unchecked cast; the callback result is assumed to be the favourites
                        // list.
                        List<MyEmojiItem> list = (List<MyEmojiItem>)result;
                        if (list != null && list.size() > 0){
                            for (MyEmojiItem item:list){
                                if (item.resId != null && item.resId.equals(emojiItem.resId)){
                                    isFavorite = true;
                                    break;
                                }
                            }

                            if (favoriteIcon != null){
                                favoriteIcon.setImageResource(isFavorite? R.drawable.favorite_select:R.drawable.favorite);
                            }
                        }else{
                            if (favoriteIcon != null){
                                favoriteIcon.setImageResource(R.drawable.favorite);
                            }
                        }

                    }

                    @Override
                    public void onFailed(HttpManage.eTYNetworkStatus status, Exception e, int source) {
                    }

                    @Override
                    public void onProgress(String url, long current, long total, int source) {
                    }
                }
        );
    }

    void bindViews(final View contentView){
        favoriteLayout = (RelativeLayout) contentView.findViewById(R.id.favorite);
        favoriteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFavorite();
            }
        });
        // Looked up inside favoriteLayout, so it must be a child of that layout.
        favoriteIcon = (ImageView)favoriteLayout.findViewById(R.id.fav_image);

        saveLayout = (RelativeLayout) contentView.findViewById(R.id.save);
        saveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveImage();
            }
        });

        reportLayout = (RelativeLayout) contentView.findViewById(R.id.report);
        reportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportItem();
            }
        });
    }

    /**
     * Asks the navigator about the current emojiItem, and returns null when the navigator is unset
     * or collected.
     */
    MyEmojiItem getPreviousItem(){
        if (itemNavigator != null) {
            ItemNavigator navi = itemNavigator.get();
            if (navi != null) {
                return navi.getPrevItem(emojiItem);
            }
        }
        return null;
    }

    MyEmojiItem getNextItem(){
        if (itemNavigator != null) {
            ItemNavigator navi = itemNavigator.get();
            if (navi != null) {
                return navi.getNextItem(emojiItem);
            }
        }
        return null;
    }

    void goBack(){
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            try {
                // A failure here is only logged, and the page stays.
                mainActivity.getSupportFragmentManager().popBackStackImmediate();
            } catch (Exception e) {
                Log.e("ItemDetailFragment", "onPressBackButton failed." );
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause under the same page name.
        MobclickAgent.onPageStart("表情详情页"); //统计页面
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("表情详情页");
    }

    /**
     * Returns false when the top back-stack entry name starts with "search", "diycustomfragment"
     * or "BragMaker", so a top entry named "BragMaker_1" gives false. It returns true for an empty
     * stack or when reading the name throws.
     */
    public static boolean shouldPopOnDetach(){
        FragmentManager fm = MainActivity.getInstance().getSupportFragmentManager();

        int stackCount = fm.getBackStackEntryCount();
        if (stackCount > 0) {
            //栈顶是搜索、DIY或装逼制作界面时返回false
            FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(stackCount - 1);
            try {
                return !entry.getName().startsWith("search") && !entry.getName().startsWith("diycustomfragment")&& !entry.getName().startsWith("BragMaker");
            } catch (Exception e) {
            }
        }
        return true;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clears the stored share media each time the fragment detaches.
        AppSettings.getInstance().deleteShareMedia();
        // When one of those screens is on top, fullscreen stays and the bottom bar stays hidden;
        // otherwise fullscreen is cleared and the bar is shown.
        if (shouldPopOnDetach()) {
            MainActivity.getInstance().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        MainActivity.getInstance().setBottomBarVisible(shouldPopOnDetach());
    }
}

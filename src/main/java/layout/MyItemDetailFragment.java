/*
 * Shows one emoji item full screen: a GIF preview with a download progress ring, its tags, a row
 * of share buttons, and actions to favorite, edit, multi-select, save or report it. newInstance
 * stores the item and the page source, and onCreateView binds the views before the item is
 * rendered. refreshAll is the single redraw path; it runs on creation and again whenever setItem
 * switches items through a swipe or a prev/next button. Neighbouring items come from an
 * ItemEnumerator held through a weak reference. Every user action is counted through Statistics,
 * mostly with a "DetailPage_" + pageSource label. On detach, the fragment restores the bottom bar
 * and fullscreen flag according to which back stack entry is on top.
 */
package layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.appwidget.GuideUserAction;
import com.sellelix.snapemoji.data.MyEmojiItem;
import com.sellelix.snapemoji.data.MyTag;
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

import layout.common.ButtonAdapter;
import layout.common.MyImageAboveTextButton;
import layout.floatwidget.MultiSelectFragment;
import layout.maker.MyEmojiEditorActivity;
import layout.setting.AppWidgetSetting;

import me.kaede.tagview.OnTagClickListener;
import me.kaede.tagview.Tag;
import me.kaede.tagview.TagView;

import pl.droidsonroids.gif.GifImageView;

public class MyItemDetailFragment extends Fragment {

    /**
     * Points at the most recently created instance and is overwritten by every newInstance call;
     * the weak reference does not keep a removed fragment alive.
     */
    static WeakReference<MyItemDetailFragment> currentFragment = null;

    /**
     * Describes where the page was opened from. newInstance turns null or empty into "unknown", so
     * every statistics label built from it is at least "DetailPage_unknown".
     */
    public String pageSource;



    /**
     * Supplies the neighbours of the shown item. getPrevItemOrNull and getNextItemOrNull call the
     * first two methods, and a null result hides the matching button and makes the swipe a no-op.
     */
    public interface ItemEnumerator{
        public MyEmojiItem getNextItem(MyEmojiItem current);
        public MyEmojiItem getPrevItem(MyEmojiItem current);
        public List<MyEmojiItem> getRelatedItems(MyEmojiItem current);
    }
    /**
     * Resets the load flag before the switch, then redraws everything for the new item. refreshAll
     * touches the view fields, so this needs onCreateView to have run first; otherwise
     * swipeLeftButton is still null.
     */
    public void setItem(MyEmojiItem item){
        gifLoaded = false;
        this.currentItem = item;

        refreshAll();

    }
    /**
     * Sets the item and source directly on the new instance's fields, and onCreateView later reads
     * them to render the first item.
     */
    public static MyItemDetailFragment newInstance(MyEmojiItem item,String source){
        if(currentFragment != null) {
            MyItemDetailFragment fragment = currentFragment.get();
        }
        MyItemDetailFragment fragment = new MyItemDetailFragment();

        currentFragment = new WeakReference<MyItemDetailFragment>(fragment);

        fragment.currentItem = item;
        fragment.pageSource = source;
        // An empty source such as "" becomes "unknown" here.
        if(fragment.pageSource==null || fragment.pageSource.length() < 1)
            fragment.pageSource = "unknown";
        return  fragment;
    }
    /**
     * Because the enumerator is held weakly, once it is collected both neighbours read as null and
     * the swipe buttons hide on the next updateSwipeButtons.
     */
    public void setNavigator(ItemEnumerator nav){
        this.navigatorRef = new WeakReference<ItemEnumerator>(nav);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }




    GifImageView gifImageView ;
    RecyclerView similarRecyclerView;
    FrameLayout tagContainer;
    WeakReference<ItemEnumerator> navigatorRef;
    /**
     * Handle returned by MyImageManage for the load in flight. loadGifImage cancels it through
     * DataLayer before starting another load, and the callbacks clear it when the load ends.
     */
    Object gifLoadTask;
    /**
     * Ring that shows download percent. It is made visible only for uncached images and hidden on
     * success, failure or a missing URL.
     */
    DonutProgress progressView;
    Button swipeLeftButton;
    Button swipeRightButton;

    /**
     * Set true only by a successful load callback; cleared by setItem and by a failed load.
     */
    boolean gifLoaded = false;
    ArrayList<ButtonAdapter.ItemData> shareButtonItems = new ArrayList<>();


    /**
     * Builds the share row in a fixed order: four entries always present, the microblog entry only
     * when AppSettings enables its SDK, and the system "more" entry last. With that SDK disabled
     * the row has five buttons. Each itemId is a drawable resource id, and setupShareView's click
     * listener reuses it as the key for the action.
     */
    List<ButtonAdapter.ItemData> buildShareButtons(){
        ArrayList<ButtonAdapter.ItemData> list = new ArrayList<>();

        {
            ButtonAdapter.ItemData dummyAd = new ButtonAdapter.ItemData();
        }

        if(true){
            ButtonAdapter.ItemData item = new ButtonAdapter.ItemData();
            item.title = "QQ";
            item.itemId = R.drawable.qq_large;
            list.add(item);
        }
        if(true){
            ButtonAdapter.ItemData item = new ButtonAdapter.ItemData();
            item.title = "QQ空间";
            item.itemId = R.drawable.qqkj_large;
            list.add(item);
        }
        if(true){
            ButtonAdapter.ItemData item = new ButtonAdapter.ItemData();
            item.title = "微信";
            item.itemId = R.drawable.weixin_large;
            list.add(item);
        }
        if(true){
            ButtonAdapter.ItemData item = new ButtonAdapter.ItemData();
            item.title = "朋友圈";
            item.itemId = R.drawable.weixinpengyou_large;
            list.add(item);
        }


        // This is the only conditional entry, so the row's length depends on this setting.
        if(AppSettings.getInstance().isSinaSdkEnabled()) {
            ButtonAdapter.ItemData item = new ButtonAdapter.ItemData();
            item.title = "新浪微博";
            item.itemId = R.drawable.sinawb_large;
            list.add(item);
        }

            // The catch-all entry. Any click whose id matches none of the five named drawables
            // falls through to shareToSystem.
            ButtonAdapter.ItemData item = new ButtonAdapter.ItemData();
            item.title = "更多";
            item.itemId = R.drawable.shareapp;
            list.add(item);

        return list;
    }

    /**
     * Created in setupShareView and kept so the adapter outlives that method.
     */
    private ButtonAdapter shareAdapter;

    //provide data and listen item click
    void setupShareView(){
        // Needs shareRecyclerView, which onCreateView binds just before calling this method.
        shareRecyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        List<ButtonAdapter.ItemData> buttons = buildShareButtons();

        shareRecyclerView.setLayoutManager(linearLayoutManager);
        shareAdapter = new ButtonAdapter(getContext(),60);
        shareAdapter.setItems(buttons);
        // Clicks dispatch on the button's itemId, the drawable id that buildShareButtons assigned.
        shareAdapter.setItemClickListener(new ButtonAdapter.ItemClickListener() {
            @Override
            public void onItemClick(MyImageAboveTextButton button) {
                // These four targets first check GuideUserAction. When the guide may be shown, the
                // share is deferred to the dialog, and only its negative button carries it out.
                // The moments target skips the guide entirely.
                if(button.itemId == R.drawable.weixin_large ||
                        button.itemId == R.drawable.sinawb_large ||
                        button.itemId == R.drawable.qq_large ||
                        button.itemId == R.drawable.qqkj_large) {
                    GuideUserAction ua = new GuideUserAction();
                    if(ua.canShowGuide()){
                        showAppWidgetGuide(button.itemId);
                    }else {
                        if(button.itemId == R.drawable.qq_large) {
                            shareToQQ();
                        }
                        else if(button.itemId == R.drawable.qqkj_large) {
                            shareToQzone();
                        }
                        else if(button.itemId == R.drawable.weixin_large) {
                            shareToWechat();
                        }
                        else if(button.itemId == R.drawable.sinawb_large) {
                            shareToWeibo();
                        }
                    }

                }
                else if(button.itemId == R.drawable.weixinpengyou_large)
                    shareToMoments();
                else {
                    // Only the "more" button reaches this branch.
                    shareToSystem(eMySystemPackage.ALL);
                }
            }
        });
        shareRecyclerView.setAdapter(shareAdapter);
    }

    /**
     * resId is captured so that declining the guide still performs the share the user asked for.
     * Accepting opens the widget settings instead and shares nothing.
     */
    void showAppWidgetGuide(final int resId){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getResources().getString(R.string.setting_appwidget_guide_title));
        builder.setMessage(getResources().getString(R.string.setting_appwidget_guide_message));
        builder.setNegativeButton(getResources().getString(R.string.setting_appwidget_guide_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // 关闭悬浮窗服务
                EmojiAppWidgetService.getInstance().stopSelf();
                AppSettings.getInstance().setConfig("AppWidget_open", "false");
                Statistics.getInstance().reportActionCount("取消开启悬浮窗", pageSource);

                // 记录用户点击的日期
                GuideUserAction guideUserAction=new GuideUserAction();
                // Records the click date through GuideUserAction, the same class whose
                // canShowGuide decides whether this dialog appears.
                guideUserAction.recordClickDate();
                // Mirrors the dispatch in setupShareView for the four guided targets; no other id
                // is ever passed in here.
                if(resId == R.drawable.qq_large) {
                    shareToQQ();
                }
                else if(resId == R.drawable.qqkj_large) {
                    shareToQzone();
                }
                else if(resId == R.drawable.weixin_large) {
                    shareToWechat();
                }
                else if(resId == R.drawable.sinawb_large) {
                    shareToWeibo();
                }



            }
        });
        builder.setPositiveButton(getResources().getString(R.string.setting_appwidget_guide_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    // This count uses a fixed source label rather than pageSource, and any
                    // exception from opening the settings is swallowed.
                    Statistics.getInstance().reportActionCount("开启悬浮窗", "趣图分享");

                    new AppWidgetSetting().show(getContext());
                }catch (Exception ignored){

                }
            }
        });
        builder.show();

    }

    /**
     * Hands the current item, the source label and the hot expression list from AppSettings to the
     * editor activity, launched from the MainActivity singleton.
     */
    void openDiyEditor(){
        Statistics.getInstance().reportActionCount("点击制图按钮", "DetailPage_" + pageSource);

        ArrayList<String> textRandom = AppSettings.getInstance().getHotExpressionList();
        MyEmojiEditorActivity.start(MainActivity.getInstance(), currentItem, pageSource, textRandom);
    }

    /**
     * Adds a MultiSelectFragment over fragment_container. Because it uses add rather than replace,
     * this page stays underneath and reappears on back. Nothing happens when
     * MainActivity.getInstance() is null.
     */
    void openMultiSelect(){
        Statistics.getInstance().reportActionCount("点击多选发送按钮", "DetailPage_" + pageSource);
        MainActivity main = MainActivity.getInstance();
        if(main!=null){
            FragmentManager fragmentManager = main.getSupportFragmentManager();
            Fragment fragment  = MultiSelectFragment.newInstance(currentItem);
            // The current millis suffix makes each entry name unique, so repeated opens never
            // share a name.
            String backStackName = "multiselect"+System.currentTimeMillis();
            // Passes on the same enumerator so the multi-select page can step through the same
            // items; navigatorRef.get() may hand it null.
            if(fragment!=null && navigatorRef!=null) {
                MultiSelectFragment selectFragment = (MultiSelectFragment) fragment;
                selectFragment.setNavigator(navigatorRef.get());
            }
            if(fragment!=null)
                fragmentManager.beginTransaction()
                        .setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out,android.R.anim.fade_in,android.R.anim.fade_out)
                        .add(R.id.fragment_container,fragment)
                        .addToBackStack(backStackName)
                        .commit();
        }
    }

    /**
     * Each share method follows the same pattern: report the counters, then hand ShareManage
     * whatever drawable the image view shows. That drawable is null while a load is running,
     * because loadGifImage clears the view first.
     */
    void shareToQQ(){
        Statistics.getInstance().reportAaShare("分享到QQ总次数", "");
        Statistics.getInstance().reportAaShare("QQ", "表情_详情页");

        Statistics.getInstance().reportActionCount("QQ分享", "DetailPage_" + pageSource);
        Statistics.getInstance().reportShare(currentItem, "QQ", "DetailPage_" + pageSource);
        ShareManage.shareToQq(currentItem, gifImageView.getDrawable(), getActivity());

    }

    /**
     * Same reporting pattern as shareToQQ, but ShareManage.shareToQqFriends receives the drawable.
     */
    void shareToQzone(){
        Statistics.getInstance().reportAaShare("分享到QQ空间总次数", "");
        Statistics.getInstance().reportAaShare("QQ空间", "表情_详情页");
        Statistics.getInstance().reportActionCount("QQ空间分享", "DetailPage_" + pageSource);
        Statistics.getInstance().reportShare(currentItem, "QQ空间", "DetailPage_" + pageSource);
        ShareManage.shareToQqFriends(currentItem, gifImageView.getDrawable(), getActivity());
    }

    /**
     * The four reports run before the null check, so a share is counted even when there is no item
     * and nothing is sent.
     */
    void shareToWeibo(){
        Statistics.getInstance().reportAaShare("分享到微博总次数", "");
        Statistics.getInstance().reportAaShare("微博", "表情_详情页");
        Statistics.getInstance().reportActionCount("新浪微博分享", "DetailPage_" + pageSource);
        Statistics.getInstance().reportShare(currentItem, "新浪微博", "DetailPage_" + pageSource);
        if(currentItem==null){
            Log.e("ItemDetailFragment","shareToWechat: null emoji");
        }
        else{
                ShareManage.shareWithBitmap(currentItem, gifImageView.getDrawable(), getActivity(), null);
        }
    }

    /**
     * Shares only when an item exists, yet it always records the item as used under the "System"
     * key.
     */
    private void shareToSystem(eMySystemPackage pack){
        Statistics.getInstance().reportAaShare("系统分享总次数", "");
        Statistics.getInstance().reportAaShare("系统", "表情_详情页");
        Statistics.getInstance().reportActionCount("系统分享", "DetailPage_" + pageSource);
        Statistics.getInstance().reportShare(currentItem, "系统", "DetailPage_" + pageSource);

        if(currentItem!=null)
            ShareManage.shareToSystem(currentItem, gifImageView.getDrawable(), getActivity(),"");

        DataLayer.getInstance().addToUsed(currentItem, "System", "");
    }

    /**
     * The share is skipped if the view was never bound, but the item is still recorded as used
     * under "wechat".
     */
    void shareToWechat(){
        Statistics.getInstance().reportAaShare("分享到微信总次数", "");
        Statistics.getInstance().reportAaShare("微信", "表情_详情页");
        Statistics.getInstance().reportActionCount("微信分享", "DetailPage_" + pageSource);
        Statistics.getInstance().reportShare(currentItem, "微信", "DetailPage_" + pageSource);
        if(gifImageView!=null)
            ShareManage.shareToWechatFile(currentItem, gifImageView.getDrawable(), getActivity());
        DataLayer.getInstance().addToUsed(currentItem, "wechat", "");
    }

    /**
     * Same shape as shareToWechat, using the emoji variant of ShareManage and the "wechat_firend"
     * used-key exactly as spelled.
     */
    void shareToMoments(){
        Statistics.getInstance().reportAaShare("分享到朋友圈总次数", "");
        Statistics.getInstance().reportAaShare("朋友圈", "表情_详情页");
        Statistics.getInstance().reportActionCount("朋友圈分享", "DetailPage_" + pageSource);
        Statistics.getInstance().reportShare(currentItem, "朋友圈", "DetailPage_" + pageSource);

        if(gifImageView!=null)
            ShareManage.shareToWechatEmoji(currentItem, gifImageView.getDrawable(), (Activity) getActivity());
        DataLayer.getInstance().addToUsed(currentItem, "wechat_firend", "");
    }

    /**
     * Rebuilds the tag strip from scratch on every call, so switching items never leaves stale
     * tags. Nothing happens before onCreateView has bound tagContainer.
     */
    void refreshTags(){

        if(tagContainer!=null){
            tagContainer.removeAllViews();
            if(currentItem!=null && currentItem.tags!=null){
                // Removes the first "..." tag from the item's own list. This changes the model
                // object, and the break stops after one removal; for example, [a, "...", b]
                // becomes [a, b].
                for(int i=0;i<currentItem.tags.size();i++){
                    MyTag tag = currentItem.tags.get(i);
                    if(tag!=null && "...".equals(tag.tag)){

                        currentItem.tags.remove(i);
                        break;
                    }
                }

                // A TagView is created only when at least one tag remains, so an item without tags
                // leaves the container empty.
                if(currentItem.tags.size()>=1){
                    TagView tagView = new TagView(getContext());
                    tagView.setPadding(0,0,20,0);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                    tagContainer.addView(tagView,params);

                    // Tag colours come from the AppSettings ad colours; only the pressed colour is
                    // fixed.
                    int bgcolor = AppSettings.getInstance().getAdBgColor();
                    int fgcolor = AppSettings.getInstance().getAdTextColor();


                    int maxCount = currentItem.tags.size();
                    List<Tag> list = new ArrayList<Tag>(maxCount);
                    // A tag click trims the text and ignores blank tags. It pops this page before
                    // opening the search, so the search replaces the detail page rather than
                    // stacking over it. Failures are logged, not thrown.
                    tagView.setOnTagClickListener(new OnTagClickListener() {
                        @Override
                        public void onTagClick(int i, Tag tag) {
                            Statistics.getInstance().reportAaClick("tag", "表情_详情页");
                            Statistics.getInstance().reportActionCount("点击标签", "DetailPage_" + pageSource);
                            String txt = tag.text;
                            if(txt!=null){
                                txt = txt.trim();
                                if(txt.length()>0){
                                    popBackStack();
                                    try{
                                        MainActivity main = MainActivity.getInstance();
                                        // No search opens when there is no MainActivity instance,
                                        // even though this page has already been popped.
                                        if(main!=null){
                                            MySearchResultFragment.openSearch(txt, true ,getContext());
                                        }
                                    }catch (Exception e){
                                        e.printStackTrace();
                                        Log.e("ItemDetailFragment","initTags failed.");
                                    }
                                }
                            }
                        }
                    });
                    // Each tag is styled identically: corner radius 10, text size 14, and a 1-wide
                    // border drawn in the text colour.
                    int count = 0;
                    for(MyTag tag:currentItem.tags){
                        if(count < maxCount) {
                            Tag t = new Tag(tag.tag);
                            t.tagTextColor = fgcolor;
                            t.layoutColor = bgcolor;
                            t.layoutColorPress = Color.parseColor("#555555");
                            t.radius = 10;
                            t.tagTextSize = 14;
                            t.layoutBorderSize = 1;
                            t.layoutBorderColor = fgcolor;
                            tagView.addTag(t);
                            count++;
                        }
                        else
                            break;
                    }
                    tagView.addTags(list);
                }
            }


        }
    }
    void updateEmptyState(){

    }
    /**
     * Cancels any load still running so it cannot paint over the new item, then loads the preview
     * URL, with the item's hqImageUrl passed as the fallback. Any exception is printed and leaves
     * the view as it is.
     */
    void loadGifImage(){
        try {
            if(this.gifLoadTask!=null){
                DataLayer.getInstance().cancelTask(gifLoadTask);
                this.gifLoadTask = null;
            }

            String url = AppSettings.getInstance().getPreviewUrl(currentItem);
            if (url != null && url.length() >= 1) {
                // The ring appears only when the image must be downloaded; a cached image loads
                // without it.
                if(!MyImageManage.getInstance().hasCache(url)) {
                    progressView.setVisibility(View.VISIBLE);
                    progressView.bringToFront();
                }
                // Clears the previous item's image at once so it is never shown under the new
                // item.
                gifImageView.setImageDrawable(null);
                this.gifLoadTask = MyImageManage.getInstance().loadImageWithFallback(url, null, this.currentItem.hqImageUrl, new MyImageManage.ImageLoadListener() {
                    @Override
                    public void onLoaded(String url, String requestId, Drawable result) {
                        // Each callback compares its URL with the current item's preview URL. A
                        // late result for an item the user swiped away from therefore does
                        // nothing. For example, after swiping from A to B, A's onLoaded carries
                        // A's URL, which differs from B's, and is dropped.
                        if(url.equals(AppSettings.getInstance().getPreviewUrl(currentItem))) {
                            gifLoaded = true;
                            gifImageView.setImageDrawable(result);
                            progressView.setVisibility(View.GONE);
                            gifLoadTask= null;
                        }
                    }

                    @Override
                    public void onFailed2(String url, Exception e, Drawable result) {
                        if(url.equals(AppSettings.getInstance().getPreviewUrl(currentItem))) {
                            gifLoaded = false;
                            gifLoadTask= null;
                            progressView.setVisibility(View.GONE);
                            gifImageView.setImageDrawable(result);
                        }
                    }

                    @Override
                    public void onProgress2(String url, float progress) {
                        if(url.equals(AppSettings.getInstance().getPreviewUrl(currentItem))) {
                            // The progress is scaled as a fraction and truncated, so 0.427 gives
                            // 42.
                            float percentage = progress * 100;
                            progressView.setProgress((int) percentage);
                        }
                    }
                });
            } else {
                // Without a URL the ring is hidden and the image is left empty.
                Log.e("ItemDetailFragment", "initGifImage: null url");
                progressView.setVisibility(View.GONE);
                gifImageView.setImageDrawable(null);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * INVISIBLE rather than GONE keeps each button's space, so the layout does not shift when the
     * first or last item is reached.
     */
    void updateSwipeButtons(){
        if(getPrevItemOrNull() == null)
            swipeLeftButton.setVisibility(View.INVISIBLE);
        else
            swipeLeftButton.setVisibility(View.VISIBLE);

        if(getNextItemOrNull() == null)
            swipeRightButton.setVisibility(View.INVISIBLE);
        else
            swipeRightButton.setVisibility(View.VISIBLE);
    }
    /**
     * The single redraw path used by onCreateView and setItem. Every step reads currentItem, and
     * checkFavoriteState completes asynchronously through its callback.
     */
    void refreshAll(){
        updateSwipeButtons();
        refreshTags();
        updateEmptyState();
        loadGifImage();
        checkFavoriteState();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Apart from inflating, this sets the fullscreen flag and hides the bottom bar. onDetach
        // undoes both depending on which page is then on top.
        View result = inflater.inflate(R.layout.fragment_my_item_detail, container, false);

        gifImageView = (GifImageView)result.findViewById(R.id.gifview);
        LinearLayout linearLayout = result.findViewById(R.id.shareLayout);
        linearLayout.setBackgroundColor(Color.WHITE);
        similarRecyclerView = result.findViewById(R.id.similarView);
        // The similar-items list is hidden and never filled by this class.
        similarRecyclerView.setVisibility(View.GONE);
        similarRecyclerView.setHasFixedSize(true);

                MainActivity.getInstance().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);




        tagContainer = result.findViewById(R.id.taglistplacehold);
        shareRecyclerView = result.findViewById(R.id.shareView);

        progressView = result.findViewById(R.id.progress);
        MainActivity.getInstance().setBottomBarVisible(false);


        RelativeLayout rootLayout = result.findViewById(R.id.imageRelativeLayout);
        // Horizontal swipes page like a book: right goes to the previous item and left to the
        // next. A tap closes the page, and vertical swipes do nothing.
        rootLayout.setOnTouchListener(new TouchSwipeListener(getActivity()){
            @Override
            public void onSwipeUp() {

            }

            @Override
            public void onSwipeRight() {
                Statistics.getInstance().reportAaClick("滑动看下一个", "表情_详情页");
                Statistics.getInstance().reportActionCount("详情页右滑动上一个", "DetailPage_" + pageSource);
                // Despite its name, this variable holds the previous item.
                MyEmojiItem next = getPrevItemOrNull();

                if (next != null)
                    setItem(next);
            }

            @Override
            public void onSwipeLeft() {

                Statistics.getInstance().reportAaClick("滑动看下一个", "表情_详情页");
                Statistics.getInstance().reportActionCount("详情页左滑动下一个", "DetailPage_" + pageSource);
                MyEmojiItem next = getNextItemOrNull();
                if (next != null)
                    setItem(next);
            }

            @Override
            public void onSwipeDown() {

            }

            @Override
            public boolean onTap(MotionEvent event) {
                Statistics.getInstance().reportActionCount("详情页点击图片退出", "DetailPage_" + pageSource);
                popBackStack();
                return true;
            }
        });

        // The left button pairs with a right swipe (previous), and the right button with a left
        // swipe (next).
        swipeLeftButton = result.findViewById(R.id.swipeLeftButton);
        swipeLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Statistics.getInstance().reportAaClick("点左右键看下一个", "表情_详情页");
                Statistics.getInstance().reportActionCount("详情页点击左按钮", "DetailPage_" + pageSource);
                MyEmojiItem next = getPrevItemOrNull();
                if (next != null)
                    setItem(next);
            }
        });
        swipeRightButton =result.findViewById(R.id.swiperightbutton);
        swipeRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Statistics.getInstance().reportAaClick("点左右键看下一个", "表情_详情页");
                Statistics.getInstance().reportActionCount("详情页点击右按钮", "DetailPage_" + pageSource);
                MyEmojiItem next = getNextItemOrNull();
                if (next != null)
                    setItem(next);
            }
        });



        // bindViews must run before refreshAll so that checkFavoriteState's callback finds
        // favoriteImage. The swipe buttons were bound above for updateSwipeButtons.
        bindViews(result);
        refreshAll();
        setupShareView();

        return result;
    }

    /**
     * Action buttons bound in bindViews, each wired to one handler.
     */
    RelativeLayout favoriteLayout, diyLayout, saveLayout, reportLayout, multiSelectLayout;

    /**
     * Flips the local flag, updates the icon and persists the new value. isFavorite stays false
     * until checkFavoriteState's callback sets it, so the flip is relative to the last known
     * state.
     */
    void toggleFavorite(){

        Statistics.getInstance().reportActionCount("点击收藏按钮", "DetailPage_" + pageSource);
        if(currentItem !=null) {
            Statistics.getInstance().reportShare(currentItem, "Favorite", "DetailPage_" + pageSource);

            isFavorite = !isFavorite;
            if(favoriteImage!=null)
                favoriteImage.setImageResource(isFavorite? R.drawable.favorite_select : R.drawable.favorite);
            DataLayer.getInstance().setFavorite(currentItem, isFavorite);
        }
    }

    /**
     * Saves whatever drawable is currently displayed, which is null while a load is in progress.
     */
    void saveItem(){
        Statistics.getInstance().reportActionCount("点击保存按钮", "DetailPage_" + pageSource);
        Statistics.getInstance().reportShare(currentItem, "Save", "DetailPage_" + pageSource);
        ShareManage.saveToGallery(currentItem, gifImageView.getDrawable(), getActivity());
    }

    /**
     * The body reads like "resid:<resId>;hqurl:<url>;uid:<userId>" and is empty when there is no
     * item. If no activity can send email, the callback shows a short toast instead.
     */
    void reportItem(){
        Statistics.getInstance().reportActionCount("点击反馈按钮", "DetailPage_" + pageSource);

        StringBuilder  sb = new StringBuilder();
        if(currentItem!=null){
            sb.append("resid:"+currentItem.resId);
            sb.append(";hqurl:"+currentItem.hqImageUrl);
            sb.append(";uid:"+ DataLayer.getInstance().getUserId());
        }
        ShareManage.sendEmail(getString(R.string.report_str), sb.toString(), this.getContext(), new ShareManage.ActivityNotFoundCallback() {
            @Override
            public void onNotFound() {
                Toast.makeText(MyItemDetailFragment.this.getContext(),R.string.email_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Loads the whole favorites list and matches the current item by resId. Progress and failure
     * callbacks do nothing, so on failure the icon keeps its previous state.
     */
    void checkFavoriteState(){
        DataLayer.getInstance().getFavorites(new DataLayer.LoadCallback(){
            @Override
            public void onFinish(Object result, int requestId) {
                // The result is cast without a check, because getFavorites is assumed to deliver a
                // list of items.
                List<MyEmojiItem> favorites = (List<MyEmojiItem>)result;
                updateFavoriteState(favorites,requestId);
            }

            @Override
            public void onProgress(String json, long current, long total, int requestId) {

            }

            @Override
            public void onFailed(HttpManage.eTYNetworkStatus status, Exception e, int requestId) {

            }

            public void updateFavoriteState(List<MyEmojiItem> favorites, int requestId){
                // Starts from not-favorite on every check, so a favorite removed elsewhere is
                // picked up. A null or empty list shows the plain icon, and any exception, such as
                // a null currentItem, is swallowed.
                isFavorite = false;
                try {
                    if (favorites != null && favorites.size() > 0) {
                        for (MyEmojiItem fav : favorites) {
                            if (fav.resId != null && fav.resId.equals(currentItem.resId)) {
                                isFavorite = true;
                                break;
                            }
                        }

                        if (favoriteImage != null)
                            favoriteImage.setImageResource(isFavorite ? R.drawable.favorite_select : R.drawable.favorite);
                    }else{
                        if (favoriteImage != null)
                            favoriteImage.setImageResource(R.drawable.favorite);
                    }
                }catch (Exception ignored){

                }
            }
        });
    }
    /**
     * Binds the five action layouts and keeps favoriteImage for the favorite handlers. Unlike the
     * other four, the report button sends no reportAaClick.
     */
    void bindViews(View result){

// 收藏
        favoriteLayout = result.findViewById(R.id.favorite);
        favoriteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Statistics.getInstance().reportAaClick("收藏", "表情_详情页");
                toggleFavorite();
            }
        });
        favoriteImage = (ImageView)favoriteLayout.findViewById(R.id.fav_image);

// 制图
        diyLayout = result.findViewById(R.id.diy_detail_id);
        diyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Statistics.getInstance().reportAaClick("制图", "表情_详情页");
                openDiyEditor();
            }
        });
// 多选
        multiSelectLayout = result.findViewById(R.id.multiselect_id);
        multiSelectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Statistics.getInstance().reportAaClick("多选发送", "表情_详情页");
                openMultiSelect();
            }
        });
// 保存
        saveLayout = result.findViewById(R.id.save);
        saveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Statistics.getInstance().reportAaClick("保存", "表情_详情页");

                saveItem();
            }
        });
// 反馈
        reportLayout = result.findViewById(R.id.report);
        reportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportItem();
            }
        });

    }

    /**
     * Bound in bindViews and null before it, which is why every writer checks it first.
     */
    ImageView favoriteImage;
    /**
     * Written by checkFavoriteState's callback and flipped by toggleFavorite.
     */
    boolean isFavorite;




    /**
     * 右滑动 上一个或者左按钮
     */
    MyEmojiItem getPrevItemOrNull(){
        // Returns null when no navigator was set or the weak reference has been cleared; otherwise
        // the enumerator decides.
        if(this.navigatorRef!=null){
            ItemEnumerator nav = navigatorRef.get();
            if(nav!=null)
                return nav.getPrevItem(currentItem);
        }
        return null;
    }
    /**
     * Same rule as getPrevItemOrNull, for the next item.
     */
    MyEmojiItem getNextItemOrNull(){
        if(this.navigatorRef!=null){
            ItemEnumerator nav = navigatorRef.get();
            if(nav!=null)
                return nav.getNextItem(currentItem);
        }
        return null;
    }
    /**
     * Pops the top entry of MainActivity's back stack synchronously and logs instead of throwing.
     * It does nothing when there is no MainActivity instance.
     */
    void popBackStack(){
        MainActivity main = MainActivity.getInstance();
        if(main!=null){
            try {
                main.getSupportFragmentManager().popBackStackImmediate();
            }catch (Exception e){
                Log.e("ItemDetailFragment","onPressBackButton failed.");
            }
        }
    }
    /**
     * The item being shown. It is set by newInstance or setItem and read by every share, favorite
     * and load step.
     */
    private MyEmojiItem currentItem;
    RecyclerView shareRecyclerView;

    @Override
    public void onResume() {

        super.onResume();
        // Starts page tracking in MobclickAgent; onPause ends it under the same page name.
        MobclickAgent.onPageStart("表情详情页");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("表情详情页");
    }


    /**
     * Share targets for shareToSystem; setupShareView passes ALL.
     */
    static enum eMySystemPackage{
        ALL,QQ,Facebook,Email,Message;
    }


    /**
     * Reports whether the top back stack entry is an ordinary page. It returns false when the top
     * entry's name starts with one of the five listed prefixes, and true for an empty stack or any
     * other name. A null name makes startsWith throw, which is caught, so the result is true.
     */
    public static boolean isTopPageNormal(){
        FragmentManager fm = MainActivity.getInstance().getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        if(count > 0) {

            FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(count - 1);
            try {
                if (entry.getName().startsWith("search")
                        || entry.getName().startsWith("diycustomfragment")
                        || entry.getName().startsWith("SearchFeature")
                        || entry.getName().startsWith("itemdetail")
                        || entry.getName().startsWith("MakerImageSearch")
                        )
                    return false;
            }catch (Exception e){

            }
        }
        return true;
    }
    /**
     * Same check as isTopPageNormal, limited to the "diycustomfragment" prefix.
     */
    public static boolean isNotDiyCustomTop(){
        FragmentManager fm = MainActivity.getInstance().getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        if(count > 0) {

            FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(count - 1);
            try {
                if(entry.getName().startsWith("diycustomfragment"))
                    return false;
            }catch (Exception e){

            }
        }
        return true;
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Shared media is cleaned up first. The bottom bar is then shown only when the top entry
        // at detach time is an ordinary page.
        AppSettings.getInstance().deleteShareMedia();
        MainActivity.getInstance().setBottomBarVisible(isTopPageNormal());
        // Fullscreen, set in onCreateView, is cleared unless the custom-editor page is on top.
        if(isNotDiyCustomTop()){
            MainActivity.getInstance().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

}

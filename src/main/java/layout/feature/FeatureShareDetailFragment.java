/*
 * Shows an overlay for one feature item with a horizontal row of share targets, and sends the item
 * to the target the user taps. show() adds a new instance over the fragment container and onto the
 * back stack. onCreateView hides the activity's bottom bar and onDetach shows it again. A tap
 * first sets the shareImage field, then handleShareClick reports statistics and routes to one
 * share method, sometimes through a dialog about the app widget. Each share method registers a
 * DataLayer listener that can update the item's shareLinkUrl, passes the item and shareImage to
 * ShareManage, then records the item as used.
 */
package layout.feature;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.appwidget.GuideUserAction;
import com.sellelix.snapemoji.data.MyEmojiFeatureItem;
import com.sellelix.snapemoji.data.MyEmojiItem;
import com.sellelix.snapemoji.data.MyMediaInfoItem;
import com.sellelix.snapemoji.mode.AppSettings;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.mode.MyImageManage;
import com.sellelix.snapemoji.mode.Statistics;
import com.sellelix.snapemoji.service.EmojiAppWidgetService;
import com.sellelix.snapemoji.utils.ShareManage;

import java.util.ArrayList;
import java.util.List;

import layout.MyItemDetailFragment;
import layout.common.ButtonAdapter;
import layout.common.MyImageAboveTextButton;
import layout.setting.AppWidgetSetting;

import pl.droidsonroids.gif.GifImageView;

/**
 * Suppresses the lint check on fragments that take constructor arguments; the item and GIF view go
 * straight into fields here, not through a Bundle.
 */
@SuppressLint("ValidFragment")
public class FeatureShareDetailFragment extends Fragment {
    private final String tag = "FeatureShareDetailFragment";
    /**
     * The item being shared; the click handler reads it to choose the image source, and the share
     * methods read it when they report and share.
     */
    private MyEmojiFeatureItem featureItem;
    LinearLayout bodyLayout;
    private RecyclerView recyclerView;
    private TextView displayText;
    private ImageView  closeButton;

    /**
     * View supplied by the caller; its current drawable is shared for items without video, and the
     * WeChat, Moments and Weibo paths share nothing when it is null.
     */
    private GifImageView gifView;
    /**
     * Set by the click handler just before each handleShareClick call; the share methods read this
     * field rather than taking the image as an argument.
     */
    Drawable shareImage;
    private ButtonAdapter shareAdapter;
    public FeatureShareDetailFragment(MyEmojiFeatureItem item,  GifImageView gifView) {
        this.featureItem = item;
        this.gifView = gifView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity activity = (MainActivity)  getActivity();
        View view = inflater.inflate(R.layout.fragment_feature_share_detail, container, false);

        bodyLayout = (LinearLayout) view.findViewById(R.id.feature_share_body_id);
        bodyLayout.setBackgroundColor(Color.WHITE);

        recyclerView = (RecyclerView) view.findViewById(R.id.feature_share_detail_id);
        displayText = (TextView)view.findViewById(R.id.share_detail_display_id);
        // An alpha of 100 out of 255 leaves the text background about 40 percent opaque.
        displayText.getBackground().setAlpha(100);
        displayText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A press on the text area closes the overlay on ACTION_DOWN; returning true
                // consumes every touch event, so none reach the views below it.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    getFragmentManager().popBackStack();
                }
                return true;
            }

        });

        closeButton = (ImageView)view.findViewById(R.id.share_detail_close_id);
        // Kept hidden while the overlay is up; onDetach turns the bar back on.
        MainActivity.getInstance().setBottomBarVisible(false);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        setupShareList();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        MainActivity.getInstance().setBottomBarVisible(true);
        // The fullscreen flag is cleared only when isNotDiyCustomTop returns true; otherwise the
        // window stays as it is.
        if( MyItemDetailFragment.isNotDiyCustomTop()) {
            MainActivity.getInstance().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Does nothing when MainActivity has no instance.
     */
    public static void show(MyEmojiFeatureItem item,GifImageView gifView ) {
        MainActivity activity = MainActivity.getInstance();
        if(activity != null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            Fragment fragment = new FeatureShareDetailFragment(item,gifView);
            // Appending the current time in milliseconds gives each shown instance its own tag and
            // back stack name, "FeatureShareDetail" followed by that count.
            String fragname = "FeatureShareDetail"+ System.currentTimeMillis();
            // add, rather than replace, keeps the fragment underneath alive. addToBackStack lets
            // the popBackStack calls in the close handlers remove this overlay.
            fm.beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .add(R.id.fragment_container, fragment, fragname)
                    .addToBackStack(fragname)
                    .commit();
        }
    }

    /**
     * Sets up the horizontal button row and the click listener that chooses shareImage before
     * routing the tap.
     */
    void setupShareList() {

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        List<ButtonAdapter.ItemData> items = buildShareItems();
        recyclerView.setLayoutManager(manager);
        recyclerView.addItemDecoration(new SpacingItemDecoration(5));
        shareAdapter =  new ButtonAdapter(getContext(),60);
        shareAdapter.setItems(items);
        shareAdapter.setItemClickListener(new ButtonAdapter.ItemClickListener() {
            @Override
            public void onItemClick(final MyImageAboveTextButton button) {
                // A video item with at least one large media entry shares its first preview image
                // instead of the GIF view's drawable.
                if (featureItem.hasVideo && featureItem.mediaLargeList != null && featureItem.mediaLargeList.size() > 0) {
                    List<MyMediaInfoItem> mediaList = featureItem.mediaPreviewImageList;
                    if (mediaList != null && mediaList.size() > 0) {
                        final String resourcUrl = mediaList.get(0).resourcUrl;
                        // Loads the preview asynchronously as jpg. The share starts only in
                        // onLoaded, after shareImage is set, so a failed load writes one log line
                        // and shares nothing.
                        MyImageManage.getInstance().loadImageWithFallback(resourcUrl, "jpg", null, new MyImageManage.ImageLoadListener() {
                            @Override
                            public void onLoaded(String resourceUrl, String content, Drawable image) {
                                shareImage = image;
                                handleShareClick(button);
                            }

                            @Override
                            public void onFailed2(String resourceUrl, Exception e, Drawable image) {
                                Log.d("", "");
                            }

                            @Override
                            public void onProgress2(String resourceUrl, float progress) {

                            }
                        });
                    } else {
                        // With no preview entries, the bundled failedload drawable is shared
                        // instead.
                        shareImage = MainActivity.getInstance().getResources().getDrawable(R.drawable.failedload);
                        handleShareClick(button);
                    }
                } else {
                    // Items without video, and video items with no large media, share whatever the
                    // GIF view shows at that moment.
                    shareImage = gifView.getDrawable();
                    handleShareClick(button);
                }
            }
        });
        recyclerView.setAdapter(shareAdapter);
    }
    /**
     * Reports share statistics, then routes by the tapped button's drawable id. The weixin, sinawb
     * and qq ids may show the widget guide first. Moments and Qzone go straight to their share.
     * Any other id, such as shareapp on the last button, goes to the system share.
     */
    private void handleShareClick(MyImageAboveTextButton button) {
        if(featureItem != null) {
            if(featureItem.hasVideo) {
                Statistics.getInstance().reportAaShare("视频分享","趣图");
            }else{
                Statistics.getInstance().reportAaShare("图片分享","趣图");
            }
        }
        Statistics.getInstance().reportActionCount("分享链接次数", "feature");
        if (button.itemId == R.drawable.weixin_large || button.itemId == R.drawable.sinawb_large || button.itemId == R.drawable.qq_large) {
            // When the guide can be shown, the share waits for the dialog: its cancel button
            // performs the share, and its ok button opens the widget settings without sharing.
            if (new GuideUserAction().canShowGuide()) {
                showAppWidgetGuide(button.itemId);
            } else {
                if (button.itemId == R.drawable.weixin_large) {
                    //微信
                    shareToWeChat();
                } else if (button.itemId == R.drawable.sinawb_large) {
                    //微博
                    shareToWeibo();
                } else if (button.itemId == R.drawable.qq_large) {
                    //qq
                    shareToQQ();
                }
            }
        } else if (button.itemId == R.drawable.weixinpengyou_large) {
            //朋友圈
            shareToMoments();
        } else if (button.itemId == R.drawable.qqkj_large) {
            //qq空间
            shareToQzone();
        } else {
            shareToSystem();

        }
    }

    /**
     * itemId is kept final so the cancel handler can run the matching share; it only handles the
     * weixin, sinawb and qq ids.
     */
    void showAppWidgetGuide( final int itemId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getResources().getString(R.string.setting_appwidget_guide_title));
        builder.setMessage(getResources().getString(R.string.setting_appwidget_guide_message));
        builder.setNegativeButton(getResources().getString(R.string.setting_appwidget_guide_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel stops the widget service, stores AppWidget_open as "false" and
                        // records the click date through GuideUserAction, then runs the share that
                        // was deferred.
                        EmojiAppWidgetService.getInstance().stopSelf();
                        AppSettings.getInstance().setConfig("AppWidget_open", "false");
                        Statistics.getInstance().reportActionCount("取消开启悬浮窗", "趣图分享");
                        new GuideUserAction().recordClickDate();
                        if (itemId == R.drawable.weixin_large) {
                            //微信
                            shareToWeChat();
                        } else if (itemId == R.drawable.sinawb_large) {
                            //微博
                            shareToWeibo();
                        } else if (itemId == R.drawable.qq_large) {
                            //qq
                            shareToQQ();
                        }
                    }
                }

        );
        builder.setPositiveButton(getResources().getString(R.string.setting_appwidget_guide_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Statistics.getInstance().reportActionCount("开启悬浮窗", "趣图分享");
                    // Any exception from opening the settings is swallowed, and this button never
                    // shares.
                    new AppWidgetSetting().show(getContext());
                } catch (Exception e) {
                }
            }
        });
        builder.show();
    }

    /**
     * All reporting and sharing sit inside the check, so nothing happens when the item or the GIF
     * view is null.
     */
    void shareToWeChat() {
        if (featureItem != null && gifView != null) {
            Statistics.getInstance().reportAaShare("分享到微信","趣图");
            Statistics.getInstance().reportAaShare("分享到微信总次数","");
            Statistics.getInstance().reportActionCount("分享链接到微信", "趣图");
            Statistics.getInstance().reportShare(featureItem,"微信","feature");
            // Registered before the share call. A non-empty string from DataLayer replaces the
            // item's shareLinkUrl; an empty or null value leaves it unchanged.
            DataLayer.getInstance().setListener(new DataLayer.StringListener() {
                @Override
                public void onValue(String value) {
                    if(!TextUtils.isEmpty(value)) {
                        featureItem.shareLinkUrl = value;
                    }
                }
            });
            // "wechat" is the platform key ShareManage receives; usage is recorded under the same
            // label.
            ShareManage.shareFeatureToPlatform(featureItem, shareImage, MainActivity.getInstance(), "wechat");
            DataLayer.getInstance().addToUsed(featureItem,"wechat","");
        }
    }
    /**
     * Same flow as shareToWeChat with the "friends" key, but its three counters are reported
     * before the null check; usage is recorded under "wechat".
     */
    void shareToMoments() {
        Statistics.getInstance().reportAaShare("分享到朋友圈","趣图");
        Statistics.getInstance().reportAaShare("分享到朋友圈总次数","");
        Statistics.getInstance().reportActionCount("分享链接到朋友圈", "feature");
        if (featureItem != null && gifView != null) {
            Statistics.getInstance().reportShare(featureItem,"微信朋友圈","feature");

            DataLayer.getInstance().setListener(new DataLayer.StringListener() {
                @Override
                public void onValue(String value) {
                    if(!TextUtils.isEmpty(value)) {
                        featureItem.shareLinkUrl = value;
                    }
                }
            });
            ShareManage.shareFeatureToPlatform(featureItem, shareImage,MainActivity.getInstance(), "friends");
            DataLayer.getInstance().addToUsed(featureItem,"wechat","");
        }
    }
    /**
     * Reports all counters, including reportShare with the item, before checking featureItem. It
     * then shares with key "qq" and records "QQ"; gifView is not checked.
     */
    void shareToQQ() {
        Statistics.getInstance().reportAaShare("分享到QQ","趣图");
        Statistics.getInstance().reportAaShare("分享到QQ总次数","");
        Statistics.getInstance().reportActionCount("分享链接到QQ", "feature");
        Statistics.getInstance().reportShare(featureItem,"QQ","feature");
        if( featureItem != null ) {
            DataLayer.getInstance().setListener(new DataLayer.StringListener() {
                @Override
                public void onValue(String value) {
                    if(!TextUtils.isEmpty(value)) {
                        featureItem.shareLinkUrl = value;
                    }
                }
            });
            ShareManage.shareFeatureToPlatform(featureItem, shareImage,MainActivity.getInstance(), "qq");
            DataLayer.getInstance().addToUsed(featureItem,"QQ","");
        }
    }
    /**
     * Checks only featureItem before sharing with key "qzone"; its counters are reported first.
     */
    void shareToQzone() {
        Statistics.getInstance().reportAaShare("分享到QQ空间","趣图");
        Statistics.getInstance().reportAaShare("分享到QQ空间总次数","");
        Statistics.getInstance().reportShare(featureItem,"Qzone","feature");
        if (featureItem != null) {
            DataLayer.getInstance().setListener(new DataLayer.StringListener() {
                @Override
                public void onValue(String value) {
                    if(!TextUtils.isEmpty(value)) {
                        featureItem.shareLinkUrl = value;
                    }
                }
            });
            ShareManage.shareFeatureToPlatform(featureItem, shareImage,MainActivity.getInstance(), "qzone");
            DataLayer.getInstance().addToUsed(featureItem,"Qzone","");
        }
    }
    /**
     * Reports first, then returns early if the item or GIF view is null; otherwise shares with key
     * "sinaweibo" and records "SinaWeibo".
     */
    void shareToWeibo() {
        Statistics.getInstance().reportAaShare("分享到微博","趣图");
        Statistics.getInstance().reportAaShare("分享到微博总次数","");
        Statistics.getInstance().reportShare(featureItem,"新浪微博","feature");
        if (featureItem == null || gifView == null) {
            return;
        }
        DataLayer.getInstance().setListener(new DataLayer.StringListener() {
            @Override
            public void onValue(String value) {
                if(!TextUtils.isEmpty(value)) {
                    featureItem.shareLinkUrl = value;
                }
            }
        });
        ShareManage.shareFeatureToPlatform(featureItem, shareImage, MainActivity.getInstance(), "sinaweibo");
        DataLayer.getInstance().addToUsed(featureItem,"SinaWeibo","");
    }


    /*
        * do share to other platform via system
        */
    private void shareToSystem() {
        // commom share
        Statistics.getInstance().reportAaShare("系统分享总次数","");
        Statistics.getInstance().reportShare(featureItem,"系统","feature");
       if(gifView == null && gifView !=null) {
            return;
        }
        // Passes the item as a MyEmojiItem with an empty string argument to
        // ShareManage.shareToSystem, then records usage under "System".
        ShareManage.shareToSystem((MyEmojiItem) featureItem, shareImage,getActivity(),"");
        DataLayer.getInstance().addToUsed(featureItem,"System","");
    }

    /**
     * Builds buttons in the order QQ, QQ空间, 微信, 朋友圈, optional 新浪微博, 更多. Each itemId is the
     * drawable id that handleShareClick switches on, so a new button with an unmatched id falls
     * through to the system share.
     */
    List<ButtonAdapter.ItemData> buildShareItems() {
        List<ButtonAdapter.ItemData> shareItems = new ArrayList<ButtonAdapter.ItemData>();
        new ButtonAdapter.ItemData();

        ButtonAdapter.ItemData wechatItem = new ButtonAdapter.ItemData();
        wechatItem.title = "QQ";
        wechatItem.itemId = R.drawable.qq_large;
        shareItems.add(wechatItem);

        ButtonAdapter.ItemData momentItem = new ButtonAdapter.ItemData();
        momentItem.title = "QQ空间";
        momentItem.itemId = R.drawable.qqkj_large;
        shareItems.add(momentItem);

        ButtonAdapter.ItemData qqItem = new ButtonAdapter.ItemData();
        qqItem.title = "微信";
        qqItem.itemId = R.drawable.weixin_large;
        shareItems.add(qqItem);

        ButtonAdapter.ItemData qzoneItem = new ButtonAdapter.ItemData();
        qzoneItem.title = "朋友圈";
        qzoneItem.itemId = R.drawable.weixinpengyou_large;
        shareItems.add(qzoneItem);

        // The Weibo button appears only when AppSettings reports the Sina SDK enabled, giving six
        // buttons instead of five.
        if (AppSettings.getInstance().isSinaSdkEnabled()) {
            ButtonAdapter.ItemData wechatMomentItem = new ButtonAdapter.ItemData();
            wechatMomentItem.title = "新浪微博";
            wechatMomentItem.itemId = R.drawable.sinawb_large;
            shareItems.add(wechatMomentItem);
        }

        ButtonAdapter.ItemData shareNumberItem = new ButtonAdapter.ItemData();
        shareNumberItem.title = "更多";
        shareNumberItem.itemId = R.drawable.shareapp;
        shareItems.add(shareNumberItem);

        return shareItems;
    }


    /**
     * Decoration that gives each item after position 0 a top offset of spacing pixels. With the 5
     * used here, item 0 gets no offset and items 1, 2 and so on get 5 each.
     */
    class SpacingItemDecoration extends RecyclerView.ItemDecoration {
        private int spacing;
        public SpacingItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Add top spacing to every item except the first
            if (parent.getChildLayoutPosition(view) != 0) {
                outRect.top = spacing;
            }
        }
    }

}

/*
 * Shows one emoji feature item (its image or video and title) above two comment lists, hot and
 * new, and lets the user post and delete comments. onCreateView hides the activity's bottom bar
 * and wires the views, then posts loadComments after 200 ms and loadImage after 500 ms to the main
 * thread; onDetach restores the bottom bar. Each DataLayer callback fills the hotComments and
 * newComments lists, which back two ChildCommentAdapter instances; after each change the adapter
 * is reattached and CommentDialog.fixListViewHeight resizes the list. Paging of new comments goes
 * through delayed refreshHandler messages and the pageIndex counter. A static currentUser, set in
 * newInstance and on login broadcasts, is the author of each posted comment.
 */
package layout.comment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.gson.Gson;
import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.data.MyCommentItem;
import com.sellelix.snapemoji.data.MyEmojiFeatureItem;
import com.sellelix.snapemoji.data.MyMediaInfoItem;
import com.sellelix.snapemoji.data.TYUserPublicInfo;
import com.sellelix.snapemoji.data.eMyParentResType;
import com.sellelix.snapemoji.mode.AppSettings;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.mode.MyImageManage;
import com.sellelix.snapemoji.mode.Statistics;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.pullfresh.PullToRefreshView;
import com.sellelix.snapemoji.utils.BitmapUtils;
import com.sellelix.snapemoji.utils.DeviceUtils;
import com.sellelix.snapemoji.utils.HashUtils;
import com.sellelix.snapemoji.utils.ThreadUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import junit.framework.Assert;

import layout.JCView.JCVideoPlayerStandardShowShareButtonAfterFullscreen;
import layout.MyFeatureDetailFragment;
import layout.MyItemDetailFragment;

import pl.droidsonroids.gif.GifImageView;

public class MyFeatureCommentFragment extends Fragment {
    private final String logTag = "MyFeatureDetailFragment";
    /**
     * The item on display. newInstance sets it, or onCreate restores it from saved state.
     * onCreateView, loadComments and loadImage read it without a null check, so it must be set
     * before the view is created.
     */
    private MyEmojiFeatureItem emojiFeature;
    private PullToRefreshView pullRefreshView;
    /**
     * Label of the page that opened this fragment. newInstance replaces null or empty with
     * "unknown", and it is saved and restored with the instance state.
     */
    public String fromPage;

    ListView newCommentList;
    ListView hotCommentList;
    TextView titleView;
    FrameLayout gifFrameLayout;
    GifImageView gifView;
    DonutProgress progressView;
    ImageView gifPlayIcon;
    LinearLayout adLayout;
    RelativeLayout commentLayout;
    RelativeLayout showAllPicLayout;
    JCVideoPlayerStandardShowShareButtonAfterFullscreen videoPlayer;
    /**
     * The bottom-bar visibility captured in onCreateView before the bar is hidden, so onDetach can
     * put back exactly what was shown.
     */
    boolean savedFlag = false;
    /**
     * Read by the load-more message in refreshHandler to decide whether the next page is
     * requested; it starts true.
     */
    boolean canLoadMore = true;
    /**
     * Handle of the image load in progress, as returned by MyImageManage. loadImage cancels it
     * before starting another load, and the load callbacks set it back to null when they finish or
     * fail.
     */
    Object imageLoadTask;
    ImageButton backButton;
    TextView inputComment;
    TextView noCommentsView;
    TextView publishCommentButton;
    LinearLayout hotCommentsLayout;
    LinearLayout newCommentsLayout;

    /**
     * Created in onCreateView over the two comment lists below; the new-comment adapter's click
     * handler deletes the tapped comment.
     */
    ChildCommentAdapter hotCommentAdapter;
    ChildCommentAdapter newCommentAdapter;

    /**
     * Runs the delayed pull gestures on the main thread. what 1 (pull to refresh) ends the
     * indicator, resets pageIndex to 0 and reloads with refresh=true. what 2 (load more) ends the
     * indicator, passing canLoadMore, and requests the next page.
     */
    private Handler refreshHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 1){
                pullRefreshView.finishLoading(true, false, false);
                pageIndex = 0;
                loadComments(true);
            }
            if(msg.what == 2){
                pullRefreshView.finishLoading(false, canLoadMore, false);
                if(canLoadMore) {
                    // For example, with pages 0 and 1 already shown, pageIndex becomes 2 and
                    // loadNewComments asks for page 2 of 10 items; if that request fails, onFailed
                    // steps it back to 1.
                    pageIndex++;
                    loadComments(false);
                }
            }
        }
    };

    /**
     * Static, so every instance shares it. It starts as an empty TYUserPublicInfo and is replaced
     * by the logged-in user's info when the session is not anonymous, in newInstance or on a login
     * broadcast. Each posted comment takes it as authorInfo.
     */
    public static TYUserPublicInfo currentUser = new TYUserPublicInfo();

    /**
     * Zero-based page of new comments last requested, with 10 comments per page. It is reset to 0
     * on refresh and after a delete, and stepped back by one when a page load fails.
     */
    int pageIndex = 0;
    /**
     * Backing lists handed to the adapters. They are changed in place, then the adapter is
     * reattached so the ListView redraws with the new contents.
     */
    ArrayList<MyCommentItem> hotComments = new ArrayList<>();
    ArrayList<MyCommentItem> newComments = new ArrayList<>();

    /**
     * Set by registerLoginReceiver and cleared in onDestroyView after it is unregistered.
     */
    BroadcastReceiver loginReceiver;

    /**
     * Passed to each ChildCommentAdapter as its click handler; the hot list gets an empty handler
     * and the new list gets one that deletes the comment.
     */
    public interface CommentClickListener{
        void onCommentClick(MyCommentItem comment);
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public MyFeatureCommentFragment() {
    }

    /**
     * Fields are assigned directly on the instance rather than through arguments;
     * onSaveInstanceState and onCreate carry them across a recreation. The static currentUser is
     * also refreshed here when a user is logged in.
     */
    public static MyFeatureCommentFragment newInstance(MyEmojiFeatureItem emojiFeature,
                                                            String fromPage) {
        MyFeatureCommentFragment fragment = new MyFeatureCommentFragment();
        if(!DataLayer.getInstance().isAnonymous()){
            currentUser  = DataLayer.getInstance().getUserInfo();
        }
        fragment.emojiFeature = emojiFeature;
        fragment.fromPage = fromPage;
        if(fragment.fromPage == null || fragment.fromPage.length() < 1){
            fragment.fromPage = "unknown";
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system, the feature comes back from the saved Gson JSON.
        if (savedInstanceState != null) {
            emojiFeature = new Gson().fromJson(savedInstanceState.getString("emojiFeature"), MyEmojiFeatureItem.class);
            fromPage = savedInstanceState.getString("fromPage");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Gson writes the whole feature item as a JSON string so onCreate can rebuild it with the
        // same class.
        outState.putString("emojiFeature", new Gson().toJson(emojiFeature));
        outState.putString("fromPage", fromPage);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             Bundle savedInstanceState) {
        // The current visibility is captured before the bar is hidden; reversing these two lines
        // would save false and onDetach would leave the bar hidden.
        savedFlag = MainActivity.getInstance().isBottomBarVisible();
        MainActivity.getInstance().setBottomBarVisible(false);

        final View rootView = inflater.inflate(R.layout.fragment_my_feature_comment,
                container, false);
        adLayout = (LinearLayout)rootView.findViewById(R.id.adview_Ly);
        commentLayout = (RelativeLayout)rootView.findViewById(R.id.feature_comment_layout);
        commentLayout.setBackgroundColor(0xFFFFFFFF);

        backButton = (ImageButton)rootView.findViewById(R.id.backBt);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the top back-stack entry, which belongs to this fragment when openFragment
                // added it.
                getFragmentManager().popBackStack();
            }
        });

        gifFrameLayout = (FrameLayout)rootView.findViewById(R.id.gifviewframelayoutid);
        videoPlayer = (JCVideoPlayerStandardShowShareButtonAfterFullscreen)rootView.findViewById(R.id.custom_videoplayer_standard_with_share_button);
        gifView = (GifImageView)rootView.findViewById(R.id.gifview);
        progressView = (DonutProgress)rootView.findViewById(R.id.progress);
        titleView = (TextView)rootView.findViewById(R.id.giftitle_view);
        gifPlayIcon = (ImageView)rootView.findViewById(R.id.gifplayid);
        showAllPicLayout = (RelativeLayout)rootView.findViewById(R.id.showAllpic);
        hotCommentsLayout = (LinearLayout)rootView.findViewById(R.id.hotcomments_Ly);
        newCommentsLayout = (LinearLayout)rootView.findViewById(R.id.newcomments_Ly);
        newCommentList = (ListView)rootView.findViewById(R.id.newcommentlist);
        hotCommentList = (ListView)rootView.findViewById(R.id.hotcommentlist);
        inputComment = (TextView) rootView.findViewById(R.id.input_comment);
        noCommentsView = (TextView) rootView.findViewById(R.id.nocomments);
        publishCommentButton = (TextView)rootView.findViewById(R.id.btn_publish_comment);
        // Tapping the input field opens a dialog. On submit, blank or whitespace-only text shows a
        // toast and leaves the dialog open. Any other text is built into a comment and posted, and
        // the dialog is dismissed straight away without waiting for the server.
        inputComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommentDialog.showInputDialog(MainActivity.getInstance(), "我也说一句", new CommentDialog.InputCallback() {
                    @Override
                    public void onSubmit(Dialog dialog, EditText editText,TextView textView) {
                        Statistics.getInstance().reportActionCount("评论资源图片", "评论页面");
                        String content = editText.getText().toString();
                        if (content.trim().equals("")){
                            Toast.makeText(MainActivity.getInstance(), "评论不能为空", Toast.LENGTH_SHORT).show();
                        }
                        else{
                            // Makes the dialog's submit view unclickable once a non-blank comment
                            // is sent, so it cannot be submitted a second time.
                            textView.setClickable(false);
                            final MyCommentItem comment = new MyCommentItem();
                            comment.resourceId = emojiFeature.resId;
                            // Each comment gets a fresh random id. resourceId and parentResId both
                            // point at the feature on display, and the parent type Emoji is stored
                            // by its ordinal.
                            comment.resId = HashUtils.randomHash();
                            comment.parentResId = emojiFeature.resId;
                            comment.parentResType = eMyParentResType.Emoji.ordinal();
                            comment.commentText = content;
                            comment.authorInfo = currentUser;
                            comment.createdTime = new Date(System.currentTimeMillis());

                            // This path posts the copy from toPostNewComment, while the original
                            // comment object is the one inserted into newComments on success.
                            MyCommentItem newComment = comment.toPostNewComment();
                            DataLayer.getInstance().reportComment(newComment, new DataLayer.LoadCallback() {
                                @Override
                                public void onFinish(Object result, int requestToken) {
                                    // The result object is cast to Boolean and used as the success
                                    // flag.
                                    onPublished((Boolean)result, requestToken);
                                }

                                @Override
                                public void onFailed(HttpManage.eTYNetworkStatus result, Exception error, int requestToken) {
                                    // A UserCancel status shows nothing. Any other status shows
                                    // DataLayer's status message, with the exception's localized
                                    // message on a new line when there is one.
                                    if(result != HttpManage.eTYNetworkStatus.UserCancel){
                                        String message = DataLayer.getInstance().getStatusMessage(result);
                                        if(error != null){
                                            message += "\n" + error.getLocalizedMessage();
                                        }
                                        Toast.makeText(MainActivity.getInstance(), message, Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onProgress(String url, long uploadedBytes, long totalBytes, int requestToken) {

                                }
                                public void onPublished(Boolean success,int requestToken){
                                    if(success){
                                        Toast.makeText(getContext(), "评论成功", Toast.LENGTH_SHORT).show();
                                        // Index 0 puts the new comment on top without reloading
                                        // from the server. The adapter is then reattached, the
                                        // list height is fixed and the no-comments label is
                                        // hidden, all on the main thread.
                                        newComments.add(0, comment);
                                        ThreadUtils.runOnMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                newCommentList.setAdapter(newCommentAdapter);
                                                CommentDialog.fixListViewHeight(newCommentList, null);
                                                if (noCommentsView.getVisibility() == View.VISIBLE) {
                                                    noCommentsView.setVisibility(View.GONE);
                                                }
                                            }
                                        });
                                    }
                                    else{
                                        Toast.makeText(getContext(), "评论失败", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            dialog.dismiss();
                        }
                    }
                    @Override
                    public void onSelectionChanged(int[] selectedIndexes) {

                    }

                    @Override
                    public void onCancel() {

                    }
                });

            }
        });
        // Posts the text currently in inputComment without opening a dialog. The button stays
        // unclickable until the request finishes or fails.
        publishCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String content = inputComment.getText().toString();
                if (content.trim().equals("")){
                        Toast.makeText(getContext(), "评论不能为空", Toast.LENGTH_SHORT).show();
                }
                else{

                    publishCommentButton.setClickable(false);
                    final MyCommentItem comment = new MyCommentItem();
                    comment.resourceId = emojiFeature.resId;
                    comment.resId = HashUtils.randomHash();
                    comment.parentResId = emojiFeature.resId;
                    comment.parentResType = eMyParentResType.Emoji.ordinal();
                    comment.commentText = content;
                    comment.authorInfo = currentUser;
                    comment.createdTime = new Date(System.currentTimeMillis());

                    // Unlike the dialog path, this one sends the comment object itself rather than
                    // a toPostNewComment copy.
                    DataLayer.getInstance().reportComment(comment, new DataLayer.LoadCallback() {
                        @Override
                        public void onFinish(Object result, int requestToken) {
                            publishCommentButton.setClickable(true);
                            onPublished((Boolean)result, requestToken);
                        }

                        @Override
                        public void onFailed(HttpManage.eTYNetworkStatus result, Exception error, int requestToken) {
                            // Fails the assertion if the callback is not on the main thread,
                            // because the button and the toast are touched below.
                            Assert.assertTrue(ThreadUtils.isMainThread());
                            publishCommentButton.setClickable(true);
                            if(result != HttpManage.eTYNetworkStatus.UserCancel){
                                String message = DataLayer.getInstance().getStatusMessage(result);
                                if(error != null){
                                    message += "\n" + error.getLocalizedMessage();
                                }
                                Toast.makeText(MainActivity.getInstance(), message, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onProgress(String url, long uploadedBytes, long totalBytes, int requestToken) {

                        }
                        public void onPublished(Boolean success,int requestToken){
                            if(success){
                                Toast.makeText(getContext(), "评论成功", Toast.LENGTH_SHORT).show();
                                // Same local insert as the dialog path: on top of the list, with
                                // the no-comments label hidden.
                                newComments.add(0, comment);
                                ThreadUtils.runOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        newCommentList.setAdapter(newCommentAdapter);
                                        CommentDialog.fixListViewHeight(newCommentList, null);
                                        if (noCommentsView.getVisibility() == View.VISIBLE) {
                                            noCommentsView.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }
                            else{
                                Toast.makeText(getContext(), "评论失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });


        // If the displayed URL is only a preview, tapping the image hides the play icon and loads
        // the best-quality URL. Otherwise the play icon is hidden at once and tapping opens the
        // detail fragment.
        String previewUrl = AppSettings.getInstance().getPreviewUrl(emojiFeature);
        if(AppSettings.getInstance().isPreviewOf(emojiFeature, previewUrl)){
            if(gifView != null){
                gifView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gifPlayIcon.setVisibility(View.GONE);
                        loadImage(true);
                    }
                });
            }
        }
        else{
            gifPlayIcon.setVisibility(View.GONE);
            gifView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Long pictures also record the large-image statistics before the detail page
                    // opens.
                    if(emojiFeature.isLongPictrue()){
                        Statistics.getInstance().registerActionFrequency("点击查看大图_趣图页面", "showpanoramic");
                        Statistics.getInstance().reportActionCount("点击查看大图", "趣图页面");
                    }
                    showDetailFragment(emojiFeature, "评论页面");
                }
            });
        }

        pullRefreshView = (PullToRefreshView)rootView.findViewById(R.id.pulltorefreshview);
        pullRefreshView.setOnRefreshListener(new PullToRefreshView.RefreshListener() {
            @Override
            public void onRefresh() {
                // Both gestures wait 1500 ms through refreshHandler before the request is sent.
                refreshHandler.sendEmptyMessageDelayed(1,1500);
            }
            @Override
            public void onLoadMore() {
                refreshHandler.sendEmptyMessageDelayed(2, 1500);
            }
        });
        // Posting to the main thread means both loads run only after onCreateView has returned,
        // when the adapters and every view below exist. Comments start after 200 ms and the image
        // after 500 ms.
        ThreadUtils.runOnMainDelayed(new Runnable() {
            @Override
            public void run() {
                loadComments(false);
            }
        }, 200);

        ThreadUtils.runOnMainDelayed(new Runnable() {
            @Override
            public void run() {
                loadImage(false);
            }
        }, 500);

        // A video item with at least one large media entry shows the video player and hides the
        // image frame.
        if(emojiFeature.hasVideo && emojiFeature.mediaLargeList != null && emojiFeature.mediaLargeList.size() >0){
            videoPlayer.setVisibility(View.VISIBLE);
            gifFrameLayout.setVisibility(View.GONE);
            List<MyMediaInfoItem> mediaLargeList = emojiFeature.mediaLargeList;
            // setUp is called for every entry in list order, so the last entry is the one applied
            // last; the thumbnail loop below works the same way.
            for (int i=0;i<mediaLargeList.size();i++){
                MyMediaInfoItem mediaItem = mediaLargeList.get(i);
                String url = mediaItem.resourcUrl;
                videoPlayer.setUp(url, fm.jiecao.jcvideoplayer_lib.JCVideoPlayer.SCREEN_LAYOUT_NORMAL, "");
            }

            List<MyMediaInfoItem> mediaImages = emojiFeature.mediaPreviewImageList;
            for (int i=0;i<mediaImages.size();i++){
                MyMediaInfoItem mediaItem = mediaImages.get(i);
                String videoCoverUrl = mediaItem.resourcUrl;
                ImageLoader.getInstance().displayImage(videoCoverUrl, videoPlayer.thumbImageView);
            }
        }

        // Sets the title from emojiFeature before the lists are built.
        updateTitle();

        hotCommentAdapter = new ChildCommentAdapter(getContext(), hotComments, new CommentClickListener() {
            @Override
            public void onCommentClick(MyCommentItem comment) {

            }
        });
        newCommentAdapter = new ChildCommentAdapter(getContext(), newComments,new CommentClickListener() {
            @Override
            public void onCommentClick(final MyCommentItem comment) {
                deleteComment(comment);
                }

        });

        // Each list is sized by fixListViewHeight right after its adapter is attached; the same
        // pair of calls is repeated after every data change.
        hotCommentList.setAdapter(hotCommentAdapter);
        newCommentList.setAdapter(newCommentAdapter);
        CommentDialog.fixListViewHeight(hotCommentList, null);
        CommentDialog.fixListViewHeight(newCommentList, null);

        // Registered once per view and unregistered in onDestroyView.
        registerLoginReceiver();
        return rootView;
    }

    /**
     * Pauses the current video player, ignoring any exception such as there being no current
     * player. It then adds the detail fragment over fragment_container with fade animations and
     * puts it on the back stack, so this page stays underneath.
     */
    void showDetailFragment(MyEmojiFeatureItem item, String fromPage){
        MainActivity mainActivity = MainActivity.getInstance();
        if(mainActivity != null){
            try{
                fm.jiecao.jcvideoplayer_lib.JCMediaManager.instance().mediaPlayer.pause();
                fm.jiecao.jcvideoplayer_lib.JCVideoPlayerManager.getCurrentJcvd().
                        setState(5);
            }
            catch(Exception ex){
            }
            FragmentManager fm = mainActivity.getSupportFragmentManager();
            MyFeatureDetailFragment f = MyFeatureDetailFragment.newInstance(item, fromPage);
            if (f != null) {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                        .add(R.id.fragment_container, f)
                        .addToBackStack("myfeaturedetailfragment")
                        .commit();
            }
        }
    }

    /**
     * Sends two separate requests: the hot comments (first argument 0, 5 items) and page pageIndex
     * of the new comments (10 items), both passing refresh on to DataLayer. Their callbacks may
     * arrive in either order, and each list is updated on its own.
     */
    void loadComments(boolean refresh) {
        String resourceId = emojiFeature.resId;
        DataLayer.getInstance().loadHotComments(0, 5, resourceId, refresh, new DataLayer.LoadCallback() {
            @Override
            public void onFinish(Object result, int requestToken) {
                onHotLoaded((List<MyCommentItem>) result, requestToken);
            }

            @Override
            public void onProgress(String url, long uploadedBytes, long totalBytes, int requestToken) {
                // donothing
            }

            @Override
            public void onFailed(HttpManage.eTYNetworkStatus status, Exception error, int requestToken) {
                Assert.assertTrue(ThreadUtils.isMainThread());
                if(status != HttpManage.eTYNetworkStatus.UserCancel){
                    String message = DataLayer.getInstance().getStatusMessage(status);
                    if(error != null){
                        message += "\n" + error.getLocalizedMessage();
                    }
                    Toast.makeText(MainActivity.getInstance(), message, Toast.LENGTH_SHORT).show();
                }
            }
            public void onHotLoaded(final List<MyCommentItem> result, int requestToken){
                Assert.assertTrue(ThreadUtils.isMainThread());
                // A null or empty hot result leaves the earlier hot list and its layout untouched;
                // only a non-empty result replaces the list and shows the hot section.
                if(result != null && result.size() > 0) {
                    hotComments.clear();
                    hotComments.addAll(result);
                    ThreadUtils.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            hotCommentsLayout.setVisibility(View.VISIBLE);
                            hotCommentList.setAdapter(hotCommentAdapter);
                            CommentDialog.fixListViewHeight(hotCommentList, null);
                        }
                    });
                }
            }

        });

        DataLayer.getInstance().loadNewComments(pageIndex, 10, resourceId, refresh, new DataLayer.LoadCallback() {
            @Override
            public void onFinish(Object result, int requestToken) {
                onNewLoaded((List<MyCommentItem>)result, requestToken);
            }

            @Override
            public void onProgress(String url, long uploadedBytes, long totalBytes, int requestToken) {
                // donothing

            }

            @Override
            public void onFailed(HttpManage.eTYNetworkStatus status, Exception error, int requestToken) {
                Assert.assertTrue(ThreadUtils.isMainThread());
                // Undoes the advance made by the load-more handler so the same page is asked for
                // again; it never goes below 0.
                if(pageIndex > 0) {
                    pageIndex--;
                }
                if(status != HttpManage.eTYNetworkStatus.UserCancel){
                    String message = DataLayer.getInstance().getStatusMessage(status);
                    if(error != null){
                        message += "\n" + error.getLocalizedMessage();
                    }
                    Toast.makeText(MainActivity.getInstance(), message, Toast.LENGTH_SHORT).show();
                }
            }
                    public void onNewLoaded(final List<MyCommentItem> result, int requestToken){
                Assert.assertTrue(ThreadUtils.isMainThread());
                if(result != null) {

                        // Page 0 replaces the list and later pages append to it. For example, a
                        // refresh that returns 10 items clears the list and adds 10, and a next
                        // page of 4 grows it to 14.
                        if(pageIndex == 0){
                            newComments.clear();
                        }
                        newComments.addAll(result);

                        ThreadUtils.runOnMain(new Runnable(){
                            @Override
                            public void run() {
                                newCommentList.setAdapter(newCommentAdapter);
                                CommentDialog.fixListViewHeight(newCommentList, null);
                                // The no-comments label is shown only when page 0 comes back
                                // empty; an empty later page leaves it as it was.
                                if (result.size() > 0) {
                                    noCommentsView.setVisibility(View.GONE);
                                }
                                else{
                                    if (pageIndex == 0) {
                                        noCommentsView.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                });


                }
                // A full page of 10 turns load-more on, and fewer items or a null result turn it
                // off. For example 10 items allow another pull and 7 do not. A last page with
                // exactly 10 items therefore leads to one further request that returns fewer.
                if (result != null && result.size() >= 10) {
                    pullRefreshView.setCanLoad(true);
                }
                else {
                    pullRefreshView.setCanLoad(false);
                }

            }

        });
    }

    /**
     * Recomputes the height of the new-comment list of each open comment page on the main thread.
     */
    public static void refreshNewCommentList(){
        ThreadUtils.runOnMain(new Runnable() {
            @Override
            public void run() {
                for (Fragment f : MainActivity.getInstance().getSupportFragmentManager().getFragments()) {
                    if (f instanceof MyFeatureCommentFragment && ((MyFeatureCommentFragment) f).newCommentList != null) {
                        CommentDialog.fixListViewHeight(((MyFeatureCommentFragment) f).newCommentList, null);
                    }
                }
            }
        });
    }

    /**
     * An empty or missing title shows a single space. Otherwise the entity names &nbsp, &ldquo and
     * &rdquo are removed as literal text, so "&nbspHi" becomes "Hi".
     */
    void updateTitle() {
        // update ui
        if (emojiFeature == null || emojiFeature.title == null
                || emojiFeature.title.length() < 1) {
            titleView.setText(" ");
        }

        if (emojiFeature.title != null
                && emojiFeature.title.length() > 0) {
            String bottomTitle = emojiFeature.title;
            bottomTitle = bottomTitle.replace("&nbsp", "").replace("&ldquo",
                "").replace("&rdquo", "");
            titleView.setText(bottomTitle);
        }
    }

    /**
     * Chooses the best-quality or preview URL. For a non-video item with large media, the first
     * large media URL is used instead. The progress ring is shown only when the image is not
     * cached, and the load runs with hqImageUrl as the backup. Any exception while setting this up
     * is printed and swallowed.
     */
    void loadImage(boolean hqimage) {
        try {
            // cancel load image
            if (imageLoadTask != null) {
                DataLayer.getInstance().cancelTask(imageLoadTask);
                imageLoadTask = null;
            }

            // choose hq or preview image
            String imageUrl;
            if (hqimage) {
                imageUrl = AppSettings.getInstance().getBestImageUrl(emojiFeature);
            } else {
                imageUrl = AppSettings.getInstance().getPreviewUrl(emojiFeature);
            }
            // With no URL there is nothing to load, and the view keeps what it already shows.
            if (imageUrl == null || imageUrl.length() < 1) {
                return;
            }

            if(!emojiFeature.hasVideo && emojiFeature.mediaLargeList!=null && emojiFeature.mediaLargeList.size() >0){
                imageUrl = emojiFeature.mediaLargeList.get(0).resourcUrl;
                // Marking the item as a long picture sends onLoaded down the cropping path and
                // turns on the large-image statistics for taps.
                emojiFeature.setLongPictrue(true);
            }

            String backupUrl = null;
            final String loadUrl = imageUrl;
            // A cached image loads without showing the progress ring.
            if (!MyImageManage.getInstance().hasCache(imageUrl)) {
                progressView.setVisibility(View.VISIBLE);
                progressView.setBackgroundColor(0x00000000);
                progressView.bringToFront();
            }
            backupUrl = emojiFeature.hqImageUrl;
            imageLoadTask = MyImageManage.getInstance().loadImageWithFallback(imageUrl, null, backupUrl,new MyImageManage.ImageLoadListener() {
                @Override
                public void onProgress2(String url, float finishRate) {
                    Log.e(logTag, "finishrate details:" + finishRate);
                    boolean hqtask = false;
                    // Progress is drawn only for the URL being loaded.
                    if (url.equals(loadUrl)) {
                        hqtask = true;
                    }
                    if (hqtask) {
                        progressView.setProgress((int) (100 * finishRate));
                    }
                }

                @Override
                public void onFailed2(String url, Exception ex, Drawable image) {
                    {
                        String previewUrl = AppSettings.getInstance().getPreviewUrl(
                                emojiFeature);
                        // On any failure the task is cleared and the spinner hidden; only for the
                        // preview URL is the drawable passed to this callback shown in its place.
                        imageLoadTask = null;
                        progressView.setVisibility(View.GONE);
                        if (url.equals(previewUrl)) {
                            // for failed ,use place hold
                            gifView.setImageDrawable(image);
                        }
                    }
                }

                @Override
                public void onLoaded(String url, String filePath, Drawable image) {
                    // The expected URL is worked out the same way as in loadImage's preview case.
                    // Only a result for that URL is displayed; results for any other URL leave the
                    // view, the ring and imageLoadTask unchanged.
                    if (emojiFeature != null) {
                        String currentUrl = AppSettings.getInstance().getPreviewUrl(
                                emojiFeature);
                        if(!emojiFeature.hasVideo && emojiFeature.mediaLargeList!=null && emojiFeature.mediaLargeList.size() >0){
                            currentUrl = emojiFeature.mediaLargeList.get(0).resourcUrl;
                        }

                        if (url.equals(currentUrl)) {
                            try {
                                DisplayMetrics dm = new DisplayMetrics();
                                ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
                                // The target width is the screen width minus 20 dp, and ratio
                                // scales the image to it. For example, a 1080-pixel screen at
                                // density 3 gives 1080 - 60 = 1020; a 510-pixel-wide image then
                                // has ratio 2.0, and 400 px of height scales to an ajustHeight of
                                // 800.
                                int screenWidth = dm.widthPixels - DeviceUtils.dpToPx(20, getContext());
                                float ratio = (float) (screenWidth) / image.getIntrinsicWidth();
                                int ajustHeight = (int) (ratio * image.getIntrinsicHeight());
                                int screenHeight = AppSettings.getInstance().getScreenHeight(getContext());
                                boolean isLongPicture = emojiFeature.isLongPictrue();

                                // The image is shown whole unless it is a long picture, or its
                                // scaled height is taller than the screen while the crop height is
                                // below screenHeight. With screenHeight 1920 and ratio 0.5 the
                                // crop height is 2880, not below 1920, so a normal image is shown
                                // whole however tall it is. With ratio 2.0 and 1200 rows, 2400 >
                                // 1920, so it is cropped.
                                if(!isLongPicture && !(ajustHeight>screenHeight && (int)(screenHeight*3/4/ratio)<screenHeight))
                                {
                                    gifView.setImageDrawable(image);
                                }
                                else{
                                    Bitmap imageBitmap = BitmapUtils.drawableToBitmap(image);
                                    // The crop keeps the top screenHeight*3/4/ratio source pixels,
                                    // so it fills three quarters of the screen once scaled. For
                                    // example, screenHeight 1920 and ratio 2.0 give 1920*3/4 =
                                    // 1440 (integer maths), then 1440/2.0 = 720 source rows. If
                                    // that exceeds the bitmap height, the whole bitmap height is
                                    // kept.
                                    imageBitmap = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), Math.min(imageBitmap.getHeight(), (int) (screenHeight*3/4/ratio)), null, false);
                                    gifView.setImageBitmap(imageBitmap);
                                    // The show-all layout appears only for a cropped image, and
                                    // marking the item keeps later loads on the crop path.
                                    showAllPicLayout.setVisibility(View.VISIBLE);
                                    emojiFeature.setLongPictrue(true);
                                }
                                // Any exception from measuring, converting or cropping is
                                // swallowed, and the view keeps whatever it showed before.
                                gifView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fadein));
                            }catch (Exception ex){

                            }
                            // The ring is hidden and the task cleared only for the URL that was
                            // displayed.
                            if (progressView.getVisibility() == View.VISIBLE) {
                                progressView.setVisibility(View.GONE);
                            }
                            imageLoadTask = null;
                        }
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Stops the current video player and ignores any failure. It then restores the bottom-bar
     * state saved in onCreateView, and clears the window's fullscreen flag when
     * MyItemDetailFragment.isNotDiyCustomTop() returns true.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        try{
            fm.jiecao.jcvideoplayer_lib.JCMediaManager.instance().mediaPlayer.pause();
            fm.jiecao.jcvideoplayer_lib.JCVideoPlayerManager.getCurrentJcvd().setState(7);
        }
        catch(Exception ex){
        }
        // restore bottom bar visibility
        MainActivity.getInstance().setBottomBarVisible(
                savedFlag);
        if(MyItemDetailFragment.isNotDiyCustomTop())
            MainActivity.getInstance().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Listens through LocalBroadcastManager for LOGIN_FINISH_EVENT. After a login that is not
     * anonymous, the static currentUser is replaced, so later comments carry the new author.
     */
    void registerLoginReceiver(){
        IntentFilter intentFilter = new IntentFilter("LOGIN_FINISH_EVENT");
        loginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //noinspection ConstantConditions
                Log.d(logTag, "onReceive: like recieve, action=" + intent.getAction());
                //noinspection ConstantConditions
                if (intent.getAction().equals("LOGIN_FINISH_EVENT")
                        && !DataLayer.getInstance().isAnonymous()) {
                    currentUser = DataLayer.getInstance().getUserInfo();
                }
            }
        };

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        localBroadcastManager.registerReceiver(loginReceiver,intentFilter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Setting the field to null after unregistering stops a later call from unregistering the
        // same receiver twice.
        if (loginReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(loginReceiver);
            loginReceiver = null;
        }
    }

    /**
     * Static entry point for this page. It pauses video as showDetailFragment does, then adds a
     * new instance over fragment_container under the back-stack name commentfragment, so the back
     * button's popBackStack removes it.
     */
    public static void openFragment(MyEmojiFeatureItem item, String fromPage) {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            try {
                fm.jiecao.jcvideoplayer_lib.JCMediaManager.instance().mediaPlayer.pause();
                fm.jiecao.jcvideoplayer_lib.JCVideoPlayerManager.getCurrentJcvd().setState(7);
            } catch (Exception ex) {
            }
            FragmentManager fm = mainActivity.getSupportFragmentManager();
            MyFeatureCommentFragment f = MyFeatureCommentFragment.newInstance(item, fromPage);
            if (f != null) {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                        .add(R.id.fragment_container, f)
                        .addToBackStack("commentfragment")
                        .commit();
            }
        }
    }

    /**
     * Asks the server to remove the comment. On success both lists reload with refresh=true from
     * page 0. A false result shows a failure toast on the main thread.
     */
    private void deleteComment(MyCommentItem comment){
        // The comment's own resId and the feature's resId identify what to remove; the outcome
        // reaches onDeleted as a Boolean.
        DataLayer.getInstance().removeComment(comment.resId, emojiFeature.resId, new DataLayer.LoadCallback() {
            @Override
            public void onFinish(Object result, int requestToken) {
                onDeleted((Boolean)result, requestToken);
            }

            @Override
            public void onProgress(String url, long uploadedBytes, long totalBytes, int requestToken) {
            // do nothing
            }

            @Override
            public void onFailed(HttpManage.eTYNetworkStatus result, Exception error, int requestToken) {
                // A UserCancel status shows nothing, and any other status gets the same message
                // toast as the other requests.
                if(result != HttpManage.eTYNetworkStatus.UserCancel){
                    String message = DataLayer.getInstance().getStatusMessage(result);
                    if(error != null){
                        message += "\n" + error.getLocalizedMessage();
                    }
                    Toast.makeText(MainActivity.getInstance(), message, Toast.LENGTH_SHORT).show();
                }
            }
            public void onDeleted(Boolean success, int requestToken){
                if(success){
                    // pageIndex is reset before the reload so onNewLoaded replaces the list
                    // instead of appending to it.
                    pageIndex = 0;
                    loadComments(true);
                }
                else{
                    ThreadUtils.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.getInstance(), "删除失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }
}

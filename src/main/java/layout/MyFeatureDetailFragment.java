/*
 * Shows one feature item full screen in one of three modes: a video player, a scrolling list of
 * GIF views built from the item's large media URLs, or a single image that can be pinched and
 * dragged. onCreateView wires the views and gesture detectors, then calls loadGifs and then
 * updateViews. showItem repeats that pair when a swipe asks the ItemNavigator for a neighbouring
 * item. The loaded image size, scale and centre offsets are shared fields: the load callback
 * resets them, the scale and drag listeners change them, and onTouch turns them into the image
 * matrix.
 */
package layout;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.gson.Gson;
import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.data.MyEmojiFeatureItem;
import com.sellelix.snapemoji.data.MyMediaInfoItem;
import com.sellelix.snapemoji.mode.AppSettings;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.mode.MyImageManage;
import com.sellelix.snapemoji.mode.Statistics;
import com.sellelix.snapemoji.utils.ShareManage;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import layout.JCView.JCVideoPlayerStandardShowShareButtonAfterFullscreen;
import layout.feature.MyGifSplitItemView;
import layout.gesture.MoveGestureDetector;

import pl.droidsonroids.gif.GifImageView;

/**
 * Only the GIF image view gets this class as its touch listener, so each touch on the single image
 * runs the scale, drag and swipe detectors.
 */
public class MyFeatureDetailFragment extends Fragment implements View.OnTouchListener{

    GifImageView gifView;
    DonutProgress progressView;
    ImageView saveButton;
    private Display display;
    /**
     * Used as the suffix of every analytics label, as in "DetailPage_" + pageSource.
     */
    public String pageSource;
    /**
     * Held weakly, so the fragment does not keep the navigator reachable; once it is collected,
     * getPreviousItem and getNextItem return null and swipes do nothing.
     */
    WeakReference<ItemNavigator> navigatorRef;

    private MyEmojiFeatureItem feature;
    /**
     * Intrinsic size of the last loaded drawable, set in onLoaded; both stay zero until an image
     * has loaded.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * Either method returns null when there is no neighbour, and the swipe handlers then keep the
     * current item.
     */
    public interface ItemNavigator{
        MyEmojiFeatureItem getNext(MyEmojiFeatureItem item);
        MyEmojiFeatureItem getPrevious(MyEmojiFeatureItem item);
    }
    TouchSwipeListener gestureHandler;
    ImageView deleteButton;
    ListView gifList;
    GifListAdapter gifAdapter;
    private final String tag = "MyFeatureDetailFragment";
    /**
     * Shared by the adapter, which reads it on every call, and by updateViews, where a non-empty
     * list selects the GIF list mode.
     */
    ArrayList<String> gifUrls = new ArrayList<>();
    public class GifListAdapter extends BaseAdapter {

        private Context context;
        public GifListAdapter(Context context){
            this.context = context;
        }
        @Override
        public int getCount() {
            return gifUrls.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the URL; callers that need the URL must index
            // gifUrls.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            int count = this.getCount();
            if(gifUrls.size() >  0) {
                return MyGifSplitItemView.create(this.context, gifUrls.get(position));
            }
            return null;
        }
    }

    /**
     * Bottom bar visibility captured before it is hidden in onCreateView, so onDetach can restore
     * it.
     */
    boolean previousFlag = false;
    boolean imageReady = false;

    private Matrix imageMatrix = new Matrix();

    /**
     * The scale is clamped relative to minScale, which is the scale that fits the image to the
     * display width.
     */
    private float scale = 1.f;
    private float minScale = 1.f;
    private float rotation = 0.f;

    /**
     * Screen coordinates where the centre of the scaled image is placed; the translation in the
     * matrix is this offset minus half the scaled size.
     */
    private float offsetX = 0;
    private float offsetY = 0;
    /**
     * Passed to ImageView.setAlpha(int), so 255 draws the image fully opaque.
     */
    private int alpha = 255;

    private ScaleGestureDetector scaleDetector;
    private MoveGestureDetector dragDetector;

    JCVideoPlayerStandardShowShareButtonAfterFullscreen videoPlayer;

    /**
     * Handle of the running image load, kept so that updateViews can cancel it before it starts
     * another load.
     */
    Object imageTask;


    /**
     * The item and source are stored in fields, not in the arguments Bundle, and saved with the
     * instance state. A null or empty source becomes "unknown" so analytics labels always carry a
     * value.
     */
    public static MyFeatureDetailFragment newInstance(MyEmojiFeatureItem item, String pageSource) {
        MyFeatureDetailFragment fragment = new MyFeatureDetailFragment();

        fragment.feature = item;
        fragment.pageSource = pageSource;
        if(fragment.pageSource == null || fragment.pageSource.length() < 1){
            fragment.pageSource = "unknown";
        }
        return fragment;
    }

    public MyFeatureDetailFragment() {
        // Required empty public constructor
    }
    /**
     * Fills gifUrls from the large media list, but only for items without video; it must run
     * before updateViews, which picks the mode from gifUrls.size().
     */
    void loadGifs(){
        // Clearing first stops URLs of a previously shown item from staying in the list after a
        // swipe.
        gifUrls.clear();
        if(!feature.hasVideo){
            if(feature.mediaLargeList != null ) {
                if (feature.mediaLargeList.size() > 0) {
                    List<MyMediaInfoItem> list = feature.mediaLargeList;
                    for (int i = 0; i < list.size(); i++) {
                        MyMediaInfoItem info = list.get(i);
                        gifUrls.add(info.resourcUrl);
                    }
                    // The adapter is told to refresh only when new URLs were added.
                    gifAdapter.notifyDataSetInvalidated();
                    gifList.invalidate();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system, the item comes back from the saved Gson JSON.
        if (savedInstanceState != null) {
            feature = new Gson().fromJson(savedInstanceState.getString("feature"), MyEmojiFeatureItem.class);
            pageSource = savedInstanceState.getString("pageSource");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("feature", new Gson().toJson(feature));
        outState.putString("pageSource", pageSource);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fullscreen and a hidden bottom bar stay in effect until onDetach undoes both.
        MainActivity.getInstance().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        previousFlag = MainActivity.getInstance().isBottomBarVisible();
        MainActivity.getInstance().setBottomBarVisible(false);

        View view = inflater.inflate(R.layout.fragment_my_feature_detail,container, false);
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        dragDetector = new MoveGestureDetector(getContext(), new DragListener());


        gifView = (GifImageView)view.findViewById(R.id.gifview);
        gifView.setOnTouchListener(this);


        display = getActivity().getWindowManager().getDefaultDisplay();


        progressView = (DonutProgress)view.findViewById(R.id.progress_feature);
        saveButton = (ImageView)view.findViewById(R.id.save_bt);
        deleteButton = (ImageView)view.findViewById(R.id.delete_bt);
        // The delete button starts hidden and nothing shown here makes it visible again, so its
        // confirmation dialog is reachable only if other code shows the button.
        deleteButton.setVisibility(View.GONE);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MyFeatureDetailFragment.this.getContext());

                builder.setMessage("确定要删除这张丑图?");

                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // feature is read when the button is pressed, so after swipes the resource
                        // that gets deleted belongs to the item shown at that moment.
                        DataLayer.getInstance().deleteResource(feature.resId);
                    }
                });
                builder.show();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Statistics.getInstance().reportAaClick("详情页里的保存按钮", "趣图");
                saveImage();
            }
        });

        RelativeLayout layout1 = (RelativeLayout)view.findViewById(R.id.imageRelativeLayout);
        RelativeLayout layout2 = (RelativeLayout)view.findViewById(R.id.imageRelativeLayout2);


        gifList = (ListView)view.findViewById(R.id.gif_list);

        gifAdapter = new GifListAdapter(this.getContext());
        gifList.setAdapter(gifAdapter);
        // This handler is not attached to a view; onTouch forwards each event to it after the
        // scale and drag detectors have run.
        gestureHandler = new TouchSwipeListener(this.getActivity()){
            @Override
            public void onSwipeUp() {

            }

            @Override
            public void onSwipeDown() {

            }

            // Moves to the previous item only when the image's left edge is at the screen's left
            // edge (centre offset equals half the scaled width) or the scaled image is no wider
            // than the display. For example, with a 1080 px display and a scaled width of 2160,
            // offsetX must be exactly 1080.
            @Override
            public void onSwipeRight() {
                //检查有没有需要手指滑动？
                if(offsetX == imageWidth * scale / 2.0f || display.getWidth() >= imageWidth * scale){
                    //内容窗口无需手动操作，可以直接滑动
                    Statistics.getInstance().reportActionCount("详情页右滑动上一个","DetailPage_"+ pageSource);

                    MyEmojiFeatureItem item = getPreviousItem();
                    if(item != null){//还有上一个可滑动
                        showItem(item);
                    }
                }
            }

            @Override
            public void onSwipeLeft() {
                // This mirrors the right swipe: with a 1080 px display and a scaled width of 2160,
                // offsetX must be 1080 - 1080 = 0, meaning the right edge of the image is at the
                // right edge of the screen.
                if(offsetX == (display.getWidth() - imageWidth * scale / 2.0f ) || display.getWidth() >= imageWidth * scale){
                    Statistics.getInstance().reportActionCount("详情页左滑动下一个","DetailPage_"+pageSource);

                    MyEmojiFeatureItem item = getNextItem();
                    if(item != null){//还有下一个可滑动
                        showItem(item);
                    }
                }
            }

            @Override
            public boolean onTap(MotionEvent e) {
                Statistics.getInstance().reportActionCount("详情页点击图片退出","DetailPage_"+pageSource);

                // A tap anywhere on the image closes the detail view by popping the back stack.
                closeDetail();

                return true;
            }
        };

        videoPlayer = (JCVideoPlayerStandardShowShareButtonAfterFullscreen)view.findViewById(R.id.feature_videoplayer);

        // The order matters: gifAdapter and gifList must already exist because loadGifs notifies
        // them, and updateViews needs gifUrls to be filled. Passing false loads the preview image
        // first.
        loadGifs();
        updateViews(false);
        return view;
    }


    /**
     * Saves whatever drawable is currently on screen, which can be the preview, the best image or
     * the error placeholder; if feature or gifView is null, a failure toast is shown.
     */
    void saveImage(){
        if(feature != null && gifView != null) {
            ShareManage.saveImage(feature, gifView.getDrawable(), getActivity());
        }else{
            Toast.makeText(getActivity(), R.string.save_fail, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Must be called before swipes can navigate; without it, getPreviousItem and getNextItem
     * return null.
     */
    public void setNavigator(ItemNavigator navigator){
        navigatorRef = new WeakReference<>(navigator);
    }


    /**
     * Clearing imageReady, replacing the item, reloading the GIF URLs and then updating the views
     * with the best image URL repeats the same sequence that onCreateView runs for the first item.
     */
    public void showItem(MyEmojiFeatureItem item){
        imageReady = false;
        feature = item;
        loadGifs();
        updateViews(true);
        // Exceptions from pausing the shared player are ignored, so switching items always
        // finishes.
        try{
            //暂停当前视频播放
            fm.jiecao.jcvideoplayer_lib.JCMediaManager.instance().mediaPlayer.pause();
            fm.jiecao.jcvideoplayer_lib.JCVideoPlayerManager.getCurrentJcvd().setState(7);
        }catch (Exception exp){

        }
    }
    MyEmojiFeatureItem getPreviousItem(){
        if(navigatorRef != null) {
            ItemNavigator navigator = navigatorRef.get();
            if(navigator != null) {
                return navigator.getPrevious(feature);
            }
        }
        return null;
    }

    MyEmojiFeatureItem getNextItem(){
        if(navigatorRef != null) {
            ItemNavigator navigator = navigatorRef.get();
            if(navigator != null) {
                return navigator.getNext(feature);
            }
        }
        return null;
    }
    /**
     * Exceptions thrown by the immediate pop are swallowed, so a tap never crashes the activity.
     */
    void closeDetail(){
        MainActivity ins = MainActivity.getInstance();
        if(ins != null) {
            try {
                ins.getSupportFragmentManager().popBackStackImmediate();
            }catch(Exception exp){
            }
        }
    }
    /**
     * useBestImage selects the key: the best image URL when it is true, otherwise the preview URL.
     * The load callbacks compare against the same choice, so a result that arrives after the item
     * has changed is dropped. Any exception is printed, and the views are left in whatever state
     * they had reached.
     */
    void updateViews(boolean useBestImage){
        try {
            if (feature.hasVideo && feature.mediaLargeList != null && feature.mediaLargeList.size() > 0) {
                List<MyMediaInfoItem> list = feature.mediaLargeList;
                for (int i = 0; i < list.size(); i++) {
                    MyMediaInfoItem info = list.get(i);
                    // setUp runs once per large media entry, so the player ends up configured with
                    // the last URL in the list.
                    videoPlayer.setUp(info.resourcUrl, fm.jiecao.jcvideoplayer_lib.JCVideoPlayer.SCREEN_LAYOUT_NORMAL, "");
                }

                List<MyMediaInfoItem> previewList = feature.mediaPreviewImageList;
                // Each preview URL is shown in the same thumbnail view, so the last one in the
                // list is what remains.
                for (int i = 0; i < previewList.size(); i++) {
                    MyMediaInfoItem info = previewList.get(i);
                    ImageLoader.getInstance().displayImage(info.resourcUrl, videoPlayer.thumbImageView);
                }
                videoPlayer.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.GONE);
                gifList.setVisibility(View.GONE);
                gifView.setVisibility(View.GONE);
            } else {
                // GIF list mode: the list view shows every URL, while the single-image view, the
                // progress ring and the save button are hidden.
                if(gifUrls.size() > 0){
                    videoPlayer.setVisibility(View.GONE);
                    saveButton.setVisibility(View.GONE);
                    progressView.setVisibility(View.GONE);
                    gifView.setVisibility(View.GONE);
                    gifList.setVisibility(View.VISIBLE);
                }else {
                    videoPlayer.setVisibility(View.GONE);
                    saveButton.setVisibility(View.VISIBLE);
                    gifList.setVisibility(View.GONE);
                    gifView.setVisibility(View.VISIBLE);

                    // Any earlier load is cancelled first, so a late callback from it cannot write
                    // into this item's views.
                    if (imageTask != null) {
                        DataLayer.getInstance().cancelTask(imageTask);
                        imageTask = null;
                    }
                    String cacheKey = null;
                    if (useBestImage) {
                        cacheKey = AppSettings.getInstance().getBestImageUrl(feature);
                    } else {
                        cacheKey = AppSettings.getInstance().getPreviewUrl(feature);
                    }
                    // With an empty or null key, the method returns before the drawable is
                    // cleared, so the previous image stays visible and no progress is shown.
                    if (cacheKey == null || cacheKey.length() < 1){
                        return;
                    }
                    // The progress ring appears only for uncached keys; a cached image loads
                    // without showing it.
                    if (!MyImageManage.getInstance().hasCache(cacheKey)) {
                        progressView.setProgress(0);
                        progressView.setVisibility(View.VISIBLE);
                        progressView.bringToFront();
                    }
                    gifView.setImageDrawable(null);

                    // hqImageUrl and fileExt are passed along with the key so that the image
                    // manager can fall back when loading the key fails.
                    imageTask = MyImageManage.getInstance().loadImageWithFallback(cacheKey, feature.fileExt, feature.hqImageUrl, new MyImageManage.ImageLoadListener() {
                        @Override
                        public void onLoaded(String cacheKey, String imageUrl, Drawable drawable) {
                            // Results whose key no longer matches the current feature's key (the
                            // best or the preview image, as asked) are ignored.
                            if(cacheKey.equals(useBestImage ? AppSettings.getInstance().getBestImageUrl(feature) : AppSettings.getInstance().getPreviewUrl(feature))) {
                                imageReady = true;

                                imageHeight = drawable.getIntrinsicHeight();
                                imageWidth = drawable.getIntrinsicWidth();
                                // Fitting the width sets both scale and minScale. For example, a
                                // 1080 px display with a 540×300 image gives scale 2, and the zoom
                                // range becomes 1 to 8.
                                scale = (float) display.getWidth() / imageWidth;
                                minScale = (float) display.getWidth() / imageWidth;
                                offsetX = (display.getWidth() / 2.f);
                                offsetY = display.getHeight() / 2.f;

                                float translationX = imageWidth * scale / 2.f;
                                float translationY = imageHeight * scale / 2.f;

                                imageMatrix.reset();
                                imageMatrix.postScale(scale, scale);
                                // With the numbers above and a 1920 px display height, the image
                                // centre is placed at (540, 960), so the translation is (540 -
                                // 540, 960 - 300) = (0, 660) and the image is centred vertically.
                                imageMatrix.postTranslate(offsetX - translationX, offsetY - translationY);

                                // The matrix is set before the drawable so that the first frame
                                // uses the fitted placement.
                                gifView.setImageMatrix(imageMatrix);
                                gifView.setImageDrawable(drawable);

                                progressView.setVisibility(View.GONE);
                                progressView.setVisibility(View.GONE);

                                imageTask = null;
                            }
                        }

                        @Override
                        public void onFailed2(String cacheKey, Exception e, Drawable errorDefaultImage){
                            // A failure for the current key shows the placeholder drawable
                            // supplied by the loader and clears the task handle.
                            if(cacheKey.equals(useBestImage ? AppSettings.getInstance().getBestImageUrl(feature) : AppSettings.getInstance().getPreviewUrl(feature)) ) {
                                imageReady = false;
                                imageTask = null;
                                progressView.setVisibility(View.GONE);
                                gifView.setImageDrawable(errorDefaultImage);
                            }
                        }


                        @Override
                        public void onProgress2(String cacheKey, float finishRate) {
                            Log.e(tag, "finishrate details:" + finishRate);
                            if (cacheKey.equals(useBestImage ? AppSettings.getInstance().getBestImageUrl(feature) : AppSettings.getInstance().getPreviewUrl(feature))) {
                                // finishRate is a fraction, so 0.42 is shown as 42 on the ring.
                                progressView.setProgress((int) (finishRate * 100));
                            }
                        }
                    });
                }
            }
        }catch (Exception exp) {
                exp.printStackTrace();
        }
    }

    @Override
    public void onDetach(){
        super.onDetach();
        if(gifView != null){
            gifView.setImageDrawable(null);
        }
        MainActivity.getInstance().setBottomBarVisible(previousFlag);
        if (MyItemDetailFragment.isNotDiyCustomTop()) {
            MainActivity.getInstance().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Matrix scaling is switched on at the first touch; until then the view uses the scale
        // type set in the layout.
        gifView.setScaleType(ImageView.ScaleType.MATRIX);
        scaleDetector.onTouchEvent(event);
        // The scale and drag detectors update scale and the offsets before the matrix is rebuilt
        // below, so each event is reflected in the same frame.
        dragDetector.onTouchEvent(event);


        gestureHandler.onTouch(v, event);

        float translationX = imageWidth * scale / 2.f;
        float translationY = imageHeight * scale / 2.f;

        imageMatrix.reset();

        imageMatrix.postScale(scale,scale);
        // Rotation is applied around the centre of the scaled image, and then that centre is moved
        // to (offsetX, offsetY).
        imageMatrix.postRotate(rotation, translationX, translationY);
        imageMatrix.postTranslate(offsetX - translationX, offsetY - translationY);

        ImageView view = (ImageView) v;
        view.setImageMatrix(imageMatrix);
        view.setAlpha(alpha);

        // Returning true consumes every touch on the image, so the swipe handler is the only
        // source of navigation and taps.
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scale *= detector.getScaleFactor();
            // The new scale is clamped to between half and four times the fit-width scale. For
            // example, with minScale 2, a scale of 7 multiplied by a factor of 1.5 gives 10.5,
            // which is capped at 8.
            scale = Math.max(0.5f*minScale, Math.min(scale, 4f*minScale));
            return true;
        }
    }

    private class DragListener extends MoveGestureDetector.SimpleMoveGestureListener {
        @Override
        public boolean onMoveBegin(MoveGestureDetector detector) {

            PointF delta = detector.getFocusDelta();

            offsetX += delta.x;
            // When the scaled image fits the display width, it is kept centred horizontally and
            // horizontal drags are undone.
            if(display.getWidth() >= imageWidth * scale){
                //图片呈现的总宽度小于窗口宽度
                if(offsetX != display.getWidth() / 2){
                    offsetX = display.getWidth() / 2;
                }
            }else {
                // Otherwise the centre stays between display width minus half the scaled width and
                // half the scaled width, so neither edge moves inside the screen. For a 1080 px
                // display and a 2160 px scaled width, that range is 0 to 1080.
                if(offsetX > imageWidth * scale / 2.f) {
                    offsetX = imageWidth * scale / 2.0f;
                }

                if(offsetX < (display.getWidth() - imageWidth * scale / 2.f)){
                    offsetX = display.getWidth() - imageWidth * scale / 2.f;
                    //图片可以左右移动﹚
                }
            }


            offsetY += delta.y;
            // Vertical clamping follows the same rule using the height, except that an image
            // exactly as tall as the display is treated as draggable rather than centred.
            if(display.getHeight() > imageHeight * scale){
                //图片呈现的总高度小于窗口高度
                if(offsetY != display.getHeight() / 2){
                    offsetY = display.getHeight() / 2;
                }
            }else{
                if(offsetY > imageHeight * scale / 2.f) {
                    offsetY = imageHeight * scale / 2.0f;
                }
                if(offsetY < (display.getHeight() - imageHeight * scale / 2.f)){
                    offsetY = display.getHeight() - imageHeight * scale / 2.f;
                    //图片可以上下移动﹚
                }
            }
            return true;
        }
    }

}

/*
 * Shows an editing screen over the emoji editor where the user paints on or erases parts of a
 * given bitmap, then saves the result and announces it by local broadcast. show() adds the
 * fragment to the editor's container and back stack. onCreateView wires the buttons, size slider
 * and color list, and starts a timer that waits for the draw area to be measured before
 * setupDrawView loads the scaled picture. Mode, color and size live in fields and are pushed to
 * the draw view through updateBrush whenever any of them changes. OK scales the drawing back to
 * the source size, writes it to a file and pops the fragment, while cancel only pops it.
 */
package layout.maker;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.mode.AppSettings;
import com.sellelix.snapemoji.mode.Statistics;
import com.sellelix.snapemoji.utils.BitmapUtils;
import com.sellelix.snapemoji.utils.DeviceUtils;
import com.sellelix.snapemoji.utils.FileUtils;
import com.sellelix.snapemoji.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Eraser_Fragment extends Fragment {

    /**
     * Set by newInstance as a plain field rather than through the arguments bundle.
     */
    private Bitmap bitmap;
    private LinearLayout drawLayout;
    private MyEraserView drawView;
    private ImageButton cancelButton;
    private ImageButton okButton;
    private ImageView currentColor;
    int selectedColor;
    private String type;


    /**
     * Size of the source bitmap, used on OK to scale the drawing back from view size to the
     * original size.
     */
    int bitmapWidth;
    int bitmapHeight;
    private EraserCallback listener;
    private ColorPickerAdapter colorAdapter;
    /**
     * Pixels per brush-size unit, from dpToPx(2); updateBrush yields a zero-sized brush if it runs
     * before onCreateView sets this.
     */
    int density;
    ShowEraserSizeView eraserSizeView;
    ScaleBar scaleBar;
    RecyclerView colorRecycler;
    List<Integer> colors;

    FrameLayout brushButton;
    FrameLayout eraserButton;

    RelativeLayout brushButtonLayout;
    RelativeLayout eraserButtonLayout;

    LinearLayout sizeBar;
    LinearLayout colorBar;
    private float brushSize;
    /**
     * Mode passed to the draw view together with each new brush bitmap.
     */
    MyEraserView.DrawStatus drawStatus;
    TimerTask hideTask;
    Timer timer;

    /**
     * Replaced on every showSizeView call, because a cancelled Timer cannot schedule again.
     */
    Timer sizeTimer = new Timer();
    private String imagePath;

    /**
     * Receives hideTask's ticks on the Looper of the thread that built the fragment. The first
     * tick comes 10 ms after onCreateView schedules the task and then one every 1000 ms; ticks
     * before drawLayout has a width are dropped. Cancelling the timer first stops later ticks, so
     * setupDrawView runs only once.
     */
    final Handler hideHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (drawLayout.getWidth() != 0) {
                    timer.cancel();
                    setupDrawView();
                }
            }
        }
    };

    /**
     * Width and height are read here, so a null bitmap throws at once.
     */
    public static Eraser_Fragment newInstance(Bitmap bitmap, String type) {
        Eraser_Fragment fragment = new Eraser_Fragment();
        fragment.bitmap = bitmap;
        fragment.type = type;
        fragment.bitmapWidth = bitmap.getWidth();
        fragment.bitmapHeight = bitmap.getHeight();
        return fragment;
    }

    /**
     * Does nothing when no editor activity instance exists. The time-based tag makes each opening
     * distinct, and addToBackStack lets the popBackStack calls of OK and cancel remove it.
     */
    public static void show(Bitmap bitmap, String type){
        MyEmojiEditorActivity activity = MyEmojiEditorActivity.getInstance();
        if (activity != null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            Eraser_Fragment fragment = Eraser_Fragment.newInstance(bitmap, type);
            String tag = "Eraser" + System.currentTimeMillis();
            fm.beginTransaction()
                    .setCustomAnimations(
                            android.R.anim.fade_in, android.R.anim.fade_out)
                    .add(R.id.Emoji_Editor_fragment_container, fragment, tag)
                    .addToBackStack(tag)
                    .commit();
        }
    }

    public Eraser_Fragment(){
        // White matches the first palette entry and the initial background of the current-color
        // view.
        selectedColor = Color.WHITE;
        brushSize  = 3;
        timer = new Timer();
        // Only posts what=1, because it runs on the Timer thread, where views must not be touched.
        hideTask = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                hideHandler.sendMessage(message);
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears any items already in the menu so none show over this screen.
        menu.clear();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_eraser, container, false);
        MyEmojiEditorActivity.getInstance().setEditorHidden(false);
        // Fixed file name, so each OK overwrites the previous result.
        imagePath = FileUtils.getMakerDir(getContext()) + "eraserImage" + ".jpeg";

        brushButton = (FrameLayout)v.findViewById(R.id.brush_bt);
        brushButton.setSelected(true);
        brushButtonLayout = (RelativeLayout)v.findViewById(R.id.brush_bt_ry);
        eraserButtonLayout = (RelativeLayout)v.findViewById(R.id.eraser_bt_ry);

        eraserButton = (FrameLayout)v.findViewById(R.id.eraser_bt);
        sizeBar = (LinearLayout)v.findViewById(R.id.size_bar);
        colorBar = (LinearLayout)v.findViewById(R.id.color_bar);
        brushButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Statistics.getInstance().reportAaClick("涂鸦", "橡皮擦页面");
                // Brush mode shows both bars and leaves color-picking mode before rebuilding the
                // brush.
                sizeBar.setVisibility(View.VISIBLE);
                colorBar.setVisibility(View.VISIBLE);
                brushButton.setSelected(true);
                eraserButton.setSelected(false);
                drawView.setSucker(false);
                drawStatus = MyEraserView.DrawStatus.PEN_NORMAL;
                updateBrush();
            }
        });
        eraserButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Statistics.getInstance().reportAaClick("橡皮擦", "橡皮擦页面");
                sizeBar.setVisibility(View.VISIBLE);
                // Eraser mode hides the color bar; the brush bitmap is still built with
                // selectedColor.
                colorBar.setVisibility(View.GONE);
                brushButton.setSelected(false);
                eraserButton.setSelected(true);
                drawView.setSucker(false);
                drawStatus = MyEraserView.DrawStatus.PEN_ERASER;
                updateBrush();
            }
        });

        drawView = (MyEraserView)v.findViewById(R.id.drawView);
        drawLayout = (LinearLayout)v.findViewById(R.id.drawLayout);
        cancelButton = (ImageButton)v.findViewById(R.id.btn_cancel);
        cancelButton.bringToFront();
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Statistics.getInstance().reportAaClick("叉号", "橡皮擦页面");
                // Leaves without saving or broadcasting anything.
                getFragmentManager().popBackStack();
            }
        });

        okButton = (ImageButton)v.findViewById(R.id.btn_ok);
        okButton.bringToFront();
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Statistics.getInstance().reportAaClick("对号", "橡皮擦页面");
                Bitmap bitmap = drawView.getDrawBitmap();
                // The drawing is at view size; for example, a 1080x1080 source shown at 540x540 is
                // scaled by 2 back to 1080x1080.
                bitmap = Bitmap.createScaledBitmap(bitmap , bitmapWidth, bitmapHeight,true);
                BitmapUtils.saveBitmapAsPng(imagePath, bitmap);
                Intent itemIntent = new Intent();
                // The action depends on type; for any value other than BG or STICKER the intent is
                // sent with no action.
                if (type.equals("BG") ) { //from Background image
                    itemIntent = new Intent("BG_EraserView_FINISH");
                } else if (type.equals("STICKER") ) { //from sticker image
                    itemIntent = new Intent("STICKER_EraserView_FINISH");
                }
                itemIntent.putExtra("img_url", imagePath);
                LocalBroadcastManager.getInstance(MyEmojiEditorActivity.getInstance()).sendBroadcast(itemIntent);

                getFragmentManager().popBackStack();
            }
        });

        // Poll until the draw layout has been measured, then set up the draw view
        timer.schedule(hideTask, 10, (long)1000);

        eraserSizeView = (ShowEraserSizeView)v.findViewById(R.id.eraser_size_view);
        scaleBar = (ScaleBar)v.findViewById(R.id.scale_bar);

        // The size preview stays hidden until the slider moves.
        eraserSizeView.setVisibility(View.GONE);
        ScaleBar.ColorChangerListener colorChangerListener = new ScaleBar.ColorChangerListener() {
            @Override
            public void onValueChanged(float scale) {
                // The slider value becomes brushSize directly; each change shows the preview for
                // 500 ms and rebuilds the brush.
                eraserSizeView.setScale(scale);
                brushSize = scale;
                showSizeView();
                updateBrush();
            }
        };
        scaleBar.setOnColorChangerListener(colorChangerListener);

        currentColor = (ImageView)v.findViewById(R.id.current_color);
        currentColor.setBackgroundColor(Color.WHITE);
        // Filled here because the fragment is already added during onCreateView; createColors
        // returns an empty list otherwise.
        colors = createColors();
        colorRecycler = (RecyclerView)v.findViewById(R.id.color_recycle);
        colorRecycler.setItemAnimator(null);
        colorRecycler.setHasFixedSize(true);

        StaggeredGridLayoutManager layoutManager;


        layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);


        colorRecycler.setLayoutManager(layoutManager);
        colorAdapter = new ColorPickerAdapter(getContext(), colors);
        colorRecycler.setAdapter(colorAdapter);

        colorAdapter.setOnColorSelectedListener(new ColorPickerAdapter.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color, int colorType) {
                eraserSizeView.setVisibility(View.GONE);
                // colorType 0 is the picker entry and a positive type is a palette color; zero and
                // positive are the only cases handled, so any negative type is ignored.
                if (colorType == 0) {
                    Statistics.getInstance().reportAaClick("取色器", "橡皮擦页面");
                    // Turns on the draw view's sucker mode; the two listeners set below handle a
                    // color it reports and the end of the change.
                    drawView.setSucker(true);
                } else if (colorType > 0){
                    Statistics.getInstance().reportAaClick("颜色："+color, "橡皮擦页面");
                    drawView.setSucker(false);
                    selectedColor = color;
                    eraserSizeView.setColor(color);
                    currentColor.setBackgroundColor(color);
                    drawStatus = MyEraserView.DrawStatus.PEN_NORMAL;
                    updateBrush();
                }
            }
        });

        MyEraserView.ColorChangedListener colorListener = new MyEraserView.ColorChangedListener() {
            @Override
            public void onColorChanged(int ccolor) {
                // A color taken from the picture is applied like a palette color and switches back
                // to brush mode.
                selectedColor = ccolor;
                eraserSizeView.setColor(ccolor);
                currentColor.setBackgroundColor(ccolor);
                drawStatus = MyEraserView.DrawStatus.PEN_NORMAL;
                updateBrush();
            }
        };
        drawView.setOnColorChangedListenner(colorListener);

        MyEraserView.ChangedEndListener changeEndListener = new MyEraserView.ChangedEndListener() {
            @Override
            public void onChangedEnd() {
                // Sucker mode ends after each change, so picking another color needs the picker
                // entry again.
                drawView.setSucker(false);
            }


        };
        drawView.setOnChangedEndListener(changeEndListener);

        // Must run before the updateBrush call below; the listeners above call updateBrush only on
        // later user input.
        density = DeviceUtils.dpToPx(2, getContext());
        drawStatus = MyEraserView.DrawStatus.PEN_NORMAL;
        updateBrush();
        if (TextUtils.isEmpty(AppSettings.getInstance().getConfigValue("Eraser_FG_Guide"))){

        }
        return v;
    }

    /**
     * Nine fixed colors, white first; returns an empty list if the fragment is not added.
     */
    private List<Integer> createColors() {
        List<Integer> colors = new ArrayList<Integer>();
        if (isAdded()) {
            colors.add(Color.WHITE);
            colors.add(Color.BLACK);
            colors.add(Color.GRAY);
            colors.add(Color.LTGRAY);
            colors.add(Color.RED);
            colors.add(Color.GREEN);
            colors.add(Color.BLUE);
            colors.add(Color.YELLOW);
            colors.add(Color.CYAN);
        }
        return colors;
    }

    void updateBrush() {
        // The cast applies to brushSize alone, so its fraction is dropped before scaling:
        // brushSize 3.7 with a density of 6 gives 3*6*2 = 36 px per side, a bitmap twice the size
        // in each direction.
        drawView.setBrushBitmap(BitmapUtils.createRoundedBitmap((int) brushSize * density * 2, (int) brushSize * density * 2, selectedColor), drawStatus);

    }

    void showSizeView() {
        eraserSizeView.setVisibility(View.VISIBLE);
        // Cancelling the pending timer restarts the 500 ms countdown, so the preview stays up
        // while the slider keeps moving and hides 500 ms after the last change.
        sizeTimer.cancel();
        sizeTimer = new Timer();
        sizeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The hide goes through runOnMain because TimerTask runs off the main thread.
                ThreadUtils.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        eraserSizeView.setVisibility(View.GONE);
                    }
                });
            }
        }, 500);
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    public interface EraserCallback {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // listener stays null when the host does not implement EraserCallback, and onDetach clears
        // it again.
        if (context instanceof EraserCallback) {
            listener = (EraserCallback) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private void setupDrawView() {
        // Restored with the editor after a recreation, the eraser has no picture, and closes.
        if (bitmap == null) {
            getFragmentManager().popBackStack();
            return;
        }
        // Needs drawLayout measured, hence the timer wait; the draw view is then sized exactly to
        // the scaled bitmap so the drawing matches the picture.
        Bitmap scaledBitmap = BitmapUtils.scaleToFit(bitmap, drawLayout, getActivity());
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(scaledBitmap.getWidth(), scaledBitmap.getHeight());
        drawView.setLayoutParams(params);
        drawView.setBackgroundBitmap(scaledBitmap);
    }

}

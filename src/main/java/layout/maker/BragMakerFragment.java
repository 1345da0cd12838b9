/*
 * Builds an editor screen over one emoji template: every frame in the template becomes either a
 * text row or a picture row in parameterLayout, and the user's entries are drawn onto a copy of
 * the template image shown in gifView. Text comes from a full-screen dialog whose edits re-render
 * the preview on every keystroke, and pictures come from the camera or gallery through a
 * fixed-ratio crop. The crop result is stored in bitmaps at the tapped frame's index. renderFrames
 * draws all text frames first and then all chosen pictures, and it does nothing until loadGifImage
 * has stored baseBitmap. The finish button saves whatever gifView is showing as a PNG, records it
 * and opens the finish screen.
 */
package layout.maker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.gson.Gson;
import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.data.MyEmojiItem;
import com.sellelix.snapemoji.data.MyEmojiZBTemplate;
import com.sellelix.snapemoji.mode.AppSettings;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.mode.MyImageManage;
import com.sellelix.snapemoji.utils.BitmapUtils;
import com.sellelix.snapemoji.utils.CircularImage;
import com.sellelix.snapemoji.utils.DeviceUtils;
import com.sellelix.snapemoji.utils.FileUtils;
import com.sellelix.snapemoji.utils.HashUtils;
import com.sellelix.snapemoji.utils.ImageSaver;
import com.sellelix.snapemoji.utils.ThreadUtils;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import layout.MyItemDetailFragment;

import pl.droidsonroids.gif.GifImageView;

/**
 * The parallel lists keep a fixed pairing: addButtons and imageFrames share indices, as do
 * textViews and textFrames, while bitmaps is indexed like imageFrames and may be shorter than it
 * or hold nulls.
 */
public class BragMakerFragment extends Fragment {

    /**
     * Set directly by newInstance rather than through fragment arguments, so after recreation it
     * is rebuilt only from the JSON written in onSaveInstanceState.
     */
    private MyEmojiZBTemplate template = null;
    private String photoPath;
    /**
     * One circular button per picture frame, and it shows the cropped picture once one is chosen.
     */
    List<CircularImage> addButtons;

    /**
     * textFrames holds only frames with font other than 0 and a non-null name; imageFrames holds
     * every frame with font 0.
     */
    List<com.sellelix.snapemoji.data.MyFrame> textFrames;
    List<com.sellelix.snapemoji.data.MyFrame> imageFrames;
    List<TextView> textViews;
    /**
     * These hold the width and height of the tapped picture frame, not a position; startCrop uses
     * them as the crop aspect ratio.
     */
    public int pendingPosX, pendingPosY;
    /**
     * Chosen pictures, already rounded for shape 2 frames; a null entry marks a picture frame that
     * is still empty.
     */
    List<Bitmap> bitmaps;
    /**
     * Index into imageFrames of the picture frame whose add button was tapped last; the
     * asynchronous crop result is stored under it.
     */
    int selectedIndex;
    LinearLayout parameterLayout;
    GifImageView gifView;
    boolean gifLoaded = false;
    /**
     * Bottom bar visibility from before this screen hid it; onDetach puts it back.
     */
    boolean savedWindowState = false;
    /**
     * Mutable ARGB_8888 copy of the loaded template image. It is null until the load succeeds,
     * which disables rendering and the dialog reposition.
     */
    Bitmap baseBitmap;
    DonutProgress progressView;
    Button finishButton;

    public BragMakerFragment() {

    }

    /**
     * Besides creating the fragment, this hands it the template; showFragment is the usual way to
     * create and display it.
     */
    public static BragMakerFragment newInstance(MyEmojiZBTemplate template) {
        BragMakerFragment fragment = new BragMakerFragment();
        fragment.template = template;
        return fragment;
    }

    /**
     * Clearing the menu keeps the host activity's items off this screen's toolbar;
     * setHasOptionsMenu(true) in onCreateView is what makes this get called.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Don't create a new menu.
        menu.clear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system, the template comes back from the saved Gson JSON.
        if (savedInstanceState != null) {
            template = new Gson().fromJson(savedInstanceState.getString("template"), MyEmojiZBTemplate.class);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("template", new Gson().toJson(template));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        // The screen goes full screen and hides the bottom bar while open, and the prior bottom
        // bar state is saved first so onDetach can restore it.
        MainActivity.getInstance().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        savedWindowState = MainActivity.getInstance().isBottomBarVisible();
        MainActivity.getInstance().setBottomBarVisible(false);

        View rootView = inflater.inflate(
                R.layout.bragmaker_fragment, container, false);
        setHasOptionsMenu(true);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.bragmaker_toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (template.title != null) {
            toolbar.setTitle(template.title);
        }

        parameterLayout = (LinearLayout) rootView.findViewById(R.id.paramete_ly);
        gifView = (GifImageView) rootView.findViewById(R.id.gifview);
        progressView = (DonutProgress) rootView.findViewById(R.id.progress);
        finishButton = (Button) rootView.findViewById(R.id.finish);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.sellelix.snapemoji.mode.Statistics.getInstance().reportActionCount("点击发送按钮", "装逼制作页面");
                // Blocks repeated taps while saving. The button is made clickable again once the
                // finish screen is opened, or when saving fails.
                finishButton.setClickable(false);
                try {
                    // getCurrentFocus() returns null when no view has focus, and the resulting
                    // NullPointerException is caught here so saving still goes ahead.
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                saveEmoji();
            }
        });
        // Frame rows must exist before the image load begins, because renderFrames reads the frame
        // lists when the first text or picture arrives.
        buildFrames();
        initListeners();
        loadGifImage();
        return rootView;
    }

    /**
     * Recreates every list from scratch and appends one row per template frame in template order;
     * a frame's font value alone decides its kind.
     */
    public void buildFrames() {
        addButtons = new ArrayList<>();
        textViews = new ArrayList<>();
        textFrames = new ArrayList<>();
        imageFrames = new ArrayList<>();
        bitmaps = new ArrayList<>();
        for (com.sellelix.snapemoji.data.MyFrame frame : template.frames) {
            // Font 0 marks a picture frame; any other value is a text frame, and drawText later
            // reads that same value to choose its typeface.
            if (frame.font == 0) {
                addImageFrame(frame);
            } else {
                addTextFrame(frame);
            }
        }
    }

    /**
     * Adds a 40dp row with a fixed label on the left and a 35dp round add button on the right; the
     * button and frame are appended together so their list indices match.
     */
    public void addImageFrame(final com.sellelix.snapemoji.data.MyFrame frame) {
        RelativeLayout relativeLayout = new RelativeLayout(getContext());
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, DeviceUtils.dpToPx(40, getContext()));
        linearLayoutParams.setMargins(0, DeviceUtils.dpToPx(10, getContext()), 0, 0); //left, top, right, bottom
        TextView textView = new TextView(getContext());
        textView.setText("点击加号更换图片");
        textView.setTextSize(14);
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        textParams.addRule(RelativeLayout.CENTER_VERTICAL);
        textParams.setMargins(DeviceUtils.dpToPx(10, getContext()), 0, 0, 0);
        relativeLayout.addView(textView, textParams);
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                DeviceUtils.dpToPx(35, getContext()), DeviceUtils.dpToPx(35, getContext()));
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonParams.addRule(RelativeLayout.CENTER_VERTICAL);
        CircularImage addButton = new CircularImage(getContext());
        addButtons.add(addButton);
        imageFrames.add(frame);
        addButton.setImageResource(R.drawable.bargimage_add);
        // Taken just after the append, so it is the button's final position, and it equals the
        // frame's index in imageFrames.
        final int index = addButtons.indexOf(addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 弹出对话框
                selectedIndex = index;
                // position holds x1, y1, x2, y2 as strings. Parsing stops at the first bad value,
                // leaving it and the ones after it at 0, and the crop box size comes from them,
                // e.g. 10,20,210,120 gives 200 by 100, a 2:1 crop.
                int capture_width = 0, capture_height = 0;
                int x1 = 0, y1 = 0, x2 = 0, y2 = 0;
                try {
                    x1 = Integer.parseInt(frame.position[0]);
                    y1 = Integer.parseInt(frame.position[1]);
                    x2 = Integer.parseInt(frame.position[2]);
                    y2 = Integer.parseInt(frame.position[3]);
                } catch (Exception e) {
                }
                capture_width = x2 - x1;
                capture_height = y2 - y1;
                showPictureDialog(MainActivity.getInstance(), capture_width, capture_height);
            }

        });
        relativeLayout.addView(addButton, buttonParams);
        parameterLayout.addView(relativeLayout, linearLayoutParams);
    }

    /**
     * A frame without a name gets no row and is left out of textFrames, so it is never rendered.
     * The row is a bordered tap target that opens the input dialog rather than being editable
     * itself.
     */
    public void addTextFrame(final com.sellelix.snapemoji.data.MyFrame frame) {
        if (frame.name != null) {
            final TextView textView = new TextView(getContext());
            textViews.add(textView);
            textFrames.add(frame);
            // The hint is shown as the frame name and hint joined by a colon, and only when a hint
            // exists.
            if (frame.hint != null) {
                if (frame.hint != null) {
                    textView.setHint(frame.name + ":" + frame.hint);
                }
            }
            textView.setHintTextColor(getResources().getColor(R.color.trans_black_25));
            textView.setTextSize(14);
            textView.setBackgroundResource(R.drawable.textview_border);
            textView.setPadding(DeviceUtils.dpToPx(20, getContext()), 0, 0, 0);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(40, getContext()));
            params.setMargins(0, DeviceUtils.dpToPx(10, getContext()), 0, 0); //left, top, right, bottom
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 弹出对话框
                    final int index = textViews.indexOf(textView);
                    showCommentDialog(MainActivity.getInstance(), index,
                            new CommentCallback() {

                                @Override
                                public void onCommentSubmitted(Dialog dialog, EditText editText, int index) {
                                    // 将 EditText 中的文本传递到相应的 TextView
                                    textViews.get(index).setText(editText.getText());
                                    // 将定制结果渲染更新到screen
                                    renderFrames();
                                }

                                @Override
                                public void onLocationReady(int[] location) {
                                    // Works out the screen y of the frame's bottom edge: scale
                                    // maps template pixels to view pixels and containerPos reduces
                                    // to gifTop + y2 * scale. With gifTop 200, view height 800,
                                    // bitmap height 400 and y2 300, scale is 2 and containerPos
                                    // 800.
                                    int[] gifLocation = new int[2];
                                    gifView.getLocationOnScreen(gifLocation);
                                    int y2 = Integer.parseInt(textFrames.get(index).position[3]);
                                    float scale = (float) ((float) gifView.getHeight() / baseBitmap.getHeight());
                                    float containerHeight = gifView.getHeight() - y2 * scale;
                                    float containerPos = gifLocation[1] + gifView.getHeight() - containerHeight;
                                    // If the dialog's input box starts above that edge, the
                                    // preview is shifted up by the gap plus 20dp. An input top of
                                    // 700 gives 700 - 800 - 20dp. The dismiss listener in
                                    // showCommentDialog undoes the shift.
                                    if (location[1] < containerPos ) {
                                        translationOffset = (float) (location[1] - containerPos -
                                                DeviceUtils.dpToPx(20, getContext()));
                                        gifView.setTranslationY(gifView.getTranslationY() + translationOffset);
                                    }
                                }
                            });
                }
            });
            parameterLayout.addView(textView, params);
        }
    }

    //将文字和图片渲染到模板图上
    public void renderFrames() {
        // Redraws the whole preview from the template. Text frames are drawn first, then each
        // chosen picture, each step taking the previous step's bitmap, and every step pushes its
        // result into gifView.
        if (baseBitmap == null) {
            return;
        }
        // Every pass begins from baseBitmap, which is only assigned in onLoaded, so earlier
        // renders are not layered on top of each other.
        Bitmap inputBitmap = Bitmap.createBitmap(baseBitmap);
        for (int j = 0; j < textFrames.size(); j++) {
            com.sellelix.snapemoji.data.MyFrame frame = textFrames.get(j);
            String text;
            int x1 = 0, y1 = 0, x2 = 0, y2 = 0;
            try {
                x1 = Integer.parseInt(frame.position[0]);
                y1 = Integer.parseInt(frame.position[1]);
                x2 = Integer.parseInt(frame.position[2]);
                y2 = Integer.parseInt(frame.position[3]);
            } catch (Exception e) {
            }
            RectF rect = new RectF(x1, y1, x2, y2);
            // Text boxes are drawn even when empty; an empty string just lays out with no visible
            // glyphs.
            if (textViews.size() > 0) {
                text = textViews.get(j).getText().toString();
                inputBitmap = drawText(rect, text, frame, inputBitmap);
            }
        }
        // Pictures come after text, so a frame's overlap flag decides whether the text already
        // drawn ends up above or below the picture.
        for (int j = 0; j < imageFrames.size(); j++) {
            com.sellelix.snapemoji.data.MyFrame frame = imageFrames.get(j);
            int x1 = 0, y1 = 0, x2 = 0, y2 = 0;
            try {
                x1 = Integer.parseInt(frame.position[0]);
                y1 = Integer.parseInt(frame.position[1]);
                x2 = Integer.parseInt(frame.position[2]);
                y2 = Integer.parseInt(frame.position[3]);
            } catch (Exception e) {
            }
            RectF rect = new RectF(x1,y1,x2,y2);
            // 只绘制已选择图片的框
            if (j < bitmaps.size() && bitmaps.get(j) != null) {
                inputBitmap = drawImage(rect, bitmaps.get(j), frame, inputBitmap);
            }
        }
    }

    //绘制文字
    public Bitmap drawText(RectF rect,String text, com.sellelix.snapemoji.data.MyFrame myFrame, Bitmap bitmap) {
        // The text is laid out on a transparent bitmap the size of the box, which is then drawn at
        // the box corner, rotated by the frame angle about the box centre. Any exception, such as
        // a bad color string, is caught and the input bitmap is returned.
        try {
            Canvas canvas = new Canvas(bitmap);
            int width = (int) (rect.right - rect.left);
            int height = (int) (rect.bottom - rect.top);
            // The box must have positive width and height here; a box left at zeros by a parse
            // failure makes createBitmap throw, and the catch below handles it.
            Bitmap temp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas textCanvas = new Canvas(temp);

            TextPaint textPaint = new TextPaint();
            // Font 20 is bold and font 7 loads a bundled asset font; every other value uses the
            // default typeface.
            if (myFrame.font == 20) {  //粗体
                textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            } else if (myFrame.font ==7) {
                textPaint.setTypeface(Typeface.createFromAsset(MainActivity.getInstance().getAssets(), "fonts/wawa.ttf"));

            }else {
                textPaint.setTypeface(Typeface.DEFAULT);
            }
            textPaint.setColor(Color.parseColor(myFrame.color));  //文字颜色

            // Starts from the shorter side of the box, e.g. a 300 by 60 box starts at 60px, so a
            // single line can at most fill the box height.
            int textSize = (int) (((rect.right - rect.left) > (rect.bottom - rect.top)) ? (rect.bottom - rect.top) : (rect.right - rect.left));  //文字大小；


            textPaint.setTextSize(textSize);
            textPaint.setAntiAlias(true);
            textPaint.setFilterBitmap(true);

            Layout.Alignment alignment;
            if (myFrame.align == 1) {  //对齐
                alignment = Layout.Alignment.ALIGN_CENTER;
            }else if(myFrame.align == 2) {
                alignment = Layout.Alignment.ALIGN_NORMAL;
            }else {
                alignment = Layout.Alignment.ALIGN_OPPOSITE;
            }
            StaticLayout layout = new StaticLayout(text, textPaint, (int) (rect.right-rect.left),
                    alignment , 1.0F, 0.0F, true);
            //自适应文本大小
            int h = (int) (rect.bottom - rect.top);

            // Rebuilds the wrapped layout at a size one pixel smaller each pass until its height
            // fits the box height; line wrapping always uses the box width.
            while (layout.getHeight() >  h) {
                layout.getHeight();
                textPaint.setTextSize(textSize);
                layout = new StaticLayout(text, textPaint, (int) (rect.right-rect.left),
                        alignment, 1.0F, 0.0F, true);
                textSize--;
            }

            layout.draw(textCanvas);
            Matrix matrix = new Matrix();
            matrix.postTranslate(rect.left, rect.top);
            matrix.postScale(1, 1, rect.left, rect.top);
            // Rotation is applied last and pivots on the box centre, so an angled frame spins in
            // place rather than about the image origin.
            matrix.postRotate(myFrame.angle, rect.centerX(), rect.centerY());
            canvas.drawBitmap(temp, matrix, null);
            // The drawing already went onto the passed bitmap, and this shows it at once so typing
            // updates the preview live.
            gifView.setImageBitmap(bitmap);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    //放置图片
    public Bitmap drawImage(RectF rect, Bitmap imageBitmap, com.sellelix.snapemoji.data.MyFrame myFrame, Bitmap bitmap) {
        // Returns a new full-size bitmap that combines the picture and the current composite, and
        // the caller carries it on to the next frame. If an exception is thrown before temp is
        // allocated, null is returned.
        Bitmap temp = null;
        try {

            Log.d("caonima", imageBitmap.getHeight() + "擦擦擦擦" + imageBitmap.getWidth());
            //缩放图片到框的大小
            if (imageBitmap.getWidth() !=  Math.abs(rect.left - rect.right) )
                imageBitmap = Bitmap.createScaledBitmap(imageBitmap, (int) Math.abs(rect.left - rect.right),
                        (int) Math.abs(rect.top - rect.bottom), true);
            // The output matches the template's size; the picture is scaled to the frame box just
            // above, but only when its width differs from the box width.
            temp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Log.d("caonidaye", rect.toString());
            Canvas canvas = new Canvas(temp);
            //图片旋转
            Matrix matrix = new Matrix();
            matrix.postTranslate(rect.left, rect.top);
            matrix.postScale(1, 1, rect.left, rect.top);
            matrix.postRotate(myFrame.angle, rect.centerX(), rect.centerY());
            // With overlap 1 the picture is drawn first and the composite goes over it, so the
            // composite's opaque areas hide the picture and only shows through transparent parts;
            // otherwise the picture covers the composite.
            if (myFrame.overlap == 1) {
                canvas.drawBitmap(imageBitmap, matrix, null);
                canvas.drawBitmap(bitmap, 0, 0, null);            //将文字放置在头像层之上

            } else {

                canvas.drawBitmap(bitmap, 0, 0, null);    //将文字放在头像层之后
                canvas.drawBitmap(imageBitmap, matrix, null);

            }
            // As in drawText, the preview is updated at every step, so gifView ends up showing the
            // last frame drawn.
            gifView.setImageBitmap(temp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return temp;
    }

    /**
     * Saves what gifView currently shows, not a fresh render, so the output is the latest preview.
     * Success re-enables the finish button and opens the finish screen on the main thread; a null
     * path or an exception re-enables it here and shows a failure toast.
     */
    public void saveEmoji() {
        try {
            final Bitmap mBitmap;
            mBitmap = BitmapUtils.drawableToBitmap(gifView.getDrawable());
            String mImagePath = ImageSaver.saveBitmapAsPng(getActivity(), mBitmap);
            if (mImagePath != null) {
                final MyEmojiItem item = new MyEmojiItem();
                item.mdImageUrl = mImagePath;
                item.hqImageUrl = mImagePath;
                item.fileExt = template.fileExt;
                item.hqSize = template.imageDimension;
                // The resource id is a hash of the saved PNG's bytes, so two identical renders get
                // the same id; if the hash algorithm is missing, resId stays unset and saving
                // carries on.
                byte[] bytes = FileUtils.readBytes(mImagePath, 0, -1);
                try {
                    item.resId = HashUtils.hashBytes(bytes);
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                // The toast, data store update and fragment transaction are posted to the main
                // thread; the toast is wrapped in its own try because getContext() can be null
                // once the fragment is gone.
                ThreadUtils.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Toast.makeText(getContext(), "保存成功", Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The item goes into the store before the finish screen opens, so it is
                        // already recorded when that screen is shown.
                        DataLayer.getInstance().addDiyEmoji(item, "DIY", "");
                        MainActivity activity = MainActivity.getInstance();
                        if (activity != null) {
                            finishButton.setClickable(true);
                            FragmentManager fm = activity.getSupportFragmentManager();
                            // The finish screen is added over this one and put on the back stack,
                            // so going back returns to the editor with its entries intact.
                            MyBragFinishFragment fragment = MyBragFinishFragment.newInstance(item, "装逼制作");
                            if (fragment != null) {
                                fm.beginTransaction()
                                        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                                                android.R.anim.fade_in, android.R.anim.fade_out)
                                        .add(R.id.fragment_container, fragment)
                                        .addToBackStack("itemdetail")
                                        .commit();
                            }

                        }
                    }
                });

            } else {
                finishButton.setClickable(true);
                Toast.makeText(getContext(), "保存失败", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            finishButton.setClickable(true);
            Toast.makeText(getContext(), "保存失败", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Undoes onCreateView: the bottom bar goes back to its earlier state, while full screen is
     * cleared only when MyItemDetailFragment.isNotDiyCustomTop() returns true.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        MainActivity.getInstance().setBottomBarVisible(savedWindowState);
        if (MyItemDetailFragment.isNotDiyCustomTop()) {
            MainActivity.getInstance().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Handle of the image load in flight, held so that a later load can cancel it; it is cleared
     * when a load finishes or fails.
     */
    Object pendingLoad;

    /**
     * Loads the template preview into gifView and keeps a bitmap copy as the render base.
     * Callbacks are matched against the template's current preview URL, so results for any other
     * URL are ignored.
     */
    void loadGifImage() {
        try {
            if (pendingLoad != null) {
                DataLayer.getInstance().cancelTask(pendingLoad);
                pendingLoad = null;
            }
            String url = AppSettings.getInstance().getTemplatePreviewUrl(template);
            if (url != null && url.length() >= 1) {
                // The progress ring is shown only when the image must be downloaded, so cached
                // images appear without a flash.
                if (!MyImageManage.getInstance().hasCache(url)) {
                    progressView.setVisibility(View.VISIBLE);
                    progressView.bringToFront();
                }
                gifView.setImageDrawable(null);
                pendingLoad = MyImageManage.getInstance().loadImage(url, template.imageUrl, new MyImageManage.ImageLoadListener() {
                    @Override
                    public void onLoaded(String listenerTag, String name, Drawable d) {
                        if (listenerTag.equals(AppSettings.getInstance().getTemplatePreviewUrl(template))) {
                            gifLoaded = true;
                            Bitmap bitmap = BitmapUtils.drawableToBitmap(d);
                            // A mutable ARGB_8888 copy gives renderFrames a bitmap it can draw on;
                            // gifView still shows the loaded drawable until the first render
                            // replaces it.
                            baseBitmap = bitmap.copy(Bitmap.Config.ARGB_8888,true);
                            gifView.setImageDrawable(d);
                            progressView.setVisibility(View.GONE);
                            pendingLoad = null;
                        }
                    }

                    @Override
                    public void onFailed2(String listenerTag, Exception e, Drawable d) {
                        if (listenerTag.equals(AppSettings.getInstance().getTemplatePreviewUrl(template))) {
                            gifLoaded = false;
                            pendingLoad = null;
                            progressView.setVisibility(View.GONE);
                            gifView.setImageDrawable(d);
                        }
                    }

                    @Override
                    public void onProgress2(String url, float progress) {
                        if (url.equals(AppSettings.getInstance().getTemplatePreviewUrl(template))) {
                            // Progress arrives as a fraction, e.g. 0.42 becomes 42 on the ring.
                            progressView.setProgress((int) (progress * 100));
                        }
                    }
                });
            } else {
                Log.e("ItemDetailFragment", "initGifImage: null url");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds a new editor over the fragment container and puts it on the back stack. Nothing happens
     * when no MainActivity instance exists.
     */
    public static void showFragment(MyEmojiZBTemplate template) {
        MainActivity activity = MainActivity.getInstance();
        if (activity != null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            BragMakerFragment fragment = BragMakerFragment.newInstance(template);
            // The tag includes the current time so each editor instance gets its own tag and back
            // stack entry.
            String tag = "BragMaker" + System.currentTimeMillis();
            fm.beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .add(R.id.fragment_container, fragment, tag)
                    .addToBackStack(tag)
                    .commit();
        }
    }


    public void initListeners() {
    }


    /**
     * Offers camera or gallery for the picture frame. The chosen option stores the frame's width
     * and height before launching, because the result arrives later through onActivityResult.
     * Tapping the container outside the options dismisses the dialog.
     */
    public Dialog showPictureDialog(final Activity ctx, final int width, final int height) {
        final Dialog d = new Dialog(ctx, R.style.MyDialogTheme);
        d.setContentView(R.layout.view_optional_picture);
        d.findViewById(R.id.optional_picture_dialog_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                d.dismiss();
            }
        });
        ((TextView) d.findViewById(R.id.picture_Camera)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                d.dismiss();
                pendingPosX = width;
                pendingPosY = height;
                launchCamera();
            }
        });
        ((TextView) d.findViewById(R.id.picture_Gallery)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                d.dismiss();
                pendingPosX = width;
                pendingPosY = height;
                pickFromGallery();
            }
        });

        d.setCancelable(true);
        d.show();

        return d;
    }

    /**
     * Opens a full-screen input dialog for text frame index, prefilled with that row's hint and
     * text. Each edit is passed to callback at once, so the row and the preview update while
     * typing.
     */
    public Dialog showCommentDialog(final Activity ctx, final int index, final CommentCallback callback) {
        final Dialog d = new Dialog(ctx, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        d.setContentView(R.layout.view_input_comment);
        d.findViewById(R.id.input_comment_dialog_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                d.dismiss();
            }
        });
        final EditText editText = (EditText) d.findViewById(R.id.input_comment);
        // Prefilling the text and placing the cursor at its end lets the user continue an earlier
        // entry.
        editText.setHint(textViews.get(index).getHint());
        editText.setText(textViews.get(index).getText());
        editText.setSelection(textViews.get(index).length());
        com.sellelix.snapemoji.data.MyFrame frame = textFrames.get(index);
        // A positive limit caps the number of characters; a limit of 0 or less switches the field
        // to numeric input with no length cap.
        if (frame.limit > 0) {
            InputFilter[] filters = {new InputFilter.LengthFilter(frame.limit)};
            editText.setFilters(filters);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
            editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.d("TAG", "beforeTextChanged--------------->");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d("TAG", "onTextChanged--------------->");
                // Fires on every change, so the row text is copied and the preview re-rendered at
                // each keystroke rather than only when the button is pressed.
                callback.onCommentSubmitted(d, editText, index);
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d("TAG", "afterTextChanged--------------->");
            }
        });

        final TextView commentDoneButton = (TextView) d.findViewById(R.id.btn_publish_comment);
        // Every dialog except the one for the last text frame gets the label 下一个; with three text
        // frames, indices 0 and 1 get it and index 2 gets 完成.
        if (index < textViews.size() - 1){
            commentDoneButton.setText("下一个");
        } else {
            commentDoneButton.setText("完成");
        }
        commentDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                com.sellelix.snapemoji.mode.Statistics.getInstance().reportActionCount("点击下一个/完成", "装逼");
                d.dismiss();
                if (callback != null) {
                    // The branch is chosen by comparing the button label, so the label strings set
                    // above and this test must stay identical.
                    if (commentDoneButton.getText().equals("下一个")) {
                        // The next dialog gets a fresh callback that works on index + 1 and uses
                        // that frame's bottom edge for repositioning, following the same math as
                        // addTextFrame.
                        final com.sellelix.snapemoji.data.MyFrame frame = textFrames.get(index + 1);
                        showCommentDialog(MainActivity.getInstance(), index + 1,
                                new CommentCallback() {
                                    @Override
                                    public void onCommentSubmitted(Dialog dialog, EditText editText, int index) {
                                        // 将 EditText 中的文本传递到相应的 TextView
                                        textViews.get(index).setText(editText.getText());
                                        // 将定制结果渲染更新到screen
                                        renderFrames();
                                    }

                                    @Override
                                    public void onLocationReady(int[] location) {
                                        int[] gifLocation = new int[2];
                                        gifView.getLocationOnScreen(gifLocation);
                                        int y2 = Integer.parseInt(frame.position[3]);// 底部
                                        float scale = (float) ((float) gifView.getHeight() / baseBitmap.getHeight());
                                        float containerHeight = gifView.getHeight() - y2 * scale;
                                        float containerPos = gifLocation[1] + gifView.getHeight() - containerHeight;
                                        if (location[1] < containerPos) {
                                            translationOffset = (float) (location[1] - containerPos -
                                                    DeviceUtils.dpToPx(20, getContext()));
                                            gifView.setTranslationY(gifView.getTranslationY() + translationOffset);
                                        }
                                    }
                                });
                    } else {
                        //完成输入
                        callback.onCommentSubmitted(d, editText, index);
                    }
                }
            }
        });
        d.setCancelable(true);
        d.show();

        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 500 ms after show so the dialog has been laid out before its input box is
                // measured; it is skipped if the dialog was already closed or the template is not
                // loaded, because the reposition math divides by baseBitmap's height.
                if (callback != null && baseBitmap != null && d.isShowing()) {
                    int[] location = new int[2];
                    d.findViewById(R.id.input_comment_container).getLocationOnScreen(location);
                    callback.onLocationReady(location);
                }
            }
        }, 500);
        // Dismissing reverses the preview shift and zeroes it, so the next dialog starts from the
        // unshifted position; the shift is kept in one field that both dialog paths share.
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (translationOffset != 0) {
                    gifView.setTranslationY(gifView.getTranslationY() - translationOffset);
                    translationOffset = 0;
                }
            }
        });
        return d;
    }

    /**
     * Current vertical shift of gifView in pixels: zero or negative, set by onLocationReady and
     * undone on dismiss.
     */
    float translationOffset = 0;

    /**
     * onCommentSubmitted gets the dialog's EditText and the text frame index to copy from;
     * onLocationReady gets the screen position of the dialog's input box.
     */
    public static interface CommentCallback {
        void onCommentSubmitted(Dialog dialog, EditText editText, int index);
        void onLocationReady(int[] location);
    }

    /**
     * Paints an opaque rounded rectangle over the whole bitmap, then draws the bitmap with SRC_IN
     * so only pixels inside that shape remain; corners are transparent.
     */
    public static Bitmap toRoundedBitmap(Bitmap bitmap, int pixels) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();

        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0,  w, h);
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, pixels, pixels, paint);

        // SRC_IN keeps source pixels only where the destination already has alpha, which is why
        // the shape has to be drawn before the bitmap.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    @Override
    public void onAttach(Context activity) {
        // The camera writes to photoPath at the root of external storage, and onActivityResult
        // reads the same path back; both paths are set here so they exist before any picture
        // request starts.
        File photo = new File(getContext().getCacheDir(), "cropImage.jpeg");
        cropUri = Uri.fromFile(photo);
        photoPath = Environment.getExternalStorageDirectory() + File.separator + "photo.jpeg";
        super.onAttach(activity);
    }

    /**
     * Request codes for the camera, gallery and crop results that onActivityResult dispatches on.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_ALBUM = 2;
    private static final int REQUEST_CROP = 203;
    private Uri cropUri;

    /**
     * When external storage is mounted the photo is written to photoPath; otherwise no output path
     * is given, yet onActivityResult still reads photoPath after a capture.
     */
    private void launchCamera() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (FileUtils.isExternalStorageMounted()) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(new File(photoPath)));
            }
            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ItemDetailFragment", "启用摄像头异常");
        }
    }

    /**
     * Requests any image type; the chosen URI comes back in the result intent's data.
     */
    private void pickFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, REQUEST_ALBUM);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera and gallery results both go on to the crop step using the stored frame size; only
        // the crop result produces a bitmap.
        switch (requestCode) {
            case REQUEST_ALBUM:
                Log.d("caoxiba", "data");
                if (data != null) {
                    startCrop(data.getData(), pendingPosX, pendingPosY);
                }
                break;
            case REQUEST_CAMERA:
                // For the camera, anything other than a cancel counts as a capture and the photo
                // is read from photoPath; for the gallery a null intent means nothing was picked.
                if (resultCode != Activity.RESULT_CANCELED) {
                    Log.d("caoxiba", "camera");
                    startCrop(Uri.fromFile(new File(photoPath)), pendingPosX, pendingPosY);
                }
                break;
            case REQUEST_CROP:
                if (data != null) {
                    CropImage.ActivityResult result = CropImage.getActivityResult(data);
                    if (resultCode == Activity.RESULT_OK) {
                        loadBitmapFromUri(result.getUri());
                    } else if (resultCode == 204) {
                        Toast.makeText(getContext(), "Cropping failed: " + result.getError(), Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    private void startCrop(Uri uri, int pendingPosX, int pendingPosY) {
        // The aspect ratio is fixed to the frame's width and height, so the crop matches the box
        // and drawImage's scaling does not distort it; output is PNG.
        CropImage.activity(uri)
                .setAspectRatio(pendingPosX, pendingPosY)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setFixAspectRatio(true)
                .setOutputCompressFormat(Bitmap.CompressFormat.PNG)
                .start(getContext(), this);
    }

    /**
     * The parameter shadows the field cropUri; the URI used is the one returned by the crop
     * result.
     */
    private void loadBitmapFromUri(Uri cropUri) {
        if(cropUri != null) {
            Bitmap bit = null;
            try {
                // If decoding fails, bit stays null and setFrameBitmap's exception handling
                // absorbs the failure.
                bit = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), cropUri);
            } catch(Exception e) {
                e.printStackTrace();
            }
            setFrameBitmap(bit);
        } else {
            Toast.makeText(getContext(), "无法剪切选择图片", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Stores the picture for the frame at selectedIndex, shows it on that frame's button and
     * re-renders. Shape 2 frames are rounded first. Any failure, including a null bitmap, is
     * caught and leaves the list as it was.
     */
    private void setFrameBitmap(Bitmap bit) {
        try {
            addButtons.get(selectedIndex).setImageBitmap(bit);

            // The corner radius is the shorter side of the picture; the crop keeps the frame's
            // aspect ratio, so a square frame gives a square picture.
            if (imageFrames.get(selectedIndex).shape == 2) {
                //circleBitmap Circle裁剪
                bit = toRoundedBitmap(bit, bit.getHeight() > bit.getWidth() ? bit.getWidth() : bit.getHeight());
            }
            // 每个图片框对应列表中的同一位置
            while (bitmaps.size() <= selectedIndex) {
                bitmaps.add(null);
            }
            // Padding with nulls lets a later frame be filled first: choosing frame 2 with an
            // empty list adds three nulls and then sets index 2, and renderFrames skips the null
            // slots.
            bitmaps.set(selectedIndex, bit);

            // Re-rendering from baseBitmap draws all text and every chosen picture again, so
            // earlier frames stay on the preview.
            renderFrames();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

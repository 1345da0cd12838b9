/*
 * An editor layout that centers a GIF view and a same-sized overlay layout for text items, then
 * exports the result as a GIF through MyGifMaker. setContent must run before addText, because it
 * creates the overlay and fixes the canvas size. addText stores each item in a map keyed by a
 * counter that starts at 1. exportGif takes the background image and the most recently added text,
 * places both relative to the union of their bounds, scales them down on some screen densities and
 * hands them to the encoder.
 */
package layout.maker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.data.MyEmojiTemplateSearchItem;
import com.sellelix.snapemoji.data.MySize;
import com.sellelix.snapemoji.gifmaker.AnimatedImageResource;
import com.sellelix.snapemoji.gifmaker.BitmapResource;
import com.sellelix.snapemoji.gifmaker.MyGifMaker;
import com.sellelix.snapemoji.utils.BitmapUtils;
import com.sellelix.snapemoji.utils.DeviceUtils;

import java.io.File;
import java.util.LinkedHashMap;

import pl.droidsonroids.gif.GifImageView;

public class OnekeyEditorView extends RelativeLayout {

    Context context;
    TextStyle selectedItem;
    /**
     * Incremented before use, so keys run 1, 2, 3 and so on. getContentBounds and exportGif read
     * items.get(items.size()), which is the newest item only while the keys stay contiguous.
     */
    private int itemCounter;
    /**
     * Insertion-ordered and exposed through getTextBank, so callers share this same map.
     */
    private LinkedHashMap<Integer, TextStyle> items = new LinkedHashMap<>();
    /**
     * When nonzero, addText uses it in place of the colorIndex argument as the text color.
     */
    int fontSize=0;
    public MySize canvasSize;
    public RelativeLayout layerLayout;
    public GifImageView gifView;
    Typeface typeface;
    /**
     * Copied into a new item's gravity unless it equals RelativeLayout.BELOW.
     */
    int layoutMode;
    OnekeyEditorView editor;
    public MyEmojiTemplateSearchItem emoji;
    public String tag;
    public String drawableName;
    public int outputWidth;
    public int outputHeight;
    boolean hasSelection=false;
    MyEmojiTemplateSearchItem currentItem;

    public boolean hasSelection() {
        return hasSelection;
    }

    public void setHasSelected(boolean selected) {
        hasSelection=selected;
    }

    public LinkedHashMap<Integer, TextStyle> getTextBank() {
        return items;
    }

    final String logTag = "OnekeyEditorView";

    public OnekeyEditorView(Context context) {
        super(context);
        setup(context);
    }

    public OnekeyEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public OnekeyEditorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }


    public void setup(Context context) {
        this.context = context;
        setClipChildren(true);
    }


    /**
     * A null drawable only clears the existing GIF view. Otherwise every child view is removed and
     * the GIF view and a new overlay layout are added again. The context must be an Activity,
     * because the display metrics are read through its window manager.
     */
    public void setContent(Drawable gifDrawable,String drawableName,String tag) {
        if (gifDrawable == null) {
            if (gifView != null) gifView.setImageDrawable(null);
        } else {
            removeAllViews();
            MySize mySize = new MySize();
            this.drawableName=drawableName;
            mySize.height=   gifDrawable.getIntrinsicHeight();
            mySize.width= gifDrawable.getIntrinsicWidth();

            setBackgroundColor(Color.TRANSPARENT);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            if (gifView==null) gifView = new GifImageView(getContext());
            // Computed only on the first call, from the drawable's intrinsic size bounded by half
            // the screen width in both directions; later content reuses the same size.
            if (canvasSize == null) {
                canvasSize = BitmapUtils.scaleSize(mySize, displayMetrics.widthPixels / 2, displayMetrics.widthPixels / 2);
            }
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(canvasSize.width, canvasSize.height);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            gifView.setId(R.id.mGifViewid);
            gifView.setLayoutParams(lp);
            gifView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            addView(gifView);
            gifView.setImageDrawable(gifDrawable);

            this.tag=tag;
            // Created fresh on each call with the same size and centering as the GIF view. It is
            // added after the GIF view, so the text drawn in it sits on top.
            layerLayout = new RelativeLayout(getContext());
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(canvasSize.width, canvasSize.height);
            rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
            layerLayout.setClipChildren(true);
            layerLayout.setId(R.id.mLayerid);
            layerLayout.setLayoutParams(rlp);
            gifView.setBackgroundColor(Color.TRANSPARENT);
            addView(layerLayout);
            editor = this;
        }
    }

    /**
     * Each text view is built inside the current overlay and sized from canvasSize, so setContent
     * must have run first.
     */
    TextItemView createItemView(TextStyle textStyle, MyEmojiTemplateSearchItem searchItem) {
        TextItemView newItemView = new TextItemView(getContext());
        newItemView.createView(getContext(), layerLayout, textStyle, this, canvasSize.width, canvasSize.height, searchItem);
        layerLayout.setClickable(false);
        layerLayout.setId(R.id.mLayerid);
        return newItemView;
    }

    public void addText(String text, int colorIndex, Typeface typeface, MyEmojiTemplateSearchItem searchItem) {
        // A typeface stored on the editor overrides the argument.
        if(this.typeface!=null)
        typeface=this.typeface;
        if (fontSize != 0) colorIndex = fontSize;
        currentItem=searchItem;
        TextStyle textStyle = new TextStyle(getContext(), layerLayout);
        // The counter value is stored in textSizeUnit and used as the map key below.
        textStyle.textSizeUnit = ++itemCounter;
        textStyle.text = text;
        textStyle.textColor = colorIndex;
        textStyle.typeface = typeface;
        if (layoutMode != RelativeLayout.BELOW) {
            textStyle.gravity = layoutMode;
        }
        TextItemView itemView = createItemView(textStyle, searchItem);
        textStyle.effect = itemView;
        // Only one item is active at a time: the previously selected one is deactivated before the
        // new one takes the selection.
        if (selectedItem != null && selectedItem.effect != null) {
            selectedItem.effect.setActive(false);
        }
        selectedItem = textStyle;
        textStyle.effect.setActive(true);
        items.put(itemCounter, textStyle);
    }


    public pl.droidsonroids.gif.GifDecoder getMyDrawable() {
        return gifView != null ? gifView.getMyDrawable() : null;
    }

    /**
     * Starts from the GIF view's drawing rectangle, or an empty one. It then takes the newest text
     * view's hit rectangle, maps it through its container's transform, offsets it into the
     * container parent's coordinates and unions it in. Needs at least one text item, since
     * items.get(items.size()) is dereferenced.
     */
    RectF getContentBounds(Context context) {
        Rect rect = new Rect();
        RectF contentBounds;
        if (gifView != null) {
            gifView.getDrawingRect(rect);
            contentBounds = new RectF(rect);
        } else {
            contentBounds = new RectF();
        }
        TextStyle textStyles = items.get(items.size());
        Rect textBound = new Rect();
        textStyles.effect.textView.getHitRect(textBound);
        RectF textBoundF = new RectF(textBound);
        Matrix localMatrix = textStyles.effect.container.getMatrix();
        // Applies the container's scale, rotation and translation so the bounds cover the text as
        // it appears on screen.
        localMatrix.mapRect(textBoundF);
        textBound.top = (int) textBoundF.top;
        textBound.left = (int) textBoundF.left;
        textBound.right = (int) textBoundF.right;
        textBound.bottom = (int) textBoundF.bottom;

        ViewGroup nowtext = (ViewGroup) textStyles.effect.container.getParent();
        nowtext.offsetDescendantRectToMyCoords(textStyles.effect.container, textBound);

        RectF viewBoundF = new RectF(textBound);

        // The result is the smallest rectangle holding both the image and the text; export
        // positions are measured from its top-left corner.
        contentBounds.union(viewBoundF);
        return contentBounds;
    }


    /**
     * Any exception during setup is caught, and the listener then gets onFinished(false, null,
     * null, null).
     */
    public void exportGif(final Context context, final MyGifMaker.GifListener gifListener) {
        try {

            File file = new File(Environment.getExternalStorageDirectory(),
                    getResources().getString(R.string.savelocation));
            if (!file.exists()) {
                file.mkdir();
            }
            String savePath = Environment.getExternalStorageDirectory() + File.separator;

            pl.droidsonroids.gif.GifDecoder gifDrawable = this.getMyDrawable();
            RectF textArea = this.getContentBounds(context);

            MyGifMaker gifMaker = new MyGifMaker();
            Matrix gifTransform = new Matrix();
            // The integer screen density picks the output scale: above 2 and even gives s = 0.5,
            // anything else gives s = 1. Density 4 gives 0.5, density 3 gives 1, and density 2.75
            // truncates to 2 and gives 1.
            int i = (int) DeviceUtils.getScreenDensity(context);
            int j = 1;
            if (i > 2) {
                if (i % 2 == 0) {
                    j = 2;
                }
            }
            float s = 1f / j;
            gifTransform.postScale(s, s);

            RectF rect;
            Rect bitMapRect;
            int sourceDelay;
            // More than one frame counts as animated, and the decoder itself becomes the
            // background resource; a single-frame image goes through the bitmap branch.
            if (gifDrawable != null && gifDrawable.getNumberOfFrames() > 1) {
        /* an animated drawable becomes the background resource */
                sourceDelay = gifDrawable.getBackgroundColor();
                bitMapRect = new Rect();
                gifView.getDrawingRect(bitMapRect);
                rect = new RectF(bitMapRect);
                Matrix newTransFrom = new Matrix();
                newTransFrom.postConcat(gifTransform);
         /* set the absolute position of animated image on the canvas */
                rect.left = rect.left - textArea.left;
                // Shifts the image rectangle so it is measured from the content bounds' top-left
                // corner instead of the view's.
                rect.top = rect.top - textArea.top;
                rect.right = rect.right - textArea.left;
                rect.bottom = rect.bottom - textArea.top;

                AnimatedImageResource animatedImageResource = new AnimatedImageResource(
                        gifDrawable,
                        0, true, newTransFrom, rect, "background");
                gifMaker.addResource(animatedImageResource);

            } else {
        /* if drawable is not gif, then make a bitmap, which is also a resource used in a GifMaker */
                Bitmap backgroundBitmap = BitmapUtils.drawableToBitmap(gifView.getDrawable());
                // In this branch sourceDelay is this fixed value rather than one read from a
                // decoder, and it is passed to configure in the same slot.
                sourceDelay = 16777215;
                if (backgroundBitmap != null) {
                    bitMapRect = new Rect();
                    gifView.getDrawingRect(bitMapRect);
                    rect = new RectF(bitMapRect);
                    Matrix newTransFrom = new Matrix();
                    newTransFrom.postConcat(gifTransform);
          /* set the absolute position of bitmap on the canvas */
                    rect.left = rect.left - textArea.left;
                    rect.top = rect.top - textArea.top;
                    rect.right = rect.right - textArea.left;
                    rect.bottom = rect.bottom - textArea.top;
                    BitmapResource backgroundResource = new BitmapResource(backgroundBitmap, 0, newTransFrom,
                            rect, getContext());
                    gifMaker.addResource(backgroundResource);
                }
            }

            // Like getContentBounds, this exports only the text item stored under the key equal to
            // the map size.
            TextStyle textStyle = items.get(items.size());
            Rect viewBound = new Rect();
            textStyle.effect.textView.getDrawingRect(viewBound);
            ViewGroup viewText = (ViewGroup) textStyle.effect.container.getParent();
            // Moves the text view's drawing rectangle into the coordinates of the container's
            // parent.
            viewText.offsetDescendantRectToMyCoords(textStyle.effect.textView, viewBound);
            Matrix viewTransformMatrix = new Matrix();

            BitmapResource textViewResource;
            Bitmap viewBitmap = BitmapUtils.viewToBitmap(textStyle.effect.textView);
            if (viewBitmap != null) {
                viewBound.left = (int) (viewBound.left - textArea.left);
                viewBound.top = (int) (viewBound.top - textArea.top);
                viewBound.right = (int) (viewBound.right - textArea.left);
                viewBound.bottom = (int) (viewBound.bottom - textArea.top);
                int w = viewBound.width();
                int h = viewBound.height();
                // Scale, rotate and translate are applied around the origin first, and the result
                // is then moved to the text's center and scaled by s. With w 100, h 40 and the
                // shifted bound at left 20, top 30, the move is (70, 50).
                viewTransformMatrix.postScale(textStyle.effect.container.getScaleX(), textStyle.effect.container.getScaleY());
                viewTransformMatrix.postRotate(textStyle.effect.container.getRotation());
                viewTransformMatrix.postTranslate(textStyle.effect.container.getTranslationX(), textStyle.effect.container.getTranslationY());
                viewTransformMatrix.postTranslate(w / 2 + viewBound.left, h / 2 + viewBound.top);
                viewTransformMatrix.postScale(s, s);
                // The bound is re-expressed as centered on the origin, here (-50, -20, 50, 20), so
                // the matrix scales and rotates the text about its own center.
                viewBound.left = -w / 2;
                viewBound.top = -h / 2;
                viewBound.right = w / 2;
                viewBound.bottom = h / 2;

                textViewResource = new BitmapResource(viewBitmap, 3,
                        viewTransformMatrix, viewBound, getContext());
                gifMaker.addResource(textViewResource);
            }

        /* 尺寸 */
            MySize textAreaSize = new MySize();
            // Scaling the content bounds by the same factor makes the output frame match the
            // scaled layers; 400 × 300 at s = 0.5 becomes 200 × 150.
            gifTransform.mapRect(textArea);

            textAreaSize.width = (int) textArea.width();
            textAreaSize.height = (int) textArea.height();


            gifMaker.configure(textAreaSize, sourceDelay, 0.5555556f);
            // Only onFinished is forwarded to the caller's listener; start and progress events are
            // dropped.
            gifMaker.startEncoding(1.0f, new MyGifMaker.GifListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onFinished(boolean bResult, String path, MyGifMaker.eGeneratePictureType type,MySize mSize) {
                  if(gifListener!=null){
                      gifListener.onFinished(bResult,path,type,mSize);
                  }

                }

                @Override
                public void onProgress(float num) {
                }
            }, context);

        }
        catch (Exception e) {
            // The same failure callback is used for any exception, so callers see a false result
            // with null path, type and size.
            e.printStackTrace();
                if(gifListener!=null){
            gifListener.onFinished(false,null,null,null);
                }
        }

    }
}

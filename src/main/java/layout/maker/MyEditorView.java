/*
 * Hosts a photo or GIF background with movable text and sticker items layered over it, and renders
 * the whole composition through MyGifMaker. setDrawable must run first: it sizes the canvas,
 * creates the background view, and creates the transparent layer that holds every item and takes
 * all touches. Text items live in texts under ids starting at 1, and stickers live in stickers
 * under ids starting at 0, both in insertion order. On a touch, the layer hit-tests items and
 * routes the gesture to the one that was hit. saveGif unions the bounds of every item into one
 * content rectangle, shifts each resource relative to it, and encodes them.
 */
package layout.maker;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.data.MySize;
import com.sellelix.snapemoji.gifmaker.AnimatedImageResource;
import com.sellelix.snapemoji.gifmaker.BitmapResource;
import com.sellelix.snapemoji.gifmaker.MyGifMaker;
import com.sellelix.snapemoji.utils.BitmapUtils;
import com.sellelix.snapemoji.utils.DeviceUtils;
import com.sellelix.snapemoji.utils.ui.AutoResizeTextView;
import com.sellelix.snapemoji.utils.ui.LayoutApplier;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import pl.droidsonroids.gif.GifImageView;

public class MyEditorView extends RelativeLayout {
    GifImageView gifView;
    Typeface textFont;
    int textAlign;
    /**
     * Insertion order matters: lastEntry treats the last entry as the most recently added text,
     * and saveGif hands items to the encoder in this order.
     */
    public LinkedHashMap<Integer, TextItem> texts = new LinkedHashMap();

    public LinkedHashMap<Integer, StickerViewItem> stickers = new LinkedHashMap();
    /**
     * The selected text. The formatting setters act on it, or on the newest text when it is null.
     */
    TextItem currentTextItem;
    int textColor = 0;
    /**
     * Becomes true when a text widget removes itself through its remove listener, and false after
     * addText. Nothing in this class reads it.
     */
    boolean couldLoad = false;
     /**
      * Replaced by a new instance on each setDrawable call. Every method that touches items needs
      * it non-null.
      */
     MyLayerView layerView;
    private LayoutInflater inflater;
    /**
     * Bounds in dp passed to BitmapUtils.scaleSize. The result is converted to pixels only
     * afterwards.
     */
    public int maxWidth = 300;
    public int maxHeight = 500;

    MySize canvasSize;
    final String tag = "MyEditorView";
    private int textIdCounter;
    private int stickerIdCounter;
    float lastTouchX;
    float lastTouchY;
    /**
     * Ratio of canvas width in dp to source width in pixels, computed in setDrawable and passed to
     * startEncoding. For example, a 600-wide source fitted to a 300-wide canvas gives 0.5.
     */
    float scale = 1.0f;
    /**
     * As an ARGB int this value has zero alpha, and clearDrawable restores it. setBgColor stores
     * the value later given to gifMaker.configure.
     */
    int bgColor = 0xffffff;

    public TextItem getmCurrentTextItem() {
        return currentTextItem;
    }

    public void setmCurrentTextItem(TextItem currentTextItem) {
        this.currentTextItem = currentTextItem;
    }

    public void setCouldLoad(boolean couldLoad) {
        this.couldLoad = couldLoad;
    }

    public LinkedHashMap<Integer, TextItem> getTextBank() {
        return texts;
    }

    /**
     * Returns null until setDrawable has created the background view.
     */
    public pl.droidsonroids.gif.GifDecoder getMyDrawable(){
        if (gifView !=null){
            return gifView.getMyDrawable();
        }
        else {
            return null;
        }
    }
    public MyEditorView(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
        initView(context);
    }

    public MyEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);
        initView(context);
    }



    public MyEditorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflater = LayoutInflater.from(context);
        initView(context);
    }

    /**
     * Every constructor calls this, so children are clipped to this view's bounds in each case.
     */
    public void initView(Context context) {
        setClipChildren(true);
    }

    /**
     * Call this before any other method that uses canvasSize, gifView or layerView. Each call
     * creates and adds a fresh layer. The background view is reused, but it is added only when
     * addToParent is 1, so a second call with 1 would add the same view again.
     */
    public void setDrawable(Drawable drawable, int addToParent) {
        MySize sourceSize = new MySize();
        sourceSize.height = drawable.getIntrinsicHeight();
        sourceSize.width = drawable.getIntrinsicWidth();
        setBackgroundColor(Color.TRANSPARENT);
        canvasSize = BitmapUtils.scaleSize(sourceSize, maxWidth, maxHeight);
        // Computed before the dp-to-px conversion, so scale compares dp canvas width with
        // intrinsic pixel width.
        scale = (float) canvasSize.width / (float) sourceSize.width;
        canvasSize.width = DeviceUtils.dpToPx(canvasSize.width, getContext());
        canvasSize.height = DeviceUtils.dpToPx(canvasSize.height, getContext());

        if (gifView == null)
            gifView = new GifImageView(getContext());
        LayoutParams bgParams = new LayoutParams(canvasSize.width, canvasSize.height);
        bgParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        gifView.setId(R.id.mGifViewid);
        gifView.setLayoutParams(bgParams);

        gifView.setImageDrawable(drawable);

        if (addToParent == 1)
            this.addView(gifView);

        // The layer fills the whole view and is added after the background, so it sits above it
        // and receives touches first.
        layerView = new MyLayerView(getContext());
        LayoutParams layParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layerView.setBackgroundColor(Color.TRANSPARENT);
        layerView.setClipChildren(true);
         layerView.setId(R.id.mLayerid);
         layerView.setLayoutParams(layParams);
         layerView.setClickable(true);
        layerView.setOnTouchListener(new OnTouchListener() {
            // Holds the item that owns the current gesture, from DOWN until UP or CANCEL. Each
            // setDrawable call creates a separate listener, and each listener has its own copy.
            TouchCallback touchCallback;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int index = event.getAction();
                float x = event.getRawX();
                float y = event.getRawY();
                switch (index & MotionEvent.ACTION_MASK) {

                    case MotionEvent.ACTION_DOWN:
                        Log.d(tag, "onTouch: mParentView");
                        // Raw screen coordinates are remembered here for the MOVE step.
                        // Hit-testing below uses view-local coordinates instead.
                        lastTouchX = x;
                        lastTouchY = y;
                        // A gesture that ended without UP or CANCEL leaves a callback behind. That
                        // callback is notified through isLocked and dropped before the new hit
                        // test.
                        if (touchCallback != null) {
                            touchCallback.isLocked();
                            touchCallback = null;
                        }
                       {
                            x=event.getX();
                            y=event.getY();
                            for (int i = 0; i <= layerView.getChildCount(); i++) {
                                layerView.getChildAt(i);
                            }

                            // Text items are hit-tested first; stickers only when no text item was hit
                            for (MyEditorView.TextItem descriptionView : texts.values()) {
                                if (descriptionView.view != null && descriptionView.view.hitTest((int) x, (int) y)) {
                                    touchCallback = descriptionView.view;
                                    touchCallback.onItemDown(v, event);

                                }
                            }
                            if (touchCallback==null) {
                                for (StickerViewItem m : stickers.values()) {
                                    if (m.hitTest((int) x, (int) y)) {
                                        touchCallback = m;
                                        touchCallback.onItemDown(v, event);

                                    }
                                }

                            }
                            // Consuming DOWN keeps the rest of the gesture coming to this
                            // listener.
                            return (true);
                        }
                    case MotionEvent.ACTION_MOVE:
                        float dx = x - lastTouchX;
                        float dy = y - lastTouchY;

                        // Each item computes its own movement from the event. The dx and dy
                        // computed above are not passed on.
                        if (touchCallback != null) {
                            touchCallback.onItemMove(v, event);
                        }

                        lastTouchX = x;
                        lastTouchY = y;

                        return (true);

                    case MotionEvent.ACTION_UP:
                        if (touchCallback != null) {
                            // The item's own result decides whether UP counts as handled. The
                            // callback is cleared so the next gesture starts clean.
                            boolean handled = touchCallback.onItemUp(v, event);

                            touchCallback = null;
                            return handled;

                        } else {
                            // An UP with no item under the gesture counts as a tap on empty
                            // canvas. It clears every selection and broadcasts
                            // CUSTOM_FINISHADDTEXT, then returns false.
                            currentTextItem = null;
                            if (layout.maker.TextItem.activeItem != null) {
                                layout.maker.TextItem activeTextView = layout.maker.TextItem.activeItem.get();
                                if (activeTextView != null)
                                    activeTextView.setSelected(false);
                            }
                            if (StickerViewItem.activeItem != null) {
                                StickerViewItem activeStickerItem = StickerViewItem.activeItem.get();
                                if (activeStickerItem != null)
                                    activeStickerItem.setSelected(false, false);
                            }

                            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("CUSTOM_FINISHADDTEXT"));
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        if (touchCallback != null) {
                            // On cancel the item is queried through isLocked, not onItemUp, and
                            // that answer is returned.
                            boolean handled = touchCallback.isLocked();

                            touchCallback = null;
                            return handled;
                        }
                        break;
                }
                return (false);
            }
        });
         addView(layerView);
    }


    /**
     * Needs setDrawable first, because it reads canvasSize and gifView. The layout params are
     * reset to the full canvas size, which restores the size after clearDrawable shrank the view
     * to 0x0.
     */
    public void setBgColor(int color) {
        LayoutParams bgParams = new LayoutParams(canvasSize.width, canvasSize.height);
         bgParams.addRule(RelativeLayout.CENTER_IN_PARENT);
         gifView.setLayoutParams(bgParams);
         gifView.setBackgroundColor(color);
        bgColor = color;
    }

    /**
     * The background view is kept but collapsed to zero size. getContentBounds then ignores it,
     * because its drawable is null.
     */
    public void clearDrawable() {
        LayoutParams bgParams = new LayoutParams(0, 0);
        gifView.setLayoutParams(bgParams);
        gifView.setImageDrawable(null);
        bgColor = 0xffffff;
    }

    /**
     * Walks the whole map in O(n) and returns the final entry, or null for an empty map. Every
     * caller here checks texts.size() > 0 first.
     */
    public <K, V> Map.Entry<K, V> lastEntry(LinkedHashMap<K, V> map) {
        Map.Entry<K, V> lastEntry = null;
        for (Map.Entry<K, V> entry : map.entrySet())
            lastEntry = entry;
        return lastEntry;

    }

    /**
     * With a selected item, the color is also remembered in textColor. The fallback to the newest
     * text does not update it.
     */
    public void setCurrentTextColor(int color) {
        if (currentTextItem != null) {
            currentTextItem.color = color;
            currentTextItem.view.applyTextColor(currentTextItem);
            textColor = color;
        } else if (texts.size() > 0) {
            TextItem lastItem = lastEntry(texts).getValue();
            lastItem.color = color;
            lastItem.view.applyTextColor(lastItem);
        }
    }

    /**
     * The fallback sets the text view's background color directly instead of going through
     * applyBackground.
     */
    public void setCurrentTextBgColor(int color) {
        if (currentTextItem != null) {
            currentTextItem.bgColor = color;
            currentTextItem.view.applyBackground(currentTextItem);
        } else if (texts.size() > 0) {
            TextItem lastItem = lastEntry(texts).getValue();
            lastItem.bgColor = color;
            lastItem.view.textView.setBackgroundColor(color);
        }
    }

    /**
     * Has no effect when nothing is selected. Unlike the other setters, it has no fallback to the
     * newest text.
     */
    public void setCurrentText(String text) {
        if (currentTextItem != null) {
            currentTextItem.text = text;
            currentTextItem.view.applyText(currentTextItem);
        }

    }

    public void setCurrentTextFont(Typeface typeface) {
        if (currentTextItem != null) {
            currentTextItem.font = typeface;
            currentTextItem.view.applyTypeface(currentTextItem);
            textFont = typeface;
        } else if (texts.size() > 0) {
            TextItem lastItem = lastEntry(texts).getValue();
            lastItem.font = typeface;
            lastItem.view.applyTypeface(lastItem);
        }
    }

    /**
     * Only a change made on a selected item is stored in textAlign, which addText applies to later
     * texts.
     */
    public void setCurrentTextAlign(int align) {
        if (currentTextItem != null) {
            currentTextItem.align = align;
            currentTextItem.view.applyGravity(currentTextItem);
            textAlign = align;
        }
        else if (texts.size() > 0) {
            TextItem lastItem = lastEntry(texts).getValue();
            lastItem.align = align;
            lastItem.view.applyGravity(lastItem);
        }

    }

    /**
     * Data for one text item, with its appearance, its id in texts, and the widget that displays
     * it.
     */
    public class TextItem {
        public int id;
        public String text;
        public int color = Color.BLACK;
        private float textSize = 12;
        public int bgColor = Color.TRANSPARENT;
        public int align = Gravity.LEFT;
        public Typeface font = Typeface.DEFAULT;
        public TextItem() {
            // Overrides the 12 initializer with 30dp converted to pixels on the current display.
            textSize = DeviceUtils.dpToPx(30.0f, getContext());
        }

        public float getTextSize() {
            return textSize;
        }

        public layout.maker.TextItem view;
    }

    /**
     * Builds the widget inside layerView and bounds it by the canvas pixel size, so setDrawable
     * must run first. Its remove listener takes the container off the layer. It does not touch the
     * texts map; that is removeText's job.
     */
    layout.maker.TextItem createTextControl(TextItem textItem) {
        layout.maker.TextItem view = new layout.maker.TextItem(getContext());

        view.createView(getContext(), layerView, textItem, MyEditorView.this,canvasSize.width,canvasSize.height);
        view.setRemoveListener(new LayoutApplier() {
            @Override
            public void applyLayout(RelativeLayout layout) {

                layerView.removeView(layout);
                couldLoad=true;
            }
        });

            layerView.setClickable(true);
                       layerView. setId(R.id.mLayerid);
                       // This replaces any click listener set earlier, including the one
                       // addSticker installs, so the most recent add decides the layer's click
                       // behavior.
                       layerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearSelection();
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("CUSTOM_FINISHADDTEXT"));
                }
            });


        layout.maker.TextItem parentTextControl = view;
        return parentTextControl;
    }

    /**
     * Clears text selection through the shared activeItem reference. It then walks the layer's
     * children, and each child must be a RelativeLayout or the cast throws. Only GifEmojiView
     * grandchildren have their background reset.
     */
    public void clearSelection() {
        currentTextItem = null;
        if (layout.maker.TextItem.activeItem != null) {
            layout.maker.TextItem activeTextView = layout.maker.TextItem.activeItem.get();
            if (activeTextView != null)
                activeTextView.setSelected(false);
        }
        for (int i = 0; i < layerView.getChildCount(); i++) {
            RelativeLayout child = (RelativeLayout) layerView.getChildAt(i);
            for (
                    int n = 0; n < child.getChildCount(); n++) {
                View view = child.getChildAt(n);
                if (view != null) {
                    if (view instanceof GifEmojiView) {
                        view.setBackgroundColor(0);
                    } else if (view instanceof ImageView) {
                         }
                }

            }
        }
    }

    public boolean hasCurrentText() {
        return currentTextItem != null;
    }

    /**
     * Ids come from a pre-increment, so the first text gets 1, and they are never reused after
     * removal. The new item becomes the selection, and the previous selection is deselected first.
     */
    public void addText(String text, int textColor, int textBgColor, Typeface typeface) {
        TextItem item = new TextItem();
        item.id = ++textIdCounter;
        item.text = text;
        item.color = textColor;
        item.bgColor = textBgColor;
        item.font = typeface;
        // The item's default is already LEFT, so any remembered textAlign ends up on the item
        // either way.
        if (textAlign != Gravity.LEFT)
        item.align = textAlign;
        item.view = createTextControl(item);

        if (currentTextItem != null && currentTextItem.view != null)

        {

            currentTextItem.view.setSelected(false);
          }

        currentTextItem = item;
        currentTextItem.view.setSelected(true);

        // The item is stored under textIdCounter, which equals the id just assigned.
        texts.put(textIdCounter, item);
        couldLoad = false;

    }
    /**
     * Clears the selection whichever id is removed. The widget is not removed here; that happens
     * through its remove listener.
     */
    public void removeText(int i) {
        currentTextItem=null;
        texts.remove(i);
      }
    public void removeSticker(int i) {
        stickers.remove(i);
     }

    /**
     * Returns the smallest rectangle covering the background and every item, in the parent
     * coordinates used by the hit rects. It starts from an empty RectF when there is no background
     * drawable. An empty RectF is replaced by the first rectangle passed to union, not extended.
     * For example, a background of (10,20,310,520) joined with a text at (0,100,200,150) gives
     * (0,20,310,520).
     */
    RectF getContentBounds(Context context) {
        Rect sourceBounds = new Rect();
        RectF gifBounds = new RectF();
        if (gifView != null && gifView.getDrawable() != null) {
            gifView.getHitRect(sourceBounds);
            gifBounds = new RectF(sourceBounds);
        }

        for (Integer i : texts.keySet()) {
            TextItem textItem = texts.get(i);

            Rect itemRect = new Rect();
            textItem.view. textView.getHitRect(itemRect);
            RectF transformableContainerRect = new RectF(itemRect);

            // mapRect applies the container's scale, rotation and translation and stores the
            // axis-aligned bounding box of the result, so a rotated item counts at its full
            // rotated extent.
            textItem.view.container.getMatrix().mapRect(transformableContainerRect);
            Rect controlRect = new Rect();
            controlRect.top = (int) transformableContainerRect.top;
            controlRect.left = (int) transformableContainerRect.left;
            controlRect.right = (int) transformableContainerRect.right;
            // The float edges are truncated to int, so fractional parts are dropped before the
            // offset.
            controlRect.bottom = (int) transformableContainerRect.bottom;

            ViewGroup parent = (ViewGroup) textItem.view.container.getParent();
            // Moves the rectangle by the container's position inside its parent. This offset does
            // not include the transform already applied by mapRect.
            parent.offsetDescendantRectToMyCoords(textItem.view.container, controlRect);

            gifBounds.union(new RectF(controlRect));
        }
        for (Integer i : stickers.keySet()) {
            StickerViewItem stickerViewItem = stickers.get(i);

            Rect itemRect = new Rect();
            stickerViewItem.imageView.getHitRect(itemRect);
            RectF transformableContainerRect = new RectF(itemRect);

            stickerViewItem.container.getMatrix().mapRect(transformableContainerRect);
            Rect controlRect = new Rect();
            controlRect.top = (int) transformableContainerRect.top;
            controlRect.left = (int) transformableContainerRect.left;
            controlRect.right = (int) transformableContainerRect.right;
            controlRect.bottom = (int) transformableContainerRect.bottom;

            ViewGroup parent = (ViewGroup) stickerViewItem.container.getParent();
            parent.offsetDescendantRectToMyCoords(stickerViewItem.container, controlRect);

            gifBounds.union(new RectF(controlRect));
        }

        return gifBounds;
    }

    /**
     * Adds the background, then the texts, then the stickers to the encoder, each positioned
     * relative to getContentBounds. Any exception is printed and reported to the listener as an
     * unsuccessful finish.
     */
    public void saveGif(final Context context, final MyGifMaker.GifListener listener) {

     try {

        // Only the last path segment is created. mkdir does not create missing parent folders.
        File appDirectory = new File(Environment.getExternalStorageDirectory(), getResources().getString(R.string.savelocation));
        if(!appDirectory.exists()){
            appDirectory.mkdir();
        }
        String storagePath = Environment.getExternalStorageDirectory() + File.separator ;
        pl.droidsonroids.gif.GifDecoder gifDrawable = getMyDrawable();
        RectF rect = getContentBounds(context);
        MyGifMaker gifMaker = new MyGifMaker();

        float dpi = DeviceUtils.getScreenDensity(context);
        Rect cropRect = new Rect();

        // All resource positions are made relative to the combined content bounds
        if (gifDrawable != null&&gifDrawable.getNumberOfFrames()>1) {
            gifView.getHitRect(cropRect);
            RectF gifBounds = new RectF(cropRect);

            Matrix m = new Matrix();
            // Subtracting the content origin puts the background at its place in the output image.
            // For example, a hit rect left of 50 with a content left of 10 becomes 40. The
            // background uses an identity matrix.
            gifBounds.left = gifBounds.left - rect.left;
            gifBounds.top = gifBounds.top - rect.top;
            gifBounds.right = gifBounds.right - rect.left;
            gifBounds.bottom = gifBounds.bottom - rect.top;

            gifMaker.addResource(new AnimatedImageResource(gifDrawable, 0, true, m, gifBounds, "background"));

        } else if (gifView.getDrawable() != null) {
            Bitmap bitmap = BitmapUtils.drawableToBitmap(gifView.getDrawable());
            if (bitmap != null) {
                gifView.getHitRect(cropRect);
                RectF gifBounds = new RectF(cropRect);

                Matrix m = new Matrix();
                gifBounds.left = gifBounds.left - rect.left;
                gifBounds.top = gifBounds.top - rect.top;

                gifBounds.right = gifBounds.right - rect.left;
                gifBounds.bottom = gifBounds.bottom - rect.top;
                gifMaker.addResource(new BitmapResource(bitmap,0, m, gifBounds, getContext()));
            }
        }
        for (Integer i : texts.keySet()) {
            TextItem textItem = texts.get(i);

             Rect itemRect = new Rect();
            textItem.view.textView.getDrawingRect(itemRect);
            ViewGroup parent = (ViewGroup) textItem.view.container.getParent();

            // The drawing rect starts at (0,0,width,height). The offset moves it to the text
            // view's position inside the layer from its layout position, without the container's
            // scale, rotation or translation, which the matrix adds next.
            parent.offsetDescendantRectToMyCoords(textItem.view.textView, itemRect);
            Matrix m = new Matrix();
            Bitmap bitmap = BitmapUtils.viewToBitmap(textItem.view.textView);
            if (bitmap != null) {
                itemRect.left = (int) (itemRect.left - rect.left);
                itemRect.top = (int) (itemRect.top - rect.top);
                itemRect.right = (int) (itemRect.right - rect.left);
                itemRect.bottom = (int) (itemRect.bottom - rect.top);
                int sd = itemRect.width();
                int sdb = itemRect.height();
                // Scale and rotation act about the origin. Then the container's translation is
                // added, and finally the item's center, so the transform pivots around the item's
                // center.
                m.postScale(textItem.view.container.getScaleX(), textItem.view.container.getScaleY());
                m.postRotate(textItem.view.container.getRotation());
                m.postTranslate(textItem.view.container.getTranslationX(), textItem.view.container.getTranslationY());
                m.postTranslate(itemRect.left + sd / 2, itemRect.top + sdb / 2);

                // The rectangle is recentered on the origin to match the matrix. For example, a
                // shifted rect of (40,60,240,110) has a width of 200 and a height of 50, so the
                // center translation is (140,85) and the rect becomes (-100,-25,100,25). Odd sizes
                // lose a pixel to integer division.
                itemRect.left = -(sd / 2);
                itemRect.top = -sdb/2;
                itemRect.right = +sd / 2;
                itemRect.bottom = +sdb/2;
                gifMaker.addResource(new BitmapResource(bitmap, 3, m, itemRect, getContext()));
            }

        }
        for (Integer i : stickers.keySet()) {
            StickerViewItem stickerViewItem = stickers.get(i);

            Rect itemRect = new Rect();
            stickerViewItem.imageView.getDrawingRect(itemRect);
            ViewGroup parent = (ViewGroup) stickerViewItem.container.getParent();

            parent.offsetDescendantRectToMyCoords(stickerViewItem.imageView, itemRect);
            // A sticker with a GIF decoder is encoded as an animation. Otherwise the sticker view
            // is rendered to a bitmap and encoded as a still.
            pl.droidsonroids.gif.GifDecoder gDrawable = stickerViewItem.imageView.getMyDrawable();

            if (gDrawable != null) {
                Matrix m = new Matrix();

                itemRect.left = (int) (itemRect.left - rect.left);
                itemRect.top = (int) (itemRect.top - rect.top);
                itemRect.right = (int) (itemRect.right - rect.left);
                itemRect.bottom = (int) (itemRect.bottom - rect.top);
                int width = itemRect.width();
                int height = itemRect.height();

                float scaleX, scaleY;
                scaleX = stickerViewItem.container.getScaleX();
                scaleY = stickerViewItem.container.getScaleY();
              if (stickerViewItem.flipped) {
                    // A negative x scale mirrors the sticker horizontally about its center,
                    // because the rect is recentered on the origin below.
                    m.postScale(-scaleX, scaleY);

                } else
                    m.postScale(scaleX, scaleY);

                m.postRotate(stickerViewItem.container.getRotation());

                m.postTranslate(stickerViewItem.container.getTranslationX(), stickerViewItem.container.getTranslationY());
                m.postTranslate(itemRect.left + +width / 2, itemRect.top + height / 2);
                itemRect.left = -width / 2;
                itemRect.top = -height / 2;
                itemRect.right = width / 2;
                itemRect.bottom = height / 2;
                gifMaker.addResource(new AnimatedImageResource(gDrawable, 2, true, m, itemRect, "sticker"));

            } else {
                // Same placement math as the animated branch, applied to a snapshot of the view.
                Bitmap bitmap = BitmapUtils.viewToBitmap(stickerViewItem.imageView);
                if (bitmap != null) {
                    Matrix m = new Matrix();
                    itemRect.left = (int) (itemRect.left - rect.left);
                    itemRect.top = (int) (itemRect.top - rect.top);
                    itemRect.right = (int) (itemRect.right - rect.left);
                    itemRect.bottom = (int) (itemRect.bottom - rect.top);
                    int width = itemRect.width();
                    int height = itemRect.height();

                    float scaleX, scaleY;
                    scaleX = stickerViewItem.container.getScaleX();
                    scaleY = stickerViewItem.container.getScaleY();
                    if (stickerViewItem.flipped) {
                        m.postScale(-scaleX, scaleY);

                    } else
                        m.postScale(scaleX, scaleY);

                    m.postRotate(stickerViewItem.container.getRotation());

                    m.postTranslate(stickerViewItem.container.getTranslationX(), stickerViewItem.container.getTranslationY());
                    m.postTranslate(itemRect.left + +width / 2, itemRect.top + height / 2);
                    itemRect.left = -width / 2;
                    itemRect.top = -height / 2;
                    itemRect.right = width / 2;
                    itemRect.bottom = height / 2;
                    gifMaker.addResource(new BitmapResource(bitmap, 2, m, itemRect, getContext()));
                }
            }

        }
         // This local shadows the canvasSize field. The output size is the content bounds
         // truncated to whole pixels, not the on-screen canvas.
         MySize canvasSize = new MySize();
        canvasSize.width = (int) rect.width();
        canvasSize.height = (int) rect.height();
        // A display density of 2.0 gives a value of 0.5 here.
        float gifSpeed = 1 / dpi;

        // onStart is forwarded only when the content width is 0, and nothing is encoded then.
        if (canvasSize.width == 0) {
            if (listener != null)
                listener.onStart();
            return;
          }
        gifMaker.configure(canvasSize, bgColor, gifSpeed);
        // The wrapper forwards onFinished and onProgress to the caller's listener. onStart from
        // the encoder is not forwarded.
        gifMaker.startEncoding(scale, new MyGifMaker.GifListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinished(boolean success, String resultFilePath, MyGifMaker.eGeneratePictureType type, MySize canvasSize) {
                if (listener != null)
                    listener.onFinished(success, resultFilePath, type, canvasSize);


            }

            @Override
            public void onProgress(float progress) {
                if (listener != null)
                    listener.onProgress(progress);
            }
        }, context);


    }
    catch (Exception e){
        // Any failure in setup, in placement math or in starting the encoder is reported as
        // onFinished(false) with null arguments.
        e.printStackTrace();
        if (listener != null)
            listener.onFinished(false, null, null, null);
      }
}

    /**
     * The sticker's id comes from a post-increment starting at 0, and the same value is stored in
     * its index. If attach or anything after it throws, the error is only logged. The returned
     * item may then be missing from stickers or lack its listeners.
     */
    public StickerViewItem addSticker(Bitmap bitmap,Drawable drawable, final StickerViewItem.Callback onClickListener, Uri path) {
        final StickerViewItem stickerViewItem = new StickerViewItem(getContext());

        try {
            stickerViewItem.attach(getContext(), MyEditorView.this, layerView, bitmap,drawable, onClickListener, path);
             stickerViewItem.setRemoveListener(new LayoutApplier() {
                    @Override
                    public void applyLayout(RelativeLayout layout) {
                     // Only the view is taken off the layer. Dropping the map entry is left to
                     // removeSticker.
                     layerView.removeView(layout);
                 }
                });
            stickerViewItem.index=stickerIdCounter;
            stickerViewItem.drawable=drawable;
            // Registration happens after attach succeeds, so a failed attach leaves the map and
            // the counter unchanged.
            stickers.put(stickerIdCounter++,stickerViewItem);
            layerView. setId(R.id.mTickerid);

             // This replaces any earlier layer click listener, including the one from
             // createTextControl. It keeps a reference to the sticker added last, and that is the
             // only sticker it deselects.
             layerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   currentTextItem = null;
                    if (layout.maker.TextItem.activeItem != null) {
                        layout.maker.TextItem activeTextView = layout.maker.TextItem.activeItem.get();
                        if (activeTextView != null)
                            activeTextView.setSelected(false);
                    }
                    for (int i = 0; i < layerView.getChildCount(); i++) {
                        RelativeLayout child = (RelativeLayout) layerView.getChildAt(i);
                        for (
                                int n = 0; n < child.getChildCount(); n++) {
                            View view = child.getChildAt(n);
                            if (view != null) {
                                // GifEmojiView is checked before ImageView, so a view matching
                                // both takes this branch and stays visible. Other ImageView
                                // children are hidden.
                                if (view instanceof GifEmojiView) {
                                    stickerViewItem.setSelected(false, false);
                                    view.setBackgroundColor(0);
                                } else if (view instanceof ImageView) {
                                       view.setVisibility(View.GONE);
                                } else if (view instanceof AutoResizeTextView) {
                                     }
                            }
                        }
                    }

                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("CUSTOM_FINISHADDTEXT"));

                 }
            });
        } catch (Exception e) {
            Log.e(tag, "createTextView failed.");
         }
        return stickerViewItem;

    }
    /**
     * The layer that holds every item container. Intercepting each event keeps touches away from
     * the items, so all routing goes through the OnTouchListener from setDrawable.
     */
    public class MyLayerView extends RelativeLayout {
        public MyLayerView(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            int action = ev.getAction() & MotionEvent.ACTION_MASK;
            // Returning true for every action, DOWN included, sends the whole gesture to this
            // layer's own touch handling.
            return true;
        }


    }
}

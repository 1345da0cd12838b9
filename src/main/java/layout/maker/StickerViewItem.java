/*
 * Builds a movable, rotatable, scalable sticker overlay inside a parent ViewGroup. attach creates
 * a RelativeLayout container holding a GifEmojiView and three corner icons: delete at top-left,
 * flip at top-right, scale at bottom-right. hitTest must run for each touch before onItemDown,
 * onItemMove and onItemUp, because it sets the scaleHit, deleteHit and flipHit flags that decide
 * which of four touch listeners gets the gesture. Selection is shared by all instances through the
 * static activeItem weak reference, and selecting or deselecting a sticker also deselects any
 * active TextItem. Drag, rotate/scale, flip and delete change the container's translation,
 * rotation and scale, mirror the image, or hand removal to the editor.
 */
package layout.maker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.utils.DeviceUtils;
import com.sellelix.snapemoji.utils.ui.LayoutApplier;

import java.lang.ref.WeakReference;

public class StickerViewItem implements TouchCallback {
    public GifEmojiView imageView;

    public boolean flipped;
    public Uri imageUri;
    RelativeLayout container;
    ImageView deleteIcon;
    ImageView scaleIcon;
    ImageView flipIcon;
    /**
     * Holds 20 as a dp value until the constructor turns it into pixels and doubles it, e.g. 80px
     * on a 2x density screen.
     */
    int padding = 20;
    final String tag = "MyStickerViewItem";
    /**
     * Starts as 20 dp and becomes pixels in the constructor; it is the side length of each corner
     * icon and the extra width and height the container gets around the image in updateLayout.
     */
    int iconSize = 20;
    int originX = 0;
    int originY = 0;
    /**
     * Copied from the parent's size at the end of attach; getWidth and getHeight return 0 if the
     * parent has not been laid out yet.
     */
    int groupWidth;
    int groupHeight;
    private com.sellelix.snapemoji.utils.ui.LayoutApplier removeListener;
    Bitmap bitmap;
    Drawable drawable;
    public Matrix matrix;
    float viewWidth = 0;
    float viewHeight = 0;
    Context context;
    /**
     * Raw screen coordinates of the previous drag event, used by DragTouchListener to compute each
     * step's delta.
     */
    float lastX;
    float lastY;
    Callback callback;
    /**
     * Set by hitTest and read by onItemDown, onItemMove and onItemUp to route the gesture to the
     * scale, delete, flip or drag listener.
     */
    boolean scaleHit;
    boolean deleteHit;
    boolean flipHit;
    boolean inHitArea;
    /**
     * Passed to editorView.removeSticker when this sticker is deleted.
     */
    int index;
    /**
     * Static and shared by every sticker, so at most one is treated as selected; it is weak so it
     * does not hold a removed sticker in memory.
     */
    static WeakReference<StickerViewItem> activeItem;
    /**
     * Set in attach; the delete and flip listeners read it and do nothing if the editor has been
     * released.
     */
    WeakReference<MyEditorView> editorRef;

    /**
     * Must run before attach, because updateLayout relies on iconSize already being in pixels.
     */
    public StickerViewItem(Context context) {
        this.context = context;
        iconSize = DeviceUtils.dpToPx(iconSize, context);
        padding = DeviceUtils.dpToPx(padding, this.context) * 2;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * <p>Setter for the field <code>selected</code>.</p>
     *
     * @param selected a boolean.
     * @param notifyChanged a boolean.
     */
    public void setSelected(boolean selected,boolean notifyChanged) {

        // Runs whether selecting or deselecting, so any change to a sticker's selection clears the
        // active text item. This method needs attach to have run first, since it touches the icons
        // and imageView.
        if (TextItem.activeItem != null) {
                TextItem activeItemRef = TextItem.activeItem.get();
                if (activeItemRef != null) {
                    activeItemRef.setSelected(false);
                }
            }
            // only activate 1 active item at the time
            if (selected) {
                // Deselects the previous sticker, without notification, before this one becomes
                // active; skipping itself keeps it from clearing its own reference and hiding its
                // own icons.
                if (activeItem != null) {
                    StickerViewItem activeItemRef = activeItem.get();
                    if (activeItemRef != null && activeItemRef != this) {
                        activeItemRef.setSelected(false, false);
                    }
                }
                activeItem = new WeakReference<>(this);
                deleteIcon.setVisibility(View.VISIBLE);
                scaleIcon.setVisibility(View.VISIBLE);
                flipIcon.setVisibility(View.VISIBLE);

                // The border drawable is the visible selection frame; the else branch removes it
                // by setting a transparent (0) background color.
                imageView.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.textview_border));

            } else {
                // Clears the shared reference only when it points at this sticker, so deselecting
                // an inactive sticker keeps the current selection.
                if (activeItem != null && activeItem.get() == this) {
                    activeItem = null;
                }
                deleteIcon.setVisibility(View.INVISIBLE);
                scaleIcon.setVisibility(View.INVISIBLE);
                flipIcon.setVisibility(View.INVISIBLE);
                imageView.setBackgroundColor(0);

            }

    }

    /**
     * Checks scale, then delete, then flip, and otherwise drags; move and up use the same order,
     * so the whole gesture stays with one listener as long as hitTest is not called again in
     * between.
     */
    @Override
    public boolean onItemDown(View view, MotionEvent event) {
        if (scaleHit) {
            return scaleTouchListener.onTouch(view, event);
        } else if (deleteHit) {
            return deleteTouchListener.onTouch(view, event);
        } else if (flipHit) {
            return flipTouchListener.onTouch(view, event);
        } else {
            return dragTouchListener.onTouch(view, event);
        }
    }

    @Override
    public boolean onItemMove(View view, MotionEvent event) {
        if (scaleHit) {
            return scaleTouchListener.onTouch(view, event);
        } else if (deleteHit) {
            return deleteTouchListener.onTouch(view, event);
        } else if (flipHit) {
            return flipTouchListener.onTouch(view, event);
        } else {
            return dragTouchListener.onTouch(view, event);
        }
    }

    @Override
    public boolean onItemUp(View view, MotionEvent event) {
        if (scaleHit) {
            return scaleTouchListener.onTouch(view, event);
        } else if (deleteHit) {
            return deleteTouchListener.onTouch(view, event);
        } else if (flipHit) {
            return flipTouchListener.onTouch(view, event);
        } else {
            return dragTouchListener.onTouch(view, event);
        }
    }

    @Override
    public boolean isLocked() {
        return false;
    }


    /**
     * Returns true when x,y in the parent's coordinates fall on the container or one of its icons.
     * The container's hit rect is already in parent space, but an icon's hit rect is relative to
     * the container, so it is mapped through the container's rotation/scale matrix and then offset
     * into the parent's coordinates.
     */
    public boolean hitTest(final int x, final int y) {

        Rect bb = new Rect();
        container.getHitRect(bb);
        Rect bb2 = new Rect();
        scaleIcon.getHitRect(bb2);
        Matrix transform = container.getMatrix();
        // With an identity matrix (no rotation or scale) the mapping would leave the rect
        // unchanged, so it is skipped.
        if (!transform.isIdentity()) {
            // Rotation case
            RectF pts = new RectF(bb2);
            transform.mapRect(pts);
            bb2.left = (int) pts.left;
            bb2.right = (int) pts.right;
            bb2.top = (int) pts.top;
            bb2.bottom = (int) pts.bottom;
        }
        ((ViewGroup) container.getParent()).offsetDescendantRectToMyCoords(container, bb2);
        // The scale icon wins; the delete icon is tested only when the scale icon was missed.
        scaleHit = bb2.contains(x, y);
        if (!scaleHit) {
            bb2 = new Rect();
            deleteIcon.getHitRect(bb2);
            RectF pts = new RectF(bb2);
            transform.mapRect(pts);
            bb2.left = (int) pts.left;
            bb2.right = (int) pts.right;
            bb2.top = (int) pts.top;
            bb2.bottom = (int) pts.bottom;
            ((ViewGroup) container.getParent()).offsetDescendantRectToMyCoords(container, bb2);
            deleteHit = bb2.contains(x, y);
        }
        if (!scaleHit || !deleteHit) {
            bb2 = new Rect();
            flipIcon.getHitRect(bb2);
            RectF pts = new RectF(bb2);
            transform.mapRect(pts);
            bb2.left = (int) pts.left;
            bb2.right = (int) pts.right;
            bb2.top = (int) pts.top;
            bb2.bottom = (int) pts.bottom;
            ((ViewGroup) container.getParent()).offsetDescendantRectToMyCoords(container, bb2);
            flipHit = bb2.contains(x, y);
        }
        // inHitArea also counts a touch anywhere on the container body, which is what sends a
        // plain touch to the drag listener.
        inHitArea = (flipHit || scaleHit || deleteHit || bb.contains(x, y));
        return inHitArea || deleteHit || flipHit || scaleHit;
    }

    /**
     * <p>rotateAndScale.</p>
     *
     * @param dx a float.
     * @param dy a float.
     * @param startRotation a float.
     * @param startScale a float.
     */
    public void rotateAndScale(float dx, float dy, float startRotation, float startScale) {
        // Reports the action to Statistics on every call, so a single scale gesture reports once
        // per move event.
        com.sellelix.snapemoji.mode.Statistics.getInstance().reportActionCount("旋转放大","制作贴纸");
        Rect area = new Rect();
        container.getDrawingRect(area);

        float centerX = area.centerX();
        float centerY = area.centerY();
        float x = scaleIcon.getX();
        float y = scaleIcon.getY();
        // Vector from the container's center to the scale icon's left/top position, in the
        // container's own unrotated, unscaled layout.
        float x1 = x - centerX;
        float y1 = y - centerY;

        // The finger's screen displacement is rotated by minus the start rotation and divided by
        // the start scale, which turns it into the container's local frame before it is added to
        // the icon position.
        double rad = Math.toRadians(-startRotation);
        x += (float) ((dx * Math.cos(rad) - dy * Math.sin(rad)) / startScale);
        y += (float) ((dx * Math.sin(rad) + dy * Math.cos(rad)) / startScale);
        float x2 = x - centerX;
        float y2 = y - centerY;

        float scale;
        float angle;

        float diag1 = (float) Math.sqrt(x1 * x1 + y1 * y1);
        float diag2 = (float) Math.sqrt(x2 * x2 + y2 * y2);
        // New scale is the ratio of the new to the old center-to-icon distance times the scale at
        // gesture start. Example: x1=100, y1=0 with dx=0, dy=100, rotation 0 and scale 1 gives
        // x2=100, y2=100, distances 100 and about 141.4, so scale is about 1.414.
        scale = diag2 / diag1 * startScale;


        // cosine of the angle between the old and the new corner vector
        double dot = (x1 * x2 + y1 * y2) / (diag1 * diag2);
        // The sign of this cross product gives the turning direction; in the example det = 100*100
        // - 0*100 = 10000 > 0, so the acos result of 45 degrees is added and angle becomes 45.
        double det = x1 * y2 - y1 * x2;


        // Float rounding can push the cosine just past ±1, where Math.acos returns NaN; the update
        // is skipped for that event.
        if (!((dot > 1.0) || (dot < -1.0))) {
            angle = startRotation + (det > 0 ? 1 : -1) * (float) Math.toDegrees(Math.acos(dot));
            Log.d(tag, String.format("angle:%f,dx:%f,dy:%f", angle, dx, dy));

            container.setScaleX(scale);
            container.setScaleY(scale);
            // Icons are scaled by the inverse of the container scale so they keep the same
            // on-screen size, e.g. container scale 2 gives icon scale 0.5.
            scaleIcon.setScaleX(1f / scale);
            deleteIcon.setScaleX(1f / scale);
            scaleIcon.setScaleY(1f / scale);
            deleteIcon.setScaleY(1f / scale);
            flipIcon.setScaleX(1f / scale);
            flipIcon.setScaleY(1f / scale);

            // Rotation is set on the container, so the image and all three icons turn together
            // around its pivot.
            container.setRotation(angle);
        }
    }

    /**
     * <p>attach.</p>
     *
     * @param context a {@link Context} object.
     * @param editorView a {@link MyEditorView} object.
     * @param parentView a {@link ViewGroup} object.
     * @param bitmap a {@link Bitmap} object.
     * @param drawingCache a {@link Drawable} object.
     * @param callback a {@link Callback} object.
     * @param imageUri a {@link Uri} object.
     * @return a {@link View} object.
     */
    public View attach(Context context, MyEditorView editorView, ViewGroup parentView, Bitmap bitmap, Drawable drawingCache, Callback callback, Uri imageUri) {
        // Builds the sticker's view tree and selects it. The parent and container stop clipping
        // children so a scaled or rotated sticker can draw past their bounds.
        editorRef = new WeakReference<MyEditorView>(editorView);
        this.setCallback(callback);

        parentView.setClipChildren(false);
        this.container = new RelativeLayout(context);
        container.setClipChildren(false);
        // These match-parent params are used for the container and, briefly, for the image;
        // updateLayout replaces both with sized params.
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        containerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        containerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        containerParams.setMargins(1, 1, 1, 1);
        this.bitmap = bitmap;
        container.setLayoutParams(containerParams);
        container.setGravity(4);
        container.setBackgroundColor(Color.TRANSPARENT);
        container.setId(R.id.mTickerid);
        container.setClickable(false);
        parentView.addView(container);
        // setOnClickListener replaces any earlier listener, so a click on empty parent space
        // deselects only the sticker attached most recently.
        parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelected(false, false);
            }
        });

        // Icons are added before the image, so the bringToFront calls below are what put them
        // above it.
        deleteIcon = new ImageView(context);
        deleteIcon.setClickable(false);
        deleteIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        deleteIcon.setImageResource(R.drawable.sticker_delete);
        container.addView(deleteIcon);

        scaleIcon = new ImageView(context);
        scaleIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        scaleIcon.setImageResource(R.drawable.sticker_scale);
        scaleIcon.setClickable(false);
        container.addView(scaleIcon);

        flipIcon = new ImageView(context);
        flipIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        flipIcon.setImageResource(R.drawable.sticker_flip);
        flipIcon.setClickable(false);

        container.addView(flipIcon);
        this.imageUri = imageUri;
            imageView = new GifEmojiView(context);
        imageView.setBackgroundColor(Color.TRANSPARENT);
        imageView.setLayoutParams(containerParams);
        imageView.setImageBitmap(bitmap);
        imageView.setImageDrawable(drawingCache);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.textview_border));
            // Must run after the image and all three icons exist, because it gives each of them
            // new layout params; the sticker starts as a 100 dp square image.
            updateLayout(DeviceUtils.dpToPx(100,context), DeviceUtils.dpToPx(100,context));

        container.addView(imageView);
        // Selecting the new sticker deselects whichever sticker was active before.
        this.setSelected(true, true);
        // The container is raised above its siblings in the parent, then each icon above the image
        // inside the container.
        container.bringToFront();
        deleteIcon.bringToFront();
        scaleIcon.bringToFront();
        flipIcon.bringToFront();
        groupWidth = parentView.getWidth();
        groupHeight = parentView.getHeight();
        return container;

    }

    /**
     * The container is the image size plus iconSize in each direction and the image is centered,
     * so each icon's center falls on an image corner. Example: a 100px image with 20px icons gives
     * a 120px container, the image spans 10 to 110, and the scale icon spans 100 to 120 with its
     * center at 110.
     */
    void updateLayout(int width, int height) {

        int totalWidth = width + iconSize;
        int totalHeight = height + iconSize;
        RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(width, height);
        imageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        imageView.setVisibility(View.VISIBLE);
        imageView.setLayoutParams(imageLayoutParams);
        Log.e(tag, "currentImageView.getWidth():[" + imageView.getWidth() + "], currentImageView.getHeight():[" + imageView.getHeight());

        RelativeLayout.LayoutParams scaleIconParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
        scaleIconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        scaleIconParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        scaleIcon.setVisibility(View.VISIBLE);
        scaleIcon.setLayoutParams(scaleIconParams);

        RelativeLayout.LayoutParams deleteIconParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
        deleteIconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        deleteIconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        deleteIcon.setVisibility(View.VISIBLE);
        deleteIcon.setLayoutParams(deleteIconParams);

        RelativeLayout.LayoutParams flipIconParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
        flipIconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        flipIconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        flipIcon.setVisibility(View.VISIBLE);
        flipIcon.setLayoutParams(flipIconParams);

        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(totalWidth, totalHeight);
        containerParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        container.setVisibility(View.VISIBLE);
        container.setLayoutParams(containerParams);
        // Needed so the new params for the container and its children take effect.
        container.requestLayout();

    }

    /**
     * <p>dragBy.</p>
     *
     * @param dx a float.
     * @param dy a float.
     */
    public void dragBy(float dx, float dy) {
        // Adds to the current translation; dx and dy are raw screen pixels, and translation is
        // applied in the parent's coordinates, so rotation or scale of the container does not
        // change how far it moves.
        com.sellelix.snapemoji.mode.Statistics.getInstance().reportActionCount("拖动","制作贴纸");
        container.setTranslationX(container.getTranslationX() + dx);
        container.setTranslationY(container.getTranslationY() + dy);
    }



    /**
     * Tells a tap from a drag: a gesture with no move step past touchSlop counts as a tap and
     * selects the sticker.
     */
    class DragTouchListener implements View.OnTouchListener {
        DragTouchListener() {

        }

        /**
         * Compared against each move's step, not the total distance, because lastX and lastY
         * advance on every move event; steps of 3px or less do not move the sticker.
         */
        final int touchSlop = 3;
        boolean dragged = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean returnvalue = false;
            int action = event.getAction();
            float currX, currY;

            currX = event.getRawX();
            currY = event.getRawY();
            switch (action & MotionEvent.ACTION_MASK) {

                case MotionEvent.ACTION_DOWN:
                    Log.d(tag, "onTouch: mParentView");
                    lastX = currX;
                    lastY = currY;
                    returnvalue = true;
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {

                    returnvalue = false;
                    // A tap selects the sticker; after a drag the selection is left as it was and
                    // dragged is reset for the next gesture. Cancel is handled the same way as up.
                    if (!dragged) {
                        setSelected(true, false);
                        break;
                    }
                    dragged = false;
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                    float dx = currX - lastX;
                    float dy = currY - lastY;


                    Log.d(tag, String.format("onTouch: dx=%f,dy=%f,x=%f,y=%f,trasx=%f,transy=%f,oldx=%f,oldy=%f", dx, dy, currX, currY, container.getTranslationX(), container.getTranslationY(), lastX, lastY));

                    returnvalue = true;

                    if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                        dragBy(dx, dy);
                        dragged = true;
                    }

                    lastX = currX;
                    lastY = currY;

                    break;
            }
            return returnvalue;


        }
    }

    /**
     * <p>Setter for the field <code>removeListener</code>.</p>
     *
     * @param removeListener a {@link LayoutApplier} object.
     */
    public void setRemoveListener(LayoutApplier removeListener) {
        this.removeListener = removeListener;
    }


    /**
     * <p>delete.</p>
     * @param editorView
     */
    public void delete(MyEditorView editorView) {
        // Child views are removed first, then the empty container is handed to removeListener if
        // one is set, and finally the editor removes the entry at index.
        com.sellelix.snapemoji.mode.Statistics.getInstance().reportActionCount("删除","制作贴纸");
        container.removeAllViews();
        if (removeListener != null) {
            removeListener.applyLayout(container);
        }
        editorView.removeSticker(index);
    }

    /**
     * <p>flip.</p>
     * @param editorView
     */
    public void flip(MyEditorView editorView){
        com.sellelix.snapemoji.mode.Statistics.getInstance().reportActionCount("翻转","制作贴纸");
        // Toggles a horizontal mirror on the image only, so the container's rotation and scale and
        // the icons are not affected.
        if (flipped == true){
            flipped = false;
            imageView.setScaleX(1f);
        } else {
            flipped = true;
            imageView.setScaleX(-1f);
        }
    }

    DragTouchListener dragTouchListener = new DragTouchListener();

    DeleteTouchListener deleteTouchListener = new DeleteTouchListener();

    FlipTouchListener flipTouchListener = new FlipTouchListener();

    public ScaleTouchListener scaleTouchListener = new ScaleTouchListener();

    /**
     * Deletes on finger up only if the finger never strayed more than 10px on either axis from
     * where it went down; a cancelled gesture never deletes.
     */
    public class DeleteTouchListener implements View.OnTouchListener {
        float downX = 0;
        float downY = 0;
        boolean moved;
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean consumed = true;
            int action = event.getAction();
            float eventX = event.getRawX();
            float eventY = event.getRawY();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    downX = eventX;
                    downY = eventY;
                    consumed = true;
                    moved = false;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    consumed = false;
                    break;
                case MotionEvent.ACTION_UP: {

                    consumed = false;
                    if (!moved) {
                        // If the editor has been released, the tap is ignored and nothing is
                        // removed.
                        MyEditorView editorView = editorRef.get();
                        if (editorView != null) {
                            delete(editorView);
                        }
                    }
                    moved = false;
                    break;
                }
                case MotionEvent.ACTION_MOVE:

                    // Coordinates near zero mean no down point is recorded, so the first move
                    // event becomes the starting point.
                    if (downX < 0.001 && downY < 0.001) {
                        downX = eventX;
                        downY = eventY;
                        consumed = true;
                        break;
                    }

                    if (!moved)
                        if (Math.abs(eventX - downX) > 10 || Math.abs(eventY - downY) > 10) {
                            consumed = true;
                            moved = true;
                        }


                    break;
                default:
                    consumed = false;
                    break;
            }

            return consumed;
        }
    }

    /**
     * Works like DeleteTouchListener but selects the sticker on finger down and flips it, rather
     * than deleting it, on an unmoved finger up.
     */
    public class FlipTouchListener implements View.OnTouchListener {
        float downX = 0;
        float downY = 0;
        boolean moved;
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean consumed = true;
            int action = event.getAction();
            float eventX = event.getRawX();
            float eventY = event.getRawY();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    downX = eventX;
                    downY = eventY;
                    consumed = true;
                    moved = false;
                    setSelected(true,false);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    consumed = false;
                    break;
                case MotionEvent.ACTION_UP: {

                    consumed = false;
                    if (!moved) {
                        MyEditorView editorView = editorRef.get();
                        if (editorView != null) {
                            flip(editorView);
                        }
                    }
                    moved = false;
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                    if (downX < 0.001 && downY < 0.001) {
                        downX = eventX;
                        downY = eventY;
                        consumed = true;
                        break;
                    }

                    if (!moved)
                        if (Math.abs(eventX - downX) > 10 || Math.abs(eventY - downY) > 10) {
                            consumed = true;
                            moved = true;
                        }
                    break;
                default:
                    consumed = false;
                    break;
            }

            return consumed;
        }
    }

    /**
     * Records the container's rotation, scale and size at finger down; each move passes the total
     * displacement since that down point with those start values, so every update is computed from
     * the gesture start rather than added to the last one.
     */
    class ScaleTouchListener implements View.OnTouchListener {
        private float startX;
        private float startY;
        private float startRotation;
        private float startScale;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean returnvalue = false;
            int action = event.getAction();
            float currX, currY;
            currX = event.getRawX();
            currY = event.getRawY();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    startX = currX;
                    startY = currY;
                    setSelected(true,false);
                    startRotation = container.getRotation();
                    startScale = container.getScaleX();
                    viewWidth = container.getWidth();
                    viewHeight = container.getHeight();
                    Log.e(tag, "width:" + viewWidth + "height:" + viewHeight);
                    matrix = container.getMatrix();
                    returnvalue = true;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    float dx = currX - startX;
                    float dy = currY - startY;

                    rotateAndScale(dx, dy, startRotation, startScale);
                    returnvalue = false;
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    returnvalue = false;
                    break;
            }
            return returnvalue;
        }
    }

    /**
     * Has no methods; an instance is only stored by setCallback.
     */
    public interface Callback {

    }

}

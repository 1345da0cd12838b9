/*
 * Builds and manages one movable text box on the editor canvas. createView assembles a
 * RelativeLayout container that holds an auto-resizing text view and delete, scale and rotate
 * button images, and wires up a pinch detector and a text-fit callback that both resize the box.
 * Touch arrives through the TouchCallback methods, and hitTest must run first for each gesture: it
 * sets the scaleHit, rotateHit and deleteHit flags that choose the inner listener (drag-to-scale,
 * rotate, tap-to-delete, or move). Scaling and fitting both end in resizeLayout. The static
 * activeItem weak reference tracks the selected text item, and selecting one deselects the
 * previous text item and any active sticker.
 */
package layout.maker;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.mode.Statistics;
import com.sellelix.snapemoji.utils.DeviceUtils;
import com.sellelix.snapemoji.utils.ui.AutoResizeTextView;
import com.sellelix.snapemoji.utils.ui.EditorInsertCallback;
import com.sellelix.snapemoji.utils.ui.LayoutApplier;

import java.lang.ref.WeakReference;

public class TextItem implements TouchCallback{


    final String TAG ="MyTextViewItem";
    /**
     * Given in dp here and converted to pixels in place by the constructor, so after construction
     * it is the pixel width and height of each corner button.
     */
    public int buttonSize = 30;
    /**
     * Lower bound on box height in scaleBy; unlike buttonSize it is not converted from dp.
     */
    private int minHeight = 160;
    final int spacing = 5;
    /**
     * Optional; when set, selecting this item hands it the current text and the style model.
     */
    private EditorInsertCallback editListener;

    RotateListener rotateListener = new RotateListener();
    Context context;
    /**
     * Style model for this item, set in createView; its bgColor and id feed selection, background
     * changes and deletion.
     */
    WeakReference<MyEditorView.TextItem> styleRef;
    /**
     * Root view added to the editor's parent; it holds the text view and the three buttons and
     * carries the item's translation and rotation.
     */
    public RelativeLayout container;


    ImageView scaleButton;
    ImageView deleteButton;
    ImageView rotateButton;
    AutoResizeTextView textView;


    /**
     * Created in createView and fed every event by TouchHandler, so a two-finger pinch resizes the
     * box through scaleBy.
     */
    ScaleGestureDetector scaleDetector;
    WeakReference<MyEditorView> editorView;
    /**
     * Static, so it is shared across all text items: the currently selected one, or null when none
     * is.
     */
    public static WeakReference<TextItem> activeItem;

    /**
     * Upper bounds for the outer box size, taken from createView; scaleBy and the fit callback
     * refuse any size above them.
     */
    float maxWidth, maxHeight;

    /**
     * Field initializers run before this body, so buttonSize, padding and minTextSize still hold
     * their dp defaults here and are converted to pixels exactly once.
     */
    public TextItem(Context context) {
        this.context = context;
        buttonSize = DeviceUtils.dpToPx(buttonSize,context);
        padding = DeviceUtils.dpToPx(padding,context);
        minTextSize = DeviceUtils.dpToPx(minTextSize,context);
    }



    int state = 0;

    int offset = 0;
    /**
     * Inset in pixels, after the constructor runs, between the container edge and the text view on
     * every side.
     */
    int padding = 10;
    /**
     * Also serves as the minimum inner height in toOuterHeight.
     */
    int minTextSize = 30;//dp




    /**
     * The listener's applyLayout receives the container when the item is deleted.
     */
    public void setRemoveListener(LayoutApplier listener) {
        removeListener = listener;
    }

    public void setEditListener(EditorInsertCallback listener) {
        editListener = listener;
    }

    private LayoutApplier removeListener;


    /**
     * Copies colour, size, typeface, alignment and text from the style model onto the text view;
     * createView calls it before installing the border drawable, which replaces the background
     * colour set here.
     */
    void applyStyle(MyEditorView.TextItem myTextItem) {
        textView.setBackgroundColor(myTextItem.bgColor);
        textView.setTextSize(myTextItem.getTextSize());
        Log.e(TAG, "myTextItem.getTextSize():" + myTextItem.getTextSize());
        textView.setTypeface(myTextItem.font);
        textView.setTextColor(myTextItem.color);
        textView.setGravity(myTextItem.align);
        textView.setText(myTextItem.text);

    }





    /**
     * Gives the container width x height pixels and the text view the same size minus padding on
     * each side; for example, 300x120 with padding 30 yields a 240x60 text view. The scale button
     * is pinned bottom-right, rotate top-right and delete top-left, and these are the areas
     * hitTest checks.
     */
    void resizeLayout(int width, int height, Context context){
        int textViewWidth = width - padding * 2;
        int textViewHeight = height - padding * 2;
        Log.d(TAG, "resizeParentAndChildren: " + String.format("textViewWidth:%d,textViewHeight:%d",textViewWidth,textViewHeight));

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(textViewWidth,textViewHeight);
        // -1 is RelativeLayout.TRUE, which switches the rule on.
        lp.addRule(RelativeLayout.CENTER_IN_PARENT,-1);
        textView.setVisibility(View.VISIBLE);
        textView.setLayoutParams(lp);

        int cur = DeviceUtils.dpToPx(5,context);
        lp = new RelativeLayout.LayoutParams(buttonSize,buttonSize);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,-1);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,-1);
        scaleButton.setVisibility(View.VISIBLE);
        scaleButton.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(buttonSize,buttonSize);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,-1);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP,-1);
        rotateButton.setVisibility(View.VISIBLE);
        rotateButton.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(buttonSize,buttonSize);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT,-1);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP,-1);
        deleteButton.setVisibility(View.VISIBLE);
        deleteButton.setLayoutParams(lp);


        // The container stays centred in its parent; its on-screen offset comes only from the
        // translation that moveBy changes.
        lp = new RelativeLayout.LayoutParams(width,height);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT,-1);
        container.setVisibility(View.VISIBLE);
        container.setLayoutParams(lp);
        // The text size is recomputed only after the new sizes have been laid out; the listener
        // removes itself on its first call, so each resize triggers a single adjustTextSize.
        container.getViewTreeObserver()
                .addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        container.getViewTreeObserver()
                                .removeGlobalOnLayoutListener(this);
                        textView.adjustTextSize();
                    }
                });
    }

    /**
     * Converts an outer box size to the inner text view size by removing padding from both sides.
     */
    float toInnerWidth(float widht) {
        return widht - padding * 2;
    }

    float toInnerHeight(float height){
        return height - padding * 2;
    }

    float toOuterWidth(float width) {
        return width + padding * 2;
    }

    /**
     * The inner height is never allowed below minTextSize: with padding 30 and minTextSize 90 in
     * pixels, a fitted height of 40 becomes 90 + 60 = 150.
     */
    float toOuterHeight(float height){
        return Math.max(minTextSize, height) + padding * 2;
    }

    /**
     * Routes by the flags hitTest last set: the scale button goes to dragListener, rotate to
     * rotateListener, delete to tapListener, and anything else to touchHandler to move the box.
     * The flags are not reset here, so hitTest must have run for this gesture's down point.
     */
    @Override
    public boolean onItemDown(View view, MotionEvent event) {
        return scaleHit ? dragListener.onTouch(view, event) :
                rotateHit ? rotateListener.onTouch(view, event) :
                            deleteHit? tapListener.onTouch(view, event) :
                                        touchHandler.onTouch(view, event);


    }

    /**
     * Uses the same routing as onItemDown, so moves reach the listener chosen at down.
     */
    @Override
    public boolean onItemMove(View view, MotionEvent event) {
        return scaleHit ? dragListener.onTouch(view, event) :
                rotateHit ? rotateListener.onTouch(view, event) :
                            deleteHit ? tapListener.onTouch(view, event) :
                                        touchHandler.onTouch(view, event);
    }

    /**
     * Same routing again, so the release ends the gesture in the listener that began it.
     */
    @Override
    public boolean onItemUp(View view, MotionEvent event) {
        return scaleHit ? dragListener.onTouch(view, event) :
                rotateHit ? rotateListener.onTouch(view, event) :
                            deleteHit ? tapListener.onTouch(view, event) :
                                        touchHandler.onTouch(view, event);
    }

    /**
     * Returns false for every text item.
     */
    @Override
    public boolean isLocked() {
        return false;
    }


    /**
     * Treats a touch on the delete button as a tap. On release it deletes the item, unless the
     * pointer moved more than 10 pixels in x or y since down.
     */
    public class TapListener implements View.OnTouchListener {
        float downx, downy;
        boolean moved;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean consumed = true;
            int action = event.getAction();
            // Raw screen coordinates, so the container's own rotation and translation do not
            // distort the measured distances.
            float curX = event.getRawX(), curY = event.getRawY();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {

                    downx = curX;
                    downy = curY;
                    moved = false;
                    // Selecting on down makes this the active item before any delete on release.
                    setSelected(true);
                }

                break;
                case MotionEvent.ACTION_UP: {
                    if (!moved) {
                        MyEditorView editor = editorView.get();
                        if (editor != null) {
                            delete(editor, styleRef.get());
                        }
                    }
                    consumed = false;
                }
                break;
                case MotionEvent.ACTION_MOVE:

                    // If no down position was stored (both values near zero, as in a fresh
                    // listener), the first move records the position instead of measuring from it.
                    if ((downx < 0.001 && downy < 0.001)) {
                        downx = curX;
                        downy = curY;
                        break;
                    }
                    if (!moved) {
                        // The threshold is 10 pixels on either axis; once moved is set it stays
                        // set until the next down.
                        if (Math.abs(curX - downx) > 10 || Math.abs(curY - downy) > 10) {
                            moved = true;
                        }
                    }


                    break;
                case MotionEvent.ACTION_CANCEL: {
                    consumed = false;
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
     * Drags the scale button. Each move passes the raw pointer delta since the previous event to
     * scaleBy, so moving 20 px right and 10 px down widens the box by 20 and lengthens it by 10,
     * within scaleBy's limits.
     */
    class DragListener implements View.OnTouchListener {

        private float lastX_;
        private float lastY_;
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            boolean consumed = true;
            int action = event.getAction();
            float curX = event.getRawX(), curY = event.getRawY();

            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {

                    lastX_ = curX;
                    lastY_ = curY;
                    setSelected(true);
                }

                break;
                case MotionEvent.ACTION_MOVE: {
                    float dx = curX - lastX_;
                    float dy = curY - lastY_;
                    // Updated on every move, so each delta is incremental rather than measured
                    // from the down point.
                    lastX_ = curX;
                    lastY_ = curY;
                    scaleBy(dx,dy);
                    consumed = false;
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
     * Rotates the container by the angle the pointer sweeps around the box centre, measured from
     * the rotation saved at down.
     */
    class RotateListener implements View.OnTouchListener {
        private float lastX_;
        private float lastY_;
        private float oldRotation_;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            boolean consumed = true;
            int action = event.getAction();
            float curX = event.getRawX(), curY = event.getRawY();

            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    setSelected(true);

                    lastX_ = curX;
                    lastY_ = curY;
                    // This rotation is the base for the whole gesture. lastX_ and lastY_ are not
                    // updated on move, so dx and dy are the total offset since down, and each move
                    // sets an absolute rotation rather than adding a step.
                    oldRotation_ = container.getRotation();
                }

                break;
                case MotionEvent.ACTION_MOVE: {
                    float dx = curX - lastX_;
                    float dy = curY - lastY_;
                    rotateBy(dx,dy,oldRotation_);
                    consumed = false;
                }
                break;
                default:
                    consumed = false;
                    break;

            }
            return consumed;
        }
    }


    TouchHandler touchHandler = new TouchHandler();
    /**
     * Handles touches on the box body. Every event goes to the pinch detector; single-finger moves
     * shift the container by the raw delta, and a press released without a drag selects the item.
     */
    class TouchHandler implements  View.OnTouchListener {

        /**
         * Per-event threshold in pixels: a move translates the box only when either axis changes
         * by more than 3.
         */
        final int touchSlop = 3;
        boolean dragged = false;
        boolean multiTouch = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            boolean consumed = true;
            // The detector sees every event, including down, so it can track a second pointer.
            scaleDetector.onTouchEvent(event);
            final int action = event.getAction();
            final float curX = event.getRawX(), curY = event.getRawY();
            switch (action & MotionEvent.ACTION_MASK) {

                case MotionEvent.ACTION_DOWN: {
                    Log.d(TAG, "onTouch: mParentView");
                    lastY = curY;
                    lastX = curX;
                    multiTouch = false;
                    break;
                }
                case MotionEvent.ACTION_POINTER_DOWN: {
                    // Once a second finger lands, single-finger translation stops until the next
                    // down and the pinch is left to the scale detector.
                    multiTouch = true;
                    consumed = false;
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                    if(multiTouch) {
                        Log.d(TAG, "onTouch: is MultiTouch");
                        consumed = false;
                        break;
                    }
                    float dx = curX - lastX, dy = curY - lastY;
                    Log.d(TAG, String.format("onTouch: dx=%f,dy=%f,x=%f,y=%f,trasx=%f,transy=%f,oldx=%f,oldy=%f",dx,dy,curX,curY,container.getTranslationX(),container.getTranslationY(),lastX,lastY));
                    if(Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                        moveBy(dx, dy);
                        dragged = true;
                    }
                    lastX = curX;
                    lastY = curY;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A press released with no drag counts as a tap and selects the item; dragged
                    // is then reset for the next gesture.
                    if(!dragged){
                        setSelected(true);
                    }
                    dragged = false;
                    consumed = false;
                    break;
                default:
                    consumed = false;
                    break;

            }

            return consumed;
        }
    }



    /**
     * Set by hitTest for the latest touch point and read by the onItem routing.
     */
    boolean scaleHit;
    boolean deleteHit;
    boolean rotateHit;
    boolean touchHit;
    /**
     * Tests a point against the buttons and the box. Each button's hit rect is mapped through the
     * container's matrix and then offset into the parent's coordinates, the same frame as rSquare.
     * The scale button is checked first; rotate is checked only if scale missed, and delete only
     * if rotate missed. Returns true when the point lands on a button or inside the container's
     * hit rect.
     */
    public boolean hitTest(int xt, int yt){
        Rect rScale = new Rect();
        Rect rSquare = new Rect();
        container.getHitRect(rSquare);
        scaleButton.getHitRect(rScale);
        boolean result = false;
        // The matrix carries the container's rotation and scale, so the corner hit areas follow a
        // rotated or scaled box.
        Matrix matrix = container.getMatrix();
        if(!matrix.isIdentity()){
            //此处matrix没考虑过平移时候，得另外处理
            RectF rectF = new RectF(rScale);
            matrix.mapRect(rectF);
            rScale.left  = (int) rectF.left;
            rScale.top = (int) rectF.top;
            rScale.right = (int)rectF.right;
            rScale.bottom =(int) rectF.bottom;
        }
        ((ViewGroup) container.getParent()).offsetDescendantRectToMyCoords(container, rScale);
        scaleHit = rScale.contains(xt,yt);

        if(!scaleHit){
            Rect rRotate = new Rect();
            rotateButton.getHitRect(rRotate);
            if(!matrix.isIdentity()){
                //此处matrix没考虑过平移时候，得另外处理
                RectF rectF = new RectF(rRotate);
                matrix.mapRect(rectF);
                rRotate.left  = (int) rectF.left;
                rRotate.top = (int) rectF.top;
                rRotate.right = (int)rectF.right;
                rRotate.bottom =(int) rectF.bottom;
            }
            ((ViewGroup) container.getParent()).offsetDescendantRectToMyCoords(container, rRotate);
            rotateHit = rRotate.contains(xt,yt);
        }

        if(!rotateHit){
            Rect rDelete = new Rect();
            deleteButton.getHitRect(rDelete);
            if(!matrix.isIdentity()){
                //此处matrix没考虑过平移时候，得另外处理
                RectF rectF = new RectF(rDelete);
                matrix.mapRect(rectF);
                rDelete.left  = (int) rectF.left;
                rDelete.top = (int) rectF.top;
                rDelete.right = (int)rectF.right;
                rDelete.bottom =(int) rectF.bottom;
            }
            ((ViewGroup) container.getParent()).offsetDescendantRectToMyCoords(container, rDelete);
            deleteHit = rDelete.contains(xt,yt);
        }
        // The box counts as touched when any button was hit or the point lies in the container's
        // own hit rect.
        touchHit = scaleHit || deleteHit || rotateHit || rSquare.contains(xt, yt);
        return scaleHit || touchHit || deleteHit || rotateHit;
    }

    /**
     * Last raw pointer position for TouchHandler, updated on down and on each move.
     */
    float lastX, lastY;

    TapListener tapListener = new TapListener();
    DragListener dragListener = new DragListener();
    /**
     * Works in the container's unrotated frame. The screen delta is rotated by -oldRotation, then
     * the turn is the angle between the scale button's offset from centre before and after adding
     * that delta; acos gives its size and the sign of ty*ox - tx*oy gives its direction. For
     * example, offset (100,50) with local delta (0,50) becomes (100,100): cos ≈ 0.949, about +18.4
     * degrees.
     */
    void rotateBy(float dx, float dy, float oldRotation){
        // Reported on every move event, not once per gesture.
        Statistics.getInstance().reportActionCount("旋转","制作文字");

        Rect rItem = new Rect();
        container.getDrawingRect(rItem);

        float centerx = rItem.centerX(), centery = rItem.centerY();
        float x = scaleButton.getX(), y = scaleButton.getY();
        double rad = Math.toRadians(-oldRotation);
        float localDx = (float) (dx * Math.cos(rad) - dy * Math.sin(rad));
        float localDy = (float) (dx * Math.sin(rad) + dy * Math.cos(rad));
        float ox = x - centerx, oy = y - centery, tx = x + localDx - centerx, ty = y + localDy - centery;
        double cos = (ox * tx + oy * ty) / ((float) Math.sqrt(ox * ox + oy * oy) * (float) Math.sqrt(tx * tx + ty * ty));
        // Rounding can push cos slightly outside [-1, 1], where acos would return NaN; such moves
        // are skipped.
        if (cos > 1.0 || cos < -1.0) return;
        float degree = (float) Math.toDegrees(Math.acos(cos)) * (ty * ox - tx * oy > 0 ? 1 : -1);

        Log.d(TAG, String.format("angle:%f,dx:%f,dy:%f,oldangle:%f",degree, dx, dy, oldRotation));
        Float finaldegree = degree + oldRotation;
        container.setRotation(finaldegree);
    }

    /**
     * Grows the box by dw and dh pixels from its current drawn size. Height is raised to at least
     * minHeight, and the change is dropped if it exceeds maxWidth or maxHeight or leaves no inner
     * width. For example, a 300x160 box with dw=20, dh=-30 becomes 320x160, because 130 is lifted
     * to minHeight.
     */
    void scaleBy(float dw, float dh){
        Statistics.getInstance().reportActionCount("缩放","制作文字");

        Rect rItem = new Rect();
        container.getDrawingRect(rItem);
        float width = rItem.width() + dw,height = Math.max(rItem.height() + dh,minHeight);
        if(height > maxHeight || width > maxWidth || width <= padding * 2) return;
        // Gives the text view the new inner width as its limit before the layout change triggers
        // adjustTextSize.
        textView.setTextLimit((int)toInnerWidth(width),0,padding);

        resizeLayout((int) width,(int) height, context);


    }


    /**
     * Must run before any method that touches the views, because it creates the container,
     * buttons, text view and detector. It stores the editor and style weakly, sets the size
     * bounds, and adds the container to parent, shifted down by a quarter of the parent's measured
     * height.
     */
    public View createView(final Context context, final ViewGroup parent, final MyEditorView.TextItem textItem, final MyEditorView editor, float maxw, float maxh){
        editorView = new WeakReference<>(editor);
        styleRef = new WeakReference<>(textItem);
        maxWidth = maxw;
        maxHeight = maxh;
        container = new RelativeLayout(context);
        container.setTranslationY(parent.getMeasuredHeight()/4);


        // Initial 300x120 px size, replaced once resizeLayout runs.
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(300, 120);
        container.setLayoutParams(lp1);
        // Turns each pinch event's scale factor into a pixel delta: a factor of 1.1 on a 300x160
        // box gives dw=30 and dh=16 for scaleBy. The factor applies per event, so resizes compound
        // over the gesture.
        scaleDetector = new ScaleGestureDetector(context,new ScaleGestureDetector.OnScaleGestureListener() {
            float scaleFactor = 1.0F;
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scaleFactor = detector.getScaleFactor();
                Rect rItem = new Rect();

                container.getDrawingRect(rItem);


                float width = rItem.width() * scaleFactor - rItem.width(),height = rItem.height() * scaleFactor - rItem.height();

                scaleBy(width,height);
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {

            }
        });
        container.setBackgroundColor(Color.TRANSPARENT);
        parent.addView(container);

        // Buttons are added before the text view, so the text view is the last child and is drawn
        // above them where they overlap.
        deleteButton = new ImageView(context);
        deleteButton.setClickable(true);
        deleteButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        deleteButton.setImageResource(R.drawable.sticker_delete);
        container.addView(deleteButton);
        scaleButton = new ImageView(context);
        scaleButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        scaleButton.setImageResource(R.drawable.sticker_scale);
        scaleButton.setClickable(true);
        container.addView(scaleButton);
        rotateButton = new ImageView(context);
        rotateButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        rotateButton.setImageResource(R.drawable.sticker_rotate);
        rotateButton.setClickable(true);
        container.addView(rotateButton);

        textView = new AutoResizeTextView(context);
        textView.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        //设置多行
        textView.setSingleLine(false);
        //居中
        textView.setGravity(Gravity.CENTER);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        //设置背景
        applyStyle(textItem);
        // This border drawable replaces the background colour applyStyle just set.
        textView.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.textview_border));//虚线框

        // The first limits use the full maximum inner size.
        textView.setTextLimit((int)toInnerWidth(maxWidth), (int)toInnerHeight(maxHeight), padding);
        // Receives the measured text size and resizes the box around it only when the padded size
        // fits within the maxima; the return value tells whether it did.
        textView.setTextChangeDelegate(new AutoResizeTextView.TextFitListener() {
            @Override
            public boolean onFit(float width, float height) {

                //设置框框的宽度
                float oheight = toOuterHeight(height);
                float owidth = toOuterWidth(width);
                if(oheight <= maxHeight && owidth <= maxWidth) {
                    resizeLayout((int) owidth,(int) oheight, TextItem.this.context);
                    return  true;
                }
                return false;
            }

        });
        textView.setText(textItem.text);
        container.addView(textView);
        container.setClickable(true);
        return container;
    }



    public void applyTextColor(MyEditorView.TextItem item){
        textView.setTextColor(item.color);
    }
    public void applyBackground(MyEditorView.TextItem item){
        // mutate gives this view its own drawable state, so changing the fill colour does not
        // affect other users of the same resource.
        GradientDrawable background = (GradientDrawable)context.getResources().getDrawable(R.drawable.textview_border).mutate();

        background.setColor(styleRef.get().bgColor);
        textView.setBackgroundDrawable(background);
    }
    public void applyText(MyEditorView.TextItem item){
        String text = textView.getText().toString();
        if(text != null && text.equals(item.text)) return;
        text = item.text;
        textView.setText(text);
    }
    public void applyTypeface(MyEditorView.TextItem item){
        textView.setTypeface(item.font);
    }
    public void applyGravity(MyEditorView.TextItem item){
        textView.setGravity(item.align);
    }

    /**
     * Any active sticker is deselected whether selected is true or false. Selecting deselects
     * another active text item, records this one as active, shows the buttons, brings the box to
     * the front, applies a bordered background filled with the style colour, and passes the text
     * and style to the edit listener. Deselecting clears activeItem only if it points here, hides
     * the buttons and leaves a plain background colour.
     */
    public void setSelected(boolean selected){
        if(StickerViewItem.activeItem != null){
            StickerViewItem item = StickerViewItem.activeItem.get();
            if(item != null){
                item.setSelected(false, false);
            }
        }
        if(selected){

            if (activeItem != null) {
                TextItem item = activeItem.get();
                // Skipping this item keeps it from hiding its own buttons just before showing
                // them.
                if (item != null && item != this) item.setSelected(false);
            }
            activeItem = new WeakReference<TextItem>(this);
            deleteButton.setVisibility(View.VISIBLE);
            scaleButton.setVisibility(View.VISIBLE);
            rotateButton.setVisibility(View.VISIBLE);
            container.bringToFront();
            GradientDrawable background = (GradientDrawable)context.getResources().getDrawable(R.drawable.textview_border).mutate();

            background.setColor(styleRef.get().bgColor);
            textView.setBackgroundDrawable(background);//虚线框
            if(null != editListener) {
                editListener.registerEditorListener(
                                textView.getText().toString(), styleRef.get());
            }
        }else {
            if (activeItem != null && activeItem.get() == this) {
                activeItem = null;
            }
            // Exceptions are swallowed; if styleRef no longer yields a style, the last line throws
            // after the buttons are already hidden.
            try {
                deleteButton.setVisibility(View.GONE);
                scaleButton.setVisibility(View.GONE);
                rotateButton.setVisibility(View.GONE);
                textView.setBackgroundColor(styleRef.get().bgColor);
            }catch (Exception e){

            }

        }
    }


    /**
     * Same show and hide steps as setSelected, but it leaves stickers and the edit listener alone.
     * Active uses the shared border drawable without mutating it; inactive uses a transparent
     * background.
     */
    public void setActiveState(boolean active){
        if(active){

            if (activeItem != null) {
                TextItem item = activeItem.get();
                if (item != null && item != this) item.setSelected(false);
            }
            activeItem = new WeakReference<TextItem>(this);
            deleteButton.setVisibility(View.VISIBLE);
            scaleButton.setVisibility(View.VISIBLE);
            rotateButton.setVisibility(View.VISIBLE);
            container.bringToFront();
            Drawable background = context.getResources().getDrawable(R.drawable.textview_border);

            textView.setBackgroundDrawable(background);//虚线框
        }else {
            if (activeItem != null && activeItem.get() == this) {
                activeItem = null;
            }
            deleteButton.setVisibility(View.GONE);
            scaleButton.setVisibility(View.GONE);
            rotateButton.setVisibility(View.GONE);
            textView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Changes only the translation in pixels; the layout position stays centred, so all dragging
     * is stored in translationX and translationY.
     */
    public void moveBy(float dx, float dy){
        Statistics.getInstance().reportActionCount("拖动","制作文字");

        container.setTranslationX(container.getTranslationX() + dx);
        container.setTranslationY(container.getTranslationY() + dy);
    }

    /**
     * Hides the children and the container rather than detaching them, passes the container to the
     * remove listener, removes the style from the editor by id, then sends a local
     * CUSTOM_FINISHADDTEXT broadcast through MainActivity's instance.
     */
    public void delete(MyEditorView editor, MyEditorView.TextItem textItem){
        Statistics.getInstance().reportActionCount("删除","制作文字");

        for(int i = 0; i < container.getChildCount(); i++){
            container.getChildAt(i).setVisibility(View.GONE);
        }
        container.setVisibility(View.GONE);
        if (removeListener != null) removeListener.applyLayout(container);
        editor.removeText(textItem.id);
        Intent intent = new Intent("CUSTOM_FINISHADDTEXT");
        LocalBroadcastManager.getInstance(MainActivity.getInstance()).sendBroadcast(intent);
    }

}

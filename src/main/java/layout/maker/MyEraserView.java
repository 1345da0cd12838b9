/*
 * Shows a background bitmap with a transparent overlay bitmap on top, and lets touch gestures
 * stamp a brush bitmap onto that overlay, either painting the brush or, in eraser status, cutting
 * overlay pixels out with DST_OUT. setBackgroundBitmap must run first, because it sizes the
 * overlay and its canvas; setBrushBitmap must run before any touch, because the gesture listener
 * stamps with that brush. While a drag is in progress, onDraw adds a square inset at the top left
 * or top right that shows the composite around the finger at 1:1. In sucker mode, touches instead
 * move a ring and a button over the composite, read the pixel color under the finger and pass it
 * to the color and end listeners.
 */
package layout.maker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.utils.DeviceUtils;

/**
 * 橡皮擦视图.
 */
public class MyEraserView extends View {
    /**
     * Kept for dp-to-pixel conversion and for decoding the button resource in initSucker.
     */
    private Context context;  
    // 上次点的位置
    private int lastX, lastY;  
  
    // 背景图片
    private Bitmap backgroundBitmap = null;
    // 橡皮图片
    private Bitmap eraseBitmap = null;
  
    /**
     * Draws into eraseBitmap. It is created together with that bitmap in setBackgroundBitmap, and
     * the gesture listener stamps every brush mark through it.
     */
    private Canvas eraseCanvas = null;
  
    // 扣出背景的路径
    private final android.graphics.Path clipPath = new android.graphics.Path();
    // 扣出背景填充的matrix
    private final Matrix clipMatrix = new Matrix();
  
    // 小窗口尺寸
    private int viewSize = 100;

    /**
     * Set by each onScroll and cleared on ACTION_UP, so the inset window is drawn only during a
     * drag.
     */
    boolean erasing;
      
    /**
     * Only fed touches outside sucker mode; its listener does all the drawing onto the overlay.
     */
    private GestureDetector gestureDetector = null;
    private EraserGestureListener gestureListener = null;
    
  
    public MyEraserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        gestureListener = new EraserGestureListener();
        gestureDetector = new GestureDetector(context, gestureListener);

        // Replaces the initial 100 with 100dp in pixels; for example, at density 2 the inset
        // square is 200 px wide.
        viewSize=DeviceUtils.dpToPx(100,context);
        // Square inset window anchored at the canvas origin; onDraw moves the canvas, not this
        // path, to place it.
        clipPath.addRect(0, 0, viewSize, viewSize, android.graphics.Path.Direction.CCW);
          
        // Identity scale, so the inset shows the composite at its real size rather than magnified.
        clipMatrix.setScale(1.0f, 1.0f);
    }
  
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(0);// 为了透明

        if(suckerMode){

            // A new composite of background and overlay is built on every frame, so the color
            // picker sees the current strokes.
            canvas.drawBitmap(getDrawBitmap(), 0, 0,null);
            //画外环
            ringPaint.setStrokeWidth(ringWidth);
            ringPaint.setColor(pickedColor);
            // The colored stroke is centered at circleRadius + 1 + ringWidth / 2 and is ringWidth
            // wide, so it fills the band from circleRadius + 1 outwards. For example, radius 120
            // and width 40 cover 121 to 161, and the two blue 2 px circles at 160 and 120 outline
            // its outer and inner edges.
            canvas.drawCircle(touchCenter.x, touchCenter.y,0+1+ circleRadius + ringWidth / 2, ringPaint);

            ringPaint.setStrokeWidth(2);
            ringPaint.setColor(Color.BLUE);
            canvas.drawCircle(touchCenter.x, touchCenter.y, circleRadius+ringWidth, ringPaint);

            ringPaint.setStrokeWidth(2);
            ringPaint.setColor(Color.BLUE);
            canvas.drawCircle(touchCenter.x, touchCenter.y+0, circleRadius, ringPaint);

            // Offsets by half the button size so the button image is centered on the touch point.
            canvas.drawBitmap(buttonBitmap, touchCenter.x - buttonHalfSize, touchCenter.y - buttonHalfSize, null);
        }else {
            // Nothing to draw until setBackgroundBitmap has created the overlay.
            if (eraseBitmap == null || eraseBitmap.isRecycled()) {
                return;
            }

            // 先画背景
            if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
                canvas.drawBitmap(backgroundBitmap, 0, 0, null);
            }
            // 再画涂抹层
            canvas.drawBitmap(eraseBitmap, 0, 0, null);

            // The inset is drawn after the full image, so it covers the corner. When showLeft is
            // false, the canvas is first shifted by the bitmap width minus viewSize, which moves
            // the square to the top right.
            if (erasing) {

                // 不在左边显示时，把小窗口移到右上角
                if (!showLeft) {
                    // 将画布平移
                    canvas.translate(backgroundBitmap.getWidth() - viewSize, 0);
                }
                canvas.clipPath(clipPath);

                // Shifts the canvas so the last touch point lands at the center of the square.
                // With viewSize 200 and touch (500, 300), the shift is (-400, -200) and the pixel
                // (500, 300) is drawn at (100, 100).
                canvas.translate(this.viewSize/2-this.lastX*1,this.viewSize/2-this.lastY*1);

                canvas.drawBitmap(getDrawBitmap(), clipMatrix, null);
            }
        }
    }

    /**
     * 小窗口是否显示左边
     */
    boolean showLeft = true;
    /**
     * Compares squared distances with 2 * viewSize², that is, a radius of viewSize·√2 (the inset's
     * diagonal) around each top corner. With viewSize 200 the threshold is 80000, so a touch at
     * (150, 150) gives 45000 and returns false, moving the inset to the right. The top-left test
     * runs first, and a touch near neither corner keeps the previous side.
     */
    public boolean getShowLeft() {
      
        // 涂抹点靠近左上角时，小窗口不显示在左边
        if ( ((lastX * lastX) + (lastY * lastY)) < ((viewSize * 2) * viewSize)) {
            return false;
        }
        // 涂抹点靠近右上角时，小窗口显示在左边
        if ( (backgroundBitmap.getWidth()-this.lastX)*(backgroundBitmap.getWidth()-this.lastX)+this.lastY*this.lastY< ((viewSize * 2) * viewSize) )
        {
            return true;
        }
      
        return showLeft;
    }
  
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In sucker mode, colorListener and endListener are called without null checks, so both
        // must be set before touches arrive.
        if(suckerMode){
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    moveCenter(x,y);
                    pickedColor=pickColor(x,y);
                    colorListener.onColorChanged(pickedColor);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    endListener.onChangedEnd();
                    invalidate();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    break;
            }
        }else {

            // The gesture detector's onDown and onScroll stamp the brush. ACTION_UP only ends the
            // inset display; strokes already drawn stay on the overlay.
            gestureDetector.onTouchEvent(event);
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    erasing = false;
                    break;
            }

            postInvalidate();
        }
        // Returns true for every event so the view keeps receiving the rest of the gesture.
        return true;
    }



    /**
     * Sucker-mode state, filled in by initSucker; none of it is set until setSucker(true) runs.
     */
    private Bitmap buttonBitmap;
    private Paint ringPaint;
    private int pickedColor;
    private ColorChangedListener colorListener;
    private ChangedEndListener endListener;
    private boolean suckerMode;
    int circleRadius;
    int ringWidth;
    private float buttonHalfSize;
    private PointF touchCenter;

    private void moveCenter(float x, float y) {
        touchCenter.x=x;
        touchCenter.y=y;
    }

    /**
     * Each time sucker mode is turned on, initSucker runs again and re-decodes the button and
     * resets the center. Turning it off keeps that state.
     */
    public void setSucker(boolean suckerMode){
        this.suckerMode=suckerMode;
        if(suckerMode){
            initSucker();
        }
        invalidate();
    }
    private void initSucker(){
        //圆环画笔
        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.STROKE);

        //尺寸
        circleRadius = DeviceUtils.dpToPx(60, context);
        ringWidth = DeviceUtils.dpToPx(20, context);

        //按钮
        buttonBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.reading__color_view__button);
        buttonHalfSize = buttonBitmap.getWidth() / 2;

        // 其他
        touchCenter = new PointF(buttonHalfSize, buttonHalfSize);
        // The center starts at the button's half size so the whole button sits inside the top-left
        // corner. The initial color read needs the background bitmap to be set already.
        pickedColor = pickColor(touchCenter.x, touchCenter.y);
    }
    /**
     * Clamps the point into the composite before reading it. With width 300, x = -5 becomes 0 and
     * x = 320 becomes 299. Each call allocates a fresh composite through getDrawBitmap.
     */
    private int pickColor(float x, float y) {
        Bitmap b = getDrawBitmap();
        int xx=(int)x;
        int yy=(int)y;
        if(xx<0){
            xx=0;
        }
        if(yy<0){
            yy=0;
        }
        if(xx>=b.getWidth()){
            xx=b.getWidth()-1;
        }
        if(yy>=b.getHeight()){
            yy=b.getHeight()-1;
        }
        System.out.println("leftColor"+b.getPixel(xx,yy));



        return b.getPixel(xx,yy);
    }


    public void setBackgroundBitmap(Bitmap bitmap) {

        backgroundBitmap = bitmap;
        // The overlay starts fully transparent at the background's size. Calling this again
        // discards every earlier stroke.
        eraseBitmap = Bitmap.createBitmap(backgroundBitmap.getWidth(), backgroundBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        eraseCanvas = new Canvas(eraseBitmap);

    }
  
    /**
     * PEN_NORMAL stamps the brush with no paint, at one-pixel spacing. PEN_ERASER uses DST_OUT, so
     * opaque brush pixels remove overlay pixels, and it spaces stamps a quarter of the brush width
     * apart; a 40 px brush gives step 10.
     */
    public void setBrushBitmap(Bitmap brushBitmap, DrawStatus status) {
        Bitmap bb=brushBitmap;int step=1;

        Paint mBitmapPaint = null;

        switch (status) {
            case PEN_NORMAL:
                break;
            case PEN_ERASER:
                // Filtering smooths the brush bitmap when it is drawn rotated in onScroll.
                mBitmapPaint = new Paint();
                mBitmapPaint.setFilterBitmap(true);
                mBitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                step = brushBitmap.getWidth() / 4;
                break;
            default:
                step = 0;
                bb = null;
                break;
        }
          
        gestureListener.setBrush(bb, step, mBitmapPaint);
    }
  
  

  
    public enum DrawStatus {
        PEN_NORMAL, PEN_ERASER
    }

    /**
     * 擦拭手势监听.
     */
    class EraserGestureListener extends GestureDetector.SimpleOnGestureListener {
          
        private Bitmap brushBitmap = null;
        private Paint brushPaint = null;
        private int brushHalfSize;
        private int brushStep;
  
        
        public EraserGestureListener() {
            
        }
  
        @Override
        public boolean onDown(MotionEvent e) {
            // A single tap stamps one brush centered on the touch point, even if no scroll
            // follows.
            eraseCanvas.drawBitmap(brushBitmap, e.getX() - brushHalfSize, e.getY() - brushHalfSize, brushPaint);
            return true;
        }
  
        // 注意，event2是当前点
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            // GestureDetector passes distanceX and distanceY as the previous position minus the
            // current one, so stepping from the current point along them walks back toward the
            // previous point.
            erasing = true;
          float   tx = e2.getX();
          float  ty = e2.getY();

            lastX = (int) tx;
            lastY = (int) ty;

            // Recomputed on every move so the inset can switch sides as the finger nears a top
            // corner.
            showLeft = getShowLeft();

            // Unit vector of the move. For a move of (30, 40) the length is 50 and the step
            // direction is (0.6, 0.8).
            float distance = (float) Math.sqrt(distanceX * distanceX + distanceY * distanceY);
            float stepX = distanceX / distance;
            float stepY = distanceY / distance;

            float realX = 0, realY = 0;

            // The offset grows by brushStep along the unit vector until it passes the move length.
            // With step 10 and move (30, 40), stamps land at about (6, 8), (12, 16) … (36, 48);
            // the last one is placed before the check ends the loop.
            while ((Math.abs(realX) <= Math.abs(distanceX)) && (Math.abs(realY) <= Math.abs(distanceY))) {
                realX += brushStep * stepX;
                realY += brushStep * stepY;
                eraseCanvas.save();
                // Each stamp is rotated by a random angle about its own center, inside
                // save/restore so the rotation does not carry over to the next stamp.
                eraseCanvas.rotate((float)(Math.random()*10000), (tx + realX), (ty + realY));
                eraseCanvas.drawBitmap(brushBitmap, (tx + realX) - brushHalfSize, (ty + realY) - brushHalfSize, brushPaint);

                eraseCanvas.restore();
            }
            return true;
        }
  
        public void setBrush(Bitmap brush, int step, Paint paint) {
            brushBitmap = brush;
            brushStep = step;
            // The half width is used for both axes when centering the brush on a point.
            brushHalfSize = brush.getWidth() / 2;
            brushPaint = paint;
        }
    }


    public interface ColorChangedListener{
        void onColorChanged(int color);
    }
    public void setOnColorChangedListenner(ColorChangedListener colorChangedListenner) {
        this.colorListener = colorChangedListenner;
    }


    public interface ChangedEndListener{
        void onChangedEnd();
    }
    public void setOnChangedEndListener(ChangedEndListener endListener) {
        this.endListener = endListener;
    }


    /**
     * Returns a new ARGB_8888 bitmap holding the background with the overlay drawn over it.
     * Callers get an independent snapshot, and each call allocates one.
     */
    public Bitmap getDrawBitmap() {

        Bitmap bitmap = Bitmap.createBitmap(backgroundBitmap.getWidth(), backgroundBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(backgroundBitmap, 0, 0, null);
        canvas.drawBitmap(eraseBitmap, 0, 0, null);
        canvas.save();

        return bitmap;

    }

}

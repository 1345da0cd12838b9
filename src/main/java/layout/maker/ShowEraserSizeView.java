/*
 * Previews an eraser size as a circle on a translucent rounded square as wide as the view.
 * setScale and setColor store their value and redraw. The circle's radius is scale times dpUnit.
 * Only the width is kept, so the square assumes a view at least as tall as it is wide.
 */
package layout.maker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.utils.DeviceUtils;

public class ShowEraserSizeView extends View{

    /**
     * The radius multiplier, e.g. the default 3 draws a radius of 3 × dpUnit.
     */
    private float scale = 3;
    private int color = Color.WHITE;
    private int viewSize;
    private int dpUnit = 2;

    public ShowEraserSizeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 2 dp is converted once by DeviceUtils.dpToPx and reused as the radius unit.
        dpUnit = DeviceUtils.dpToPx(dpUnit, getContext());
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        viewSize = w;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setScale(float scale){
        this.scale = scale;
        invalidate();
    }

    public void setColor(int color){
        this.color = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.trans_black_25));
        canvas.drawRoundRect(new RectF(0, 0, viewSize, viewSize), viewSize/5, viewSize/5, paint);
        paint.setColor(color);
        // The circle is centred at half the width on both axes; ScaleBar's 1..11 range gives radii
        // of 1 to 11 dpUnits.
        canvas.drawOval(new RectF(viewSize/2 - scale * dpUnit, viewSize/2 - scale * dpUnit, viewSize/2 + scale * dpUnit, viewSize/2 + scale * dpUnit), paint);
        super.onDraw(canvas);
    }
}

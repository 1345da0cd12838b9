/*
 * Draws one still bitmap as a layer, showing the same image at every play time, into Bounds
 * through its matrix. It reports a single frame with a zero duration, so it adds no length to the
 * animation that MyGifMaker computes.
 */
package com.sellelix.snapemoji.gifmaker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class BitmapResource extends MyDrawableResource {
    Bitmap bitmap;
    
    public BitmapResource(Bitmap image,int duration,  Matrix m, Rect rect,Context context)
    {
        this.description = "static image";
        this.bitmap = image;
        this.duration = duration;
        this.matrix = new Matrix(m);
        this.Bounds = rect;
        // A zero duration keeps a still image from lengthening the output; when every layer is
        // still, the maker produces a single frame.
        frameDurations.add(0);
        resourceType = MyDrawableResourceType.Bitmap;
        frameCount = 1;
    }
    
    public BitmapResource(Bitmap image, int duration, Matrix m, RectF rect, Context context) {
        this.description = "static image";
        this.bitmap = image;
        this.duration = duration;
        this.matrix = new Matrix(m);
        this.Bounds = new Rect((int)rect.left,(int)rect.top,(int)rect.right,(int)rect.bottom);
        frameDurations.add(0);
        resourceType = MyDrawableResourceType.Bitmap;
        frameCount = 1;
    }
    
    @Override
    public int frameIndexAt(int time) {
        return 0;
    }
    
    @Override
    public void draw(int frameIndex, float playtime, Bitmap tempbitmap, Canvas canvas) {
        int oldCanvasCount = canvas.save();
        
        // The transform is replaced, not combined, and is restored below so later layers start
        // from the saved state.
        canvas.setMatrix(matrix);
    
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setFilterBitmap(true);
    
        canvas.drawBitmap(bitmap, null, Bounds, p);
        canvas.restoreToCount(oldCanvasCount);
    }
}

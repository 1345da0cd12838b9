/*
 * Base type for one layer of the output. It holds the layer's matrix, destination rectangle,
 * per-frame durations and frame count, plus frameIndexAt, which the maker uses to find frame
 * changes, and draw, which paints a frame.
 */
package com.sellelix.snapemoji.gifmaker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import java.util.ArrayList;

public abstract class MyDrawableResource {
    public Matrix matrix;
    /**
     * destination rectangle for drawing the object
     */
    public Rect Bounds;
    public int duration;
    
    public ArrayList<Integer> frameDurations = new ArrayList<>();
    
    public MyDrawableResourceType resourceType;
    
    public int frameCount = 1;
    
    public String description;
    
    public abstract int frameIndexAt(int time);
    
    abstract public void draw(int frameIndex, float playtime, Bitmap tempbitmap, Canvas bitmapcanvas);
    
}

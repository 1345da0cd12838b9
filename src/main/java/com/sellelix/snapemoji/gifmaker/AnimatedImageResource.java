/*
 * Plays a decoded GIF as one drawable layer. The constructors turn the decoder's frame delays into
 * per-frame start offsets. indexForTime maps a play time in milliseconds to a frame index through
 * those offsets, and draw decodes that frame into a reusable bitmap and paints it into Bounds
 * through the layer's matrix. The frame bitmap and the last decoded index persist across draw
 * calls, so a frame is decoded again only when the time moves to a different frame. The two
 * constructors do the same work and differ only in how the bounds are given.
 */
package com.sellelix.snapemoji.gifmaker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import pl.droidsonroids.gif.GifDecoder;

public class AnimatedImageResource extends MyDrawableResource {
    GifDecoder gifDrawable;
    Bitmap frameBitmap;
    /**
     * Index of the frame now held in frameBitmap; it is -1 before the first draw, so the first
     * draw always seeks.
     */
    int currentFrame = -1;
    boolean loop;
    /**
     * Sum of all adjusted frame durations, which is the length of one pass of the animation in ms.
     */
    int totalDuration;
    /**
     * Start time of each frame in ms; frameOffsets[i] is the sum of the adjusted durations of
     * frames 0 to i-1.
     */
    int[] frameOffsets;
    
    public AnimatedImageResource(GifDecoder gifDrawable, int duration, boolean loop, Matrix m, RectF bounds, String description) {
        this.description = description;
        // Casting truncates each edge toward zero, e.g. a left edge of 10.7 becomes 10.
        Bounds = new Rect((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
        
        this.matrix = new Matrix(m);
        this.duration = duration;
        
        this.gifDrawable = gifDrawable;
        this.loop = loop;
        this.resourceType = MyDrawableResourceType.AnimatedImage;
        
        // Sized to the GIF's own frame, not to Bounds; draw scales it into Bounds.
        frameBitmap = Bitmap.createBitmap(gifDrawable.getWidth(), gifDrawable.getHeight(), Bitmap.Config.ARGB_8888);
        int backgroundColor = gifDrawable.getBackgroundColor();
        frameBitmap.eraseColor(backgroundColor);
        int[] tmpFrameDurations = gifDrawable.getFrameDurations();
        frameCount = gifDrawable.getNumberOfFrames();
        
        frameOffsets = new int[frameCount];
        frameOffsets[0] = 0;
        
        for (int i = 0; i < tmpFrameDurations.length; i++) {
            int oneDuration = tmpFrameDurations[i];
            
            // Delays below 10 ms become 10 ms. Other delays, except the first frame's, round half
            // up to a multiple of 10: 23 becomes 20 and 25 becomes 30, while a first delay of 23
            // stays 23.
            if (oneDuration < 10) {
                oneDuration = 10;
            }
            // round to the nearest multiple of 10 unless it already is one
            else if (i > 0 && oneDuration % 10 != 0) {
                oneDuration = (oneDuration + 5) / 10 * 10;
            }
            
            frameDurations.add(oneDuration);
            frameOffsets[i] = totalDuration;
            totalDuration += oneDuration;
        }
    }
    
    public AnimatedImageResource(GifDecoder gifDrawable, int duration, boolean loop, Matrix m, Rect bounds, String description) {
        this.description = description;
        this.Bounds = bounds;
        
        this.matrix = new Matrix(m);
        this.duration =  duration;
        
        this.gifDrawable = gifDrawable;
        this.loop = loop;
        this.resourceType = MyDrawableResourceType.AnimatedImage;
        
        frameBitmap = Bitmap.createBitmap(gifDrawable.getWidth(), gifDrawable.getHeight(), Bitmap.Config.ARGB_8888);
        int backgroundColor = gifDrawable.getBackgroundColor();
        frameBitmap.eraseColor(backgroundColor);
        int[] tmpFrameDurations = gifDrawable.getFrameDurations();
        frameCount = gifDrawable.getNumberOfFrames();
        
        frameOffsets = new int[frameCount];
        frameOffsets[0] = 0;
        
        for (int i = 0; i < tmpFrameDurations.length; i++) {
            int oneDuration = tmpFrameDurations[i];
            
            // Same adjustment as the other constructor: under 10 ms becomes 10, and later frames
            // round to the nearest 10.
            if (oneDuration < 10) {
                oneDuration = 10;
            }
            // round to the nearest multiple of 10 unless it already is one
            else if (i > 0 && oneDuration % 10 != 0) {
                oneDuration = (oneDuration + 5) / 10 * 10;
            }
            
            frameDurations.add(oneDuration);
            frameOffsets[i] = totalDuration;
            totalDuration += oneDuration;
        }
    }
    
    
    /**
     * Returns the frame shown at playTime, or -1 once a non-looping animation has run its full
     * length. A looping animation first wraps the time into one pass; the scan then finds the last
     * offset not after the time. With offsets {0,100,150} and a total of 200: 120 passes 0 and
     * 100, meets 150 and steps back to 1; 100 matches exactly and gives 1; 180 runs off the end
     * and is clamped to 2; with looping, 250 wraps to 50 and gives 0.
     */
    int indexForTime(int playTime) {
        if (playTime >= totalDuration) {
            int mulPlayTime = playTime / totalDuration;
            if (mulPlayTime > 0) {
                if (!loop) {
                    //when animated image should not loop ,stop giving frame
                    return -1;
                } else {
                    playTime -= mulPlayTime * totalDuration;
                }
            }
        }
        
        int result;
        for (result = 0; result < frameOffsets.length; result++) {
            long temp = frameOffsets[result] - playTime;
            
            if (temp == 0) {
                break;
            } else if (temp < 0) {
                continue;
            } else {
                // A negative play time lands here at index 0 and keeps frame 0.
                if (result != 0) {
                    result--;
                }
                break;
            }
        
        }
        if (result >= frameOffsets.length) {
            result = frameOffsets.length - 1;
        }
        
        return result;
    }
    
    @Override
    public int frameIndexAt(int playTime) {
        
        return indexForTime(playTime);
    }
    
    @Override
    public void draw(int currentFrameIndex, float playTime, Bitmap temp, Canvas canvas) {
        
        // The frame is chosen from playTime alone; past a non-looping animation's length, nothing
        // is drawn.
        int frameIndexForPlayTime = indexForTime((int) playTime);
        if (frameIndexForPlayTime >= 0) {
            int oldCanvasCount = canvas.save();
            boolean needUpdateBitmap = currentFrame != frameIndexForPlayTime;
            
            // Seeking decodes into frameBitmap, so drawing the same frame again costs only the
            // paint.
            if (needUpdateBitmap) {
                gifDrawable.seekToFrame(frameIndexForPlayTime, frameBitmap);
                currentFrame = frameIndexForPlayTime;
            }
            
            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setFilterBitmap(true);
            // setMatrix replaces the canvas transform outright; the save and restoreToCount around
            // it return the canvas to its prior state for the next layer.
            canvas.setMatrix(matrix);
            canvas.drawBitmap(frameBitmap, null, Bounds, p);
            canvas.restoreToCount(oldCanvasCount);
        }
    }
}

/*
 * Stand-in for pl.droidsonroids.gif.GifDecoder of android-gif-drawable (whose decoder is native
 * code for Android only): frame access to a decoded animation. It holds every frame already
 * composited to the full canvas, so any frame can be rendered into a Bitmap. It also has the
 * getters the app's modified fork of the library added (frame durations, background colour,
 * frame rate).
 */
package pl.droidsonroids.gif;

import android.graphics.Bitmap;

public class GifDecoder {
    private final int width;
    private final int height;
    private final int[][] frames;
    private final int[] frameDurations;
    private final int backgroundColor;

    /**
     * @param frames          one ARGB array of width * height pixels per frame, each the whole
     *                        canvas as it is shown at that frame
     * @param frameDurations  how long each frame is shown, in milliseconds
     * @param backgroundColor ARGB colour of the canvas background
     */
    public GifDecoder(int width, int height, int[][] frames, int[] frameDurations, int backgroundColor) {
        this.width = width;
        this.height = height;
        this.frames = frames;
        this.frameDurations = frameDurations;
        this.backgroundColor = backgroundColor;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getNumberOfFrames() {
        return frames.length;
    }

    /**
     * Durations of all frames in milliseconds, in frame order.
     */
    public int[] getFrameDurations() {
        return frameDurations.clone();
    }

    /**
     * ARGB background colour of the canvas; 0 (transparent) where the image has none.
     */
    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Average frame rate: the number of frames per second of total duration.
     */
    public int getFramesPerSecond() {
        int total = 0;
        for (int duration : frameDurations) {
            total += duration;
        }
        return frames.length * 1000 / Math.max(total, 1);
    }

    /**
     * Renders frame frameIndex into buffer, a mutable bitmap of at least getWidth() x getHeight().
     */
    public void seekToFrame(int frameIndex, Bitmap buffer) {
        buffer.setPixels(frames[frameIndex], 0, width, 0, 0, width, height);
    }
}

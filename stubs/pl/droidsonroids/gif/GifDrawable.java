/*
 * Stand-in for pl.droidsonroids.gif.GifDrawable of android-gif-drawable (which decodes in native
 * code for Android only): a Drawable that shows an animated image and plays it. The frames come
 * from the FormatDecoder registered for the file's format (see DecoderRegistry); the
 * (path, format) constructor and getDecoder() are those of the app's modified fork.
 */
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.IOException;

public class GifDrawable extends Drawable {
    private final GifDecoder decoder;
    private final int[] frameDurations;
    private final Bitmap buffer;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private int currentFrame;
    private boolean running = true;
    private boolean scheduled;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            scheduled = false;
            currentFrame = (currentFrame + 1) % decoder.getNumberOfFrames();
            decoder.seekToFrame(currentFrame, buffer);
            invalidateSelf();
        }
    };

    /**
     * Decodes the file at filePath with the decoder registered for format ("gif", "webp"). The
     * animation runs from the first frame while the drawable is drawn.
     */
    public GifDrawable(String filePath, String format) throws IOException {
        FormatDecoder formatDecoder = DecoderRegistry.getInstance().find(format);
        if (formatDecoder == null) {
            throw new IOException("No decoder for format " + format);
        }
        decoder = formatDecoder.decode(filePath);
        frameDurations = decoder.getFrameDurations();
        buffer = Bitmap.createBitmap(decoder.getWidth(), decoder.getHeight(), Bitmap.Config.ARGB_8888);
        decoder.seekToFrame(0, buffer);
    }

    /**
     * The decoder holding this drawable's frames.
     */
    public GifDecoder getDecoder() {
        return decoder;
    }

    public void start() {
        running = true;
        invalidateSelf();
    }

    public void stop() {
        running = false;
        unscheduleSelf(nextFrame);
        scheduled = false;
    }

    public int getNumberOfFrames() {
        return decoder.getNumberOfFrames();
    }

    /**
     * A copy of the frame shown now.
     */
    public Bitmap getCurrentFrame() {
        Bitmap frame = Bitmap.createBitmap(decoder.getWidth(), decoder.getHeight(), Bitmap.Config.ARGB_8888);
        decoder.seekToFrame(currentFrame, frame);
        return frame;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(buffer, null, getBounds(), paint);
        // The next frame is due when the one drawn now has been shown for its duration.
        if (running && !scheduled && decoder.getNumberOfFrames() > 1) {
            scheduled = true;
            scheduleSelf(nextFrame, SystemClock.uptimeMillis() + frameDurations[currentFrame]);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return decoder.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return decoder.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}

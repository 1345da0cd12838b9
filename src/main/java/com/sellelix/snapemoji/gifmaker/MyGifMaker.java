/*
 * Combines layers into one animation. Callers set the output with configure, add layers with
 * addResource, then call startEncoding, which sorts the layers and runs computeFrameTimings and
 * then renderGif as a pool task. computeFrameTimings samples every layer's frame index to build
 * the start times and delays of the output frames. renderGif draws each output frame at its start
 * time, resizes it when needed, and hands it to an encoder reached through a numeric handle. The
 * encoder holds back the first frame, so the file becomes a PNG when only one frame arrives and a
 * looping GIF otherwise.
 */
package com.sellelix.snapemoji.gifmaker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import com.facebook.common.internal.Preconditions;
import com.sellelix.snapemoji.data.MySize;
import com.sellelix.snapemoji.utils.BitmapUtils;
import com.sellelix.snapemoji.utils.FileUtils;
import com.sellelix.snapemoji.utils.ThreadUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Draws all resources into one output frame per distinct combination of their frames and encodes
 * them as a GIF; output with a single frame is written and reported as PNG.
 */
public class MyGifMaker {
    protected ArrayList<MyDrawableResource> resources = new ArrayList<>();
    protected MySize outputSize;
    protected float scale;
    protected int backgroundColor;
    /**
     * Longest total of any layer's frame durations, in ms; it sets the length of the output.
     */
    int totalDuration;
    /**
     * Number of output frames, each a distinct combination of layer frames.
     */
    int distinctFrameCount;
    final int encodeQuality = 9;
    /**
     * Delay of each output frame in ms, aligned by index with frameStartTimes.
     */
    ArrayList<Integer> frameIntervals = new ArrayList<>();
    /**
     * Play time at which each output frame starts; the values are multiples of 10 because of the
     * sampling step.
     */
    ArrayList<Integer> frameStartTimes = new ArrayList<>();

    Context context;

    final String logTag = "MyGifMaker";

    public interface GifListener {
        void onStart();

        void onProgress(float percent);

        void onFinished(boolean success, String finalFilePath,eGeneratePictureType type,MySize outputSize);
    }

    public void configure(MySize outputSize, int backgroundColor, float scale) {
        // Scale is not checked here; renderGif treats values within 0.01 of 1 as exactly 1.
        Preconditions.checkArgument(outputSize != null && outputSize.width > 0 && outputSize.height > 0);
        this.outputSize = outputSize;
        this.scale = scale;
        this.backgroundColor = backgroundColor;
    }

    public void addResource(MyDrawableResource resource) {
        Preconditions.checkArgument(resource != null);
        Preconditions.checkArgument(resource.resourceType != MyDrawableResourceType.Unknown);
        Preconditions.checkArgument(resource.frameDurations != null && resource.frameDurations.size() > 0, "frameDuration is empty");
        this.resources.add(resource);
    }

    /**
     * Fills totalDuration, frameStartTimes, frameIntervals and distinctFrameCount, appending to
     * the lists rather than clearing them. For example, a GIF layer with durations {100, 50} plus
     * a still layer give totalDuration 150. Sampling finds the GIF switching to frame 1 at 100, so
     * the start times are {0, 100}, the delays {100, 50} and the count 2.
     */
    void computeFrameTimings() {
        for (int resIndex = 0; resIndex < resources.size(); resIndex++) {
            MyDrawableResource res = resources.get(resIndex);
            Preconditions.checkState(res != null, "mydrawresource is null,index:" + resIndex);
            int totalTime = 0;
            for (int resTimeIndex = 0; resTimeIndex < res.frameDurations.size(); resTimeIndex++) {
                totalTime += res.frameDurations.get(resTimeIndex);
            }
            if (totalDuration < totalTime) {
                totalDuration = totalTime;
            }
        }
        // Reached when every layer totals zero duration, as still images do, and yields one frame
        // with a zero delay.
        if (totalDuration <= 0) {
            distinctFrameCount = 1;
            frameIntervals.add(0);
        } else {
            int newFrameIndex = 0;
            // Every layer is assumed to start at frame 0, so time 0 never counts as a change and
            // the first output frame always starts at 0.
            ArrayList<Integer> lastframeIndices = new ArrayList<>(resources.size());
            for (int i = 0; i < resources.size(); i++) {
                lastframeIndices.add(0);
            }
            frameStartTimes.add(0);
            newFrameIndex++;
            // sample every 10 ms; a new output frame starts whenever any resource changes its frame
            for (int playTime = 0; playTime < totalDuration; playTime += 10) {
                boolean isSameFrame = true;

                for (int resIndex = 0; resIndex < resources.size(); resIndex++) {
                    MyDrawableResource res = resources.get(resIndex);
                    int frameIndex = res.frameIndexAt(playTime);
                    // A non-looping layer shorter than the output turns to -1 after its end, which
                    // also counts as a change.
                    if (frameIndex != Long.valueOf(lastframeIndices.get(resIndex))) {
                        lastframeIndices.set(resIndex, frameIndex);
                        isSameFrame = false;
                    }
                }

                if (isSameFrame == false) {
                    int lastPlayTime = frameStartTimes.get(frameStartTimes.size() - 1);
                    int curDuration = playTime - lastPlayTime;
                    frameIntervals.add(curDuration);
                    frameStartTimes.add(playTime);
                    newFrameIndex++;
                    Log.d(logTag, "calculateMinIntervalAndTotalTime: " + String.format("currentNewFrameIndex:%d,curduration:%d,lastplaytime:%d,playtime:%d", newFrameIndex, curDuration, lastPlayTime, playTime));
                }
            }
            // Gives the last frame the time left until totalDuration. With a positive duration but
            // no change, that single frame gets the whole duration.
            if (frameStartTimes.size() > 0) {
                int lastlegnth = totalDuration - frameStartTimes.get(frameStartTimes.size() - 1);
                frameIntervals.add(lastlegnth);
            }

            distinctFrameCount = newFrameIndex;
        }
    }

    /**
     * Each layer picks its own frame from playTime; layers later in the list paint over earlier
     * ones.
     */
    void drawFrame(Canvas c, int frameIndex, float playTime, Bitmap tempbitmap) {
        for (MyDrawableResource resource : this.resources) {
            resource.draw(frameIndex, playTime, tempbitmap, c);
        }
    }

    void encodeFrame(Bitmap tempbitmap, int frameIndex, long gifhandle) {
        // The delay comes from frameIntervals by output index, or is 100 ms when the index has no
        // entry.
        encodeGifFrame(gifhandle, tempbitmap, frameIntervals.size()>frameIndex?frameIntervals.get(frameIndex):100);
    }

    public enum eGeneratePictureType
    {
        PNG,Gif,Video
    }

    /**
     * Draws and encodes every output frame, then finishes the file and reports to the listener.
     * With scale 1 the output size is kept; otherwise it is multiplied by scale divided by
     * resRatio, with resRatio capped at 1. For example, 400x300 at scale 0.5 and ratio 1 gives
     * 200x150. An exception while drawing or encoding marks the result as failed, but the encoder
     * is still finished.
     */
    void renderGif(float resRatio, GifListener listener) throws Exception {
        // Empty only when computeFrameTimings has not run; reported as a failure.
        if(frameIntervals.size()<1)
        {
            if (listener != null) {
                listener.onFinished(false, null,eGeneratePictureType.PNG,outputSize);
            }
            return;
        }
        Bitmap tempbitmap = Bitmap.createBitmap(outputSize.width, outputSize.height, Bitmap.Config.ARGB_8888);
        if(tempbitmap==null)
        {
            if (listener != null) {
                listener.onFinished(false, null,eGeneratePictureType.PNG,outputSize);
            }
            Log.e(logTag,"OOM , failed to create bitmap for making gif");
            return;
        }
        Canvas c = new Canvas(tempbitmap);

        // A null maker path makes beginGifWithSize return 0, which is reported as a failure.
        String tmppath = FileUtils.resolveMakerPath(null, context);
        if (tmppath != null) {
            tmppath = tmppath + ".gif";
        }
        int width;
        int height;
        if(resRatio>1.0f)
        {
            resRatio = 1.0f;
        }
        if (Math.abs(scale - 1.0f) < 0.01) {
            width = outputSize.width;
        } else {
            width = (int) (outputSize.width * scale / resRatio);
        }
        if (Math.abs(scale - 1.0f) < 0.01) {
            height = outputSize.height;
        } else {
            height = (int) (outputSize.height * scale / resRatio);
        }
        //for a single frame, fit the output size into 600x600
        if(distinctFrameCount<2)
        {
            MySize size = new MySize();
            size.height =height;
            size.width = width;
            MySize returnSize = BitmapUtils.scaleSize(size,600,600);
            width = returnSize.width;
            height =returnSize.height;
        }
        long obj = beginGifWithSize(width, height, backgroundColor, tmppath);
        if (obj == 0) {
            if (listener != null) {
                listener.onFinished(false, null,eGeneratePictureType.PNG,outputSize);
            }
            return;
        }
        boolean success = true;
        try {
            Bitmap encodeBitmap;
            // When the encoded size matches the drawn size, frames go straight from tempbitmap;
            // otherwise each is redrawn, scaled, onto encodeBitmap.
            if(width==outputSize.width&&height==outputSize.height)
            {
                encodeBitmap = null;
            }else {
                encodeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            Canvas encodeCanvas = null;
            if(encodeBitmap!=null)
            {
                encodeCanvas = new Canvas(encodeBitmap);
            }


            RectF resizeRect = new RectF(0,0,width,height);
            Paint resizePaint = new Paint();
            resizePaint.setAntiAlias(true);
            resizePaint.setFilterBitmap(true);

            if(distinctFrameCount>1) {
                for (int frameIndex = 0; frameIndex < distinctFrameCount; frameIndex++) {
                    tempbitmap.eraseColor(backgroundColor);
                    // The frame's start time is the play time at which every layer is drawn.
                    drawFrame(c, frameIndex, frameStartTimes.get(frameIndex), tempbitmap);

                    if(encodeBitmap==null) {
                        encodeFrame(tempbitmap, frameIndex, obj);
                    }else
                    {
                        encodeBitmap.eraseColor(backgroundColor);
                        encodeCanvas.drawBitmap(tempbitmap, null, resizeRect, resizePaint);
                        encodeFrame(encodeBitmap, frameIndex, obj);
                    }
                    if (listener != null) {
                        // Progress runs from 0 up to (n-1)/n; completion is signalled only by
                        // onFinished.
                        listener.onProgress((float) frameIndex / (float) distinctFrameCount);
                    }
                }
            }else
            {
                tempbitmap.eraseColor(backgroundColor);
                drawFrame(c, 0, 0, tempbitmap);

                if(encodeBitmap==null) {
                    encodeFrame(tempbitmap, 0, obj);
                }else
                {
                    encodeBitmap.eraseColor(backgroundColor);
                    encodeCanvas.drawBitmap(tempbitmap, null, resizeRect, resizePaint);
                    encodeFrame(encodeBitmap, 0, obj);
                }
                if (listener != null) {
                    listener.onProgress((float) 0 / (float) distinctFrameCount);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        // Outside the try, so an exception here reaches startEncoding's handler, which reports
        // failure.
        finishEncodeGif(obj);


        if (listener != null) {
            // The choice of Gif or PNG follows distinctFrameCount, matching how GifEncoder writes
            // a single frame as PNG.
            listener.onFinished(success, success ? tmppath : null,distinctFrameCount>1?eGeneratePictureType.Gif:eGeneratePictureType.PNG,outputSize);
        }
    }

    
    public void startEncoding(final float ratio, final GifListener listener, Context context) {
        this.context = context;
        Preconditions.checkState(resources.size() > 0);
        // Sorting by ascending duration sets the draw order: layers with longer durations are
        // painted later, on top, and equal durations keep the order they were added in.
        Collections.sort(this.resources,new Comparator(){
        
            @Override
            public int compare(Object o1, Object o2) {
                return compareByStartTime((MyDrawableResource) o1,(MyDrawableResource) o2);
            }
        
            public int compareByStartTime(MyDrawableResource o1, MyDrawableResource o2)
            {
                return Integer.valueOf(o1.duration).compareTo(o2.duration);
            }
        });
        // Timing and rendering run off the calling thread, so listener calls come from the thread
        // that runs this task.
        ThreadUtils.getIoPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    computeFrameTimings();
                    renderGif(ratio, listener);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onFinished( false, null,eGeneratePictureType.PNG,outputSize );
                    }
                }
            }
        });
    }
    /**
     * The GIFs being written, by handle.
     */
    private static final Map<Long, GifEncoder> encoders = new ConcurrentHashMap<>();
    /**
     * Handles start at 1, so 0 stays free to mean failure.
     */
    private static final AtomicLong lastHandle = new AtomicLong();

    /**
     * Opens an encoder writing to outputPath with frames of width x height; 0 means failure. The
     * background colour is already painted into every frame by renderGif.
     */
    private static long beginGifWithSize(int width, int height, long backgroundColor, String outputPath) {
        if (outputPath == null) {
            return 0;
        }
        long handle = lastHandle.incrementAndGet();
        encoders.put(handle, new GifEncoder(outputPath));
        return handle;
    }

    /**
     * Appends one ARGB frame, shown for delayMs (kept in hundredths of a second, as GIF stores it).
     */
    private static void encodeGifFrame(long gifHandle, Bitmap image, int delayMs) {
        // A handle with no encoder is ignored.
        GifEncoder encoder = encoders.get(gifHandle);
        if (encoder != null) {
            encoder.addFrame(image, delayMs);
        }
    }

    /**
     * Writes the file out, closes it and frees the handle.
     */
    private static void finishEncodeGif(long gifHandle) {
        // The handle is removed before finishing, so it is gone from the map even if finishing
        // throws.
        GifEncoder encoder = encoders.remove(gifHandle);
        if (encoder != null) {
            encoder.finish();
        }
    }

    /**
     * Appends one frame to the writer's GIF sequence with its delay; each frame replaces the previous
     * one, and the first carries the NETSCAPE2.0 extension that makes the GIF loop forever.
     */
    public static void writeGifFrame(ImageWriter writer, Bitmap frame, int delayMs, boolean first) throws IOException {
        // Pixels are copied from the Android bitmap into an AWT image, because the ImageIO writer
        // takes a RenderedImage.
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);

        ImageWriteParam param = writer.getDefaultWriteParam();
        IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), param);
        String format = metadata.getNativeMetadataFormatName();
        IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
        IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
        // Restoring to the background before the next frame keeps transparent areas from showing
        // the previous frame.
        control.setAttribute("disposalMethod", "restoreToBackgroundColor");
        // GIF delays are in hundredths of a second
        control.setAttribute("delayTime", String.valueOf(delayMs / 10));
        if (first) {
            // NETSCAPE2.0 extension: repeat forever
            IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
            loop.setAttribute("applicationID", "NETSCAPE");
            loop.setAttribute("authenticationCode", "2.0");
            loop.setUserObject(new byte[]{1, 0, 0});
            IIOMetadataNode extensions = new IIOMetadataNode("ApplicationExtensions");
            extensions.appendChild(loop);
            root.appendChild(extensions);
        }
        metadata.setFromTree(format, root);
        writer.writeToSequence(new IIOImage(image, null, metadata), param);
    }

    /**
     * One output file. The first frame is held back until a second one comes: a single frame is
     * written as PNG, more frames as a looping GIF whose frames each replace the previous one.
     */
    private static class GifEncoder {
        final String outputPath;
        /**
         * Non-null only between the first and second addFrame calls.
         */
        Bitmap firstFrame;
        int firstDelayMs;
        ImageWriter writer;
        ImageOutputStream output;

        GifEncoder(String outputPath) {
            this.outputPath = outputPath;
        }

        void addFrame(Bitmap frame, int delayMs) {
            try {
                if (firstFrame == null && writer == null) {
                    // the caller draws the next frame into the same bitmap
                    firstFrame = frame.copy(Bitmap.Config.ARGB_8888, false);
                    firstDelayMs = delayMs;
                    return;
                }
                // The second frame opens the file and the writer, and the held first frame is
                // written ahead of it with the flag that adds the loop extension.
                if (writer == null) {
                    writer = ImageIO.getImageWritersByFormatName("gif").next();
                    output = ImageIO.createImageOutputStream(new File(outputPath));
                    writer.setOutput(output);
                    writer.prepareWriteSequence(null);
                    writeGifFrame(writer, firstFrame, firstDelayMs, true);
                    firstFrame = null;
                }
                writeGifFrame(writer, frame, delayMs, false);
            } catch (IOException e) {
                // Wrapped so it passes through encodeGifFrame up to renderGif's catch, which marks
                // the result as failed.
                throw new RuntimeException(e);
            }
        }

        /**
         * When no frame was ever added, neither branch runs and no file is written.
         */
        void finish() {
            try {
                if (writer != null) {
                    writer.endWriteSequence();
                } else if (firstFrame != null) {
                    OutputStream out = new FileOutputStream(outputPath);
                    try {
                        // The quality value of 100 has no effect on PNG, which is lossless.
                        firstFrame.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } finally {
                        out.close();
                    }
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                // Only the GIF path opens a writer and a stream, so only it has them to release.
                if (writer != null) {
                    writer.dispose();
                    try {
                        output.close();
                    } catch (IOException e) {
                        Log.e("MyGifMaker", "closing " + outputPath, e);
                    }
                }
            }
        }
    }
}

/*
 * Checks what MyGifMaker writes for different mixes of layers. Each test adds animated and still
 * layers to a maker, and encode configures the output size, background and scale, starts encoding
 * and blocks until the listener reports. The written file is then read back through ImageIO to
 * check its format by its first bytes, its frame count, its size and its per-frame delays.
 * Animations with more than one frame give a GIF, while a single frame gives a PNG. A frame that
 * throws while drawing makes the whole encoding fail.
 */
package com.sellelix.snapemoji.gifmaker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import com.sellelix.snapemoji.AppHarness;
import com.sellelix.snapemoji.data.MySize;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Node;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import pl.droidsonroids.gif.GifDecoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MyGifMakerTest {

    /**
     * The maker writes into the app's folders, which the running app sets up.
     */
    @Before
    public void startTheApp() {
        AppHarness.start();
    }

    /**
     * What onFinished reported.
     */
    public static class Result {
        /**
         * Written on whichever thread calls onFinished, and read only after the latch opens, which
         * makes these writes visible to the test thread.
         */
        boolean success;
        public String path;
        MyGifMaker.eGeneratePictureType type;
    }

    public static Result encode(MyGifMaker maker, int width, int height, float scale) throws Exception {
        MySize size = new MySize();
        size.width = width;
        size.height = height;
        // The background is always white; scale multiplies the configured size.
        maker.configure(size, Color.WHITE, scale);
        final Result result = new Result();
        final CountDownLatch done = new CountDownLatch(1);
        maker.startEncoding(1f, new MyGifMaker.GifListener() {
            public void onStart() {
            }

            public void onProgress(float percent) {
            }

            public void onFinished(boolean success, String path, MyGifMaker.eGeneratePictureType type, MySize outputSize) {
                result.success = success;
                result.path = path;
                result.type = type;
                done.countDown();
            }
        }, RuntimeEnvironment.getApplication());
        // A maker that never reports within 20 seconds fails the test here instead of hanging it.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return result;
    }

    public static GifDecoder animation(int... durations) {
        // One 40 by 30 frame per duration, each an opaque gray at a different level: frame 0
        // black, frame 1 0x404040, frame 2 0x808080, frame 3 0xC0C0C0.
        int[][] frames = new int[durations.length][40 * 30];
        for (int i = 0; i < frames.length; i++) {
            java.util.Arrays.fill(frames[i], 0xff000000 | (i * 0x404040));
        }
        return new GifDecoder(40, 30, frames, durations, 0);
    }

    static BitmapResource picture() {
        // A blank 50 by 50 bitmap with an identity matrix and a clip that covers the whole bitmap.
        return new BitmapResource(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888), 0, new Matrix(),
                new Rect(0, 0, 50, 50), RuntimeEnvironment.getApplication());
    }

    public static ImageReader gif(String path) throws Exception {
        // Takes the first GIF reader ImageIO offers, so frame counts and delays come from the
        // standard GIF metadata.
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new File(path)));
        return reader;
    }

    /**
     * The delay of frame i in hundredths of a second, as stored in the file.
     */
    public static int delay(ImageReader reader, int i) throws Exception {
        // Walks the frame's metadata nodes in order until it reaches the graphic control
        // extension, which holds the frame's delay.
        Node node = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0").getFirstChild();
        while (!node.getNodeName().equals("GraphicControlExtension")) {
            node = node.getNextSibling();
        }
        return Integer.parseInt(node.getAttributes().getNamedItem("delayTime").getNodeValue());
    }

    static String magic(String path) throws Exception {
        byte[] head = new byte[4];
        InputStream in = new FileInputStream(path);
        in.read(head);
        in.close();
        return new String(head, "ISO-8859-1");
    }

    @Test
    public void anAnimationOverAPictureGivesAGifWithItsFramesAndDelaysAtTheScaledSize() throws Exception {
        MyGifMaker maker = new MyGifMaker();
        // Frames of 100, 200 and 300 ms are expected back as 10, 20 and 30 hundredths of a second.
        maker.addResource(new AnimatedImageResource(animation(100, 200, 300), 1, true, new Matrix(),
                new RectF(0, 0, 40, 30), "sticker"));
        maker.addResource(picture());
        // At scale 0.5, a 200 by 100 canvas gives a 100 by 50 file.
        Result result = encode(maker, 200, 100, 0.5f);

        assertTrue(result.success);
        assertEquals(MyGifMaker.eGeneratePictureType.Gif, result.type);
        assertEquals("GIF8", magic(result.path));
        ImageReader reader = gif(result.path);
        assertEquals(3, reader.getNumImages(true));
        assertEquals(100, reader.getWidth(0));
        assertEquals(50, reader.getHeight(0));
        assertEquals(10, delay(reader, 0));
        assertEquals(20, delay(reader, 1));
        assertEquals(30, delay(reader, 2));
    }

    @Test
    public void aSingleFrameGivesAPngFittedInto600() throws Exception {
        MyGifMaker maker = new MyGifMaker();
        maker.addResource(picture());
        // A 1200 by 900 canvas fitted to a width of 600 keeps its 4:3 shape and comes out as 600
        // by 450.
        Result result = encode(maker, 1200, 900, 1f);

        assertTrue(result.success);
        assertEquals(MyGifMaker.eGeneratePictureType.PNG, result.type);
        assertEquals("\u0089PNG", magic(result.path));
        assertEquals(600, ImageIO.read(new File(result.path)).getWidth());
        assertEquals(450, ImageIO.read(new File(result.path)).getHeight());
    }

    @Test
    public void aOneFrameAnimationOverAPictureGivesAPng() throws Exception {
        MyGifMaker maker = new MyGifMaker();
        maker.addResource(new AnimatedImageResource(animation(100), 1, true, new Matrix(),
                new RectF(0, 0, 40, 30), "sticker"));
        maker.addResource(picture());
        // An animation with a single frame counts as one frame, so even over a picture the output
        // is a PNG.
        Result result = encode(maker, 40, 30, 1f);

        assertTrue(result.success);
        assertEquals(MyGifMaker.eGeneratePictureType.PNG, result.type);
        assertEquals("\u0089PNG", magic(result.path));
    }

    @Test
    public void aFrameThatFailsEndsTheGifAsAFailure() throws Exception {
        MyGifMaker maker = new MyGifMaker();
        // Four frames, so the encoder gets past two good frames before drawing frame 2 throws.
        maker.addResource(new AnimatedImageResource(animation(100, 100, 100, 100), 1, true, new Matrix(),
                new RectF(0, 0, 40, 30), "sticker") {
            @Override
            public void draw(int frameIndex, float playTime, Bitmap temp, Canvas canvas) {
                if (frameIndex == 2) {
                    throw new IllegalStateException("frame " + frameIndex);
                }
                super.draw(frameIndex, playTime, temp, canvas);
            }
        });
        Result result = encode(maker, 40, 30, 1f);

        assertFalse(result.success);
        // A failed encoding reports no path at all, not the path of a partly written file.
        assertNull(result.path);
    }
}

/*
 * Checks the MyImageManage singleton's image conversions against a bundled animated WebP. Each
 * test copies the resource into a fresh temporary folder through webp() and runs a conversion into
 * that folder. It then reads the output back, with ImageIO for GIFs or the jcodec frame grabber
 * for MP4s. MP4 frames are expected at 24x20 although the source is 25x21, so each side is rounded
 * down to an even size. The low-level MP4 path needs begin, add and commit on one handle, in that
 * order; after the commit the handle refuses further frames.
 */
package com.sellelix.snapemoji.mode;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

import pl.droidsonroids.gif.GifDrawable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The conversions that sharing uses (WebP to GIF, GIF or WebP to MP4), on a 25x21 WebP of three
 * frames: a red, a green and a blue bar moving right, shown 100, 200 and 300 ms.
 */
@RunWith(RobolectricTestRunner.class)
public class MyImageManageTest {

    /**
     * JUnit makes a new empty folder before each test and deletes it afterwards, so fixed names
     * such as out.gif never clash between tests.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Copies the anim.webp resource, found beside this class on the classpath, into the temporary
     * folder and returns its path. REPLACE_EXISTING lets one test call it more than once, as the
     * MP4 test does.
     */
    String webp() throws Exception {
        File file = new File(dir.getRoot(), "anim.webp");
        try (InputStream in = getClass().getResourceAsStream("anim.webp")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file.getPath();
    }

    /**
     * Decodes every frame of the MP4 and asserts each frame's cropped, visible size, then returns
     * the frame count. getNativeFrame returns null at the end of the stream, which ends the loop.
     */
    static int mp4Frames(String path, int width, int height) throws Exception {
        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(new File(path)));
        int frames = 0;
        for (Picture picture; (picture = grab.getNativeFrame()) != null; frames++) {
            assertEquals(width, picture.getCroppedWidth());
            assertEquals(height, picture.getCroppedHeight());
        }
        return frames;
    }

    @Test
    public void aWebpBecomesAnAnimatedGifWithItsFramesAndDurations() throws Exception {
        String gif = new File(dir.getRoot(), "out.gif").getPath();
        assertTrue(MyImageManage.getInstance().convertWebpToGif(webp(), gif));

        // Takes the first registered GIF reader; getNumImages(true) scans the whole stream so the
        // frame count is exact.
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new File(gif)));
        assertEquals(3, reader.getNumImages(true));
        int[] colours = {0xFFE53935, 0xFF43A047, 0xFF1E88E5};
        for (int i = 0; i < 3; i++) {
            BufferedImage frame = reader.read(i);
            // The probe point (4 + 6i, 8) moves with the bar: x is 4, 10 and 16 for frames 0, 1
            // and 2, so each frame must hold its own colour there.
            assertEquals(colours[i], frame.getRGB(4 + 6 * i, 8));
            // Zero alpha at the top-left corner means the area outside the bars stays transparent.
            assertEquals(0, frame.getRGB(0, 0) >>> 24);
            IIOMetadataNode control = (IIOMetadataNode) ((IIOMetadataNode) reader.getImageMetadata(i)
                    .getAsTree("javax_imageio_gif_image_1.0")).getElementsByTagName("GraphicControlExtension").item(0);
            // GIF delays count hundredths of a second, so 100, 200 and 300 ms must be stored as
            // delayTime 10, 20 and 30.
            assertEquals(String.valueOf(10 * (i + 1)), control.getAttribute("delayTime"));
        }
        // The earlier bar does not show through the next frame.
        assertEquals(0, reader.read(2).getRGB(4, 8) >>> 24);
    }

    @Test
    public void aWebpFileAGifFileAndAGifOnScreenBecomeMp4VideosOfEvenSize() throws Exception {
        MyImageManage images = MyImageManage.getInstance();
        String gif = new File(dir.getRoot(), "out.gif").getPath();
        assertTrue(images.convertWebpToGif(webp(), gif));

        String fromWebp = new File(dir.getRoot(), "webp.mp4").getPath();
        // convertToMp4 returns 0 on success and accepts either a WebP or a GIF path as input.
        assertEquals(0, images.convertToMp4(webp(), fromWebp));
        assertEquals(3, mp4Frames(fromWebp, 24, 20));

        String fromGif = new File(dir.getRoot(), "gif.mp4").getPath();
        assertEquals(0, images.convertToMp4(gif, fromGif));
        assertEquals(3, mp4Frames(fromGif, 24, 20));

        String fromDrawable = new File(dir.getRoot(), "drawable.mp4").getPath();
        // The third route encodes from an already decoded GifDrawable rather than from a file
        // path.
        assertEquals(0, images.convertGifToMp4(new GifDrawable(gif, "gif"), fromDrawable));
        assertEquals(3, mp4Frames(fromDrawable, 24, 20));
    }

    @Test
    public void framesMissingAtCommitAreFilledWithTheLastOne() throws Exception {
        MyImageManage images = MyImageManage.getInstance();
        String mp4 = new File(dir.getRoot(), "short.mp4").getPath();
        GifDrawable drawable = new GifDrawable(webp(), "webp");
        // Opens a handle for a 25x21 output; only one frame is added below, yet four frames are
        // expected in the file.
        long ctx = images.beginMp4Encoding(25, 21, 5, 4, mp4);
        assertTrue(images.addMp4Frame(ctx, drawable.getCurrentFrame()));
        // Committing with a last frame fills the slots still empty and closes the file: 1 added
        // plus 3 filled gives 4.
        assertTrue(images.commitMp4WithLastFrame(ctx, drawable.getCurrentFrame()));
        assertEquals(4, mp4Frames(mp4, 24, 20));
        // The handle is spent.
        assertFalse(images.addMp4Frame(ctx, drawable.getCurrentFrame()));
    }

    @Test
    public void filesThatCannotBeDecodedFail() throws Exception {
        MyImageManage images = MyImageManage.getInstance();
        String gif = new File(dir.getRoot(), "out.gif").getPath();
        assertTrue(images.convertWebpToGif(webp(), gif));
        // A GIF passed as WebP input must make the conversion return false rather than throw.
        assertFalse(images.convertWebpToGif(gif, new File(dir.getRoot(), "again.gif").getPath()));
        // A source file that does not exist must give a negative result code.
        assertTrue(images.convertToMp4(new File(dir.getRoot(), "missing.gif").getPath(),
                new File(dir.getRoot(), "missing.mp4").getPath()) < 0);
    }
}

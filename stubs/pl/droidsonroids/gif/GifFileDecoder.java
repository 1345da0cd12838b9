/*
 * Part of the android-gif-drawable stand-in: the built-in "gif" decoder. The native GIF decoder
 * of the library is replaced by the JDK's GIF reader (javax.imageio), whose frames are
 * composited here on the logical screen following each frame's position, transparency and
 * disposal method.
 */
package pl.droidsonroids.gif;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Node;

class GifFileDecoder implements FormatDecoder {
    private static final String STREAM_FORMAT = "javax_imageio_gif_stream_1.0";
    private static final String IMAGE_FORMAT = "javax_imageio_gif_image_1.0";

    @Override
    public GifDecoder decode(String path) throws IOException {
        // javax.imageio and java.awt.image are part of the JDK and not of Android's runtime, so
        // this decoder needs the JDK's image classes at run time, unlike the library's native
        // decoder, which runs on Android.
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        ImageInputStream in = ImageIO.createImageInputStream(new File(path));
        if (in == null) {
            throw new FileNotFoundException(path);
        }
        try {
            reader.setInput(in, false);
            Node screen = child(reader.getStreamMetadata().getAsTree(STREAM_FORMAT), "LogicalScreenDescriptor");
            int width = intAttr(screen, "logicalScreenWidth");
            int height = intAttr(screen, "logicalScreenHeight");
            if (width <= 0 || height <= 0) {
                width = reader.getWidth(0);
                height = reader.getHeight(0);
            }
            int count = reader.getNumImages(true);
            // Every frame is decoded up front and kept as a full-canvas pixel array, so the arrays
            // hold count × width × height ints in all. The library's native decoder instead
            // renders one frame at a time into a single buffer.
            int[][] frames = new int[count][];
            int[] durations = new int[count];
            int[] canvas = new int[width * height];
            int[] previous = null;
            int transparentIndex0 = -1;
            for (int i = 0; i < count; i++) {
                Node image = reader.getImageMetadata(i).getAsTree(IMAGE_FORMAT);
                Node descriptor = child(image, "ImageDescriptor");
                Node control = child(image, "GraphicControlExtension");
                String disposal = control != null ? attr(control, "disposalMethod") : "none";
                durations[i] = control != null ? intAttr(control, "delayTime") * 10 : 0;
                if (i == 0 && control != null && "TRUE".equals(attr(control, "transparentColorFlag"))) {
                    transparentIndex0 = intAttr(control, "transparentColorIndex");
                }
                int left = intAttr(descriptor, "imageLeftPosition");
                int top = intAttr(descriptor, "imageTopPosition");
                BufferedImage frame = reader.read(i);
                int w = frame.getWidth();
                int h = frame.getHeight();
                if ("restoreToPrevious".equals(disposal)) {
                    previous = canvas.clone();
                }
                int[] pixels = frame.getRGB(0, 0, w, h, null, 0, w);
                for (int y = Math.max(0, -top); y < h && top + y < height; y++) {
                    for (int x = Math.max(0, -left); x < w && left + x < width; x++) {
                        int argb = pixels[y * w + x];
                        if ((argb >>> 24) != 0) {
                            canvas[(top + y) * width + left + x] = argb;
                        }
                    }
                }
                frames[i] = canvas.clone();
                // The frame's disposal method says what the next frame is drawn over.
                if ("restoreToBackgroundColor".equals(disposal)) {
                    for (int y = Math.max(0, top); y < top + h && y < height; y++) {
                        for (int x = Math.max(0, left); x < left + w && x < width; x++) {
                            canvas[y * width + x] = 0;
                        }
                    }
                } else if ("restoreToPrevious".equals(disposal)) {
                    canvas = previous;
                }
            }
            return new GifDecoder(width, height, frames, durations,
                    backgroundColor(reader, transparentIndex0));
        } finally {
            reader.dispose();
            in.close();
        }
    }

    /**
     * The global colour table's entry at the background index, or transparent where there is no
     * global table or the first frame marks that index transparent.
     */
    private static int backgroundColor(ImageReader reader, int transparentIndex) throws IOException {
        Node table = child(reader.getStreamMetadata().getAsTree(STREAM_FORMAT), "GlobalColorTable");
        if (table == null) {
            return 0;
        }
        int index = intAttr(table, "backgroundColorIndex");
        if (index == transparentIndex) {
            return 0;
        }
        for (Node entry = table.getFirstChild(); entry != null; entry = entry.getNextSibling()) {
            if (intAttr(entry, "index") == index) {
                return 0xFF000000 | intAttr(entry, "red") << 16 | intAttr(entry, "green") << 8
                        | intAttr(entry, "blue");
            }
        }
        return 0;
    }

    private static Node child(Node parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (name.equals(node.getNodeName())) {
                return node;
            }
        }
        return null;
    }

    private static String attr(Node node, String name) {
        return node.getAttributes().getNamedItem(name).getNodeValue();
    }

    private static int intAttr(Node node, String name) {
        return Integer.parseInt(attr(node, name));
    }
}

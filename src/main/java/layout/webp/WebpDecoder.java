package layout.webp;

import com.twelvemonkeys.imageio.plugins.webp.WebPImageReaderSpi;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageReader;
import javax.imageio.stream.FileImageInputStream;

import pl.droidsonroids.gif.FormatDecoder;
import pl.droidsonroids.gif.GifDecoder;

/**
 * The "webp" decoder of the GIF library's decoder registry: decodes still and animated WebP
 * files. The pixels of each image or animation frame are decoded by the WebP ImageIO reader;
 * animation frames are placed on the canvas here, from the frame headers of the RIFF container
 * (position, duration, blending, disposal).
 */
public class WebpDecoder implements FormatDecoder {

    /**
     * Header of one ANMF chunk: the frame's rectangle on the canvas, its duration in ms, whether
     * it is alpha-blended over the canvas, and whether its rectangle is cleared after it is shown.
     */
    static class FrameHeader {
        int x, y, width, height, duration;
        boolean blend, dispose;
    }

    @Override
    public GifDecoder decode(String path) throws IOException {
        ByteBuffer riff = ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        if (riff.limit() < 12 || riff.getInt(0) != fourCC("RIFF") || riff.getInt(8) != fourCC("WEBP")) {
            throw new IOException("Not a WebP file: " + path);
        }
        int canvasWidth = 0, canvasHeight = 0, backgroundColor = 0;
        List<FrameHeader> headers = new ArrayList<>();
        // Chunks follow the 12-byte RIFF header, each padded to an even length.
        for (int pos = 12; pos + 8 <= riff.limit(); ) {
            int type = riff.getInt(pos);
            int length = riff.getInt(pos + 4);
            int data = pos + 8;
            if (type == fourCC("VP8X")) {
                canvasWidth = 1 + uint24(riff, data + 4);
                canvasHeight = 1 + uint24(riff, data + 7);
            } else if (type == fourCC("ANIM")) {
                // stored as blue, green, red, alpha bytes: read little-endian this is ARGB
                backgroundColor = riff.getInt(data);
            } else if (type == fourCC("ANMF")) {
                FrameHeader header = new FrameHeader();
                header.x = 2 * uint24(riff, data);
                header.y = 2 * uint24(riff, data + 3);
                header.width = 1 + uint24(riff, data + 6);
                header.height = 1 + uint24(riff, data + 9);
                header.duration = uint24(riff, data + 12);
                int flags = riff.get(data + 15);
                header.blend = (flags & 2) == 0;
                header.dispose = (flags & 1) != 0;
                headers.add(header);
            }
            pos = data + length + (length & 1);
        }

        ImageReader reader = new WebPImageReaderSpi().createReaderInstance(null);
        FileImageInputStream in = new FileImageInputStream(new File(path));
        try {
            reader.setInput(in);
            if (headers.isEmpty()) {
                BufferedImage image = reader.read(0);
                int width = image.getWidth();
                int height = image.getHeight();
                int[][] frames = {image.getRGB(0, 0, width, height, null, 0, width)};
                return new GifDecoder(width, height, frames, new int[]{0}, 0);
            }
            int[][] frames = new int[headers.size()][];
            int[] durations = new int[headers.size()];
            int[] canvas = new int[canvasWidth * canvasHeight];
            for (int i = 0; i < headers.size(); i++) {
                FrameHeader header = headers.get(i);
                BufferedImage image = reader.read(i);
                int w = image.getWidth();
                int h = image.getHeight();
                int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
                for (int y = 0; y < h && header.y + y < canvasHeight; y++) {
                    for (int x = 0; x < w && header.x + x < canvasWidth; x++) {
                        int at = (header.y + y) * canvasWidth + header.x + x;
                        canvas[at] = header.blend ? blend(pixels[y * w + x], canvas[at]) : pixels[y * w + x];
                    }
                }
                frames[i] = canvas.clone();
                durations[i] = header.duration;
                if (header.dispose) {
                    for (int y = header.y; y < header.y + h && y < canvasHeight; y++) {
                        for (int x = header.x; x < header.x + w && x < canvasWidth; x++) {
                            canvas[y * canvasWidth + x] = 0;
                        }
                    }
                }
            }
            return new GifDecoder(canvasWidth, canvasHeight, frames, durations, backgroundColor);
        } finally {
            reader.dispose();
            in.close();
        }
    }

    /**
     * src drawn over dst with non-premultiplied alpha, as the WebP container specifies.
     */
    static int blend(int src, int dst) {
        int srcA = src >>> 24;
        if (srcA == 255) {
            return src;
        }
        int dstA = (dst >>> 24) * (255 - srcA) / 255;
        int a = srcA + dstA;
        if (a == 0) {
            return 0;
        }
        int color = a << 24;
        for (int shift = 0; shift < 24; shift += 8) {
            int c = (((src >> shift) & 0xFF) * srcA + ((dst >> shift) & 0xFF) * dstA) / a;
            color |= c << shift;
        }
        return color;
    }

    static int fourCC(String name) {
        return name.charAt(0) | name.charAt(1) << 8 | name.charAt(2) << 16 | name.charAt(3) << 24;
    }

    static int uint24(ByteBuffer buffer, int at) {
        return (buffer.get(at) & 0xFF) | (buffer.get(at + 1) & 0xFF) << 8 | (buffer.get(at + 2) & 0xFF) << 16;
    }
}

package appserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

/**
 * Placeholder media for the stand-in of the app's server: a picture of one solid shape as PNG
 * or GIF, a short MP4 clip of that shape moving, the data files shipped beside it, and the file
 * hash a Qiniu-style upload answers with.
 */
final class Media {

    static final int CIRCLE = 0, SQUARE = 1, TRIANGLE = 2, DIAMOND = 3;

    private Media() {
    }

    /** One shape of the given colour; PNG has a clear background, GIF a white one. */
    static byte[] image(int shape, int rgb, int w, int h, String format) {
        boolean png = "png".equals(format);
        BufferedImage img = new BufferedImage(w, h, png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        paint(img, shape, rgb, w / 2, !png);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, png ? "png" : "gif", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    static void paint(BufferedImage img, int shape, int rgb, int cx, boolean white) {
        int w = img.getWidth(), h = img.getHeight();
        Graphics2D g = img.createGraphics();
        if (white) {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, w, h);
        }
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(rgb));
        int r = Math.min(w, h) * 7 / 20, cy = h / 2;
        switch (shape) {
            case CIRCLE:
                g.fillOval(cx - r, cy - r, 2 * r, 2 * r);
                break;
            case SQUARE:
                g.fillRect(cx - r, cy - r, 2 * r, 2 * r);
                break;
            case TRIANGLE:
                g.fillPolygon(new Polygon(new int[]{cx, cx + r, cx - r}, new int[]{cy - r, cy + r, cy + r}, 3));
                break;
            default:
                g.fillPolygon(new Polygon(new int[]{cx, cx + r, cx, cx - r}, new int[]{cy - r, cy, cy + r, cy}, 4));
        }
        g.dispose();
    }

    /** A 64x48 clip of {@code frames} frames at {@code fps}, the shape moving left to right (H.264/MP4 by jcodec). */
    static byte[] video(int shape, int rgb, int frames, int fps) {
        int w = 64, h = 48;
        try {
            File file = File.createTempFile("clip", ".mp4");
            try {
                SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file, fps);
                for (int i = 0; i < frames; i++) {
                    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                    paint(img, shape, rgb, 16 + (w - 32) * i / Math.max(1, frames - 1), true);
                    Picture picture = Picture.create(w, h, ColorSpace.RGB);
                    byte[] samples = picture.getPlaneData(0);
                    int[] pixels = img.getRGB(0, 0, w, h, null, 0, w);
                    for (int p = 0; p < pixels.length; p++) {
                        for (int c = 0; c < 3; c++) {
                            // jcodec keeps each sample minus 128
                            samples[3 * p + c] = (byte) (((pixels[p] >> (16 - 8 * c)) & 0xFF) - 128);
                        }
                    }
                    encoder.encodeNativeFrame(picture);
                }
                encoder.finish();
                return Files.readAllBytes(file.toPath());
            } finally {
                file.delete();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A data file shipped beside the stand-in, such as webp/e09.webp. */
    static byte[] resource(String name) {
        try (InputStream in = Media.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The hash a Qiniu-style store gives a file: URL-safe Base64 of a prefix byte and SHA-1. */
    static String etag(byte[] data) {
        try {
            int block = 4 << 20;
            byte[] sha;
            byte prefix;
            if (data.length <= block) {
                sha = MessageDigest.getInstance("SHA-1").digest(data);
                prefix = 0x16;
            } else {
                MessageDigest all = MessageDigest.getInstance("SHA-1");
                for (int off = 0; off < data.length; off += block) {
                    MessageDigest one = MessageDigest.getInstance("SHA-1");
                    one.update(data, off, Math.min(block, data.length - off));
                    all.update(one.digest());
                }
                sha = all.digest();
                prefix = (byte) 0x96;
            }
            byte[] out = new byte[sha.length + 1];
            out[0] = prefix;
            System.arraycopy(sha, 0, out, 1, sha.length);
            return Base64.getUrlEncoder().encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

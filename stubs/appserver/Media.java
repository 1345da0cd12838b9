package appserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Placeholder media for the stand-in of the app's server: a picture of one solid shape as PNG
 * or GIF, a short MP4 clip of that shape moving (H.264 with uncompressed I_PCM macroblocks, so
 * no encoder is needed), and the file hash a Qiniu-style upload answers with.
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

    /** A 64x48 clip of {@code frames} frames at {@code fps}, the shape moving left to right. */
    static byte[] video(int shape, int rgb, int frames, int fps) {
        int w = 64, h = 48;
        byte[] sps = nal(0x67, sps(w / 16, h / 16));
        byte[] pps = nal(0x68, pps());
        List<byte[]> samples = new ArrayList<>();
        for (int i = 0; i < frames; i++) {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            paint(img, shape, rgb, 16 + (w - 32) * i / Math.max(1, frames - 1), true);
            samples.add(nal(0x65, slice(img, i % 2)));
        }
        try {
            byte[] ftyp = box("ftyp", ascii("isom"), u32(512), ascii("isomiso2avc1mp41"));
            byte[] moov = moov(w, h, fps, sps, pps, samples, 0);
            moov = moov(w, h, fps, sps, pps, samples, ftyp.length + moov.length + 8);
            ByteArrayOutputStream mdat = new ByteArrayOutputStream();
            for (byte[] s : samples) {
                mdat.write(u32(s.length));
                mdat.write(s);
            }
            return cat(ftyp, moov, box("mdat", mdat.toByteArray()));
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

    // ---- H.264 ----

    /** Writes an RBSP bit by bit, with Exp-Golomb codes. */
    static final class Bits {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int cur, n;

        void u(int bits, int v) {
            for (int i = bits - 1; i >= 0; i--) {
                cur = (cur << 1) | ((v >> i) & 1);
                if (++n == 8) {
                    out.write(cur);
                    cur = 0;
                    n = 0;
                }
            }
        }

        void ue(int v) {
            int len = 32 - Integer.numberOfLeadingZeros(v + 1);
            u(len - 1, 0);
            u(len, v + 1);
        }

        void align() {
            while (n != 0) {
                u(1, 0);
            }
        }

        byte[] trailing() {
            u(1, 1);
            align();
            return out.toByteArray();
        }
    }

    static byte[] sps(int wMbs, int hMbs) {
        Bits b = new Bits();
        b.u(8, 66);     // Baseline
        b.u(8, 0xC0);
        b.u(8, 30);     // level 3.0
        b.ue(0);        // seq_parameter_set_id
        b.ue(0);        // log2_max_frame_num_minus4
        b.ue(2);        // pic_order_cnt_type
        b.ue(1);        // max_num_ref_frames
        b.u(1, 0);
        b.ue(wMbs - 1);
        b.ue(hMbs - 1);
        b.u(1, 1);      // frame_mbs_only_flag
        b.u(1, 1);      // direct_8x8_inference_flag
        b.u(1, 0);      // frame_cropping_flag
        b.u(1, 0);      // vui_parameters_present_flag
        return b.trailing();
    }

    static byte[] pps() {
        Bits b = new Bits();
        b.ue(0);
        b.ue(0);
        b.u(1, 0);      // CAVLC
        b.u(1, 0);
        b.ue(0);        // one slice group
        b.ue(0);
        b.ue(0);
        b.u(1, 0);
        b.u(2, 0);
        b.ue(0);        // pic_init_qp_minus26 = se(0)
        b.ue(0);        // pic_init_qs_minus26 = se(0)
        b.ue(0);        // chroma_qp_index_offset = se(0)
        b.u(1, 1);      // deblocking_filter_control_present_flag
        b.u(1, 0);
        b.u(1, 0);
        return b.trailing();
    }

    /** An IDR picture whose macroblocks are all I_PCM: the samples are stored as they are. */
    static byte[] slice(BufferedImage img, int idrId) {
        Bits b = new Bits();
        b.ue(0);        // first_mb_in_slice
        b.ue(7);        // I slice
        b.ue(0);        // pic_parameter_set_id
        b.u(4, 0);      // frame_num
        b.ue(idrId);
        b.u(1, 0);      // no_output_of_prior_pics_flag
        b.u(1, 0);      // long_term_reference_flag
        b.ue(0);        // slice_qp_delta = se(0)
        b.ue(1);        // deblocking off
        for (int my = 0; my < img.getHeight() / 16; my++) {
            for (int mx = 0; mx < img.getWidth() / 16; mx++) {
                b.ue(25);   // I_PCM
                b.align();
                for (int y = 0; y < 16; y++) {
                    for (int x = 0; x < 16; x++) {
                        b.u(8, yuv(img.getRGB(mx * 16 + x, my * 16 + y), 0));
                    }
                }
                for (int c = 1; c <= 2; c++) {
                    for (int y = 0; y < 8; y++) {
                        for (int x = 0; x < 8; x++) {
                            b.u(8, yuv(img.getRGB(mx * 16 + 2 * x, my * 16 + 2 * y), c));
                        }
                    }
                }
            }
        }
        return b.trailing();
    }

    /** BT.601 studio range: component 0 = Y, 1 = Cb, 2 = Cr. */
    static int yuv(int rgb, int c) {
        int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, bl = rgb & 0xff;
        if (c == 0) {
            return ((66 * r + 129 * g + 25 * bl + 128) >> 8) + 16;
        } else if (c == 1) {
            return ((-38 * r - 74 * g + 112 * bl + 128) >> 8) + 128;
        }
        return ((112 * r - 94 * g - 18 * bl + 128) >> 8) + 128;
    }

    /** NAL unit: header byte, then the RBSP with emulation prevention bytes. */
    static byte[] nal(int header, byte[] rbsp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header);
        int zeros = 0;
        for (byte v : rbsp) {
            if (zeros >= 2 && (v & 0xff) <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(v);
            zeros = v == 0 ? zeros + 1 : 0;
        }
        return out.toByteArray();
    }

    // ---- MP4 ----

    static byte[] moov(int w, int h, int fps, byte[] sps, byte[] pps, List<byte[]> samples, int dataOffset)
            throws IOException {
        int n = samples.size();
        int ms = n * 1000 / fps;
        byte[] matrix = cat(u32(0x10000), u32(0), u32(0), u32(0), u32(0x10000), u32(0), u32(0), u32(0), u32(0x40000000));
        byte[] mvhd = full("mvhd", 0, u32(0), u32(0), u32(1000), u32(ms), u32(0x10000), u16(0x100), new byte[10],
                matrix, new byte[24], u32(2));
        byte[] tkhd = full("tkhd", 3, u32(0), u32(0), u32(1), u32(0), u32(ms), new byte[8], u16(0), u16(0), u16(0),
                u16(0), matrix, u32(w << 16), u32(h << 16));
        byte[] mdhd = full("mdhd", 0, u32(0), u32(0), u32(fps), u32(n), u16(0x55C4), u16(0));
        byte[] hdlr = full("hdlr", 0, u32(0), ascii("vide"), new byte[12], ascii("VideoHandler\0"));
        byte[] avcC = box("avcC", new byte[]{1, 66, (byte) 0xC0, 30, (byte) 0xFF, (byte) 0xE1}, u16(sps.length), sps,
                new byte[]{1}, u16(pps.length), pps);
        byte[] avc1 = box("avc1", new byte[6], u16(1), new byte[16], u16(w), u16(h), u32(0x480000), u32(0x480000),
                u32(0), u16(1), new byte[32], u16(0x18), u16(0xFFFF), avcC);
        ByteArrayOutputStream sizes = new ByteArrayOutputStream();
        for (byte[] s : samples) {
            sizes.write(u32(s.length + 4));
        }
        byte[] stbl = box("stbl", full("stsd", 0, u32(1), avc1), full("stts", 0, u32(1), u32(n), u32(1)),
                full("stsc", 0, u32(1), u32(1), u32(n), u32(1)), full("stsz", 0, u32(0), u32(n), sizes.toByteArray()),
                full("stco", 0, u32(1), u32(dataOffset)));
        byte[] dinf = box("dinf", full("dref", 0, u32(1), full("url ", 1)));
        byte[] minf = box("minf", full("vmhd", 1, new byte[8]), dinf, stbl);
        return box("moov", mvhd, box("trak", tkhd, box("mdia", mdhd, hdlr, minf)));
    }

    static byte[] box(String type, byte[]... parts) throws IOException {
        byte[] body = cat(parts);
        return cat(u32(body.length + 8), ascii(type), body);
    }

    static byte[] full(String type, int flags, byte[]... parts) throws IOException {
        return box(type, cat(u32(flags), cat(parts)));
    }

    static byte[] cat(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p);
        }
        return out.toByteArray();
    }

    static byte[] u32(int v) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new DataOutputStream(out).writeInt(v);
        return out.toByteArray();
    }

    static byte[] u16(int v) {
        return new byte[]{(byte) (v >> 8), (byte) v};
    }

    static byte[] ascii(String s) {
        return s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }
}

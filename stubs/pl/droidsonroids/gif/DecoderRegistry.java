/*
 * Stand-in for the decoder registry of the app's modified fork of android-gif-drawable: maps a
 * format name ("gif", "webp") to the FormatDecoder that GifDrawable(path, format) uses. "gif" is
 * built in (GifFileDecoder); other formats are registered by the app.
 */
package pl.droidsonroids.gif;

import java.util.HashMap;
import java.util.Map;

public class DecoderRegistry {
    private static final DecoderRegistry INSTANCE = new DecoderRegistry();

    private final Map<String, FormatDecoder> decoders = new HashMap<>();

    private DecoderRegistry() {
        decoders.put("gif", new GifFileDecoder());
    }

    public static DecoderRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Makes decoder the one used for files of the given format.
     */
    public synchronized void register(String format, FormatDecoder decoder) {
        decoders.put(format, decoder);
    }

    synchronized FormatDecoder find(String format) {
        return decoders.get(format);
    }
}

/*
 * Stand-in for the plug-in decoder type of the app's modified fork of android-gif-drawable: a
 * decoder for one image format, registered by format name in DecoderRegistry.
 */
package pl.droidsonroids.gif;

import java.io.IOException;

public interface FormatDecoder {
    /**
     * Decodes every frame of the image file at path.
     */
    GifDecoder decode(String path) throws IOException;
}

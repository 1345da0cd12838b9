/*
 * A GifImageView subclass that only adds the context-only constructor.
 */
package layout.maker;

import android.content.Context;

import pl.droidsonroids.gif.GifImageView;

class GifEmojiView extends GifImageView{
    public GifEmojiView(Context context) {
        super(context);
    }
}

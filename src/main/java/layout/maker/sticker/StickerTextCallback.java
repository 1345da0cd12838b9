/*
 * Callback interface that receives a single submitted string through onSubmit.
 */
package layout.maker.sticker;

public interface StickerTextCallback {
	public void onSubmit(String str);
}

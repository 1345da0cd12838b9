package layout.maker;

import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.data.MyStickerItem;
import com.sellelix.snapemoji.mode.AppSettings;
import com.sellelix.snapemoji.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

import layout.common.MyImageView;

/**
 * <p>Adapter showing the stickers of the emoji editor.</p>
 *
 */
public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerViewHolder> {
    public List<MyStickerItem> stickers;
    private final String tag = "MyStickerAdapter";
    private final int viewType = 0;
    private LayoutInflater inflater;
    private ItemClickListener clickListener;
    String imageUrl;


    /**
     * <p>Constructor for StickerAdapter.</p>
     *
     * @param inflater a {@link LayoutInflater} object.
     * @param stickers a {@link java.util.List} object.
     */
    public StickerAdapter(LayoutInflater inflater,List<MyStickerItem> stickers) {
        super();
        this.stickers = new ArrayList<>();
        if (this.inflater == null) {
            this.inflater = inflater;
        }
        // Keeps the caller's list by reference, so changes the caller makes to it show up here
        // once the adapter is notified.
        this.stickers = stickers;

    }

    /**
     * <p>Setter for the field <code>stickers</code>.</p>
     *
     * @param items a {@link java.util.List} object.
     */
    public void setStickers(List<MyStickerItem> items) {
        this.stickers = items;
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    @Override
    public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

                return inflateViewHolder(parent, viewType);


    }

    @Override
    public void onBindViewHolder(StickerViewHolder holder, int position) {
        bindStickerView(holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so all holders can be recycled for any position.
        return viewType;
    }


    @Override
    public int getItemCount() {
        // A null list shows zero rows instead of throwing.
        return stickers != null?stickers.size():0;
    }


    /**
     * <p>Inflates a sticker item view and wraps it in a holder.</p>
     *
     * @param parent a {@link ViewGroup} object.
     * @param viewType a int.
     * @return a {@link StickerViewHolder} object.
     */
    public StickerViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view;
        StickerViewHolder imageViewHolder;

        view = inflater.inflate(R.layout.sticker_item, parent, false);
        imageViewHolder = new StickerViewHolder(view);
        imageViewHolder.imageView = (MyImageView) view.findViewById(R.id.sticker_item_gif_id);
        return imageViewHolder;
    }

    /**
     * <p>bindStickerView.</p>
     *
     * @param imageViewHolder a {@link StickerViewHolder} object.
     * @param position a int.
     */
    public void bindStickerView(final StickerViewHolder imageViewHolder, final int position) {

        // A null item skips all binding, so a recycled holder keeps the image and listener from
        // its previous row.
        MyStickerItem item = stickers.get(position);
        // bind the gif to the view
        if (item != null) {
            // This field is overwritten on every bind and only holds the URL of the most recently
            // bound row.
            imageUrl = AppSettings.getInstance().getStickerUrl(item);
            if(imageViewHolder.imageView != null){
            imageViewHolder.imageView.setImageUrl(imageUrl, null, false, item.fileSizeInBytes);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                // Requires the editor activity instance to exist whenever a row is bound. The
                // screen width is read again on every bind.
                MyEmojiEditorActivity.getInstance().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                // Each cell is a square a quarter of the screen width minus 18dp. For example,
                // 1080 px wide at density 3 gives 18dp = 54 px and (1080 - 54) / 4 = 256 px after
                // integer division.
                LinearLayout.LayoutParams gifLayoutParams = new LinearLayout.LayoutParams((displayMetrics.widthPixels - DeviceUtils.dpToPx(18, MyEmojiEditorActivity.getInstance()))/4, (displayMetrics.widthPixels - DeviceUtils.dpToPx(18, MyEmojiEditorActivity.getInstance()))/4);
                // The 1dp margin on each side comes on top of the computed cell size.
                int margin = DeviceUtils.dpToPx(1, MyEmojiEditorActivity.getInstance());
                gifLayoutParams.setMargins(margin, margin, margin, margin);
                imageViewHolder.imageView.setLayoutParams(gifLayoutParams);

            }

            // bind a click event to the content
            if (clickListener != null) {
                imageViewHolder.imageView.setImageClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The position is the one captured at bind time. If items move without a
                        // rebind, the listener reports the old position.
                        clickListener.onItemClick(imageViewHolder.itemView, position);
                    }
                });
            }
        }

    }


    // allows clicks events to be caught
    /**
     * a {@link ItemClickListener} interface.
     */
    public interface ItemClickListener {
        /**
         * <p>onItemClick.</p>
         *
         * @param view a {@link android.view.View} object.
         * @param position a int.
         */
        void onItemClick(View view, int position);
    }


    /**
     * <p>StickerViewHolder class.</p>
     *
     */
    class StickerViewHolder extends RecyclerView.ViewHolder {
        MyImageView imageView;

        /**
         * <p>Constructor for StickerViewHolder.</p>
         *
         * @param itemView a {@link View} object.
         */
        public StickerViewHolder(View itemView) {
            super(itemView);
        }
    }


}

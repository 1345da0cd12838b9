/*
 * Fills a RecyclerView with square ImageView cells for a list of colors, preceded by one picker
 * cell at position 0, and reports taps through an optional listener. Position 0 shows the straw_bt
 * drawable on a transparent background and reports Color.TRANSPARENT, while a position n above 0
 * shows and reports colors.get(n - 1), so there is always one more cell than colors.
 */
package layout.maker;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.utils.DeviceUtils;

import java.util.List;

public class ColorPickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;

    private final int typeItem = 0;

    List<Integer> colors;

    public interface OnColorSelectedListener {
        /**
         * position is the adapter position, so for a color cell the list index is position - 1;
         * position 0 always comes with Color.TRANSPARENT.
         */
        void onColorSelected(int color, int position);
    }

    private OnColorSelectedListener listener;

    /**
     * Set a hook to be called when a color is selected on the color picker.
     *
     * @param listener the listener to call
     */
    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * _colors may be null, in which case only the picker cell is shown.
     */
    public ColorPickerAdapter(Context _context, List<Integer> _colors) {
        context = _context;
        colors = _colors;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position uses this one view type, so onCreateViewHolder always builds an ImageView
        // holder.
        return typeItem;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder vh = null;
        if (viewType == typeItem) {
            ImageView imageview = new ImageView(context);
            vh = new ColorViewHolder(imageview);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ColorViewHolder) {
            ColorViewHolder vh = (ColorViewHolder) holder;
            // The picker cell takes position 0 and shifts every color by one, e.g. position 3
            // shows colors.get(2).
            if (position == 0) {
                vh.getImageView().setBackgroundColor(Color.TRANSPARENT);
                vh.getImageView().setImageResource(R.drawable.straw_bt);
            } else {
                if (colors != null && colors.size() > 0) {
                    int color = colors.get(position - 1);
                    vh.getImageView().setBackgroundColor(color);
                }
            }
            // The click handler is attached at bind time, so a listener set after a cell is bound
            // only takes effect once that cell is bound again.
            if (listener != null) {
                vh.getImageView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (position > 0) {
                            listener.onColorSelected(colors.get(position - 1), position);
                        } else
                            listener.onColorSelected(Color.TRANSPARENT, position);
                    }
                });
            }

            DisplayMetrics displayMetrics = new DisplayMetrics();
            MyEmojiEditorActivity.getInstance().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Each cell gets a 40dp square size with 3dp margins on every side, converted to
            // pixels for the adapter's context.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DeviceUtils.dpToPx(40, context), DeviceUtils.dpToPx(40, context));
            layoutParams.setMargins(DeviceUtils.dpToPx(3, context), DeviceUtils.dpToPx(3, context), DeviceUtils.dpToPx(3, context), DeviceUtils.dpToPx(3, context));
            vh.getImageView().setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof ColorViewHolder) {
            ColorViewHolder vh = (ColorViewHolder) holder;
            if (vh.getImageView() != null) {
                // Binding a color cell never clears the image, so dropping it here keeps a
                // recycled picker cell's drawable from showing over a color.
                vh.getImageView().setImageBitmap(null);
            }
        }
    }

    @Override
    public int getItemCount() {
        // One extra for the picker cell: 8 colors give 9 cells, and a null list gives 1.
        return colors != null ? colors.size() + 1 : 0 + 1;
    }

    class ColorViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        public ImageView getImageView() {
            return imageView;
        }

        public ColorViewHolder(ImageView imageview) {
            super(imageview);
            imageView = imageview;
        }
    }
}

/*
 * Builds each tab as a plain padded TextView and binds it by comparing its category with
 * selectedTag, which sets both the tab's selected state and its text colour. Highlighting is
 * applied only during binding, so a new selection takes effect through a full rebind. Taps go to
 * whichever of the two listeners are set; either may be null.
 */
package layout.maker.sticker;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.utils.DeviceUtils;

import java.util.List;

/**
 * Horizontal row of sticker category tabs. The category list is held by reference, so the caller
 * changes it in place and then calls notifyDataSetChanged(). A tap reports the tab's position to
 * the tab click listener and its category to the tag listener; the tab of the selected tag is
 * highlighted.
 */
public class StickerTabAdapter extends RecyclerView.Adapter<StickerTabAdapter.TabViewHolder> {

    public interface OnTabClickListener {
        void onTabClick(View itemView, int position);
    }

    private Context context;
    private List<String> categories;
    /**
     * Matched with equals against each category; null highlights no tab.
     */
    private String selectedTag;
    private StickerTextCallback tagListener;
    private OnTabClickListener tabClickListener;

    public StickerTabAdapter(Context context, List<String> categories, String tag) {
        this.context = context;
        this.categories = categories;
        this.selectedTag = tag;
    }

    public void setSelectedTag(String tag) {
        selectedTag = tag;
        // Needed because selection is applied only in onBindViewHolder; without the rebind the old
        // tab stays highlighted.
        notifyDataSetChanged();
    }

    public void setTagListener(StickerTextCallback listener) {
        tagListener = listener;
    }

    public void setOnTabClickListener(OnTabClickListener listener) {
        tabClickListener = listener;
    }

    @Override
    public TabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView tab = new TextView(context);
        int padding = DeviceUtils.dpToPx(10, context);
        // Vertical padding is half the horizontal, rounded down: 10 dp at the sides gives 5 dp at
        // top and bottom.
        tab.setPadding(padding, padding / 2, padding, padding / 2);
        tab.setGravity(Gravity.CENTER);
        return new TabViewHolder(tab);
    }

    @Override
    public void onBindViewHolder(final TabViewHolder holder, int position) {
        final String category = categories.get(position);
        boolean selected = category.equals(selectedTag);
        holder.tab.setText(category);
        holder.tab.setSelected(selected);
        holder.tab.setTextColor(context.getResources().getColor(selected ? R.color.colorPrimary : android.R.color.darker_gray));
        holder.tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tabClickListener != null) {
                    // The position is read at tap time, so it stays correct after items move; it
                    // can be NO_POSITION (-1) while a removal is pending.
                    tabClickListener.onTabClick(holder.itemView, holder.getAdapterPosition());
                }
                if (tagListener != null) {
                    tagListener.onSubmit(category);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so onBindViewHolder is never reached with it.
        return categories != null ? categories.size() : 0;
    }

    class TabViewHolder extends RecyclerView.ViewHolder {
        TextView tab;

        TabViewHolder(TextView tab) {
            super(tab);
            this.tab = tab;
        }
    }
}

/*
 * Backs a list or grid of channel names, with one text cell per ChannelItem, and mutates the
 * shared channels list in place. selectedPosition marks one cell whose text is blanked, and
 * removeSelected deletes that channel; hideLast can blank the final cell too. addChannel,
 * setSelectedPosition and removeSelected call notifyDataSetChanged; setHideLast does not, so its
 * change shows only on the next redraw.
 */
package com.sellelix.snapemoji.utils.channel.a;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.utils.channel.bean.ChannelItem;

import java.util.List;

public class ChannelAdapter extends BaseAdapter {


    boolean hideLast = true;
    /**
     * -1 means no cell is selected.
     */
    public int selectedPosition = -1;
    public List<ChannelItem> channels;
    private Context context;
    private TextView itemText;

    @Override
    public Object getItem(int position) {
        return getChannel(position);
    }

    public ChannelAdapter(Context context, List<ChannelItem> paramList) {
        this.context = context;
        channels = paramList;
    }

    public int getCount() {
        return (channels == null) ? 0 : channels.size();
    }

    public ChannelItem getChannel(int paramInt) {
        // Returns null when the list is null or empty; otherwise an index outside 0..size-1 throws
        // from List.get.
        return (channels == null) || (channels.size() == 0) ? null
                : channels.get(paramInt);
    }

    public long getItemId(int paramInt) {
        return paramInt;
    }

    public View getView(int paramInt, View paramView, ViewGroup paramViewGroup) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.tab_edit_subscribe_category_item, null);
        itemText = ((TextView) view.findViewById(R.id.text_item));
        ChannelItem item = getChannel(paramInt);
        itemText.setText(item.getName());
        // When hideLast is false, the last item's text is blanked
        if (!hideLast && paramInt == channels.size() - 1) {
            itemText.setText("");
        }
        if (selectedPosition == paramInt) {
            itemText.setText("");
        }
        return view;
    }

    public List<ChannelItem> getChannels() {
        return channels;
    }

    public void addChannel(ChannelItem item) {
        channels.add(item);
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public void removeSelected() {
        // Requires a valid selection: with selectedPosition at -1, remove(-1) throws. After
        // removal, the selection is cleared.
        channels.remove(selectedPosition);
        selectedPosition = -1;
        notifyDataSetChanged();

    }

    public void setHideLast(boolean hideLast) {
        this.hideLast = hideLast;
    }

}

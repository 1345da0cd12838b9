/*
 * Feeds a list of strings to a list widget, inflating list_item_search rows and caching each row's
 * TextView in a ViewHolder stored as the view tag. One flag picks the leading icon for every row
 * at once. updateItems swaps in a copy of a new list along with the flag, then calls
 * notifyDataSetChanged so the widget redraws.
 */
package com.sellelix.snapemoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the search list, showing each entry with a leading icon.
 */
public class SearchListAdapter extends BaseAdapter {

    private ArrayList<String> items;
    private Context context;
    private LayoutInflater inflater;
    private boolean useMagnifyIcon; // else uses backup-icon

    public SearchListAdapter(Context context, ArrayList<String> items, boolean magnify) {
        this.context = context;
        // The constructor keeps the caller's list itself rather than a copy, so later changes to
        // that list show up after a redraw.
        this.items = items;
        this.useMagnifyIcon = magnify;
    }

    public void updateItems(List<String> newItems, boolean magnify) {
        // Copying here means later changes to newItems do not reach the adapter unless updateItems
        // is called again.
        this.items = new ArrayList<>(newItems);
        this.useMagnifyIcon = magnify;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public String getItemAt(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    /*
        Shows either the "magnifying glass" (search) icon or the
        "backup/restore" icon in front of each entry.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A recycled row already carries its ViewHolder tag, so only new rows are inflated and
        // have their TextView looked up.
        if (null==convertView) {
            holder = new ViewHolder();
            inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_search, parent, false);
            holder.label = (TextView) convertView.findViewById(R.id.txt_country);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        holder.label.setText(this.items.get(position));

        Drawable leftIcon, rightIcon;
        // The two-argument getDrawable, with a null theme, is available from Lollipop onward.
        // Older versions use the one-argument form.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            leftIcon = this.context.getResources().getDrawable(R.drawable.ic_magnify_grey600_24dp,null);
            rightIcon = this.context.getResources().getDrawable(R.drawable.ic_backup_restore_grey600_24dp,null);
        } else {
            leftIcon = this.context.getResources().getDrawable(R.drawable.ic_magnify_grey600_24dp);
            rightIcon = this.context.getResources().getDrawable(R.drawable.ic_backup_restore_grey600_24dp);
        }

        if (this.useMagnifyIcon) {
            holder.label.setCompoundDrawablesWithIntrinsicBounds(leftIcon, null, null, null);
        } else {
            holder.label.setCompoundDrawablesWithIntrinsicBounds(rightIcon, null, null, null);
        }

        return convertView;
    }


}

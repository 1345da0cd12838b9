package com.sellelix.snapemoji.utils.channel.a;

import android.content.Context;

import com.sellelix.snapemoji.utils.channel.bean.ChannelItem;

import java.util.List;

/**
 * Adapter of the user's own channels (DragGrid): a ChannelAdapter whose entries can also be
 * moved to another place by dragging.
 */
public class UserChannelAdapter extends ChannelAdapter {

    public UserChannelAdapter(Context context, List<ChannelItem> paramList) {
        super(context, paramList);
    }

    /**
     * Moves the channel at from to position to, shifting the ones between.
     */
    public void exchange(int from, int to) {
        channels.add(to, channels.remove(from));
        notifyDataSetChanged();
    }
}

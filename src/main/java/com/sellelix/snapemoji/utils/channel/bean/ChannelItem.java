package com.sellelix.snapemoji.utils.channel.bean;

/**
 * One channel (emoji category) as stored in the channel table: selected is 1 for the user's own
 * channels and 0 for the others; orderId is its place in its list.
 */
public class ChannelItem {
    private int id;
    private String name;
    private int orderId;
    private int selected;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public int getSelected() {
        return selected;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }
}

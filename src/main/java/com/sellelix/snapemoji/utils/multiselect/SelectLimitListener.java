/*
 * Callback through which the current selection count reaches each item view.
 */
package com.sellelix.snapemoji.utils.multiselect;

/**
 * 选择个数改变
 */
public interface SelectLimitListener {
    void onSelectedCountChanged(int selectedCount);
}

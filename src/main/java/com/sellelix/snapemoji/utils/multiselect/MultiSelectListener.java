/*
 * Callback that reports an emoji's selection state: type 0 before a toggle, type 1 after it.
 */
package com.sellelix.snapemoji.utils.multiselect;

/**
 * 多选触发事件
 */
public interface MultiSelectListener {

    void onSelectionChanged(boolean isSelected, int type);
}

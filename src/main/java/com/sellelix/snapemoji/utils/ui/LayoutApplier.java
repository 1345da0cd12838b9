/*
 * Callback that is handed a RelativeLayout to apply a layout to.
 */
package com.sellelix.snapemoji.utils.ui;

import android.widget.RelativeLayout;

public interface LayoutApplier {
    void applyLayout(RelativeLayout scaleLayout);
}

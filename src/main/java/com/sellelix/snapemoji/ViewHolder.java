/*
 * Holds a row's label TextView so SearchListAdapter can reuse it without calling findViewById
 * again.
 */
package com.sellelix.snapemoji;

import android.widget.TextView;

class ViewHolder {
    TextView label;
}

package com.sellelix.snapemoji.utils.ui;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows or hides the activity's support action bar and its back arrow. Both do nothing while the
 * activity has no support action bar.
 */
public class ActionBarHelper {

    private final AppCompatActivity activity;

    public ActionBarHelper(AppCompatActivity activity) {
        this.activity = activity;
    }

    public void setBackEnabled(boolean enabled) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    public void setHidden(boolean hidden) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            if (hidden) {
                actionBar.hide();
            } else {
                actionBar.show();
            }
        }
    }
}

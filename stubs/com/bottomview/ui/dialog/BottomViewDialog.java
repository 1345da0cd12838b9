/*
 * Stand-in for com.bottomview.ui.dialog.BottomViewDialog (a small bottom-sheet dialog library):
 * a Dialog showing an inflated layout across the bottom of the window.
 */
package com.bottomview.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public class BottomViewDialog extends Dialog {
    private final View view;

    /**
     * @param theme  style of the dialog window
     * @param layout layout shown in the dialog
     */
    public BottomViewDialog(Context context, int theme, int layout) {
        super(context, theme);
        view = LayoutInflater.from(context).inflate(layout, null);
        setContentView(view);
    }

    /**
     * Sets the window animations (a style with windowEnterAnimation/windowExitAnimation).
     */
    public void setAnimation(int animationStyle) {
        getWindow().setWindowAnimations(animationStyle);
    }

    /**
     * Shows the dialog at the bottom, as wide as the window.
     *
     * @param canceledOnTouchOutside whether a touch outside the dialog closes it
     */
    public void show(boolean canceledOnTouchOutside) {
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setCanceledOnTouchOutside(canceledOnTouchOutside);
        show();
    }

    /**
     * The root of the inflated layout.
     */
    public View getView() {
        return view;
    }
}

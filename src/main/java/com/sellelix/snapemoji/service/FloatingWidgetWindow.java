/*
 * Builds and holds two overlay views for the app's floating widget, a 48dp button and a 108x75dp
 * reminder panel, together with the window layout params that place them, and exposes them through
 * getters. attachToApplication must run first: it fetches the WindowManager, inflates both layouts
 * fresh on each call, and creates each params object only once. removeViews removes the widget and
 * then the reminder from the window manager, printing any exception, and drops the manager
 * reference so a later attach fetches it again.
 */
package com.sellelix.snapemoji.service;

import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.utils.DeviceUtils;

public class FloatingWidgetWindow {
    private LinearLayout widgetView;
    private WindowManager.LayoutParams widgetParams;

    private LinearLayout remindView;
    private WindowManager.LayoutParams remindParams;

    private WindowManager windowManager;

    public void attachToApplication(Application app) {
        if (app != null) {
            if (windowManager == null) {
                // Fetched only while null, which is the state at first use and after removeViews
                // cleared it.
                windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
            }

            LayoutInflater inflater = LayoutInflater.from(app);

            // Inflating with no parent discards the layout root's own XML layout params, so the
            // window params built below define size and position.
            widgetView = (LinearLayout) inflater.inflate(R.layout.appwidget, null);
            remindView = (LinearLayout) inflater.inflate(R.layout.appwidget_remind, null);
        }

        // The screen size matters only when a params object below is still null; later calls leave
        // existing positions untouched.
        DisplayMetrics dm = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);

        if (widgetParams == null) {
            widgetParams = new WindowManager.LayoutParams();
            // TYPE_PHONE puts the view in a window above other apps; FLAG_NOT_FOCUSABLE leaves key
            // input and focus with the window underneath.
            widgetParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            widgetParams.format = PixelFormat.RGBA_8888;
            widgetParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            widgetParams.gravity = Gravity.LEFT | Gravity.TOP;
            // With top-left gravity, x and y are absolute pixel offsets from the screen's top-left
            // corner; on a 1080x1920 screen the widget sits at x=810, y=480.
            widgetParams.x = dm.widthPixels * 3 / 4;
            widgetParams.y = dm.heightPixels / 4;
            widgetParams.width = DeviceUtils.dpToPx(48, app);
            widgetParams.height = DeviceUtils.dpToPx(48, app);
        }

        if (remindParams == null) {
            remindParams = new WindowManager.LayoutParams();
            remindParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            remindParams.format = PixelFormat.RGBA_8888;
            remindParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            remindParams.gravity = Gravity.LEFT | Gravity.TOP;
            // At density 3 on that screen this gives x=567, y=255 and a size of 324x225, so the
            // panel's bottom edge (255+225=480) meets the widget's top and its right edge (891)
            // falls inside the widget's span of 810..954.
            remindParams.x = dm.widthPixels * 3 / 4 - DeviceUtils.dpToPx(81, app);
            remindParams.y = dm.heightPixels / 4 - DeviceUtils.dpToPx(75, app);
            remindParams.width = DeviceUtils.dpToPx(108, app);
            remindParams.height = DeviceUtils.dpToPx(75, app);
        }
    }

    /**
     * Does nothing until attach has run with a non-null app; if the first removal throws, the
     * second is skipped but the manager reference is still cleared.
     */
    public void removeViews() {
        if (widgetView != null) {
            try {
                windowManager.removeView(widgetView);
                windowManager.removeView(remindView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            windowManager = null;
        }
    }

    public WindowManager.LayoutParams getWidgetParams() {
        return widgetParams;
    }

    public LinearLayout getWidgetView() {
        return widgetView;
    }

    public WindowManager.LayoutParams getRemindParams() {
        return remindParams;
    }

    public LinearLayout getRemindView() {
        return remindView;
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }

}

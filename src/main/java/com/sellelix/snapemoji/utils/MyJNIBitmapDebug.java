/*
 * Declares a native method that takes a Bitmap, and holds a public bitmap field.
 */
package com.sellelix.snapemoji.utils;

import android.graphics.Bitmap;

public class MyJNIBitmapDebug {

    private native void initBitmapDebug(Bitmap bitmap);

    public Bitmap bitmap = null;
}

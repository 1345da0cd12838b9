// Stand-in for the Weibo SDK's ImageObject (shared image; Weibo can't be reached here).
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Keeps the image as JPEG bytes, the form in which it would be handed to Weibo.
 */
public class ImageObject {
    public String title;
    public byte[] imageData;

    public void setImageObject(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        imageData = out.toByteArray();
    }
}

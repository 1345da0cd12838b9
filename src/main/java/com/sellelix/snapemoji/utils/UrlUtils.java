/*
 * Two string helpers for URLs: one takes the text after the last slash, the other tests for an
 * http prefix.
 */
package com.sellelix.snapemoji.utils;

import android.util.Log;

public class UrlUtils {
    public static String getLastPathComponent(String url) {
        // "a/b/c.gif" gives "c.gif", and text with no slash comes back whole. A null url throws
        // inside the try and the method returns null.
        String r = url;
        try {
            int seperatorIndex = url.lastIndexOf('/');
            if (seperatorIndex >= 0) {
                r = url.substring(seperatorIndex + 1);
            }
        } catch (Exception e) {
            Log.e("MyUrl", "getLastComponentFromUrl: ", e);
            r = null;
        }

        return r;
    }

    public static boolean isHttpUrl(String url) {
        if (url == null || url.length() < 4) {
            return false;
        }

        String prefix = url.substring(0, 4).toLowerCase();
        if (prefix.equals("http")) {
            return true;
        }
        return false;
    }
}

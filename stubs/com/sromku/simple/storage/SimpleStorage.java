/*
 * Stand-in for com.sromku.simple.storage.SimpleStorage of android-simple-storage: hands out the
 * app's internal storage.
 */
package com.sromku.simple.storage;

import android.content.Context;

public final class SimpleStorage {
    private SimpleStorage() {
    }

    /**
     * Storage over the app's files dir (Context.getFilesDir()).
     */
    public static Storage getInternalStorage(Context context) {
        return new Storage(context.getFilesDir());
    }
}

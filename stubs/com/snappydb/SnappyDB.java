/*
 * Stand-in for com.snappydb.SnappyDB of SnappyDB (LevelDB in native code for Android only): its
 * Builder opens a database kept in one file under the app's files dir, so the keys and values
 * persist across restarts.
 */
package com.snappydb;

import android.content.Context;

import java.io.File;

public class SnappyDB {

    public static class Builder {
        private final Context context;
        private String name = "snappydb";

        public Builder(Context context) {
            this.context = context;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public DB build() throws SnappydbException {
            return new FileDB(new File(context.getFilesDir(), name));
        }
    }
}

/*
 * Opens a SQLite database at version 1 that holds the single channel table where channel rows are
 * stored.
 */
package com.sellelix.snapemoji.utils.channel.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ChannelDbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "database.db";
    private static final int DB_VERSION = 1;
    private Context context;

    public ChannelDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    public Context getContext() {
        return this.context;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // _id is the row key, separate from the id column; the selected column's declared type
        // contains none of SQLite's type keywords, so it gets NUMERIC affinity.
        database
                .execSQL("create table if not exists channel(_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER , name TEXT , orderId INTEGER , selected SELECTED)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion,
                          int newVersion) {
        // Reruns the create statement, which leaves an existing channel table unchanged because of
        // if not exists.
        onCreate(database);
    }
}

// Stand-in for Umeng push's PushAgent (the push service can't be reached here): the alias is
// accepted and logged.
package com.umeng.message;

import android.content.Context;
import android.util.Log;

public class PushAgent {
    private static PushAgent instance;

    private PushAgent() {
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    /**
     * Binds this device to the user alias of the given type; true when accepted.
     */
    public boolean setAlias(String alias, String type) {
        Log.i("PushAgent", "setAlias " + alias + " type=" + type);
        return true;
    }
}

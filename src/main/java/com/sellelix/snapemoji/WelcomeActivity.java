/*
 * Acts as a pass-through screen. It marks the welcome state as shown, starts MainActivity, and
 * finishes itself so it does not stay on the back stack.
 */
package com.sellelix.snapemoji;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.sellelix.snapemoji.flags.WelcomeState;

public class WelcomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("ceshi","onCreate_welcome");
        super.onCreate(savedInstanceState);
        WelcomeState.setShown(true);
        startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
        finish();
    }


}

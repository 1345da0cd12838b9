/*
 * Starts the app through AppHarness and checks that the activity returned is the one
 * MainActivity.getInstance reports, with its bottom bar visible and the discovery and me tabs
 * carrying their expected labels.
 */
package com.sellelix.snapemoji;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherReachesMainActivityWithItsTabBar() {
        MainActivity main = AppHarness.start();
        assertSame(main, MainActivity.getInstance());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_bar).getVisibility());
        assertEquals("趣图", ((TextView) main.findViewById(R.id.bottom_tab_discovery)).getText().toString());
        assertEquals("我", ((TextView) main.findViewById(R.id.bottom_tab_me)).getText().toString());
    }
}

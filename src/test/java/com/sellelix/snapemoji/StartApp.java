package com.sellelix.snapemoji;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (not a test: its name doesn't end in Test): starts the app from its launcher
 * under Robolectric, against the server stand-in, and prints what a person would see.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity main = AppHarness.start();
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("Launcher: " + WelcomeActivity.class.getName() + " -> " + main.getClass().getName());
        System.out.println(AppHarness.dump(main.getWindow().getDecorView()));
    }
}

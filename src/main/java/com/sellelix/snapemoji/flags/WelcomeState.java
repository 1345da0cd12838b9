/*
 * Records in a static flag whether the welcome screen has run; the flag starts false.
 */
package com.sellelix.snapemoji.flags;

public class WelcomeState {
    private static boolean shown = false;

    public static boolean isShown() {
        return shown;
    }

    public static void setShown(boolean state) {
        shown = state;
    }

}

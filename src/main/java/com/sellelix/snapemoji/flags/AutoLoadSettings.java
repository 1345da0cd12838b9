/*
 * Keeps two process-wide flags, enabled and prompted, in static fields. Both start false and are
 * not persisted, so they reset when the process ends.
 */
package com.sellelix.snapemoji.flags;

public class AutoLoadSettings {

    private static boolean enabled = false;
    private static boolean prompted = false;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enableStatus) {
        enabled = enableStatus;
    }

    public static boolean isPrompted() {
        return prompted;
    }

    public static void setPrompted(boolean promptStatus) {
        prompted = promptStatus;
    }
}

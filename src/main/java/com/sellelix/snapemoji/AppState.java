/*
 * Keeps a shared counter and ready flag in static fields, starting at 0 and false, readable and
 * writable from anywhere.
 */
package com.sellelix.snapemoji;

public class AppState {

    private static int counter = 0;

    private static boolean ready = false;

    public static int getCounter() {
        return counter;
    }
    public static void setCounter(int inCounter) {
        counter = inCounter;
    }
    public static boolean isReady() {
        return ready;
    }

    public static void setReady(boolean inReady) {
        ready = inReady;
    }
}

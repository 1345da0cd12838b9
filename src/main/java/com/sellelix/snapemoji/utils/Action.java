package com.sellelix.snapemoji.utils;

/**
 * Callback without arguments.
 */
public interface Action {
    /**
     * No return value; the caller chooses which thread run executes on.
     */
    void run();
}

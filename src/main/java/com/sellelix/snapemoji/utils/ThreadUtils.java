/*
 * Creates two fixed thread pools once, when the class loads, with sizes taken from the CPU count.
 * It also has helpers that post work to the main looper and that check whether the caller is on
 * the main thread.
 */
package com.sellelix.snapemoji.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtils {
    static ExecutorService workerPool;
    static ExecutorService ioPool;

    static {
        int cpuCount = DeviceUtils.getCpuCount();
        if (cpuCount < 1) {
            cpuCount = 1;
        }
        // One core gives a worker pool of 3 threads and an IO pool of 1 thread; four cores give 8
        // and 4.
        int doubleCup = cpuCount * 2;
        workerPool = Executors.newFixedThreadPool(doubleCup < 3 ? 3 : doubleCup);
        ioPool = Executors.newFixedThreadPool(cpuCount);
    }

    static public ExecutorService getWorkerPool() {
        return workerPool;
    }

    static public ExecutorService getIoPool() {
        return ioPool;
    }

    static public Handler runOnMain(Runnable block) {
        return runOnMainDelayed(block, 0);
    }

    static public Handler runOnMainDelayed(Runnable block, long delay) {
        // Each call makes its own Handler on the main looper, and the posted block can be removed
        // through the Handler that is returned.
        Handler uiThreadHandler = new Handler(Looper.getMainLooper());
        if (delay <= 0) {
            uiThreadHandler.post(block);
        } else {
            uiThreadHandler.postDelayed(block, delay);
        }
        return uiThreadHandler;
    }

    static public boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}

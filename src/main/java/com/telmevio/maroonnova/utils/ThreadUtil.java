/*
 * Shares one cached thread pool for background work and one main-looper Handler for posting work
 * back to the UI thread.
 */
package com.telmevio.maroonnova.utils;

import android.os.Handler;
import android.os.Looper;

import androidx.core.os.HandlerCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtil {
    public static final ExecutorService executorService = Executors.newCachedThreadPool();

    /**
     * createAsync makes posted runnables asynchronous messages, so the looper's sync barriers do
     * not hold them back.
     */
    public static final Handler mainThreadHandler = HandlerCompat.createAsync(Looper.getMainLooper());
    public static void execute(Runnable command) {
        executorService.execute(command);
    }

    public static void runOnUiThread(Runnable runnable) {
        mainThreadHandler.post(runnable);
    }

}

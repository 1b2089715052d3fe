package com.velnelia.opalyer.antiaddictionkit.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts work to the main looper (always posted, even from the UI thread) or runs it on a worker.
 * A Func0 is a Runnable, so both kinds go through the same methods.
 */
public class ThreadSwitchHelper {
    private static volatile ThreadSwitchHelper instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static ThreadSwitchHelper getInstance() {
        if (instance == null) {
            synchronized (ThreadSwitchHelper.class) {
                if (instance == null) {
                    instance = new ThreadSwitchHelper();
                }
            }
        }
        return instance;
    }

    public void doOnUiThread(Runnable task) {
        handler.post(task);
    }

    public void doOnUiThread(Runnable task, long delayMs) {
        handler.postDelayed(task, delayMs);
    }

    public void doInBackGround(Runnable task) {
        executor.execute(task);
    }
}

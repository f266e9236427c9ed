package com.dorderia.events;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * This class will extends HandlerThread and help to report the events in background thread.
 *
 */
public final class LooperThread extends HandlerThread {


    private Handler handler;

    /**
     * Create a new Looper Thread with Looper
     *
     * @param name
     */
    public LooperThread(String name) {
        super(name);
    }

    /**
     * Call Handler post method
     *
     * @param runnable
     */
    final void post(Runnable runnable) {
        this.ensureHandler();
        handler.post(runnable);
    }

    /**
     * Call handler postDelayed method
     *
     * @param runnable
     */
    final void postDelayed(Runnable runnable) {
        this.ensureHandler();
        // A fixed delay of 2000 ms.
        handler.postDelayed(runnable, 2000L);
    }

    /**
     * Create the handler on this thread's looper if needed
     */
    private synchronized void ensureHandler() {
        if (handler == null) {
            handler = new Handler(getLooper());
        }
    }
}

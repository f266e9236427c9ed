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
    public final void post(Runnable runnable) {
        this.ensureHandler();
        handler.post(runnable);
    }

    /**
     * Call handler postDelayed method
     *
     * @param runnable
     * @param delayMillis
     */
    public final void postDelayed(Runnable runnable, long delayMillis) {
        this.ensureHandler();
        handler.postDelayed(runnable, delayMillis);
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

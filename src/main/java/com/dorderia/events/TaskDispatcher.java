package com.dorderia.events;

import com.dorderia.base.Flags;

/**
 * Provides helpers to run work on dedicated background threads.
 */
public final class TaskDispatcher {

    /**
     * Static & Singleton-ized
     */
    private static TaskDispatcher instance = new TaskDispatcher();
    /**
     * Define separate thread for each task
     */
    static LooperThread eventLogger = new LooperThread("MktoEventLogger");
    /**
     * Three HandlerThreads are started when the class loads. Tasks posted to one thread run one at
     * a time, in the order they were posted.
     */
    static LooperThread eventReporter = new LooperThread("MktoEventReportor");
    static LooperThread inAppThread = new LooperThread("MktoInApp");

    static {
        eventLogger.start();
        eventReporter.start();
        inAppThread.start();
    }

    /**
     * Logging Helper
     *
     * @param runnable
     */
    public static void postToEventLogger(Runnable runnable) {
        // In inline mode everything runs on the caller's thread. A call already on the logger
        // thread also runs at once, so a task never queues behind itself.
        if (!Flags.enabled) {
            if (Thread.currentThread() != eventLogger) {
                eventLogger.post(runnable);
            } else {
                runnable.run();
            }
        } else {
            runnable.run();
        }
    }

    /**
     * Run on the event reporter thread
     *
     * @param runnable
     */
    public static void postToReporter(Runnable runnable) {

        if (!Flags.enabled) {
            if (Thread.currentThread() != eventReporter) {
                eventReporter.post(runnable);
            } else {
                runnable.run();
            }
        } else {
            runnable.run();
        }
    }

    /**
     * InApp Thread
     *
     * @param runnable
     */
    public static void postToInApp(Runnable runnable) {

        if (!Flags.enabled) {
            if (Thread.currentThread() != inAppThread) {
                inAppThread.post(runnable);
            } else {
                runnable.run();
            }
        } else {
            runnable.run();
        }
    }

    /**
     * Logging Helper for  EventLogger Thread, runs after a delay
     *
     * @param runnable
     */
    public static void postDelayedToEventLogger(Runnable runnable) {
        // Always queued with a 2 s delay, even in inline mode or when called on the logger thread.
        eventLogger.postDelayed(runnable, 2000L);
    }


}

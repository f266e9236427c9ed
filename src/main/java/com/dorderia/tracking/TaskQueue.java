/*
 * Starts three named looper threads the first time the class is used and routes work to them. Each
 * runOn method posts the task to its thread, or runs it at once when already on that thread or
 * when Flags.enabled is true, in which case the calling thread does the work synchronously.
 */
package com.dorderia.tracking;

import com.dorderia.base.Flags;
import com.dorderia.events.LooperThread;

public class TaskQueue {
    static LooperThread inAppThread;

    static LooperThread eventThread;

    static LooperThread reportThread;

    static {
        eventThread = new LooperThread("MktoEventLogger");
        eventThread.start();
        reportThread = new LooperThread("MktoEventReportor");
        reportThread.start();
        inAppThread = new LooperThread("MktoInApp");
        inAppThread.start();
    }

    private static TaskQueue instance = new TaskQueue();

    public static void runOnEventThread(Runnable runnable) {
        if (!Flags.enabled) {
            if (Thread.currentThread() != eventThread) {
                eventThread.post(runnable);
            } else {
                runnable.run();
            }
        } else {
            runnable.run();
        }
    }

    public static void runOnReportThread(Runnable runnable) {
        if (!Flags.enabled) {
            if (Thread.currentThread() != reportThread) {
                reportThread.post(runnable);
            } else {
                runnable.run();
            }
        } else {
            runnable.run();
        }
    }

    public static void runOnInAppThread(Runnable runnable) {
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
     * Always posts, whatever Flags.enabled or the calling thread, so the task runs on the event
     * thread after the delay.
     */
    public static void runOnEventThreadDelayed(Runnable runnable, long milliseconds) {
        eventThread.postDelayed(runnable, milliseconds);
    }
}

package dorderia.utils;

import java.util.Timer;
import java.util.TimerTask;

public abstract class FutureRunnable {
    private Timer mTimer;

    // in milliseconds
    private long mDelayMilliseconds;

    public FutureRunnable(long delay) {
        mDelayMilliseconds = delay;
    }

    public abstract void run();

    public void scheduleRun() {
        // Cancelling first leaves at most one pending run, so a repeated call restarts the delay
        // instead of adding a second run.
        cancel();
        mTimer = new Timer();
        mTimer.schedule(new DelayedTimerTask(), mDelayMilliseconds);
    }

    public void cancel() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private class DelayedTimerTask extends TimerTask {
        // Made in scheduleRun right after its timer, so this is the timer that runs this task.
        private final Timer timer = mTimer;

        @Override
        public void run() {
            FutureRunnable.this.run();
            // Ends this timer's thread; a timer that run scheduled meanwhile stays in place.
            timer.cancel();
            if (mTimer == timer) {
                mTimer = null;
            }
        }
    }

}

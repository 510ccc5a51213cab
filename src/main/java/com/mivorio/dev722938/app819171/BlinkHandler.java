/*
 * Repeats a task on the main looper every 500 ms. start posts tick at once, tick runs the task and
 * posts itself again while running is set, and stop clears the flag and removes the queued tick.
 */
package com.mivorio.dev722938.app819171;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread between start() and stop().
 */
public class BlinkHandler extends Handler {
    private static final long BLINK_MILLIS = 500;

    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                postDelayed(this, BLINK_MILLIS);
            }
        }
    };

    public BlinkHandler(Runnable task) {
        super(Looper.getMainLooper());
        this.task = task;
    }

    public void start() {
        // Guarded so that a second start does not begin a second chain of ticks.
        if (!running) {
            running = true;
            post(tick);
        }
    }

    public void stop() {
        running = false;
        removeCallbacks(tick);
    }
}

/*
 * Repeats a runnable on the main looper, with a half-second pause between runs, from start() until
 * stop(). After each run, tick posts itself again, and it stops posting once running is false.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second between start() and stop().
 */
public class RepeatingTask {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    /**
     * Checks the flag before each run, so a tick that was already queued when stop() ran does
     * nothing and does not post itself again.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public RepeatingTask(Runnable task) {
        this.task = task;
    }

    /**
     * The first run comes one interval after start, not at once; a second start while running is
     * ignored, so ticks never double up.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        // Removes a queued tick, so a start() soon after cannot leave two ticks in the queue.
        handler.removeCallbacks(tick);
    }
}

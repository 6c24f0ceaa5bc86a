/*
 * Drives a self-reposting Runnable on the main looper. Each tick runs the task and then posts
 * itself again, so the loop lasts until stop() removes the pending post.
 */
package com.lantavel.katyperry;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start and stop, e.g. to blink a
 * label while playback is paused.
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    /** Starts the ticks; a running timer starts over, so there is never more than one loop. */
    public void start() {
        handler.removeCallbacks(tick);
        // The first run comes one interval after start(), not at once.
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}

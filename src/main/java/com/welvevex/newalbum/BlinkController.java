/*
 * Repeats a runnable every 500 ms while running is true. The wrapper checks running after each
 * run, so clearing the flag lets the current run finish and schedules no more.
 */
package com.welvevex.newalbum;

import android.os.Handler;

/**
 * Runs a runnable every interval on the main thread while running is set. The caller starts it
 * by posting task and setting running, and stops it by removing task and clearing running.
 */
final class BlinkController {
    /**
     * new Handler() binds to the looper of the thread that constructs this object.
     */
    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;
    final Runnable task;

    BlinkController(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                if (running) handler.postDelayed(this, interval);
            }
        };
    }
}

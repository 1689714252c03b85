/*
 * Repeats an action on a timer: each run of blinkRunnable calls the action, then posts itself
 * again after intervalMillis while running stays true.
 */
package com.syribex.ben.atik;

import android.os.Handler;

/**
 * Runs the given action every intervalMillis on handler for as long as running is set. The owner
 * posts blinkRunnable to start it and clears running to end it.
 */
public class BlinkTask {

    public boolean running;
    /**
     * Bound to the looper of the thread that creates the task.
     */
    public final Handler handler = new Handler();
    public final Runnable blinkRunnable;
    public long intervalMillis = 500L;

    public BlinkTask(final Runnable action) {
        blinkRunnable = new Runnable() {

            @Override
            public void run() {
                action.run();
                // Checked after the action, so clearing running inside it ends the loop; a run
                // already posted still calls the action once more.
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }

        };
    }

}

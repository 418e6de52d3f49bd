package com.zensator.mcbruninho.vocemeconquistou;

import android.os.Handler;
import android.os.Looper;

/** Runs a task every half second on the main thread until stopped, to blink a view. */
public class Blinker {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Each tick posts the next one. The first run comes half a second after start, not at
            // once.
            handler.postDelayed(this, 500);
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Removing the pending tick first keeps a single chain of ticks, so calling start twice
        // does not blink twice as fast.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 500);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}

package valnorel;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at a fixed interval until stopped.
 */
public class DurationTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private long interval;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        }
    };

    public DurationTimer(Runnable task) {
        this.task = task;
    }

    /**
     * Runs the task now and then every intervalMillis; a running timer keeps its schedule.
     */
    public void start(long intervalMillis) {
        if (running) {
            return;
        }
        interval = intervalMillis;
        running = true;
        handler.post(tick);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}

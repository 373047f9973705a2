package com.valnorel.android.ui.login;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class DetectionProgressBar extends ProgressBar {

    private final Object lock = new Object();
    private int timeout;
    private int elapsedSeconds;
    private Ticker ticker;

    public DetectionProgressBar(Context context) {
        super(context);

        initialize();
    }

    public DetectionProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    public DetectionProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initialize();
    }

    /**
     * The maximum equals the timeout, so one tick per elapsed second fills the bar exactly.
     */
    public void startProgress(int timeoutSeconds) {
        this.timeout = timeoutSeconds;
        setMax(timeout);
        ticker.start();
    }


    public void stop() {
        ticker.stop();
    }

    private void initialize() {
        ticker = new Ticker();
        setProgress(0);
        setMax(52);
    }

    // Counts elapsed seconds on a background thread and posts progress updates to the UI thread.
    class Ticker implements Runnable {

        private final Runnable action = new ProgressUpdater();
        private volatile boolean isRunning;

        private Thread thread;

        @Override
        public void run() {
            // Posts at most timeout ticks; a timeout of zero or less ends the thread without any
            // update.
            for (int i = 0; i < timeout; i++) {

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    break;
                }
                // Checked after the sleep, so a stop() during the wait ends the loop before
                // another second is counted.
                if (!isRunning) {
                    break;
                }

                // The count is shared with the UI-thread updater and the reset in stop(), so every
                // access takes the same lock.
                synchronized (lock) {
                    elapsedSeconds++;
                }

                DetectionProgressBar.this.post(action);
            }
        }

        void start() {
            // A ticker that ran to its timeout is reset as stop() does, so it starts again.
            if (thread != null && !thread.isAlive()) {
                stop();
            }
            if (thread == null && !isRunning) {
                // Set before the thread runs, so a stop() that comes first is not lost.
                isRunning = true;
                thread = new Thread(this);
                thread.start();
            }
        }

        void stop() {
            if (isRunning && thread != null) {
                isRunning = false;
                // Ends the sleeping thread now, so a start() within the second counts alone.
                thread.interrupt();
                thread = null;
                // Drops an already posted update so the bar is not set after stopping.
                removeCallbacks(action);

                synchronized (lock) {
                    elapsedSeconds = 0;
                }
            }
        }
    }

    class ProgressUpdater implements Runnable {

        @Override
        public void run() {
            synchronized (lock) {
                setProgress(elapsedSeconds);
            }
        }
    }
}

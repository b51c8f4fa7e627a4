/*
 * Stand-in for the controller library's RetryDelayController, written from its callers: it runs
 * the attempts of a Retriable, each counted against a maximum, the later ones after a delay.
 */
package com.ikala.android.controller;

import android.os.Handler;
import android.os.Looper;

public class RetryDelayController {
    private static final long INITIAL_DELAY_MS = 1000;

    private final Retriable retriable;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable attempt = new Runnable() {
        @Override
        public void run() {
            retriable.retry();
        }
    };

    private boolean exponentialBackoff;
    private int maxCount;
    private int count;
    private long delay = INITIAL_DELAY_MS;

    public RetryDelayController(Retriable retriable) {
        this.retriable = retriable;
    }

    public void enableExponentialBackoff(boolean enable) {
        exponentialBackoff = enable;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public boolean canRetry() {
        return count < maxCount;
    }

    public void retryImmediately() {
        count++;
        retriable.retry();
    }

    /**
     * Runs the next attempt after the delay, which doubles after each attempt when exponential
     * backoff is on.
     */
    public void retry() {
        count++;
        handler.postDelayed(attempt, delay);

        if (exponentialBackoff) {
            delay *= 2;
        }
    }

    /**
     * Cancels a pending attempt and starts the count afresh.
     */
    public void stop() {
        handler.removeCallbacks(attempt);
        count = 0;
        delay = INITIAL_DELAY_MS;
    }
}

/*
 * A reusable one-shot timeout that posts itself on a Handler and calls its listener at most once
 * per schedule() call.
 */
package com.privito.sdk.banner;

import android.os.Handler;

class DelayedTask implements Runnable {
    private final Handler handler;
    private final TimeoutListener listener;
    boolean fired;

    DelayedTask(Handler handler, TimeoutListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    @Override
    public void run() {
        // Removing any duplicate posts of this same Runnable keeps a second queued copy from
        // running.
        handler.removeCallbacks(this);
        // The fired flag guards against firing twice until the next schedule() resets it.
        if (!fired) {
            fired = true;
            listener.onTimeout();
        }
    }

    void schedule(long delayMillis) {
        // A zero or negative delay schedules nothing and leaves fired unchanged.
        if (delayMillis > 0) {
            fired = false;
            handler.postDelayed(this, delayMillis);
        }
    }

    void cancel() {
        handler.removeCallbacks(this);
    }

    interface TimeoutListener {
        void onTimeout();
    }
}

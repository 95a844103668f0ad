/*
 * Each start wraps the loadable in a Task, adds it to a shared list guarded by the loader's lock,
 * and queues it on a single daemon thread. The task runs the load and then posts its result to a
 * handler. On that handler's thread it removes itself from the list and picks the callback, and a
 * task no longer in the list delivers nothing.
 */
package com.privito.sdk.network;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs {@link Loadable}s one at a time on a background thread of the given name and reports each
 * outcome on the looper of the thread that started it. A start while a load is running waits its
 * turn. After release no callback is delivered.
 */
public final class Loader {

    public interface Loadable {

        void cancelLoad();

        boolean isLoadCanceled();

        void load() throws IOException, InterruptedException;
    }

    public interface Callback {

        void onLoadCompleted(Loadable loadable);

        void onLoadCanceled(Loadable loadable);

        void onLoadError(Loadable loadable, IOException e);
    }

    private final ExecutorService executor;
    private final List<Task> tasks = new ArrayList<>();
    private boolean released;

    public Loader(final String threadName) {
        executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, threadName);
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public synchronized void startLoading(Loadable loadable, Callback callback) {
        if (released) {
            throw new IllegalStateException("Loader is released");
        }
        Looper looper = Looper.myLooper();
        // Callbacks go to the starting thread's looper, and a thread without one falls back to the
        // main looper.
        Task task = new Task(new Handler(looper != null ? looper : Looper.getMainLooper()), loadable, callback);
        tasks.add(task);
        executor.execute(task);
    }

    public synchronized boolean isLoading() {
        // Stays true until the posted result has run on the callback thread, not merely until load
        // returns.
        return !tasks.isEmpty();
    }

    /**
     * Cancels the running and the waiting loads; each reports onLoadCanceled.
     */
    public synchronized void cancelLoading() {
        for (Task task : tasks) {
            task.cancel();
        }
    }

    public synchronized void release() {
        released = true;
        cancelLoading();
        // Clearing the list makes every pending result's finish return false, so no callback runs
        // after release.
        tasks.clear();
        executor.shutdownNow();
    }

    private synchronized boolean finish(Task task) {
        // Runs on the callback thread. It returns false when release has already dropped the task,
        // which suppresses its callback.
        return tasks.remove(task) && !released;
    }

    private final class Task implements Runnable {
        private final Handler handler;
        private final Loadable loadable;
        private final Callback callback;
        private volatile boolean canceled;
        private volatile Thread thread;

        Task(Handler handler, Loadable loadable, Callback callback) {
            this.handler = handler;
            this.loadable = loadable;
            this.callback = callback;
        }

        void cancel() {
            canceled = true;
            // The flag is set first so a task that has not started skips load. The loadable is
            // then asked to stop, and the thread is interrupted if it is inside load.
            loadable.cancelLoad();
            Thread running = thread;
            if (running != null) {
                running.interrupt();
            }
        }

        @Override
        public void run() {
            IOException error = null;
            thread = Thread.currentThread();
            try {
                if (!canceled && !loadable.isLoadCanceled()) {
                    loadable.load();
                }
            } catch (IOException e) {
                error = e;
            } catch (InterruptedException e) {
                // An interrupted load counts as canceled, not as an error.
                canceled = true;
            } catch (RuntimeException e) {
                // Runtime failures in load are wrapped so they reach onLoadError instead of ending
                // the worker thread.
                error = new IOException(e);
            } finally {
                thread = null;
                // Clears any leftover interrupt so it cannot hit the next task run on this same
                // thread.
                Thread.interrupted();
            }
            final IOException loadError = error;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!finish(Task.this)) {
                        return;
                    }
                    // Cancel wins over an error, so a load that was canceled while it failed
                    // reports onLoadCanceled.
                    if (canceled || loadable.isLoadCanceled()) {
                        callback.onLoadCanceled(loadable);
                    } else if (loadError != null) {
                        callback.onLoadError(loadable, loadError);
                    } else {
                        callback.onLoadCompleted(loadable);
                    }
                }
            });
        }
    }
}

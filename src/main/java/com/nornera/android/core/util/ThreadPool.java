/*
 * Holds the SDK's shared executors, created when the class loads and never shut down here.
 * Callable work goes to the unbounded cached pool or to the bounded pool. Runnables go to the
 * cached pool, to one serial background thread, or to the main looper. All worker threads are
 * named daemons.
 */
package com.nornera.android.core.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>The SDK's threads: an unbounded pool, a limited pool that rejects work beyond its queue, a
 * single background thread and the main thread.</p>
 */
public final class ThreadPool
{

	private static final int LIMITED_THREADS = 4;
	private static final int LIMITED_QUEUE = 32;

	private static final ExecutorService pool = Executors.newCachedThreadPool(factory("NorneRa Pool"));
	/**
	 * Keeps exactly 4 threads and queues up to 32 tasks, so a 37th task submitted while all of
	 * them are pending is rejected. The 30-second keep-alive has no effect, because the core size
	 * equals the maximum.
	 */
	private static final ExecutorService limitedPool = new ThreadPoolExecutor(LIMITED_THREADS,
	                                                                          LIMITED_THREADS, 30,
	                                                                          TimeUnit.SECONDS,
	                                                                          new ArrayBlockingQueue<Runnable>(
			                                                                          LIMITED_QUEUE),
	                                                                          factory("NorneRa Limited"));
	/**
	 * A single thread, so tasks run one at a time in submission order.
	 */
	private static final ExecutorService background = Executors.newSingleThreadExecutor(
			factory("NorneRa Background"));
	/**
	 * Bound to the main looper, so posted tasks run on the UI thread.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	private ThreadPool()
	{
	}

	/**
	 * Each factory has its own counter, giving threads the pool's name followed by " 1", " 2" and
	 * so on.
	 */
	private static ThreadFactory factory(final String name)
	{
		final AtomicInteger count = new AtomicInteger();
		return new ThreadFactory()
		{

			@Override
			public Thread newThread(Runnable runnable)
			{
				Thread thread = new Thread(runnable, name + " " + count.incrementAndGet());
				// Daemon threads do not keep the process's JVM alive.
				thread.setDaemon(true);
				return thread;
			}
		};
	}

	public static <T> Future<T> submit(Callable<T> callable)
	{
		return submit(callable, false);
	}

	/**
	 * @param threadLimited True to run on the limited pool, which throws
	 * RejectedExecutionException when its queue is full.
	 */
	public static <T> Future<T> submit(Callable<T> callable, boolean threadLimited)
	{
		return (threadLimited ? limitedPool : pool).submit(callable);
	}

	public static void execute(Runnable runnable)
	{
		pool.execute(runnable);
	}

	/**
	 * <p>Runs the tasks one after another on the background thread.</p>
	 */
	public static void executeInBackground(Runnable runnable)
	{
		background.execute(runnable);
	}

	public static void executeInMain(Runnable runnable)
	{
		mainHandler.post(runnable);
	}

}

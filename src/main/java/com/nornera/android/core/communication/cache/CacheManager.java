package com.nornera.android.core.communication.cache;

import android.content.Context;
import android.util.Log;

import com.nornera.android.core.Environment;
import com.nornera.android.core.log.Logger;

import java.io.File;
import java.io.IOException;

/**
 * <p>Key-value cache of byte[] values, stored on disk under the application's cache
 * directory.</p>
 * <p>Once the CacheManager is not needed anymore, it can be destroyed using the
 * {@link #reset()}.</p>
 */
public final class CacheManager
{

	private static final String logTag = Logger.makeTag(CacheManager.class);

	// Instance variables

	private boolean disabled;

	// DiskCache instances
	private final DiskCache diskCache;

	// Singleton instance variables

	private static CacheManager instance;

	// Constructor

	/**
	 * <p>Returns the singleton cache, creating it on first use.</p>
	 *
	 * @param context The execution context.
	 * @return The CacheManager instance.
	 */
	public static CacheManager getInstance(Context context)
	{
		// Double-checked creation; the field is not volatile, so another thread may see it only
		// after taking the lock.
		if (instance == null)
		{
			synchronized (CacheManager.class)
			{
				if (instance == null)
				{
					// Only the cache directory is taken from the context, so any later context
					// passed here is ignored.
					File cacheDir = context.getCacheDir();
					instance = new CacheManager(cacheDir);
				}
			}
		}

		return instance;
	}

	/**
	 * <p>Constructs a new disk cache.</p>
	 *
	 * @param cacheDir The storage location on disk.
	 */
	private CacheManager(File cacheDir)
	{
		// The cache is the disk cache alone; the two strings are passed as given.
		diskCache = new DiskCache(cacheDir, "<ubee name=\"", "\"><\\ubee>");
	}

	public final boolean isCached(String key)
	{
		// Reads the whole value just to test for presence.
		return !disabled && (get(key) != null);
	}


	// Instance methods

	/**
	 * <p>Returns the current content for the given key.</p>
	 *
	 * @param key Locates the cached content.
	 * @return The value stored.
	 */
	public final byte[] get(String key)
	{
		byte[] result = null;

		if (!disabled)
		{
			try
			{
				result = diskCache.get(key);
			}
			catch (IOException e)
			{
				// A read error is treated as a miss; details are logged only in communication
				// debug mode.
				result = null;

				if (Environment.isCommunicationDebug())
				{
					Log.w(logTag, "Reading the key '" + key + "' from the cache has failed", e);
				}
			}
		}

		return result;
	}

	/**
	 * <p>Saves the content for the given key.</p>
	 *
	 * @param key Locates the cached content.
	 * @param value The array of byte to store on the key.
	 */
	public final void put(String key, byte[] value)
	{
		if (!disabled)
		{
			try
			{
				diskCache.put(key, value);
			}
			catch (IOException e)
			{
				// Write failures are silent outside communication debug mode.
				if (Environment.isCommunicationDebug())
				{
					Log.w(logTag, "Writing the key '" + key + "' from the cache has failed", e);
				}
			}
		}
	}

	/**
	 * <p>Clears certain key on the cache.</p>
	 *
	 * @param key The key to clear.
	 */
	public final void clear(String key)
	{
		if (!disabled)
		{
			diskCache.remove(key);
		}
	}

	// Static Methods

	/**
	 * <p>Wait for all threads that act on the caches to finish</p>
	 *
	 * @param context The context to be used to retrieve the CacheManager
	 * @throws InterruptedException If the waiting thread is interrupted.
	 */
	public static void waitForCacheThreads(Context context) throws InterruptedException
	{
		// Creates the singleton if it was reset, so this may wait on a fresh cache.
		getInstance(context).diskCache.waitForThreads();
	}

	/**
	 * <p>Clears all caches.</p>
	 */
	public final synchronized void clear()
	{
		// Not gated by disabled, unlike the per-key operations.
		diskCache.clear();
	}

	/**
	 * <p>Resets the singleton instance.</p>
	 */
	public static void reset()
	{
		synchronized (CacheManager.class)
		{
			if (instance != null)
			{
				// Disabling the old instance makes holders of it return misses and skip writes,
				// while the next getInstance builds a new one.
				instance.disabled = true;
				instance = null;
			}
		}
	}

	/**
	 * <p>Sets the size limit of the disk cache.</p>
	 *
	 * @param limit The limit to be used.
	 */
	public final void setSizeLimit(long limit)
	{
		diskCache.setSizeLimit(limit);
	}

}

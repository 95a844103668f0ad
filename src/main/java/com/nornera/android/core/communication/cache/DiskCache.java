/*
 * Keeps byte arrays on disk in a "nornera" folder inside the given directory, one file per key,
 * named by the key's SHA-1 in hex. put writes a header of prefix, key and suffix before the value,
 * then queues a trim on a single background thread. get reads the whole file, checks the header
 * and returns the rest. All file work is synchronized on the instance, so a trim never overlaps a
 * get or put.
 */
package com.nornera.android.core.communication.cache;

import com.nornera.android.core.util.StreamHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * <p>Stores byte[] values in files, one per key. Each file starts with a header made of the
 * prefix, the key and the suffix, so that a value is only returned for its own key. When the
 * total size passes the limit, the oldest files are removed on a background thread.</p>
 */
final class DiskCache
{

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final File dir;
	private final String prefix;
	private final String suffix;
	/**
	 * Long.MAX_VALUE means no limit; it is the default and also what setSizeLimit stores for zero
	 * or a negative value.
	 */
	private volatile long sizeLimit = Long.MAX_VALUE;
	private final ExecutorService trimmer = Executors.newSingleThreadExecutor();
	/**
	 * Only the latest trim is kept; the single-thread executor runs trims in submission order, so
	 * waiting on it also waits for all earlier ones.
	 */
	private volatile Future<?> lastTrim;

	DiskCache(File cacheDir, String prefix, String suffix)
	{
		this.dir = new File(cacheDir, "nornera");
		this.prefix = prefix;
		this.suffix = suffix;
	}

	synchronized byte[] get(String key) throws IOException
	{
		File file = fileOf(key);
		if (!file.exists())
		{
			return null;
		}
		byte[] content = StreamHelper.toByteArray(new FileInputStream(file));
		byte[] header = header(key);
		// A file shorter than the header, or one whose header names a different key, reads as a
		// miss.
		if (content.length < header.length || !Arrays.equals(header, Arrays
				.copyOf(content, header.length)))
		{
			return null;
		}
		// Touching the file on a hit makes trim treat it as recently used, so it is removed last.
		file.setLastModified(System.currentTimeMillis());
		return Arrays.copyOfRange(content, header.length, content.length);
	}

	synchronized void put(String key, byte[] value) throws IOException
	{
		// The folder is created on the first write only; get and clear already cope with it being
		// absent.
		if (!dir.exists() && !dir.mkdirs())
		{
			throw new IOException("Cannot create " + dir);
		}
		OutputStream out = new FileOutputStream(fileOf(key));
		try
		{
			out.write(header(key));
			out.write(value);
		}
		finally
		{
			out.close();
		}
		lastTrim = trimmer.submit(new Runnable()
		{

			@Override
			public void run()
			{
				trim();
			}
		});
	}

	synchronized void remove(String key)
	{
		fileOf(key).delete();
	}

	synchronized void clear()
	{
		File[] files = dir.listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				file.delete();
			}
		}
	}

	void setSizeLimit(long limit)
	{
		sizeLimit = limit > 0 ? limit : Long.MAX_VALUE;
	}

	/**
	 * <p>Waits until the pending size checks are done.</p>
	 */
	void waitForThreads() throws InterruptedException
	{
		Future<?> trim = lastTrim;
		if (trim != null)
		{
			try
			{
				trim.get();
			}
			catch (java.util.concurrent.ExecutionException e)
			{
				// A failed trim leaves files behind; nothing to wait for.
			}
		}
	}

	private synchronized void trim()
	{
		File[] files = dir.listFiles();
		if (files == null)
		{
			return;
		}
		long total = 0;
		for (File file : files)
		{
			total += file.length();
		}
		Arrays.sort(files, new Comparator<File>()
		{

			@Override
			public int compare(File a, File b)
			{
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		// Removes the oldest files first until the total fits. For example, files of 40, 30 and 50
		// bytes (oldest first) under a limit of 100 lose only the 40-byte one, leaving 80.
		for (int i = 0; i < files.length && total > sizeLimit; i++)
		{
			total -= files[i].length();
			files[i].delete();
		}
	}

	private byte[] header(String key)
	{
		// Example: prefix "P", key "k" and suffix "S" give the UTF-8 bytes of "PkS".
		return (prefix + key + suffix).getBytes(UTF8);
	}

	private File fileOf(String key)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(UTF8));
			StringBuilder name = new StringBuilder();
			for (byte b : digest)
			{
				name.append(String.format("%02x", b));
			}
			return new File(dir, name.toString());
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

}

/*
 * Reads an input stream to its end, then closes it.
 */
package com.nornera.android.core.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StreamHelper
{

	private StreamHelper()
	{
	}

	/**
	 * @return The rest of the stream as UTF-8 text. The stream is closed.
	 */
	public static String toString(InputStream in) throws IOException
	{
		// The bytes are decoded as UTF-8 after the whole stream has been read.
		return new String(toByteArray(in), "UTF-8");
	}

	/**
	 * @return The rest of the stream. The stream is closed.
	 */
	public static byte[] toByteArray(InputStream in) throws IOException
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			// Copies in chunks of 8192 bytes until read returns -1.
			while ((read = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		}
		finally
		{
			// Closes the stream even when reading throws.
			in.close();
		}
	}

}

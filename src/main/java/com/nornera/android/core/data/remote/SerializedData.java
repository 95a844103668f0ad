/*
 * Pairs a request body with a format code; ConfigManager sends the bytes with the content type
 * derived from that code.
 */
package com.nornera.android.core.data.remote;

/**
 * <p>A request body and its format.</p>
 */
public class SerializedData
{

	/**
	 * Format of a UTF-8 JSON body.
	 */
	public static final int FORMAT_JSON = 1;

	private final byte[] data;
	private final int format;

	public SerializedData(byte[] data, int format)
	{
		this.data = data;
		this.format = format;
	}

	public byte[] getData()
	{
		return data;
	}

	public String getContentType()
	{
		// Any format other than FORMAT_JSON is sent as generic binary.
		return format == FORMAT_JSON ? "application/json" : "application/octet-stream";
	}

}

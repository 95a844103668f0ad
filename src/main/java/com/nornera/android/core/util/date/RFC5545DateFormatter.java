/*
 * Formats dates as UTC date-times in the basic form used by RFC 5545.
 */
package com.nornera.android.core.util.date;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class RFC5545DateFormatter
{

	private RFC5545DateFormatter()
	{
	}

	/**
	 * @return The date as an RFC 5545 DATE-TIME in UTC, such as 20240131T083000Z.
	 */
	public static String formatDateTime(Date date)
	{
		// A new formatter per call, because SimpleDateFormat is not thread-safe. Locale.US keeps
		// the digits ASCII.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

}

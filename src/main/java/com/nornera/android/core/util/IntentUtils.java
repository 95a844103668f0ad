/*
 * Builds intents that open content in other apps.
 */
package com.nornera.android.core.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class IntentUtils
{

	private IntentUtils()
	{
	}

	/**
	 * @return An intent that opens the video at the URL in a player app.
	 */
	public static Intent getIntentForVideo(Context context, String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url), "video/*");
		// Lets the intent be started from a context that is not an activity, such as the
		// application context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

}

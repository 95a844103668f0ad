/*
 * Keeps the persisted models in one private preferences file, and wipes that file when the stored
 * SDK version differs from the running one.
 */
package com.nornera.android.core.serialization.json;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * <p>Owns the storage of the persisted models. When the SDK version changes, the models saved by
 * the other version are dropped.</p>
 */
public final class PersistentJsonableManager
{

	public static final String PREFERENCES = "nornera_jsonables";
	private static final String VERSION_KEY = "nornera.sdk_version";

	private PersistentJsonableManager()
	{
	}

	public static synchronized void init(Context context, int sdkVersion)
	{
		SharedPreferences preferences = getPreferences(context);
		// On first run nothing is stored, so the default equals the current version and nothing is
		// cleared.
		int saved = preferences.getInt(VERSION_KEY, sdkVersion);
		SharedPreferences.Editor editor = preferences.edit();
		if (saved != sdkVersion)
		{
			editor.clear();
		}
		// The clear and the put share one editor. SharedPreferences applies clear before the puts,
		// so the new version survives the wipe.
		editor.putInt(VERSION_KEY, sdkVersion).apply();
	}

	public static SharedPreferences getPreferences(Context context)
	{
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

}

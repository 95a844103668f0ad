/*
 * Records the SDK's internal errors for later upload, together with app-wide extra parameters.
 * Every error goes to the Android log, but it is kept only after start has been called and while
 * the config is enabled. All state is static and shared, and it is read and written under the
 * class lock. The kept list is trimmed so that it never grows past the config's item limit, and
 * the oldest entries are dropped first.
 */
package com.nornera.android.core.log;

import android.content.Context;
import android.util.Log;

import com.nornera.android.core.Module;
import com.nornera.android.core.config.DataControllerConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Collects the SDK's internal errors with the extra parameters of the running SDK. Errors are
 * logged, and once started they are kept (up to the configured number) for upload.</p>
 */
public final class CriticalErrorManager
{

	private static final String TAG = Logger.makeTag(CriticalErrorManager.class);

	/**
	 * These entries are copied into every error recorded after they are added, so a parameter
	 * added later never reaches errors that are already kept.
	 */
	private static final Map<String, Object> extraParams = new HashMap<>();
	private static final List<JSONObject> errors = new ArrayList<>();
	/**
	 * Stays in use, with its default values, until init is passed a non-null config.
	 */
	private static DataControllerConfig config = new DataControllerConfig();
	private static boolean started;

	private CriticalErrorManager()
	{
	}

	public static synchronized void init(Context context, DataControllerConfig dataControllerConfig)
	{
		// A null config keeps the current one, so calling init with null never resets an earlier
		// setting.
		if (dataControllerConfig != null)
		{
			config = dataControllerConfig;
		}
	}

	public static synchronized void addExtraParam(Context context, String key, String value)
	{
		extraParams.put(key, value);
	}

	public static synchronized void addExtraParam(Context context, String key, boolean value)
	{
		extraParams.put(key, value);
	}

	/**
	 * <p>Starts keeping the errors for upload.</p>
	 */
	public static synchronized void start(Context context)
	{
		started = true;
	}

	/**
	 * @param tag The tag of the class that caught the error.
	 * @param throwable The error.
	 * @param module The module the error happened in.
	 * @param critical True if the module cannot go on after this error.
	 */
	public static void notifyError(String tag, Throwable throwable, Module module, boolean critical)
	{
		// This runs before the lock is taken, so every error reaches the Android log even when
		// recording is off.
		Log.e(tag, "Error in module " + module, throwable);
		synchronized (CriticalErrorManager.class)
		{
			if (started && config.isEnabled())
			{
				JSONObject error = new JSONObject();
				try
				{
					error.put("tag", tag);
					error.put("module", String.valueOf(module));
					error.put("error", String.valueOf(throwable));
					error.put("critical", critical);
					error.put("timestamp", System.currentTimeMillis());
					for (Map.Entry<String, Object> entry : extraParams.entrySet())
					{
						// Extra parameters are written after the built-in fields, so an extra key
						// named "tag" or "timestamp" replaces that field.
						error.put(entry.getKey(), entry.getValue());
					}
				}
				catch (JSONException e)
				{
					Log.w(TAG, "Could not record an error", e);
				}
				// Makes room for the new entry: with a limit of 3 and 3 kept, the oldest one is
				// removed and the size is back to 3 after the add. With a limit of 0 or less, the
				// list is emptied.
				while (!errors.isEmpty() && errors.size() >= config.getMaxItems())
				{
					errors.remove(0);
				}
				// With a limit of 0 or less, nothing is kept at all.
				if (config.getMaxItems() > 0)
				{
					errors.add(error);
				}
			}
		}
	}

	/**
	 * @return The errors kept since start, oldest first.
	 */
	public static synchronized List<JSONObject> getErrors()
	{
		// A copy taken under the lock, so callers can iterate it while new errors are still being
		// recorded.
		return Collections.unmodifiableList(new ArrayList<>(errors));
	}

}

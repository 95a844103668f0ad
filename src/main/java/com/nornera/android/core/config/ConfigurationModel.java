/*
 * Base for configurations kept as JSON in the SDK's shared preferences, under "config." plus the
 * unique name. The constructor applies the defaults through reset, then load overlays the stored
 * copy. A copy with the same version is parsed together with its timestamps. An older or newer
 * copy goes to onUpgrade or onDowngrade as JSON text, and unreadable data falls back to reset.
 * save writes the version, both timestamps and the model in one object.
 */
package com.nornera.android.core.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.nornera.android.core.exception.InvalidMappingException;
import com.nornera.android.core.serialization.json.JsonableModel;
import com.nornera.android.core.serialization.json.PersistentJsonableManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>A configuration that a server sends and the SDK keeps between runs. It starts from its
 * defaults and the copy saved last, if any.</p>
 */
public abstract class ConfigurationModel extends JsonableModel
{

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
	 */
	public static final long DEFAULT_SELF_UPDATE_TIME = 24L * 60 * 60 * 1000;

	public long mLastUpdateTimestamp;

	protected long mSelfUpdateInterval = DEFAULT_SELF_UPDATE_TIME;

	private final int version;

	protected ConfigurationModel(Context context, int version)
	{
		this.version = version;
		// reset runs first, so a missing or unreadable stored copy leaves the defaults.
		reset();
		load(context);
	}

	public abstract String getUniqueName();

	public abstract void reset();

	protected abstract void onUpgrade(int savedVersion, String savedModelJson);

	protected abstract void onDowngrade(int savedVersion, String savedModelJson);

	public long getSelfUpdateInterval()
	{
		return mSelfUpdateInterval;
	}

	private String storageKey()
	{
		return "config." + getUniqueName();
	}

	private void load(Context context)
	{
		String saved = PersistentJsonableManager.getPreferences(context).getString(storageKey(), null);
		if (saved == null)
		{
			return;
		}
		try
		{
			JSONObject json = new JSONObject(saved);
			int savedVersion = json.getInt("version");
			String model = json.getJSONObject("model").toString();
			// On a version mismatch the saved timestamps are not read, so mLastUpdateTimestamp
			// stays 0 and the interval keeps its default unless the hook sets them.
			if (savedVersion == version)
			{
				parseFromJSON(json.getJSONObject("model"));
				mLastUpdateTimestamp = json.optLong("last_update", 0);
				mSelfUpdateInterval = json.optLong("self_update", DEFAULT_SELF_UPDATE_TIME);
			}
			else if (savedVersion < version)
			{
				onUpgrade(savedVersion, model);
			}
			else
			{
				onDowngrade(savedVersion, model);
			}
		}
		catch (JSONException | InvalidMappingException e)
		{
			// A copy that cannot be read is dropped; the defaults stay.
			reset();
		}
	}

	protected boolean save(Context context)
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put("version", version);
			json.put("last_update", mLastUpdateTimestamp);
			json.put("self_update", mSelfUpdateInterval);
			json.put("model", parseToJSON());
			SharedPreferences preferences = PersistentJsonableManager.getPreferences(context);
			// commit writes synchronously, and its result is returned, so false means the copy was
			// not stored.
			return preferences.edit().putString(storageKey(), json.toString()).commit();
		}
		catch (JSONException e)
		{
			return false;
		}
	}

}

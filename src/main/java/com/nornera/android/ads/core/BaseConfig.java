/*
 * Wraps a placement's JSON configuration and persists it as a string in a private shared
 * preferences file. The key is built by getStorageKey from the ad type and unit id. save writes
 * the current JSON; restore replaces it only when a stored string parses.
 */
package com.nornera.android.ads.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.nornera.android.ads.private_.AdConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>An ad placement's configuration sent by the ad server, stored per ad type and ad unit.</p>
 */
public abstract class BaseConfig
{

	private static final String PREFERENCES = "nornera_ads_config";

	private JSONObject json;

	protected BaseConfig()
	{
		this.json = new JSONObject();
	}

	protected BaseConfig(JSONObject json)
	{
		// A null JSON becomes an empty object, so getJson never returns null.
		this.json = json != null ? json : new JSONObject();
	}

	public JSONObject getJson()
	{
		return json;
	}

	public static String getStorageKey(Context context, AdConfig config)
	{
		// Type value, a colon, then the unit id: a NATIVE config for unit home gives native:home.
		return config.getAdType().getValue() + ":" + config.getAdUnitId();
	}

	public void save(Context context, String key)
	{
		// apply updates the preferences in memory at once and writes them to disk in the
		// background.
		preferences(context).edit().putString(key, json.toString()).apply();
	}

	/**
	 * @return True if a configuration was stored under the key and was read.
	 */
	public boolean restore(Context context, String key)
	{
		String saved = preferences(context).getString(key, null);
		if (saved == null)
		{
			// Nothing stored: the current JSON is kept.
			return false;
		}
		try
		{
			json = new JSONObject(saved);
			return true;
		}
		catch (JSONException e)
		{
			// Unparsable text leaves the current JSON unchanged.
			return false;
		}
	}

	private static SharedPreferences preferences(Context context)
	{
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

}

/*
 * BaseConfig for display placements, starting from an empty or the given JSON object.
 */
package com.nornera.android.ads.core;

import org.json.JSONObject;

/**
 * <p>Configuration of a display ad placement.</p>
 */
public class DisplayConfig extends BaseConfig
{

	public DisplayConfig()
	{
	}

	public DisplayConfig(JSONObject json)
	{
		super(json);
	}

}

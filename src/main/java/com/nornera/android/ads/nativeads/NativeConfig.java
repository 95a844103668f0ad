/*
 * BaseConfig for native placements, starting from an empty or the given JSON object; a null JSON
 * becomes empty.
 */
package com.nornera.android.ads.nativeads;

import com.nornera.android.ads.core.BaseConfig;

import org.json.JSONObject;

/**
 * <p>Configuration of a native ad placement.</p>
 */
public class NativeConfig extends BaseConfig
{

	public NativeConfig()
	{
	}

	public NativeConfig(JSONObject json)
	{
		super(json);
	}

}

/*
 * Two JSON-mapped settings, enabled and max_items, that reset sets to true and 50; the constructor
 * applies these defaults.
 */
package com.nornera.android.core.config;

import com.nornera.android.core.serialization.json.JsonableModel;

/**
 * <p>Limits for the data the SDK collects for upload.</p>
 */
public class DataControllerConfig extends JsonableModel
{

	private static final int DEFAULT_MAX_ITEMS = 50;

	@JsonField(key = "enabled")
	boolean enabled;

	@JsonField(key = "max_items")
	int maxItems;

	public DataControllerConfig()
	{
		reset();
	}

	public void reset()
	{
		enabled = true;
		maxItems = DEFAULT_MAX_ITEMS;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public int getMaxItems()
	{
		return maxItems;
	}

}

/*
 * Maps each ad kind to the string the ad server uses for it. AdRequester sends getValue in the
 * request body, and fromValue turns a server string back into a constant.
 */
package com.nornera.android.ads;

/**
 * <p>The kinds of ads. Each has the value the ad server uses for it.</p>
 */
public enum AdType
{
	DISPLAY_BANNER_SMALL("display_banner_small"),
	DISPLAY_BANNER_TABLET("display_banner_tablet"),
	DISPLAY_INTERSTITIAL("display_interstitial"),
	NATIVE("native"),
	NOTIFICATION("notification"),
	CUSTOM("custom");

	private final String value;

	AdType(String value)
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}

	public boolean isDisplay()
	{
		// True for the three DISPLAY_ constants, whose values start with display.
		return value.startsWith("display");
	}

	public boolean isNative()
	{
		return this == NATIVE;
	}

	public boolean isNotification()
	{
		return this == NOTIFICATION;
	}

	public boolean isCustom()
	{
		return this == CUSTOM;
	}

	/**
	 * @return The type with the given server value, or null.
	 */
	public static AdType fromValue(String value)
	{
		// Linear search over the constants; an unknown or null value matches none and gives null.
		for (AdType type : values())
		{
			if (type.value.equals(value))
			{
				return type;
			}
		}
		return null;
	}
}

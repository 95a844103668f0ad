/*
 * A native ad whose text, icon and optional image and description come from app resources instead
 * of downloaded files. The base class gets an empty text and icon URL, and the overridden getters
 * resolve resource ids in place of the per-language maps and file paths.
 */
package com.mobile.bizo.ads;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class DefaultNativeAdData extends NativeAdData {
	private int textId;
	private int iconResId;
	private Integer imageResId;
	private Integer descriptionId;

	public DefaultNativeAdData(int id, int textId, int iconResId, String packageName) {
		this(id, textId, iconResId, packageName, null, null);
	}

	public DefaultNativeAdData(int id, int textId, int iconResId, String packageName, Integer imageResId, Integer descriptionId) {
		super(id, "", "", packageName);
		this.textId = textId;
		this.iconResId = iconResId;
		setImageResId(imageResId);
		setDescriptionId(descriptionId);
	}
	
	public void setImageResId(Integer imageResId) {
		this.imageResId = imageResId;
	}
	
	public void setDescriptionId(Integer descriptionId) {
		this.descriptionId = descriptionId;
	}

	@Override
	public String getText(Context context) {
		return context.getString(textId);
	}

	@Override
	public Drawable getIconDrawable(Context context) {
		return context.getResources().getDrawable(iconResId);
	}
	
	@Override
	public Drawable getImageDrawable(Context context) {
		// A null image or description id yields null, so both are optional.
		return imageResId != null ? context.getResources().getDrawable(imageResId.intValue()) : null;
	}

	@Override
	public String getDescription(Context context) {
		return descriptionId != null ? context.getString(descriptionId.intValue()) : null;
	}

}

/*
 * An ad button whose icon and label come from app resources by ID, not from a file path and a
 * language map. The superclass is given null for those values, so both overrides below replace the
 * superclass lookups that would read them.
 */
package com.mobile.bizo.adbutton;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mobile.bizo.common.AppData;

public final class ResourceAdButtonEntry extends AdButtonEntry {
	private int iconResId;
	private Integer textStringId;
	
	public ResourceAdButtonEntry(int index, AppData.Type type, String link, int iconResId, int textStringId, String packageName) {
		super(index, null, type, link, null, packageName, null, null);
		this.iconResId = iconResId;
		this.textStringId = textStringId;
	}
	
	@Override
	public final String getLocalizedText(Context context) {
		return context.getString(textStringId);
	}
	
	@Override
	public final Bitmap loadIcon(Context context) {
		return BitmapFactory.decodeResource(context.getResources(), iconResId, createDecodeOptions());
	}
}

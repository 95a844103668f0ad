/*
 * An app entry that carries its banner as a drawable resource id and loads it from the app's
 * resources on request; the other fields go to AppData unchanged.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * A built-in app entry whose banner is a drawable resource of the app.
 */
public class DefaultAppData extends AppData {

	private final int bannerDrawableRes;

	public DefaultAppData(int id, String bannerUrl, Type type, String link, int bannerDrawableRes) {
		super(id, bannerUrl, type, link);
		this.bannerDrawableRes = bannerDrawableRes;
	}

	@Override
	public Drawable getBannerDrawable(Context context) {
		// Resolved on every call through the given context's resources; nothing is cached.
		return context.getResources().getDrawable(bannerDrawableRes);
	}
}

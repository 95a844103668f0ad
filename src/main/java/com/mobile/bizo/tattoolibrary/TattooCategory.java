/*
 * Describes one tattoo category built either from resource ids or from an image path plus a map of
 * translated names. Name and image lookups each fall through several sources in a fixed order,
 * ending at a string resource or a fallback drawable. The category also collects thumbnail loaders
 * and keeps an unlocked flag that starts false.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mobile.bizo.common.LocaleHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tattoo category with localized names, an image and its thumbnail loaders.
 */
public final class TattooCategory {
	// category name can have string resource id also
	private String name;
	private Integer nameResId;
	private Integer imageResId;
	private String imagePath;
	private Map<String, String> names;
	private List<ThumbnailLoader> thumbnailLoaders;
	private String subtitle;
	private int fallbackResId;
	private int order;
	private boolean unlocked;

	private TattooCategory(String name, Integer nameResId, Integer imageResId, String imagePath,
		Map<String, String> names) {
		this.names = new HashMap<String, String>();
		this.name = name;
		this.nameResId = nameResId;
		this.imageResId = imageResId;
		this.imagePath = imagePath;
		this.names = names;
		this.thumbnailLoaders = new ArrayList<ThumbnailLoader>();
		this.unlocked = false;
	}

	public TattooCategory(String name, int nameResId, int imageResId) {
		// The resource form starts with an empty names map, so name lookups fall through to
		// nameResId unless setNames replaces the map.
		this(name, Integer.valueOf(nameResId), Integer.valueOf(imageResId), null, new HashMap<String, String>());
	}

	public TattooCategory(String name, String imagePath, Map<String, String> names) {
		// Both resource ids stay null here, so names come only from the map and images only from
		// imagePath or the fallback.
		this(name, null, null, imagePath, names);
	}

	public void setFallbackResId(int fallbackResId) {
		this.fallbackResId = fallbackResId;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setNames(Map<String, String> names) {
		this.names = names;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getName() {
		return name;
	}

	/**
	 * Uses the same order as LocalizedName: the current language, then the empty-key entry, then
	 * nameResId, and null if all of them miss.
	 */
	public String getLocalizedName(Context context) {
		String localizedName = null;
		if (names != null) {
			localizedName = names.get(LocaleHelper.getCurrentLanguage());
			if (localizedName == null) {
				localizedName = names.get("");
			}
		}
		if (localizedName == null && nameResId != null) {
			localizedName = context.getString(nameResId);
		}
		return localizedName;
	}

	/**
	 * Tries the file at imagePath, then imageResId, then fallbackResId, stopping at the first
	 * decode that produces a bitmap.
	 */
	public Bitmap loadBitmap(Context context) {
		Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
		if (bitmap == null && imageResId != null) {
			bitmap = BitmapFactory.decodeResource(context.getResources(), imageResId);
		}
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(context.getResources(), fallbackResId);
		}
		return bitmap;
	}

	public int getOrder() {
		return order;
	}

	public String getImagePath() {
		return imagePath;
	}

	public Map<String, String> getNames() {
		return names;
	}

	public String getSubtitle() {
		return subtitle;
	}

	/**
	 * Returns the live list, so changes made by callers affect this category.
	 */
	public List<ThumbnailLoader> getThumbnailLoaders() {
		return thumbnailLoaders;
	}

	/**
	 * Appends the loaders in argument order and keeps duplicates.
	 */
	public void addThumbnailLoaders(ThumbnailLoader... thumbnailLoaders) {
		for (ThumbnailLoader loader : thumbnailLoaders) {
			this.thumbnailLoaders.add(loader);
		}
	}

	public boolean isUnlocked() {
		return unlocked;
	}

	public void unlock(boolean unlock) {
		unlocked = true;
	}
}

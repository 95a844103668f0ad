/*
 * Holds a name with its translations and resolves the one to show for the current language.
 * Translations come from a map keyed by language code, with a string resource as the last resort.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;

import com.mobile.bizo.common.LocaleHelper;

import java.util.HashMap;
import java.util.Map;

public final class LocalizedName {
	private String name;
	private Integer nameResId;
	private Map<String, String> names;

	private LocalizedName(String name, Integer nameResId, Map<String, String> names) {
		this.names = new HashMap<String, String>();
		this.name = name;
		this.nameResId = nameResId;
		this.names = names;
	}

	public LocalizedName(String name, Integer nameResId) {
		this(name, nameResId, new HashMap<String, String>());
	}

	public LocalizedName(String name, Map<String, String> names) {
		this(name, null, names);
	}

	public void setNames(Map<String, String> names) {
		this.names = names;
	}

	public String getName() {
		return name;
	}

	public Map<String, String> getNames() {
		return names;
	}

	/**
	 * Tries the current language, then the map's empty-key entry, then the resource, and returns
	 * null when none of them yields text. A null map skips straight to the resource.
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
}

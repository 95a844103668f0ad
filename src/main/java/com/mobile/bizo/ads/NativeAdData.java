/*
 * Models one native ad read from downloaded configuration: text, description and image can each
 * have per-language values, while the icon and package have one value each. fromConfigDataManager
 * turns each stored key-value map into an instance, createLanguageMap gathers the
 * language-suffixed keys, and getLocalizedString picks a value for the current language at read
 * time. Icons and images are decoded from the local file paths saved after download.
 */
package com.mobile.bizo.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.LocaleHelper;
import com.mobile.bizo.common.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class NativeAdData {
	/**
	 * getLink fills in the package name to build a store details link.
	 */
	public static final String LINK_FORMAT = "market://details?id=%s";

	private int id;
	private String text;
	private String iconUrl;
	private String packageName;
	private String imageUrl;
	private String iconFilepath;
	private String imageFilepath;
	private Map<String, String> textPerLanguage = new HashMap<String, String>();
	private Map<String, String> descriptionPerLanguage = new HashMap<String, String>();
	private Map<String, String> imageUrlPerLanguage = new HashMap<String, String>();
	private Map<String, String> imageFilepathPerLanguage = new HashMap<String, String>();
	private String description;

	public NativeAdData(int id) {
		this.id = id;
	}
	
	public NativeAdData(int id, String text, String iconUrl, String packageName) {
		this.id = id;
		this.text = text;
		this.iconUrl = iconUrl;
		this.packageName = packageName;
	}
	
	public boolean isValid() {
		// Image and description are optional; only text, icon URL and package are required.
		return text != null && iconUrl != null && packageName != null;
	}

	public int getId() {
		return id;
	}
	
	public String getText(Context context) {
		return getLocalizedString(textPerLanguage, text);
	}

	public void setDefaultText(String text) {
		this.text = text;
	}

	public void setTextPerLanguage(Map<String, String> textPerLanguage) {
		this.textPerLanguage = textPerLanguage;
	}

	public String getIconUrl() {
		return iconUrl;
	}
	
	public String getIconFile() {
		return iconFilepath;
	}

	public void setIconFilepath(String iconFilepath) {
		this.iconFilepath = iconFilepath;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getLink() {
		// Locale.US keeps the formatting independent of the device locale.
		return String.format(Locale.US, LINK_FORMAT, getPackageName());
	}

	public String getImageUrl() {
		return getLocalizedString(imageUrlPerLanguage, imageUrl);
	}
	
	public void setImageUrlPerLanguage(Map<String, String> imageUrlPerLanguage) {
		this.imageUrlPerLanguage = imageUrlPerLanguage;
	}
	
	public String getImageFile() {
		return getLocalizedString(imageFilepathPerLanguage, imageFilepath);
	}
	
	public void setDefaultImageFile(String imageFilepath) {
		this.imageFilepath = imageFilepath;
	}
	
	public void setImageFilepathPerLanguage(Map<String, String> imageFilepathPerLanguage) {
		this.imageFilepathPerLanguage = imageFilepathPerLanguage;
	}

	public String getDescription(Context context) {
		return getLocalizedString(descriptionPerLanguage, description);
	}
	
	public void setDefaultDescription(String description) {
		this.description = description;
	}
	
	public void setDescriptionPerLanguage(Map<String, String> descriptionPerLanguage) {
		this.descriptionPerLanguage = descriptionPerLanguage;
	}
	
	/**
	 * Looks up the current language, then the empty-string key used as the fallback for other
	 * languages, then the default field; e.g. with {de: Hallo, "": Hi} and language fr the result
	 * is Hi.
	 */
	protected String getLocalizedString(Map<String, String> perLanguageMap, String defaultValueString) {
		String result = perLanguageMap.get(LocaleHelper.getCurrentLanguage());
		
		if (result == null) {
			result = perLanguageMap.get(""); // default for other languages
		}
		
		if (result == null) {
			result = defaultValueString;
		}
		
		return result;
	}

	public Drawable getIconDrawable(Context context) {
		return getDrawable(context, getIconFile());
	}

	public Drawable getImageDrawable(Context context) {
		return getDrawable(context, getImageFile());
	}

	protected Drawable getDrawable(Context context, String filepath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at the file's own pixel size without density scaling; a file that cannot be
        // decoded gives null instead of a drawable.
        options.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeFile(filepath, options);
        if (bitmap == null) {
        	return null;
        }
		Drawable iconDra = new BitmapDrawable(context.getResources(), bitmap);
		return iconDra;
	}

	public static final String TEXT_LABEL = "text";
	public static final String ICON_LABEL = "icon";
	public static final String PACKAGE_LABEL = "package";
	public static final String ICON_FILEPATH_LABEL = "icon_filepath";
	public static final String IMAGE_LABEL = "image";
	public static final String IMAGE_FILEPATH_LABEL = "image_filepath";
	
	public static final String DESCRIPTION_LABEL = "description";
	
	public static List<NativeAdData> fromConfigDataManager(ConfigDataManager manager, Set<String> packagesFilter) {
		List<NativeAdData> result = new ArrayList<NativeAdData>();

		// Ids run consecutively over the kept entries only, since filtered entries don't advance
		// the counter.
		int id = 0;

		for (Map<String, String> nativeAdDataDataHolder : manager.fromSharedPreferences()) {
			// A failure building one entry is logged and that entry skipped, so the rest still
			// load.
			try {
				String defaultText = nativeAdDataDataHolder.get(TEXT_LABEL);
				String iconUrl = nativeAdDataDataHolder.get(ICON_LABEL);
				String packageName = nativeAdDataDataHolder.get(PACKAGE_LABEL);
				NativeAdData data = new NativeAdData(id, defaultText, iconUrl, packageName);

				data.setDefaultText(defaultText);
				// The plain text key also lands in this map under the empty-string key, which
				// getLocalizedString uses as the fallback before the default text.
				data.setTextPerLanguage(createLanguageMap(TEXT_LABEL, nativeAdDataDataHolder));
				data.setIconFilepath(nativeAdDataDataHolder.get(ICON_FILEPATH_LABEL));
				
				data.setDefaultDescription(nativeAdDataDataHolder.get(DESCRIPTION_LABEL));
				data.setDescriptionPerLanguage(createLanguageMap(DESCRIPTION_LABEL, nativeAdDataDataHolder));

				data.setImageUrlPerLanguage(createLanguageMap(IMAGE_LABEL, nativeAdDataDataHolder));
				// The unsuffixed image_filepath is the default; suffixed keys become per-language
				// paths.
				data.setDefaultImageFile(nativeAdDataDataHolder.get(IMAGE_FILEPATH_LABEL));
				data.setImageFilepathPerLanguage(createLanguageMap(IMAGE_FILEPATH_LABEL, nativeAdDataDataHolder));
				
				if (packagesFilter.contains(packageName) == false) { // skip filtered packages
					result.add(data);
					id++;
				}
			}
			catch (Throwable t) {
				Log.e("NativeAdData", "Failed to create downloaded native ad data", t);
			}
		}

		return result;
	}

	/***
	 * 
	 * Collects the values of all keys starting with the given prefix, keyed by the rest of the key (the language suffix).
	 */
	public static Map<String, String> createLanguageMap(String defaulDataKey, Map<String, String> originalDataMap) {
		Map<String, String> result = new HashMap<String, String>();

		for (Map.Entry<String, String> entry : originalDataMap.entrySet()) {
			if (entry.getKey().startsWith(defaulDataKey)) {
				// E.g. prefix text over {text: Hi, textde: Hallo, icon: x} gives {"": Hi, de:
				// Hallo}; the key equal to the prefix lands under the empty-string key.
				result.put(entry.getKey().substring(defaulDataKey.length()), entry.getValue());
			}
		}

		return result;
	}

}

/*
 * Holds one promoted-app entry: banner URL, link, type, package name and text, each of the
 * localizable fields with an optional per-language override map. fromConfigDataManager builds
 * these entries from the key/value maps that ConfigDataManager keeps in shared preferences,
 * splitting label-prefixed keys into the language maps. The getters then resolve each localized
 * value through getLocalizedString, and getBannerDrawable decodes the resolved banner file.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class AppData {
	
	public static final String PACKAGE_LABEL = "package";
	public static final String BANNER_LABEL = "banner";
	public static final String LINK_LABEL = "link";
	public static final String TYPE_LABEL = "type";
	public static final String BANNER_FILEPATH_LABEL = "banner_filepath";
	public static final String TEXT_LABEL = "text";
	
	/**
	 * Keyed by whatever follows the label in the source key, as createLanguageMap produces; the
	 * entry whose key equals the label exactly sits under the empty key and acts as a
	 * language-neutral value.
	 */
	private Map<String, String> textPerLanguage = new HashMap<String, String>();
	private Map<String, String> bannerUrlPerLanguage = new HashMap<String, String>();
	private Map<String, String> bannerFilepathPerLanguage = new HashMap<String, String>();
	
	private String text;
	private int id;
	private String bannerUrl;
	private Type type;
	private String link;
	private String bannerFilepath;
	private String packageName;
	
	public AppData(int id) {
		this.id=id;
	}
	
	public AppData(int id, String bannerUrl, Type type, String link) {
		this.id=id;
		this.bannerUrl = bannerUrl;
		this.type = type;
		this.link = link;
	}
	
	public int getId() {
		return id;
	}
	
	public String getBannerUrl() {
		return getLocalizedString(bannerUrlPerLanguage, bannerUrl);
	}

	public Type getType() {
		return type;
	}
	
	public String getLink() {
		return link;
	}
	
	public String getBannerFile() {
		return getLocalizedString(bannerFilepathPerLanguage, bannerFilepath);
	}
	
	public void setDefaultBannerFile(String bannerFilepath) {
		this.bannerFilepath = bannerFilepath;
	}
	
	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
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

	public void setBannerUrlPerLanguage(Map<String, String> bannerUrlPerLanguage) {
		this.bannerUrlPerLanguage = bannerUrlPerLanguage;
	}

	public void setBannerFilepathPerLanguage(
			Map<String, String> bannerFilepathPerLanguage) {
		this.bannerFilepathPerLanguage = bannerFilepathPerLanguage;
	}

	public static enum Type {
		MARKET,
		WEBPAGE,
		INVALID
	}
	
	/**
	 * Checks the plain bannerUrl field, not the localized one, so an entry whose banner exists
	 * only in a language map is not valid.
	 */
	public boolean isValid() {
		return bannerUrl != null && type != null && type != Type.INVALID && link != null;
	}
	
	/**
	 * The lookup falls back in three steps: the current language's entry, then the empty-key
	 * entry, then the plain field. For example, with map {"": "B"} and no entry for the current
	 * language, the result is "B"; with an empty map it is defaultValue, which may be null.
	 */
	private String getLocalizedString(Map<String, String> map, String defaultValue) {
		String result = map.get(LocaleHelper.getCurrentLanguage());
		
		if(result == null) {
			result = map.get("");
		}
		
		if(result == null) {
			result = defaultValue;
		}
		return result; 
	}
	
	/**
	 * @return drawable loaded without scaling ({@link BitmapFactory.Options#inScaled} set to false)
	 */
	public Drawable getBannerDrawable(Context context) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// inScaled false keeps the bitmap at the file's pixel size instead of scaling it to the
		// screen density.
		opts.inScaled = false;
		Bitmap bitmap = BitmapFactory.decodeFile(getBannerFile(), opts);
		// decodeFile returns null when the file is missing or cannot be decoded, and callers get
		// null as well.
		if (bitmap == null) {
			return null;
		}
		return new BitmapDrawable(context.getResources(), bitmap);
	}
	
	public static List<AppData> fromConfigDataManager(ConfigDataManager configDataManager, Set<String> packageFilters) {
		List<AppData> result = new ArrayList<AppData>();
		
		// Increases only for kept entries, so the ids in the result run 0, 1, 2… in list order;
		// entries that are filtered out or fail do not use up an id.
		int id = 0;
		
		for(Map<String, String> entryMap : configDataManager.fromSharedPreferences()) {
			// Create app data
			try {
				String bannerUrl = entryMap.get(BANNER_LABEL);
				// A missing type throws NullPointerException and an unknown one
				// IllegalArgumentException, both caught below. Locale.US makes upper-casing
				// independent of the device locale, so "market" becomes MARKET.
				Type type = Type.valueOf(entryMap.get(TYPE_LABEL).toUpperCase(Locale.US));
				String link = entryMap.get(LINK_LABEL);
				String bannerFilepath = entryMap.get(BANNER_FILEPATH_LABEL);
				String packageName = entryMap.get(PACKAGE_LABEL);
				String text = entryMap.get(TEXT_LABEL);
				
				AppData appData = new AppData(id, bannerUrl, type, link);
				appData.setDefaultBannerFile(bannerFilepath);
				appData.setPackageName(packageName);
				appData.setDefaultText(text);
				
				appData.setBannerUrlPerLanguage(AppData.createLanguageMap(BANNER_LABEL, entryMap));
				appData.setTextPerLanguage(AppData.createLanguageMap(TEXT_LABEL, entryMap));
				appData.setBannerFilepathPerLanguage(AppData.createLanguageMap(BANNER_FILEPATH_LABEL, entryMap));
				
				if(!packageFilters.contains(packageName)) {
					result.add(appData);
					id++;
				}
			} catch (Throwable t) {
				Log.e("AppData", "Failed to create downloaded app data", t);
			}
		}
		
		return result;
	}
	
	/**
	 * Copies every entry whose key starts with the label, keyed by the rest of the key. For
	 * example, label "text" with entries "text"→"Hi" and "textfr"→"Salut" gives {""→"Hi",
	 * "fr"→"Salut"}.
	 */
	public static Map<String, String> createLanguageMap(String key, Map<String, String> sourceMap) {
		Map<String, String> result = new HashMap<String, String>();
		
		for(Entry<String, String> entry : sourceMap.entrySet()) {
			if(entry.getKey().startsWith(key)) {
				result.put(entry.getKey().substring(key.length()), entry.getValue());
			}
		}
		
		return result;
	}
}

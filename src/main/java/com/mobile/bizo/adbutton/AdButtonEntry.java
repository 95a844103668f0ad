/*
 * Holds one ad button's link, its label and an icon file path. The label is looked up in a
 * per-language map, with the default text as fallback. The icon is decoded from disk with density
 * scaling turned off.
 */
package com.mobile.bizo.adbutton;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.LocaleHelper;

import java.util.Map;

public class AdButtonEntry {
	private String link;
	private String iconFilepath;
	private String text;
	private Map<String, String> textPerLanguage;

	public AdButtonEntry(int index, String downloadIcon, AppData.Type downloadType, String link, String iconFilepath, String packageName, String defaultText, Map<String, String> textPerLanguage) {
		//Parameters not used in this class are ignored
		this.link = link;
		this.iconFilepath = iconFilepath;
		this.text = defaultText;
		this.textPerLanguage = textPerLanguage;
        }

        public final String getLink() {
		return link;
	}

	/**
	 * The lookup tries the current language's entry first, then the empty-key entry, then the
	 * constructor's defaultText. The context argument is not read here.
	 */
	public String getLocalizedText(Context context) {
		String text = this.text;

		String localizedText = textPerLanguage.get(LocaleHelper.getCurrentLanguage());

		if(localizedText == null) {
			localizedText = textPerLanguage.get("");
		}

		if(localizedText != null) {
			text = localizedText;
		}

		return text;
	}

	public Bitmap loadIcon(Context context) {
		return BitmapFactory.decodeFile(iconFilepath, createDecodeOptions());
	}

	protected static BitmapFactory.Options createDecodeOptions() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inScaled false, the bitmap keeps the pixel size stored in the file.
		options.inScaled = false;
		return options;
	}
}

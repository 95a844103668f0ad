/*
 * Sets a font on a text view only when the default locale matches one of a set of language codes.
 * The codes are lowercased once at construction, so case never matters.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class LanguageTypeface {
	private Typeface typeface;
	private Set<String> languageCodes;

	public LanguageTypeface(Context context, String fontPath, final String[] languageCodes) {
		this(Typeface.createFromAsset(context.getAssets(), fontPath), languageCodes);
	}

	public LanguageTypeface(Typeface typeface, final String[] languageCodes) {
		this.typeface = typeface;
		this.languageCodes = new HashSet<String>();
		for (String s : Arrays.asList(languageCodes)) {
			this.languageCodes.add(s.toLowerCase(Locale.US));
		}
	}

	public boolean applyTo(TextView textView) {
		// Matches either the bare language or the language and country joined with no separator;
		// for example, a pt_BR locale checks "pt", then "ptbr".
		if (languageCodes.contains(currentLanguage()) || languageCodes.contains(currentLanguage() + Locale.getDefault().getCountry().toLowerCase(Locale.US))) {
			textView.setTypeface(typeface);
			return true;
		} else {
			return false;
		}
	}

	private static String currentLanguage() {
		return Locale.getDefault().getLanguage().toLowerCase(Locale.US);
	}
}

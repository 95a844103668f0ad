/*
 * Reads the device language and the user's country for localization.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class LocaleHelper {

	/**
	 * The language of the current locale ("de", "pl", ...), the suffix of the localized config
	 * keys (text<lang>, banner<lang>).
	 */
	public static String getCurrentLanguage() {
		// Lower-cased with the US locale, so the result doesn't depend on the casing rules of the
		// default locale.
		return Locale.getDefault().getLanguage().toLowerCase(Locale.US);
	}

	/**
	 * The user's country (ISO 3166 code, lower case) as the SIM or the network reports it, or
	 * null when neither is known.
	 */
	public static String getUserCountryFromTelephony(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm == null) {
				return null;
			}
			String country = tm.getSimCountryIso();
			// Only two-letter codes are accepted; anything else falls back to the network country.
			if (country != null && country.length() == 2) {
				return country.toLowerCase(Locale.US);
			}
			// On CDMA phones the network country is skipped, so such a phone without a SIM country
			// returns null.
			if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
				country = tm.getNetworkCountryIso();
				if (country != null && country.length() == 2) {
					return country.toLowerCase(Locale.US);
				}
			}
		} catch (Exception e) {
			// Errors from the telephony service are logged and end in null.
			Log.e("LocaleHelper", "getUserCountryFromTelephony failed", e);
		}
		return null;
	}
}

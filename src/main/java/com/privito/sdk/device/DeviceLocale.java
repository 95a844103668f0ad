/*
 * Holds a device's country and language codes, keeping each only if it is exactly two ASCII
 * letters and storing null otherwise.
 */
package com.privito.sdk.device;

import java.util.regex.Pattern;

public class DeviceLocale {
    private final static Pattern codePattern = Pattern.compile("[A-Za-z]{2}");

    public final String country;
    public final String language;

    DeviceLocale(String country, String language) {
        this.country = isValidCode(country) ? country : null;
        this.language = isValidCode(language) ? language : null;
    }

    /**
     * "US" passes; "USA", "" and null fail.
     */
    static boolean isValidCode(CharSequence code) {
        return code != null && codePattern.matcher(code).matches();
    }
}

/*
 * Holds a mobile country code and network code and validates both on construction. An instance
 * that exists has a three-digit MCC and a two- or three-digit MNC.
 */
package com.privito.sdk.network;

/**
 * Contains mobile country code and mobile network code.
 */
public class MccMnc {

    public final String mcc;
    public final String mnc;

    public MccMnc(final String mcc, final String mnc) throws IllegalArgumentException {
        // An empty string passes the digit check but fails the length check.
        if (mcc == null || !isDigitsOnly(mcc) || mcc.length() != 3) {
            throw new IllegalArgumentException("MCC must be digits only and have 3 chars length.");
        }
        // For example, "310" with "26" or "260" is accepted, while an MNC of "2" or "2600" throws.
        if (mnc == null || !isDigitsOnly(mnc) || mnc.length() > 3 || mnc.length() < 2) {
            throw new IllegalArgumentException("MNC must be digits only and have from 2 to 3 chars length.");
        }
        this.mcc = mcc;
        this.mnc = mnc;
    }

    private static boolean isDigitsOnly(CharSequence str) {
        final int len = str.length();
        for (int i = 0; i < len; i++) {
            // Character.isDigit also accepts non-ASCII Unicode digits, so those pass this check
            // too.
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}

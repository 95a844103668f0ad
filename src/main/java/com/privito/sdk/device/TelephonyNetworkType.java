/*
 * Wraps a TelephonyManager to turn the current mobile network type code into a readable name.
 * create returns null when the telephony service is unavailable, so callers must check before
 * calling getNetworkTypeName, which reads the type afresh on each call.
 */
package com.privito.sdk.device;

import android.content.Context;
import android.telephony.TelephonyManager;

public final class TelephonyNetworkType {

    /**
     * Never null, because create returns null itself instead of building an instance around a
     * missing service.
     */
    private final TelephonyManager telephony;

    private TelephonyNetworkType(TelephonyManager telephony) {
        this.telephony = telephony;
    }

    /**
     * Create reader of network type.
     *
     * @return {@code null} if telephony manager cannot be obtained
     */
    public static TelephonyNetworkType create(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null) {
            return null;
        }

        return new TelephonyNetworkType(telephony);
    }

    public final String getNetworkTypeName() {
        int networkType = telephony.getNetworkType();
        String name;
        switch (networkType) {
            // CDMA-family types carry a "CDMA - " prefix, for example "CDMA - EvDo rev. A".
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                name = "CDMA - 1xRTT";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                name = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                name = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                name = "CDMA - EvDo rev. 0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                name = "CDMA - EvDo rev. A";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                name = "CDMA - EvDo rev. B";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                name = "GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                name = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                name = "HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                name = "HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                name = "UMTS";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                name = "CDMA - eHRPD";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                name = "iDEN";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                name = "HSPA+";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                name = "LTE";
                break;
            // Matched by plain number instead of a TelephonyManager constant; each of 16 to 19
            // gets its own fixed label.
            case 16:
                name = "GSM";
                break;
            case 17:
                name = "TD_SCDMA";
                break;
            case 18:
                name = "IWLAN";
                break;
            // LTE carrier aggregation
            case 19:
                name = "LTE_CA";
                break;
            // Only the explicit unknown code gives "UNKNOWN"; codes that are not listed go to the
            // default.
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                name = "UNKNOWN";
                break;
            // Any other code stays visible by its number, so a value of 25 yields "AND_NT_25"
            // instead of being merged into UNKNOWN.
            default:
                name = "AND_NT_" + networkType;
                break;
        }
        return name;
    }

}

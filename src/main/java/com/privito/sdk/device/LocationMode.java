/*
 * Reports the device's location mode as "high", "sensorsOnly" or "batterySaving", or null when
 * location is off or the mode cannot be read. A reader is chosen once at class load: API 19 and
 * above read the LOCATION_MODE setting, older releases infer the mode from the list of allowed
 * providers.
 */
package com.privito.sdk.device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

public final class LocationMode {

    private static LocationModeReader reader;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            reader = new SettingsLocationReader();
        } else {
            reader = new LegacyLocationReader();
        }
    }

    public static String getLocationMode(Context context) {
        return reader.getLocationMode(context);
    }

    interface LocationModeReader {
        String getLocationMode(Context context);
    }


    static final class SettingsLocationReader implements LocationModeReader {

        private SettingsLocationReader() {
        }

        @Override
        public final String getLocationMode(Context context) {
            try {
                final int locationMode = Settings.Secure.getInt(context.getContentResolver(),
                        Settings.Secure.LOCATION_MODE);
                // LOCATION_MODE_OFF and any unrecognized value fall through to null, as does a
                // missing setting caught below.
                if (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                    return "high";
                } else if (locationMode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY) {
                    return "sensorsOnly";
                } else if (locationMode == Settings.Secure.LOCATION_MODE_BATTERY_SAVING) {
                    return "batterySaving";
                }
            } catch (Settings.SettingNotFoundException ignored) {
            }
            return null;
        }
    }

    static final class LegacyLocationReader implements LocationModeReader {

        private LegacyLocationReader() {
        }

        @Override
        public final String getLocationMode(Context context) {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // Substring tests on the comma-separated provider list: "gps,network" gives "high",
            // "gps" alone gives "sensorsOnly", "network" alone gives "batterySaving", and a null
            // or empty list, or one naming neither, gives null.
            if (!TextUtils.isEmpty(locationProviders)) {
                if (locationProviders.contains("gps") && locationProviders.contains("network")) {
                    return "high";
                } else if (locationProviders.contains("gps")) {
                    return "sensorsOnly";
                } else if (locationProviders.contains("network")) {
                    return "batterySaving";
                }
            }
            return null;
        }
    }


}

/*
 * Reports whether the device's developer options are switched on. A static initializer picks one
 * reader by API level once, at class load, and each call to isDeveloperModeEnabled delegates to
 * it: API 17 and above read the global setting, API 16 reads the secure setting, and earlier
 * releases always report false.
 */
package com.privito.sdk.device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public final class DeveloperSettings {

    private static DevModeReader reader;

    static {
        // Chosen once per process when the class loads; later calls never re-check the API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            //noinspection NewApi
            reader = new GlobalSettingsReader();
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
            reader = new SecureSettingsReader();
        } else {
            reader = new NoOpDevModeReader();
        }
    }

    public static boolean isDeveloperModeEnabled(Context context) {
        return reader.isDeveloperModeEnabled(context);
    }

    interface DevModeReader {
        boolean isDeveloperModeEnabled(Context context);
    }


    final static class GlobalSettingsReader implements DevModeReader {
        private GlobalSettingsReader() {
        }

        /**
         * A missing setting falls back to the default 0, which reads as disabled; any nonzero
         * value counts as enabled.
         */
        @Override
        public final boolean isDeveloperModeEnabled(Context context) {
            // Read the developer settings as a global setting
            return Settings.Global.getInt(
                    context.getContentResolver(),
                    Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
        }
    }

    static final class SecureSettingsReader implements DevModeReader {
        private SecureSettingsReader() {
        }

        /**
         * Same nonzero test as the global reader, but against the Secure table, which is the one
         * read on API 16.
         */
        @Override
        public final boolean isDeveloperModeEnabled(Context context) {
            // Read the developer settings as a secure setting
            @SuppressWarnings("deprecation")
            boolean secureDeveloperSettings = Settings.Secure.getInt(
                    context.getContentResolver(),
                    Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
            return secureDeveloperSettings;
        }
    }

    static final class NoOpDevModeReader implements DevModeReader {
        private NoOpDevModeReader() {
        }

        /**
         * Used below API 16, where no setting is read; developer mode is always reported as off.
         */
        @Override
        public final boolean isDeveloperModeEnabled(Context context) {
            return false;
        }
    }

}

/*
 * Reports whether the device has a secure lock screen as a Boolean that is null when the answer
 * cannot be read. The implementation is picked once at class load: API 23 and above ask
 * KeyguardManager, older releases read the lock pattern setting.
 */
package com.privito.sdk.device;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

@SuppressWarnings("deprecation")
public final class ScreenLock {

    private static SecurityReader reader;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            reader = new KeyguardReader();
        } else {
            reader = new SettingsSecurityReader();
        }
    }

    public static Boolean isSecure(Context context) {
        return reader.isSecure(context);
    }

    interface SecurityReader {
        Boolean isSecure(Context context);
    }

    static final class KeyguardReader implements SecurityReader {

        private KeyguardReader() {
        }

        @Override
        public final Boolean isSecure(Context context) {
            KeyguardManager manager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            // isDeviceSecure is true for a PIN, pattern or password lock.
            return manager.isDeviceSecure();
        }
    }

    static final class SettingsSecurityReader implements SecurityReader {

        private SettingsSecurityReader() {
        }

        @Override
        public final Boolean isSecure(Context context) {
            try {
                // This setting covers the pattern lock only; a missing setting returns null rather
                // than false.
                return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCK_PATTERN_ENABLED) == 1;
            } catch (Settings.SettingNotFoundException ignored) {
            }
            return null;
        }

    }

}

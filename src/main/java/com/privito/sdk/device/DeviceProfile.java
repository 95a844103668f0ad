/*
 * Builds and caches one per-process snapshot of device data: screen size, locale, WebView user
 * agent and device id, plus OS version, manufacturer and model read from Build as static
 * constants. getInstance gathers the values through DeviceInfo and DeviceId on the first call and
 * returns the same object on later calls; the Builder checks the required parts before the private
 * constructor runs.
 */
package com.privito.sdk.device;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;

public class DeviceProfile {

    /**
     * Volatile so the double-checked locking in getInstance hands a fully constructed profile to
     * other threads.
     */
    private volatile static DeviceProfile instance;

    public static final String osVersion = android.os.Build.VERSION.RELEASE;
    public static final String manufacturer = Build.MANUFACTURER;
    public static final String model = Build.MODEL;

    private final String userAgent;
    private final Point displaySize;
    private final DeviceLocale locale;
    private final DeviceId deviceId;

    public static DeviceProfile getInstance(Context context) {
        // The context is used only by the call that builds the instance; later calls ignore it.
        // That first call can block for up to 3 seconds while the user agent is fetched.
        if (instance == null) {
            synchronized (DeviceInfo.class) {
                if (instance == null) {
                    // If any step throws, instance stays null and the exception propagates, so a
                    // later call starts over.
                    instance = new Builder()
                            .setDisplaySize(DeviceInfo.getScreenSize(context))
                            .setLocale(DeviceInfo.getLocale(context))
                            .setUserAgent(DeviceInfo.fetchUserAgent(context))
                            .setDeviceId(DeviceId.create(context))
                            .build();
                }
            }
        }
        return instance;
    }

    private DeviceProfile(Point displaySize,
                          DeviceLocale deviceLocale,
                          String userAgent,
                          DeviceId deviceId) {
        this.displaySize = displaySize;
        this.locale = deviceLocale;
        this.userAgent = userAgent;
        this.deviceId = deviceId;
    }

    public DeviceId getDeviceId() {
        return deviceId;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public Point getDisplaySize() {
        return displaySize;
    }

    public DeviceLocale getLocale() {
        return locale;
    }

    public static class Builder {

        private Point displaySize;
        private DeviceLocale locale;
        private String userAgent;
        private DeviceId deviceId;

        Builder setDisplaySize(Point size) {
            this.displaySize = size;
            return this;
        }

        Builder setLocale(DeviceLocale deviceLocale) {
            this.locale = deviceLocale;
            return this;
        }

        Builder setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Builder setDeviceId(DeviceId deviceId) {
            this.deviceId = deviceId;
            return this;
        }


        /**
         * Display size, locale and device id are required; the user agent is not checked and may
         * be empty or null.
         */
        public DeviceProfile build() {
            if (displaySize == null) {
                throw new IllegalStateException("displaySize cannot be null");
            }
            if (locale == null) {
                throw new IllegalStateException("deviceLocale cannot be null");
            }
            if (deviceId == null) {
                throw new IllegalStateException("deviceId cannot be null");
            }
            return new DeviceProfile(displaySize, locale, userAgent, deviceId);
        }
    }

}

/*
 * Gathers the settings an AdMob ad request is built from: an ad unit id from server settings and
 * test device ids, location, birthday and gender from local settings. Args.Builder combines one
 * builder for each source, creating empty ones when none were set. Building fails with
 * InvalidConfigurationException when the ad unit id is null or empty, which is always the case if
 * no server builder was given. buildAdRequest then turns the stored values into an AdRequest,
 * skipping those left null. Only the test device ids survive a round trip through asSettings and
 * the map constructor, as a JSON array string.
 */
package com.privito.sdk.mediation.admob;

import android.location.Location;
import android.text.TextUtils;

import com.privito.sdk.mediation.Gender;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationLogger;
import com.google.android.gms.ads.AdRequest;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

class Args {

    /**
     * Non-empty, because ServerArgs.Builder.build rejects null and empty ids.
     */
    final String adUnitId;
    /**
     * Never null: LocalArgs.Builder.build substitutes an empty set.
     */
    final Set<String> testDeviceIds;
    final Location location;
    final Date birthday;
    /**
     * An AdRequest gender constant, or null when no gender was given.
     */
    final Integer gender;

    Args(ServerArgs serverArgs, LocalArgs localArgs) {
        adUnitId = serverArgs.adUnitId;
        testDeviceIds = localArgs.testDeviceIds;
        location = localArgs.location;
        birthday = localArgs.birthday;
        gender = localArgs.gender;
    }

    /**
     * Each call builds a new request; test devices are always added, while location, birthday and
     * gender are set and logged only when non-null.
     */
    AdRequest buildAdRequest(MediationLogger mediationLogger) {
        AdRequest.Builder builder = new AdRequest.Builder();
        for (String testDeviceId : testDeviceIds) {
            builder.addTestDevice(testDeviceId);
        }
        if (location != null) {
            builder.setLocation(location);
            mediationLogger.debug("This location setted in AdMob: " + location);
        }
        if (birthday != null) {
            builder.setBirthday(birthday);
            mediationLogger.debug("This user birthday setted in AdMob from Birthday field: " + birthday);
        }
        if (gender != null) {
            builder.setGender(gender);
            mediationLogger.debug("This user GENDER setted in AdMob: " + gender);
        }
        return builder.build();
    }

    static class ServerArgs {

        final String adUnitId;

        private ServerArgs(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        static class Builder {

            private static final String AD_UNIT_ID = "adunitid";

            private String adUnitId;

            public Builder() {
            }

            Builder(Map<String, String> settings) {
                // A missing key leaves the id null, which build then rejects.
                adUnitId = settings.get(AD_UNIT_ID);
            }

            ServerArgs build() throws InvalidConfigurationException {
                // isEmpty is true for both null and an empty string; for a missing key the message
                // reads "Illegal parameter value adunitid=[null]".
                if (TextUtils.isEmpty(adUnitId)) {
                    throw new InvalidConfigurationException(String.format("Illegal parameter value %s=[%s]", AD_UNIT_ID, adUnitId));
                }
                return new ServerArgs(adUnitId);
            }
        }
    }

    static class LocalArgs {

        private static final String TEST_DEVICE_IDS = "testDeviceIds";

        final Set<String> testDeviceIds;
        final Location location;
        final Date birthday;
        final Integer gender;

        private LocalArgs(Set<String> testDeviceIds, Location location, Date birthday, Integer gender) {
            // The set is wrapped without copying, so later additions through the builder that
            // supplied it show through this view.
            this.testDeviceIds = Collections.unmodifiableSet(testDeviceIds);
            this.location = location;
            this.birthday = birthday;
            this.gender = gender;
        }

        /**
         * The copy carries over only the test device ids; location, birthday and gender start
         * unset.
         */
        Builder newBuilder() {
            return new Builder(this);
        }

        public Map<String, String> asSettings() {
            final Map<String, String> settings = new HashMap<>();
            // Writes only the ids, e.g. {"testDeviceIds": "[\"a\",\"b\"]"}, the form the map
            // constructor reads back.
            settings.put(TEST_DEVICE_IDS, new JSONArray(testDeviceIds).toString());
            return settings;
        }

        static class Builder {

            private Set<String> testDeviceIds;
            private Location location;
            private Date birthday;
            private Integer gender;

            public Builder() {
            }

            Builder(Map<String, String> settings) {
                try {
                    final Set<String> list = new HashSet<>();
                    final JSONArray json = new JSONArray(settings.get(TEST_DEVICE_IDS));
                    if (json.length() > 0) {
                        for (int i = 0; i < json.length(); i++) {
                            // Duplicate ids collapse in the HashSet; if any element fails to read
                            // as a string, the JSONException drops the whole list.
                            list.add(json.getString(i));
                        }
                    }
                    // When parsing fails this assignment is skipped, the ids stay null and build
                    // falls back to an empty set.
                    testDeviceIds = list;
                } catch (JSONException ignored) {
                }
            }

            public Builder(LocalArgs origin) {
                // A fresh mutable copy, so adding devices here never alters the original
                // LocalArgs.
                testDeviceIds = new HashSet<>(origin.testDeviceIds);
            }

            public Builder setLocation(Location location) {
                this.location = location;
                return this;
            }

            /**
             * Установить день рождения пользователя.
             *
             * @param birthday Дата рождения.
             * @return this
             */
            public Builder setBirthday(Date birthday) {
                this.birthday = birthday;
                return this;
            }

            public Builder setGender(Gender gender) {
                // Null leaves any earlier value in place; OTHER maps to GENDER_UNKNOWN.
                if (gender != null) {
                    switch (gender) {
                        case MALE:
                            this.gender = AdRequest.GENDER_MALE;
                            break;
                        case FEMALE:
                            this.gender = AdRequest.GENDER_FEMALE;
                            break;
                        case OTHER:
                            this.gender = AdRequest.GENDER_UNKNOWN;
                            break;
                    }
                }
                return this;
            }

            public Builder addTestDevice(String deviceId) {
                // The set is created on first use, so a builder with no devices added keeps null
                // until build.
                if (testDeviceIds == null) {
                    testDeviceIds = new HashSet<>();
                }
                testDeviceIds.add(deviceId);
                return this;
            }

            LocalArgs build() {
                if (testDeviceIds == null) {
                    testDeviceIds = Collections.emptySet();
                }
                return new LocalArgs(testDeviceIds, location, birthday, gender);
            }
        }
    }

    static class Builder {

        private ServerArgs.Builder serverArgs;
        private LocalArgs.Builder localArgs;

        public Builder setServerArgs(ServerArgs.Builder serverArgs) {
            this.serverArgs = serverArgs;
            return this;
        }

        public Builder setLocalArgs(LocalArgs.Builder localArgs) {
            this.localArgs = localArgs;
            return this;
        }

        Args build() throws InvalidConfigurationException {
            // Missing builders are replaced by empty ones; an empty server builder has a null id,
            // so build then always throws.
            if (serverArgs == null) {
                serverArgs = new ServerArgs.Builder();
            }
            if (localArgs == null) {
                localArgs = new LocalArgs.Builder();
            }
            // Server args are built first, so an invalid ad unit id throws before local args are
            // built.
            return new Args(serverArgs.build(), localArgs.build());
        }
    }
}

/*
 * Combines request-time server settings (app id and ad unit id read from a string map) with
 * locally configured targeting (test devices, keywords, birthday, gender) into one value. That
 * value then produces an ad-network AdRequest and fills the network's options. ServerArgs.Builder
 * rejects an empty or missing id. LocalArgs.Builder collects targeting and can write test devices
 * and keywords out as JSON-array strings and read them back. Args.Builder calls build on both
 * nested builders, so a bad server id surfaces as InvalidConfigurationException only when Args is
 * built.
 */
package com.privito.sdk.mediation.nornera;

import android.text.TextUtils;

import com.privito.sdk.mediation.Gender;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.nornera.android.ads.AdRequest;
import com.nornera.android.ads.NorneRaOptions;
import com.nornera.android.ads.profile.UserProfile;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

class Args {

    private final String appId;
    private final String adUnitId;

    private final Set<String> testDeviceIds;
    private final Set<String> keywords;

    private final Date birthday;
    private final UserProfile.Gender gender;


    /**
     * Only references are taken, so the sets and Date here are the same objects LocalArgs holds.
     */
    private Args(ServerArgs serverArgs, LocalArgs localArgs) {
        this.appId = serverArgs.appId;
        this.adUnitId = serverArgs.adUnitId;
        this.testDeviceIds = localArgs.testDeviceIds;
        this.keywords = localArgs.keywords;
        this.birthday = localArgs.birthday;
        this.gender = localArgs.gender;
    }

    /**
     * Builds a new UserProfile and AdRequest on every call. Birthday and gender are applied only
     * when non-null, so an unset value leaves the profile's own default in place.
     */
    AdRequest buildAdRequest() {
        UserProfile profile = new UserProfile();
        if (birthday != null) {
            profile.setBirthdate(birthday);
        }
        if (gender != null) {
            profile.setGender(gender);
        }
        AdRequest adRequest = new AdRequest();
        adRequest.setAdUnitId(adUnitId);
        adRequest.setUserProfile(profile);
        adRequest.setKeywords(keywords);
        return adRequest;
    }

    /**
     * Fills the given options in place and returns that same instance. testDeviceIds is never null
     * here because LocalArgs.Builder.build replaces a null set with an empty one.
     */
    NorneRaOptions toOptions(NorneRaOptions options) {
        options.setAdsKey(appId);
        options.setDevelopmentDevices(testDeviceIds.toArray(new String[testDeviceIds.size()]));
        return options;
    }

    final static class ServerArgs {
        final String appId;
        final String adUnitId;

        private ServerArgs(String appId, String adUnitId) {
            this.appId = appId;
            this.adUnitId = adUnitId;
        }

        static class Builder {
            private static final String APP_ID = "app_id";
            private static final String AD_UNIT_ID = "ad_unit_id";
            private String appId;
            private String adUnitId;


            Builder() {
            }

            /**
             * A key that is absent from the map leaves its field null, which build then rejects.
             */
            Builder(Map<String, String> settings) {
                this.appId = settings.get(APP_ID);
                this.adUnitId = settings.get(AD_UNIT_ID);
            }

            /**
             * TextUtils.isEmpty treats null and "" alike. appId is checked first, so a map with
             * neither key fails with "Illegal parameter value app_id=[null]".
             */
            ServerArgs build() throws InvalidConfigurationException {
                if (TextUtils.isEmpty(appId)) {
                    throw new InvalidConfigurationException("Illegal parameter value " + APP_ID + "=[" + appId + "]");
                }
                if (TextUtils.isEmpty(adUnitId)) {
                    throw new InvalidConfigurationException("Illegal parameter value " + AD_UNIT_ID + "=[" + adUnitId + "]");
                }
                return new ServerArgs(appId, adUnitId);
            }
        }
    }


    final static class LocalArgs {

        private static final String TEST_DEVICE_IDS = "testDeviceIds";
        private static final String KEYWORDS = "keywords";

        final Set<String> testDeviceIds;
        final Set<String> keywords;

        final Date birthday;
        final UserProfile.Gender gender;

        private LocalArgs(Set<String> testDeviceIds, Set<String> keywords, Date birthday, UserProfile.Gender gender) {
            // Only the test device set is wrapped as unmodifiable; keywords is stored exactly as
            // passed in.
            this.testDeviceIds = Collections.unmodifiableSet(testDeviceIds);
            this.keywords = keywords;
            this.birthday = birthday;
            this.gender = gender;
        }

        final Builder newBuilder() {
            return new Builder(this);
        }

        /**
         * Writes only the two sets, each as a JSON array string; birthday and gender are not
         * written, so a Builder made from this map carries only test devices and keywords.
         */
        final Map<String, String> asSettings() {
            Map<String, String> settings = new HashMap<>();
            settings.put(TEST_DEVICE_IDS, new JSONArray(testDeviceIds).toString());
            settings.put(KEYWORDS, new JSONArray(keywords).toString());
            return settings;
        }


        static class Builder {

            private Set<String> testDeviceIds;
            private Set<String> keywords;

            private Date birthday;
            private UserProfile.Gender gender;

            Builder() {
            }

            /**
             * Copies both sets and the Date, so later add or set calls on this builder never
             * change origin. origin must come from build, which guarantees non-null sets.
             */
            Builder(LocalArgs origin) {
                this.testDeviceIds = new HashSet<>(origin.testDeviceIds);
                this.keywords = new HashSet<>(origin.keywords);
                this.birthday = origin.birthday == null ? null : new Date(origin.birthday.getTime());
                this.gender = origin.gender;
            }

            /**
             * Only the two set keys are read, so birthday and gender stay null.
             */
            Builder(Map<String, String> settings) {
                this.testDeviceIds = parse(settings, TEST_DEVICE_IDS);
                this.keywords = parse(settings, KEYWORDS);
            }

            /**
             * For example, "[\"a\",\"b\",\"a\"]" yields {a, b}, because duplicates collapse in the
             * set. Any JSONException throws away the partly filled set and returns an empty
             * unmodifiable set instead of failing.
             */
            private static Set<String> parse(Map<String, String> settings, String key) {
                Set<String> set;
                try {
                    set = new HashSet<>();
                    JSONArray json = new JSONArray(settings.get(key));
                    if (json.length() > 0) {
                        for (int i = 0; i < json.length(); i++) {
                            set.add(json.getString(i));
                        }
                    }
                } catch (JSONException ignore) {
                    set = Collections.emptySet();
                }
                return set;
            }

            Builder setBirthday(Date birthday) {
                this.birthday = birthday;
                return this;
            }

            /**
             * OTHER maps to UNDEFINED. A null argument leaves any earlier gender in place instead
             * of clearing it.
             */
            Builder setGender(Gender gender) {
                if (gender != null) {
                    switch (gender) {
                        case MALE:
                            this.gender = UserProfile.Gender.MALE;
                            break;
                        case FEMALE:
                            this.gender = UserProfile.Gender.FEMALE;
                            break;
                        case OTHER:
                            this.gender = UserProfile.Gender.UNDEFINED;
                            break;
                    }
                }
                return this;
            }

            /**
             * The set is created on first use; adding an id twice has no effect.
             */
            Builder addTestDevice(String deviceId) {
                if (testDeviceIds == null) {
                    testDeviceIds = new HashSet<>();
                }
                testDeviceIds.add(deviceId);
                return this;
            }

            Builder addKeyword(String keyword) {
                if (keywords == null) {
                    keywords = new HashSet<>();
                }
                keywords.add(keyword);
                return this;
            }

            /**
             * Null sets become empty ones, so a built LocalArgs never holds null sets. The
             * builder's sets are handed over, not copied, so do not reuse the builder after build.
             */
            LocalArgs build() {
                if (testDeviceIds == null) {
                    testDeviceIds = Collections.emptySet();
                }
                if (keywords == null) {
                    keywords = Collections.emptySet();
                }
                return new LocalArgs(testDeviceIds, keywords, birthday, gender);
            }
        }
    }


    static class Builder {

        private ServerArgs.Builder serverArgs;
        private LocalArgs.Builder localArgs;

        Builder() {
        }


        Builder setServerArgs(ServerArgs.Builder serverArgs) {
            this.serverArgs = serverArgs;
            return this;
        }

        Builder setLocalArgs(LocalArgs.Builder localArgs) {
            this.localArgs = localArgs;
            return this;
        }

        /**
         * A missing builder is replaced by an empty one. An empty ServerArgs.Builder always fails
         * validation, so setServerArgs is needed for build to succeed.
         */
        Args build() throws InvalidConfigurationException {
            if (serverArgs == null) {
                serverArgs = new ServerArgs.Builder();
            }
            if (localArgs == null) {
                localArgs = new LocalArgs.Builder();
            }
            return new Args(serverArgs.build(), localArgs.build());
        }
    }
}

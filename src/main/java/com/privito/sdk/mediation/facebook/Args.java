/*
 * Holds the settings for one Facebook ad request: a placement id taken from server parameters and
 * a set of test device ids configured locally. ServerArgs and LocalArgs each have a builder, and
 * Args.Builder runs both and joins their results through the private constructor. An Args
 * therefore only exists once the placement id has passed validation, and the adapters read its two
 * fields right after construction.
 */
package com.privito.sdk.mediation.facebook;

import android.text.TextUtils;

import com.privito.sdk.mediation.InvalidConfigurationException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

class Args {
    final String placementId;
    /**
     * Read-only set of ids, each of which the base adapter hands to AdSettings.addTestDevice.
     */
    final Set<String> testDeviceIds;

    private Args(ServerArgs serverArgs, LocalArgs localArgs) {
        placementId = serverArgs.placementId;
        testDeviceIds = localArgs.testDeviceIds;
    }

    static class ServerArgs {
        final String placementId;

        private ServerArgs(String placementId) {
            this.placementId = placementId;
        }

        static class Builder {
            private static final String PLACEMENT_ID = "placement_id";
            private String placementId;

            Builder() {
            }

            /**
             * Reads the placement_id entry; a missing key leaves the field null, which build()
             * then rejects.
             */
            Builder(Map<String, String> parameters) {
                placementId = parameters.get(PLACEMENT_ID);
            }

            /**
             * Null and empty ids both fail here; with no key the message reads Illegal parameter
             * value placement_id=[null].
             */
            ServerArgs build() throws InvalidConfigurationException {
                if (TextUtils.isEmpty(placementId)) {
                    throw new InvalidConfigurationException(String.format("Illegal parameter value %s=[%s]", PLACEMENT_ID, placementId));
                }
                return new ServerArgs(placementId);
            }
        }
    }

    static class LocalArgs {
        private static final String TEST_DEVICE_IDS = "testDeviceIds";
        final Set<String> testDeviceIds;

        private LocalArgs(Set<String> testDeviceIds) {
            this.testDeviceIds = Collections.unmodifiableSet(testDeviceIds);
        }

        Builder newBuilder() {
            return new Builder(this);
        }

        static class Builder {
            private Set<String> testDeviceIds;

            public Builder() {
            }

            /**
             * Parses the testDeviceIds value as a JSON array of strings, so ["a","b","a"] gives
             * the set {a, b}. If parsing throws JSONException, the field stays null and build()
             * turns it into an empty set.
             */
            Builder(Map<String, String> parameters) {
                try {
                    Set<String> testDevices = new HashSet<>();
                    JSONArray ja = new JSONArray(parameters.get(TEST_DEVICE_IDS));
                    if (ja.length() > 0) {
                        for (int i = 0; i < ja.length(); i++) {
                            testDevices.add(ja.getString(i));
                        }
                    }
                    testDeviceIds = testDevices;
                } catch (JSONException ignore) {
                    // do nothing
                }
            }

            /**
             * Copies the origin's ids into a fresh mutable set, so later addTestDevice calls never
             * change the origin.
             */
            public Builder(LocalArgs origin) {
                testDeviceIds = new HashSet<>(origin.testDeviceIds);
            }

            /**
             * Creates the set on first use, since the no-argument constructor leaves it null.
             */
            public Builder addTestDevice(String id) {
                if (testDeviceIds == null) {
                    testDeviceIds = new HashSet<>();
                }
                testDeviceIds.add(id);
                return this;
            }

            LocalArgs build() {
                if (testDeviceIds == null) {
                    testDeviceIds = Collections.emptySet();
                }
                return new LocalArgs(testDeviceIds);
            }
        }
    }

    static class Builder {
        private ServerArgs.Builder serverArgs;
        private LocalArgs.Builder localArgs;

        Builder setServerArgs(ServerArgs.Builder serverArgs) {
            this.serverArgs = serverArgs;
            return this;
        }

        Builder setLocalArgs(LocalArgs.Builder localArgs) {
            this.localArgs = localArgs;
            return this;
        }

        /**
         * A missing part is replaced by an empty builder. For LocalArgs this yields no test
         * devices, but an empty ServerArgs builder has no placement id and makes build throw, so
         * server arguments are in effect required.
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

/*
 * Stand-in for Google Mobile Ads (the AdMob API before v20): no ad server is reached; every
 * request gets "no fill", delivered asynchronously on the main thread.
 */
package com.google.android.gms.ads;

import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationAdapter;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;
    public static final int GENDER_UNKNOWN = 0;
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;

    private final Map<Class<? extends MediationAdapter>, Bundle> networkExtras;

    private final Set<String> testDevices;
    private final Location location;
    private final Date birthday;
    private final int gender;

    private AdRequest(Builder builder) {
        this.networkExtras = new HashMap<Class<? extends MediationAdapter>, Bundle>(builder.networkExtras);
        this.testDevices = new HashSet<String>(builder.testDevices);
        this.location = builder.location;
        this.birthday = builder.birthday;
        this.gender = builder.gender;
    }

    public static final class Builder {
        private final Map<Class<? extends MediationAdapter>, Bundle> networkExtras = new HashMap<Class<? extends MediationAdapter>, Bundle>();
        private final Set<String> testDevices = new HashSet<String>();
        private Location location;
        private Date birthday;
        private int gender = GENDER_UNKNOWN;

        /**
         * Test devices, location, birthday, gender and extras are only kept; no request is sent,
         * so they shape nothing, and no test ads are served as in the SDK.
         */
        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public Builder setBirthday(Date birthday) {
            this.birthday = birthday;
            return this;
        }

        public Builder setGender(int gender) {
            this.gender = gender;
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<? extends MediationAdapter> adapterClass, Bundle networkExtras) {
            this.networkExtras.put(adapterClass, networkExtras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}

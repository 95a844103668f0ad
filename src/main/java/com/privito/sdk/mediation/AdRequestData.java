/*
 * Holds the inputs of one ad request: a user profile, an optional location, a required banner size
 * and server parameters. Builder collects the values through chained setters, and build checks
 * them and fills defaults before calling the private constructor, so instances only come from it.
 * The nested profile is derived from the given user data at build time.
 */
package com.privito.sdk.mediation;

import android.location.Location;

import com.privito.sdk.user.UserData;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

public class AdRequestData {
    public final UserProfile userProfile;
    public final Location location;
    public final BannerSize bannerSize;
    public final Map<String, String> serverParameters;

    private AdRequestData(UserProfile userProfile, Location location, BannerSize bannerSize, Map<String, String> serverParameters) {
        this.userProfile = userProfile;
        this.location = location;
        this.bannerSize = bannerSize;
        this.serverParameters = serverParameters;
    }

    public static final class UserProfile {
        public final Date birthday;
        public final Gender gender;

        private UserProfile(Date birthday, Gender gender) {
            // Copies the date so later changes to the caller's Date object don't alter this
            // profile.
            this.birthday = birthday == null ? null : new Date(birthday.getTime());
            this.gender = gender;
        }

        public static UserProfile from(UserData userData) {
            // A null user data still yields a profile with null birthday and gender, so
            // userProfile on a built request is never null.
            return userData == null ?
                    new UserProfile(null, null) :
                    new UserProfile(userData.getBirthday(), userData.getGender());
        }
    }

    public static class Builder {
        private UserData userData;
        private Location location;
        private BannerSize bannerSize;
        private Map<String, String> serverParameters;

        public Builder() {
        }

        public Builder setUserProfile(UserData userData) {
            this.userData = userData;
            return this;
        }

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public Builder setBannerSize(BannerSize bannerSize) {
            this.bannerSize = bannerSize;
            return this;
        }

        public Builder setServerParameters(Map<String, String> serverParameters) {
            this.serverParameters = serverParameters;
            return this;
        }

        public AdRequestData build() throws InvalidConfigurationException {
            if (serverParameters == null) {
                // Missing parameters become an immutable empty map; a given map is stored as
                // passed, without copying.
                serverParameters = Collections.emptyMap();
            }

            if (bannerSize == null) {
                throw new InvalidConfigurationException("BannerSize");
            }

            return new AdRequestData(UserProfile.from(userData), location, bannerSize, serverParameters);
        }
    }
}

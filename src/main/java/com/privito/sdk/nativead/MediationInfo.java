/*
 * Immutable record of a mediation platform name with SDK and adapter versions, created only
 * through its Builder.
 */
package com.privito.sdk.nativead;

public class MediationInfo {

    private final String platform;
    private final String sdkVersion;
    private final String adapterVersion;

    private MediationInfo(String platform, String sdkVersion, String adapterVersion) {
        this.platform = platform;
        this.sdkVersion = sdkVersion;
        this.adapterVersion = adapterVersion;
    }

    public static class Builder {

        private String platform;
        private String sdkVersion;
        private String adapterVersion;

        public Builder setPlatform(String platform) {
            this.platform = platform;
            return this;
        }

        public Builder setSdkVersion(String sdkVersion) {
            this.sdkVersion = sdkVersion;
            return this;
        }

        public Builder setAdapterVersion(String adapterVersion) {
            this.adapterVersion = adapterVersion;
            return this;
        }

        /**
         * Setters left uncalled leave their field null; each build call returns a new instance
         * from the builder's current values.
         */
        public MediationInfo build() {
            return new MediationInfo(platform, sdkVersion, adapterVersion);
        }

    }

}

/*
 * Immutable visitor identifier holding its value, source type and app package. It is stored in
 * SharedPreferences as three keys that share a name prefix. save writes them through an editor the
 * caller supplies, and VisitorIdBuilder reads them back. build gives null unless all three parts
 * are present, which is how callers tell that no id is stored.
 */
package com.privito.sdk.insights;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

class VisitorId {

    enum VisitorIdType {
        GAID, ANDROID_ID, INTERNAL_ID;

        @Nullable
        static VisitorIdType fromName(@Nullable String name) {
            for (VisitorIdType type : VisitorIdType.values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return null;
        }
    }

    @NonNull
    final String value;
    @NonNull
    final VisitorIdType type;
    @NonNull
    final String packageName;

    VisitorId(@NonNull String value, @NonNull VisitorIdType type, @NonNull String packageName) {
        this.value = value;
        this.type = type;
        this.packageName = packageName;
    }

    /**
     * Writes name.value, name.type and name.packageName, e.g. visitorId.type holding "GAID"; the
     * caller must apply or commit the editor.
     */
    void save(@NonNull SharedPreferences.Editor editor, @NonNull String name) {
        editor.putString(name + '.' + "value", value);
        editor.putString(name + '.' + "type", type.name());
        editor.putString(name + '.' + "packageName", packageName);
    }

    @Override
    public String toString() {
        return "VisitorId{" +
                "value=" + value +
                ", type='" + type + '\'' +
                ", packageName='" + packageName + '\'' +
                '}';
    }

    static class VisitorIdBuilder {

        @Nullable
        private String value;
        @Nullable
        private VisitorIdType type;
        @Nullable
        private String packageName;

        VisitorIdBuilder() {
        }

        /**
         * Missing preference keys read as null, so an id stored only in part builds to null.
         */
        VisitorIdBuilder(@NonNull SharedPreferences preferences, @NonNull String name) {
            value = preferences.getString(name + '.' + "value", null);
            type = VisitorIdType.fromName(preferences.getString(name + '.' + "type", null));
            packageName = preferences.getString(name + '.' + "packageName", null);
        }

        VisitorIdBuilder setValue(@Nullable String value) {
            this.value = value;
            return this;
        }

        VisitorIdBuilder setType(@Nullable VisitorIdType type) {
            this.type = type;
            return this;
        }

        VisitorIdBuilder setPackageName(@Nullable String packageName) {
            this.packageName = packageName;
            return this;
        }

        @Nullable
        public VisitorId build() {
            // All three parts are required; a missing one gives null rather than a partial id.
            if (value != null && type != null && packageName != null) {
                return new VisitorId(value, type, packageName);
            }
            return null;
        }
    }
}

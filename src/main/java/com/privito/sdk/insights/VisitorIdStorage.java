/*
 * Loads and saves the single visitor id under the "visitorId" prefix in the preferences that
 * PreferencesHelper provides.
 */
package com.privito.sdk.insights;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

class VisitorIdStorage extends PreferencesHelper {

    @Nullable
    static VisitorId load(@NonNull Context context) {
        return new VisitorId.VisitorIdBuilder(getPreferences(context), "visitorId").build();
    }

    static void save(@NonNull Context context, @NonNull VisitorId visitorId) {
        final SharedPreferences.Editor editor = getPreferences(context).edit();
        visitorId.save(editor, "visitorId");
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a load right after already sees the new id.
        editor.apply();
    }
}

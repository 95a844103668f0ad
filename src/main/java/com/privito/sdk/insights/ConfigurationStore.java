/*
 * Loads and saves the single Configuration kept under the "configuration" prefix in the helper's
 * SharedPreferences; saving commits with apply, which writes to disk in the background.
 */
package com.privito.sdk.insights;

import android.content.Context;
import android.content.SharedPreferences;

class ConfigurationStore extends PreferencesHelper {

    static Configuration load(Context context) {
        SharedPreferences preferences = getPreferences(context);
        return new Configuration.ConfigurationBuilder(preferences, "configuration").build();
    }

    static void save(Context context, Configuration configuration) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        configuration.save(editor, "configuration");
        editor.apply();
    }
}

/*
 * Returns the private SharedPreferences file with a fixed name, so every caller reads and writes
 * the same store.
 */
package com.privito.sdk.insights;

import android.content.Context;
import android.content.SharedPreferences;

abstract class PreferencesHelper {

    static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("com.privito.sdk.insights.v1", Context.MODE_PRIVATE);
    }
}

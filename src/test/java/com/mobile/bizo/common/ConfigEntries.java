/*
 * Test helper that writes config entries straight into a ConfigDataManager's shared preferences,
 * passing true as the second argument of saveInSharedPreferences.
 */
package com.mobile.bizo.common;

import java.util.List;
import java.util.Map;

/** Stores config entries as a finished download would (for rule tests). */
public final class ConfigEntries {

    public static void store(ConfigDataManager manager, List<Map<String, String>> entries) {
        manager.saveInSharedPreferences(entries, true);
    }

    private ConfigEntries() {
    }
}

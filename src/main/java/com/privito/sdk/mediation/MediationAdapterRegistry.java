/*
 * Keeps a static table from adapter names to MediationConfig objects, filled at class load by
 * loading a fixed list of adapter classes through reflection. Classes that cannot be loaded or
 * built are skipped, so the table holds only adapters present in the app. Lookups go by name, and
 * availability asks each config whether it can run in the given Context.
 */
package com.privito.sdk.mediation;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registry of the available {@link MediationConfig} instances.
 */
public final class MediationAdapterRegistry {
    /**
     * Keyed by every name a config reports, so one config can sit under several keys.
     */
    private static final Map<String, MediationConfig> configs = new HashMap<>(10);

    private static final List<String> adapterClassNames;

    public static final int NATIVE_ADAPTERS_NUMBER = 8;

    public static final int ADMOB_APP_INSTALL_NATIVE_UNIQUE_ID = 1;
    public static final int ADMOB_CONTENT_NATIVE_UNIQUE_ID = 2;
    public static final int PRIVITO_NATIVE_UNIQUE_ID = 3;
    public static final int APPLOVIN_NATIVE_UNIQUE_ID = 4;
    public static final int BAIDU_NATIVE_UNIQUE_ID = 5;
    public static final int FACEBOOK_NATIVE_UNIQUE_ID = 6;
    public static final int MOPUB_NATIVE_UNIQUE_ID = 7;
    public static final int INLOCO_NATIVE_UNIQUE_ID = 8;

    static {
        adapterClassNames = Collections.unmodifiableList(Arrays.asList(
            "com.privito.sdk.mediation.adcolony.AdColonyMediation",
            "com.privito.sdk.mediation.admob.AdMobMediation",
            "com.privito.sdk.mediation.applovin.ApplovinMediation",
            "com.privito.sdk.mediation.unityads.UnityAdsMediation",
            "com.privito.sdk.mediation.chartboost.ChartboostMediation",
            "com.privito.sdk.mediation.facebook.FacebookMediation",
            "com.privito.sdk.mediation.nornera.NorneRaMediation",
            "com.privito.sdk.mediation.mopub.MopubMediation",
            "com.privito.sdk.mediation.nativex.NativeXMediation",
            "com.privito.sdk.mediation.vungle.VungleMediation",
            "com.privito.sdk.mediation.baidu.BaiduMediation",
            "com.privito.sdk.mediation.admob.DoubleClickAdxMediation"
        ));
    }

    static {
        // Runs after the list block above because static initializers execute in text order;
        // reading the list earlier would find it null.
        for (String className : adapterClassNames) {
            try {
                add(instantiateConfig(className));
            } catch (Exception ignored) {
                // There is no required mediation SDK in classpath
            }
        }
    }

    private MediationAdapterRegistry() {
    }

    private static MediationConfig instantiateConfig(String adapterClass) throws Exception {
        // asSubclass rejects classes that are not MediationConfig, and a missing no-argument
        // constructor throws; both end in the catch of the loader loop.
        Constructor<?> constructor = Class.forName(adapterClass)
            .asSubclass(MediationConfig.class)
            .getDeclaredConstructor();
        // Allows a non-public constructor to be called.
        constructor.setAccessible(true);
        return (MediationConfig) constructor.newInstance();
    }

    public static void add(MediationConfig config) {
        for (String packageName : config.names()) {
            // A later config for the same name replaces the earlier one.
            configs.put(packageName, config);
        }
    }

    public static Set<String> getAvailableAdapters(Context context) {
        Set<String> available = new HashSet<>(configs.size());
        // A config stored under several names is visited once per name, but the set keeps each
        // name() once.
        for (MediationConfig externalConfig : configs.values()) {
            if (externalConfig != null && externalConfig.available(context)) {
                available.add(externalConfig.name());
            }
        }
        return Collections.unmodifiableSet(available);
    }

    public static MediationConfig getMediationConfig(String adapter) throws InvalidConfigurationException {
        MediationConfig config = configs.get(adapter);
        if (config == null) {
            // Unknown names fail with a checked exception instead of returning null.
            throw new InvalidConfigurationException("Unknown external network [" + adapter + "]");
        }
        return config;
    }
}

/*
 * Turns ad-button records saved in shared preferences into AdButtonEntry objects. loadAdButtons
 * gets its ConfigDataManager from the superclass, which was built with an
 * AppAdButtonManagerFactory. It reads each record as a string map and uses filterByPrefix to
 * collect the localized labels. The class is Parcelable through the superclass Parcel constructor
 * and CREATOR, so it can be passed between Android components.
 */
package com.mobile.bizo.adbutton;

import android.app.Application;
import android.os.Parcel;
import android.os.Parcelable;

import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.content.ContentHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AppAdButtonContentHelper extends ContentHelper implements Parcelable {
    public AppAdButtonContentHelper(int contentsFlag) {
        super(contentsFlag, new AppAdButtonManagerFactory());
    }

    public AppAdButtonContentHelper(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<AppAdButtonContentHelper> CREATOR = new Parcelable.Creator<AppAdButtonContentHelper>() {
        public AppAdButtonContentHelper createFromParcel(Parcel in) {
            return new AppAdButtonContentHelper(in);
        }

        public AppAdButtonContentHelper[] newArray(int size) {
            return new AppAdButtonContentHelper[size];
        }
    };

    public final List<AdButtonEntry> loadAdButtons(Application context, Set<String> ignoredPackages) {
        ConfigDataManager appAdButtonsManager = getConfigDataManager(context);
        List<AdButtonEntry> entries = new ArrayList<AdButtonEntry>();
        List<Map<String, String>> loadedAdButtons = appAdButtonsManager.fromSharedPreferences();

        int counter = 0;
        for (Map<String, String> properties : loadedAdButtons) {
            try {
                String iconLink = properties.get("icon");
                // A missing "type" throws on toUpperCase, and an unknown name throws from valueOf.
                // Both are caught below, so only this record is logged and skipped.
                AppData.Type type = AppData.Type.valueOf(properties.get("type").toUpperCase(Locale.US));
                String link = properties.get("link");
                String iconFilename = properties.get("icon_filepath");
                String packageName = properties.get("package");
                String defaultText = properties.get("text");
                Map<String, String> textPerLanguage = filterByPrefix("text", properties);

                // The entry is built before the ignore check, so a bad record in an ignored
                // package is still logged as a failure.
                AdButtonEntry entry = new AdButtonEntry(counter, iconLink, type, link, iconFilename, packageName, defaultText, textPerLanguage);

                // counter advances only for kept entries. If the second of three records is
                // ignored, the two kept ones get indices 0 and 1.
                if (!ignoredPackages.contains(packageName)) {
                    entries.add(entry);
                    counter++;
                }
            } catch (Throwable t) {
                Log.e("AppAdButtonContentHelper", "Failed to create downloaded app ad button data", t);
            }
        }

        return entries;
    }

    /**
     * Returns every key that starts with prefix, with the prefix stripped off. With prefix "text",
     * a key "textXY" is stored under "XY". The bare "text" key itself lands under the empty key,
     * which getLocalizedText uses as its fallback.
     */
    private static Map<String, String> filterByPrefix(String prefix, Map<String, String> properties) {
        Map<String, String> filteredProperties = new HashMap<String, String>();

        for (Map.Entry<String, String> entry : properties.entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                filteredProperties.put(entry.getKey().substring(prefix.length()), entry.getValue());
            }
        }

        return filteredProperties;
    }
}

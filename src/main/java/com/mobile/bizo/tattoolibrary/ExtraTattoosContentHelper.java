/*
 * Reads extra tattoo content that a ConfigDataManager keeps as a list of string maps, and posts
 * the new-tattoos notification. Construction wires in the manager factory and the listener that
 * reacts when content is persisted. The load methods each read that same stored list and turn its
 * rows into pictures grouped by category, category labels, or localized tags, keeping only rows
 * that carry the keys they need. Missing or unparsable numbers fall back to defaults instead of
 * failing. The class is parcelable, so it can be passed between components.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;

import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.content.ContentHelper;
import com.mobile.bizo.memePhoto.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExtraTattoosContentHelper extends ContentHelper implements Parcelable {

    public ExtraTattoosContentHelper() {
        super(0, new ExtraTattoosManagerFactory());
        // The listener is attached only in this constructor, not in the Parcel one.
        setDataListener(new ExtraTattoosContentDataListener());
    }

    public ExtraTattoosContentHelper(Parcel in) {
        super(in);
    }

    @Override
    public final boolean isDownloadDue(Context context) {
        // The parent's check runs first and short-circuits, so the settings lookup happens only
        // once a download is otherwise due.
        return super.isDownloadDue(context) && SettingsFragment.isDownloadEnabled(context);
    }

    public final Map<String, List<AbstractPicture>> loadCategories(Application app) {
        ConfigDataManager tattoosConfigDataManager = getConfigDataManager(app);
        return buildCategoryMap(tattoosConfigDataManager);
    }

    protected static Map<String, List<AbstractPicture>> buildCategoryMap(ConfigDataManager tattoosConfigDataManager) {
        List<Map<String, String>> tattoos = tattoosConfigDataManager.fromSharedPreferences();

        // The first pass finds the highest batchid. A row without a parsable batchid defaults to
        // the running maximum, so it never changes the result, and starting at 0 means negative
        // ids never win.
        int newestBatchId = 0;
        for(Map<String, String> tattoo : tattoos) {
            newestBatchId = Math.max(newestBatchId, parseIntOrDefault(tattoo, "batchid", newestBatchId));
        }

        List<String> keys = new ArrayList<String>();
        Map<String, List<AbstractPicture>> categories = new HashMap<String, List<AbstractPicture>>();
        for(Map<String, String> tattoo : tattoos) {
            // One tag list is reused for every row and cleared each time; addAll copies its
            // elements into the picture, so clearing does not touch earlier pictures.
            keys.clear();
            String name = tattoo.get("name");
            String category = tattoo.get("category");
            // Any access value other than "pro" (case-insensitive), including a missing one,
            // counts as free. Color must be "true", and "new" holds unless it is "false".
            boolean isFree = !"pro".equalsIgnoreCase(tattoo.get("access"));
            boolean isColor = "true".equalsIgnoreCase(tattoo.get("color"));
            boolean isNew = !"false".equalsIgnoreCase(tattoo.get("new"));
            int sortOrder = parseIntOrDefault(tattoo, "weight", 0);
            int batchId = parseIntOrDefault(tattoo, "batchid", 0);

            String rawKeys = tattoo.get("tags");
            if(rawKeys != null) {
                // Tags are split on commas and trimmed; "a, b,,c" yields "a", "b", "" and "c",
                // because split keeps empty pieces in the middle.
                String[] singleKeys = rawKeys.split(",");
                for(int i = 0; i < singleKeys.length; i++) {
                    String key = singleKeys[i].trim();
                    keys.add(key);
                }
            }

            String filepath = tattoo.get("gfx_filepath");
            // Rows missing a name, category or file path are skipped silently.
            if(name != null && category != null && filepath != null) {
                // A picture is marked new only when its row is not flagged "false" and it belongs
                // to the newest batch; with batches 3 and 5, a batch-3 row is not new. Rows
                // without a batchid count as batch 0.
                FilePicture pic = new FilePicture(new File(filepath), name, isFree, sortOrder, isColor, isNew && batchId == newestBatchId);
                pic.getKeys().addAll(keys);

                // Categories are created on first use. HashMap keeps no category order, but
                // pictures inside a category follow row order.
                if(!categories.containsKey(category)) {
                    categories.put(category, new ArrayList<AbstractPicture>());
                }
                categories.get(category).add(pic);
            }
        }

        return categories;
    }

    /**
     * Any failure, whether a missing key (parseInt throws on null) or non-numeric text, returns
     * the default.
     */
    private static int parseIntOrDefault(Map<String, String> map, String key, int defaultValue) {
        try {
            String value = map.get(key);
            return Integer.parseInt(value);
        } catch(Throwable thr) {
            return defaultValue;
        }
    }

    protected final List<TattooCategory> loadLabels(Application app) {
        ConfigDataManager tattoosConfigDataManager = getConfigDataManager(app);
        List<Map<String, String>> tattoos = tattoosConfigDataManager.fromSharedPreferences();
        List<TattooCategory> categories = new ArrayList<TattooCategory>();
        for(Map<String, String> tattoo : tattoos) {
            String key = tattoo.get("categorykey");
            String bg = tattoo.get("gfx_filepath");
            int order = parseIntOrDefault(tattoo, "priority", 0);
            String link = tattoo.get("link");
            Map<String, String> name = filterByPrefix("label", tattoo);
            if(key != null) {
                // Only rows with a categorykey become categories; the background path and link may
                // be null.
                TattooCategory category = new TattooCategory(key, bg, name);
                category.setOrder(order);
                category.setSubtitle(link);
                categories.add(category);
            }
        }

        return categories;
    }

    /**
     * Matching keys lose the prefix, so "labelX" becomes "X"; keys without the prefix are dropped.
     */
    private static Map<String, String> filterByPrefix(String prefix, Map<String, String> map) {
        Map<String, String> result = new HashMap<String, String>();
        for(Map.Entry<String, String> entry : map.entrySet()) {
            if(entry.getKey().startsWith(prefix)) {
                result.put(entry.getKey().substring(prefix.length()), entry.getValue());
            }
        }
        return result;
    }

    protected final List<LocalizedName> loadTags(Application app) {
        ConfigDataManager tattoosConfigDataManager = getConfigDataManager(app);
        List<Map<String, String>> tattoos = tattoosConfigDataManager.fromSharedPreferences();
        List<LocalizedName> tags = new ArrayList<LocalizedName>();
        for(Map<String, String> tattoo : tattoos) {
            String key = tattoo.get("tagkey");
            Map<String, String> name = filterByPrefix("text", tattoo);
            // A tag needs a tagkey and at least one text-prefixed entry.
            if(key != null && !name.isEmpty()) {
                LocalizedName tag = new LocalizedName(key, name);
                tags.add(tag);
            }
        }

        return tags;
    }

    public static void showNewTattoosNotification(Context context) {
        Intent intent = ((TattooLibraryApp)context.getApplicationContext()).createMainActivityIntent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras on each call.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Below Lollipop the app icon serves as the small icon; from Lollipop on, a silhouette
        // small icon is used and the app icon becomes the large icon.
        boolean legacyNotification = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(legacyNotification ? R.drawable.icon : R.drawable.notification_silhouette_icon)
                .setContentTitle(context.getString(R.string.app_name)).setContentText(context.getString(R.string.notification_text))
                .setContentIntent(pendingIntent).setAutoCancel(true).setDefaults(Notification.DEFAULT_SOUND);

        if(!legacyNotification) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
        }

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 1 makes a repeat notification replace the earlier one instead of stacking.
        notificationManager.notify(1, builder.build());
    }

    public static final Creator<ExtraTattoosContentHelper> CREATOR = new Creator<ExtraTattoosContentHelper>() {

        @Override
        public ExtraTattoosContentHelper[] newArray(int size) {
            return new ExtraTattoosContentHelper[size];
        }

        @Override
        public ExtraTattoosContentHelper createFromParcel(Parcel source) {
            return new ExtraTattoosContentHelper(source);
        }
    };
}

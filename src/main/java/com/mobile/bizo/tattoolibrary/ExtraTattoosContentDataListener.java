/*
 * Handles finished downloads of extra tattoo content. It asks the application's extra content
 * cache to start loading, then recounts the downloaded tattoos across all categories and stores
 * the new count. It may also post a notification, and it sets a flag telling the UI to show the
 * new-tattoos dialog. It keeps no state, so parceling writes nothing and unparceling just builds a
 * fresh instance.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.content.ContentDataListener;

import java.util.List;
import java.util.Map;

public class ExtraTattoosContentDataListener implements ContentDataListener {
    @Override
    public final List<Map<String, String>> filterEntries(List<Map<String, String>> entries) {
        // Entries pass through untouched, and the same list object is returned.
        return entries;
    }

    @Override
    public final void onContentPersisted(Context context, ConfigDataManager tattoosConfigDataManager) {
        ((TattooLibraryApp)context.getApplicationContext()).getExtraContentCache().startLoading();
        //we want to update count of extra tattoos and optionally display notification about new ones
        int oldDownloadedCount = ContentCounter.getExtraTattoosDownloadedCount(context);
        int newDownloadedCount = 0;
        // The count is rebuilt from the persisted config with the same category builder the UI
        // uses, so rows lacking a name, category or file path are not counted.
        Map<String, List<AbstractPicture>> categories = ExtraTattoosContentHelper.buildCategoryMap(tattoosConfigDataManager);
        for(List<AbstractPicture> tattoos : categories.values()) {
            newDownloadedCount += tattoos.size();
        }
        ContentCounter.setExtraTattoosDownloadedCount(context, newDownloadedCount);

        // A notification needs growth since the last persist, extra tattoos enabled in settings,
        // and notifications not disabled by the config; for example, going from 10 to 12 notifies,
        // while going from 12 to 12 does not. The dialog flag below is set whether or not this
        // check passes.
        if(newDownloadedCount > oldDownloadedCount && SettingsFragment.isExtraTattoosEnabled(context) && !tattoosConfigDataManager.isDisableNotification()) {
            ExtraTattoosContentHelper.showNewTattoosNotification(context);
        }

        //flag for UI to display dialog about new tattoos
        ContentCounter.setShowExtraTattoosDownloadedDialog(context, true);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ExtraTattoosContentDataListener> CREATOR = new Parcelable.Creator<ExtraTattoosContentDataListener>() {

        @Override
        public ExtraTattoosContentDataListener[] newArray(int size) {
            return new ExtraTattoosContentDataListener[size];
        }

        @Override
        public ExtraTattoosContentDataListener createFromParcel(Parcel source) {
            // There are no fields to restore, so a new instance matches the one that was written.
            return new ExtraTattoosContentDataListener();
        }
    };

    /**
     * Nothing is written, which matches createFromParcel reading nothing.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}

/*
 * Supplies AbstractContentWifiReceiver with the extra-content helper built by
 * TattooLibraryApp.createExtraContentHelper.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;

import com.mobile.bizo.content.AbstractContentWifiReceiver;
import com.mobile.bizo.content.ContentHelper;

public class ContentWifiReceiver extends AbstractContentWifiReceiver {
    @Override
    public final ContentHelper getContentHelper(Context context) {
        context.getApplicationContext();
        return TattooLibraryApp.createExtraContentHelper();
    }
}

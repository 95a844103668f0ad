/*
 * Supplies the ad-button ConfigDataManager by casting the Application to AppLibraryApp, so any
 * other Application type fails with ClassCastException. The factory is Serializable, so it can be
 * written out with serialized state.
 */
package com.mobile.bizo.adbutton;

import android.app.Application;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.content.IContentDataManagerFactory;

import java.io.Serializable;

public class AppAdButtonManagerFactory implements IContentDataManagerFactory, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public final ConfigDataManager getConfigDataManager(Application app) {
        return ((AppLibraryApp) app).getAppAdButtonManager();
    }
}

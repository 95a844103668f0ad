/*
 * Returns the running app's tattoo config, so content code reads and writes the same
 * ConfigDataManager the app holds.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Application;

import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.content.IContentDataManagerFactory;

import java.io.Serializable;

public class ExtraTattoosManagerFactory implements IContentDataManagerFactory, Serializable {

    private static final long serialVersionUID = 1;

    @Override
    public final ConfigDataManager getConfigDataManager(Application app) {
        return ((TattooLibraryApp)app).getTattooConfig();
    }
}

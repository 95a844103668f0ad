/*
 * Gives the content framework the users' content configuration by casting the Application to
 * TattooLibraryApp, so any other Application class causes a ClassCastException.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.app.Application;

import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.content.IContentDataManagerFactory;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;

public class UsersContentManagerFactory implements IContentDataManagerFactory {
  
  private static final long serialVersionUID = 1L;

  @Override
  public ConfigDataManager getConfigDataManager(Application app) {
    return ((TattooLibraryApp)app).getUsersContentConfig();
  }
}

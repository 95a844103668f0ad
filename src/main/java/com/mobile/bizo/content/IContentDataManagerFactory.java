/*
 * Takes the Application as an argument, so the factory itself needs to hold no context in order to
 * be serializable.
 */
package com.mobile.bizo.content;

import android.app.Application;

import com.mobile.bizo.common.ConfigDataManager;

import java.io.Serializable;

/**
 * Gives a ContentHelper its config manager. Serializable: the helper carries the factory in its
 * Parcel to the downloading service.
 */
public interface IContentDataManagerFactory extends Serializable {

	ConfigDataManager getConfigDataManager(Application app);
}

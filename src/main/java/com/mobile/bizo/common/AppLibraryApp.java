/*
 * Application base class. attachBaseContext installs multidex and, unless a subclass disables it,
 * starts ACRA and records the installer package in default shared preferences. onCreate preloads
 * AsyncTask and, if a subclass enables ad buttons, starts their content download. The ad-button
 * ConfigDataManager is created lazily on first request. getRandomAppAdButtonData picks one loaded
 * entry, or one of the built-in defaults when nothing was loaded. Subclasses change this behavior
 * through the protected hooks.
 */
package com.mobile.bizo.common;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;

import com.mobile.bizo.adbutton.AdButtonEntry;
import com.mobile.bizo.adbutton.AppAdButtonContentHelper;
import com.mobile.bizo.adbutton.ResourceAdButtonEntry;
import com.mobile.bizo.content.ContentHelper;
import com.mobile.bizo.memePhoto.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.config.ConfigurationBuilder;
import org.acra.sender.HttpSender;

/**
 * Basic application class containing some common code for app. This class
 * enables crash logging with ACRA and some common facilities
 * for ads like ads configuration URLs.<br>
 * <br>
 * 
 * The installer of application (application store) is stored under the key
 * InstallerPackageName in default shared preferences.<br>
 * 
 */
public class AppLibraryApp extends Application {
	// ------------------------------------------------------------------
	//
	// AppAdButton related fields
	//
	// ------------------------------------------------------------------
	
	protected ConfigDataManager appAdButtonManager;
	
	public String[] getAdsConfigAddresses() {
		return getResources().getStringArray(R.array.foundation_ads_config_addresses);
	}
	
	public String[] getMoreAppsConfigAddresses() {
		return getResources().getStringArray(R.array.foundation_more_apps_config_addresses);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Loads the AsyncTask class up front
		asyncTaskNoClassDefFoundWorkaround();

		// isAppAdButtonEnabled returns false here, so no download starts unless a subclass
		// overrides it.
		if (isAppAdButtonEnabled())
			checkForAppButtonAds();
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		
		// Enables multidex support
		MultiDex.install(this);
		
		// Runs before onCreate, after MultiDex.install, so classes from secondary dex files can
		// load and failures in onCreate can already be reported.
		if(isACRAEenabled()) {
			// Initialize ACRA for logging errors
			initACRA();
			
			PackageManager pm = getPackageManager();
			String installerPackageName = pm.getInstallerPackageName(getPackageName());
			
			// getInstallerPackageName returns null when the installer is unknown; storing
			// "unknown" keeps the preference a non-null string.
			if (installerPackageName == null)
				installerPackageName = "unknown";
				
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString("InstallerPackageName", installerPackageName).apply();
		}
	}
	
	/**
	 * Forces the AsyncTask class to load and initialize during application startup. Any Throwable
	 * is swallowed, so startup does not stop here.
	 */
	private void asyncTaskNoClassDefFoundWorkaround() {
		try {
			Class.forName("android.os.AsyncTask");
		} catch (Throwable t) {
		}
	}
	
	protected void initACRA() {
		ACRA.init(this, configureACRA());
	}
	
	/**
	 * Defaults to the form-URI setup; a subclass can override it and return configureACRAlyzer
	 * instead.
	 */
	protected ConfigurationBuilder configureACRA() {
		return configureACRAFormUri();
	}
	
	protected ConfigurationBuilder configureACRAFormUri() {
		// SILENT mode sends reports without asking the user.
		return new ConfigurationBuilder(this)
			.setFormUri(getAcraFormUri())
			.setReportingInteractionMode(ReportingInteractionMode.SILENT);
	}
	
	protected ConfigurationBuilder configureACRAlyzer(String reportUrl, String login, String password) {
		// Sends JSON reports with HTTP PUT and basic authentication to the given URL; the default
		// configureACRA does not call it.
		return new ConfigurationBuilder(this)
				.setHttpMethod(HttpSender.Method.PUT)
				.setReportType(HttpSender.Type.JSON)
				.setFormUri(reportUrl)
				.setFormUriBasicAuthLogin(login)
				.setFormUriBasicAuthPassword(password)
		;
	}

	/** Form URI to which ACRA sends reports **/
	protected String getAcraFormUri() {
		return getString(R.string.foundation_acra_form_uri);
	}
	
	/** If disabled ACRA won't be initialized **/
	protected boolean isACRAEenabled() {
		// Returning false skips both ACRA initialization and recording the installer package.
		return true;
	}
	
	// ------------------------------------------------------------------
	// AppAdButton related public methods
	// ------------------------------------------------------------------
	
	public synchronized ConfigDataManager getAppAdButtonManager() {
		// Synchronized lazy creation, so concurrent callers share one manager.
		if(appAdButtonManager == null) {
			ConfigDataManager.ConfigListsAddresses addresses = new ConfigDataManager.ConfigListsAddresses(getAppAdButtonConfigListsAddresses(), getAppAdButtonDefaultConfigAddresses());
			appAdButtonManager = new ConfigDataManager(getApplicationContext(), addresses, "appAdButton");
			
			// Registers an extra download for the "icon" field into the ad-button graphics
			// directory, with "icon_filepath" as the persistence label.
			appAdButtonManager.getAdditionalDownloadConfigurations().add(new ConfigDataManager.AdditionalDataDownloadConfiguration("icon", getAppAdButtonGfxDir(), true) {
				
				@Override
				public String getDownloadFilePersistanceLabel() {
					return "icon_filepath";
				}
			});
		}
		return appAdButtonManager;
	}
	
	public void checkForAppButtonAds() {
		ContentHelper contentHelper = getAppAdButtonContentHelper();

		// Returns a new instance here; the null check matters only for overrides that return null.
		if(contentHelper != null) {
			contentHelper.startDownload(this, true);
		}
	}
	
	public AppAdButtonContentHelper getAppAdButtonContentHelper() {
		return new AppAdButtonContentHelper(getAppAdButtonContentId());
	}
	
	/**
	 * @return One random ad button data, or null if there is none
	 */
	public AdButtonEntry getRandomAppAdButtonData() {
		AppAdButtonContentHelper contentHelper = getAppAdButtonContentHelper();
		
		if(contentHelper != null) {
			Set<String> packageFilters = new HashSet<String>();
			// The app's own package name is the only filter, so entries for this app itself can be
			// left out.
			packageFilters.add(getApplicationInfo().packageName);
			
			List<AdButtonEntry> appData = contentHelper.loadAdButtons(this, packageFilters);
	
			// A null or empty result from the loaded content falls back to the built-in defaults.
			if(appData == null || appData.isEmpty()) {
				appData = getAdButtonDefaultAds();
			}
			
			if(appData != null && !appData.isEmpty()) {
				// Shuffling and taking the first element picks one entry at random; the shuffle
				// reorders the list it was given.
				Collections.shuffle(appData);
				return appData.get(0);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	// ------------------------------------------------------------------
	// AppAdButton related protected methods
	// ------------------------------------------------------------------
	
	protected int getAppAdButtonContentId() {
		return 10;
	}
	
	protected File getAppAdButtonGfxDir() {
		// mkdirs runs on each call so the directory exists before it is used; when it already
		// exists, the call does nothing.
		File result =  new File(getFilesDir(), "appAdButton");
		result.mkdirs();
		return result;
	}
	
	protected String[] getAppAdButtonConfigListsAddresses() {
		return getResources().getStringArray(R.array.foundation_ad_button_config_lists);
	}
	
	protected String[] getAppAdButtonDefaultConfigAddresses() {
		return getResources().getStringArray(R.array.foundation_ad_button_config_addresses);
	}
	
	protected boolean isAppAdButtonEnabled() {
		return false;
	}
	protected List<AdButtonEntry> getAdButtonDefaultAds() {
		// Builds a new list on every call, so the shuffle in getRandomAppAdButtonData never
		// reorders a list kept between calls.
		List<AdButtonEntry> result = new ArrayList<AdButtonEntry>();
		
		result.add(new ResourceAdButtonEntry(1024, AppData.Type.MARKET, "market://details?id=com.mobile.bizo.funny.facechanger", R.drawable.ad_button_face_changer, R.string.ad_button_face_changer, "com.mobile.bizo.funny.facechanger"));
		result.add(new ResourceAdButtonEntry(1025, AppData.Type.MARKET, "market://details?id=com.mobile.bizo.lovetattoo", R.drawable.ad_button_love, R.string.ad_button_love, "com.mobile.bizo.lovetattoo"));
		
		return result;
	}
	
}

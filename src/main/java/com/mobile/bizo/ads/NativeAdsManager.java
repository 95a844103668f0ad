/*
 * Wraps one ConfigDataManager for a numeric id, and stores its preferences and downloaded files
 * under names suffixed with that id. The constructor registers three extra downloads for each
 * config entry: an icon, a default image and an image for the current language. Both image
 * downloads override error handling to return true and are marked as not required. The icon keeps
 * the base handling. Downloaded entries become NativeAdData, filtered with this app's package
 * name. A hard-coded default list serves as a fallback, and downloads start asynchronously only
 * when none is running.
 */
package com.mobile.bizo.ads;

import android.content.Context;

import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.LocaleHelper;
import com.mobile.bizo.memePhoto.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NativeAdsManager {

	/**
	 * Default addresses for downloading configuration  
	 */
	public static final String[] DEFAULT_CONFIG_ADDRESSES = {"https://ads-config.example/nativeAds/native_ads_config.txt",};
	
	protected static final String DOWNLOAD_DIRECTORY_NAME_PREFIX = "native_ads_local";
	protected static final String PREFERENCES_NAME_PREFIX = "native_ads_local_preferences";
	
	/**
	 * Suffixed onto names, so id 2 gives preferences "native_ads_local_preferences2" and directory
	 * "native_ads_local2".
	 */
	protected int id;
	protected ConfigDataManager configDataManager;
	protected Context context;
	
	public NativeAdsManager(Context context, int id, String[] configAddresses) {
		this.context = context;
		this.id = id;
		configDataManager = new ConfigDataManager(context, configAddresses, true, getPreferencesName());

		// All three extra downloads share this directory inside the app's internal files dir.
		File destinationDirectory = new File(context.getFilesDir(), getDownloadDirName());
		
		configDataManager.getAdditionalDownloadConfigurations().add(new ConfigDataManager.AdditionalDataDownloadConfiguration("icon", destinationDirectory, true) {

			@Override
			public String getDownloadFilePersistanceLabel() {
				return "icon_filepath";
			}
		});
		
		// primary image definition (default)
		configDataManager.getAdditionalDownloadConfigurations().add(new ConfigDataManager.AdditionalDataDownloadConfiguration("image", destinationDirectory, true) {

			@Override
			public String getDownloadFilePersistanceLabel() {
				return "image_filepath";
			}
			
			@Override
			public boolean onDownloadingError(Map<String, String> dataMap) {
				// default image is not required
				return true;
			}
		});
		
		// Read once at construction. For "en" the key becomes "imageen" and the stored label
		// becomes "image_filepathen", so a later language change is not picked up by this manager.
		final String languageName = LocaleHelper.getCurrentLanguage();
		
		// localized version
		configDataManager.getAdditionalDownloadConfigurations().add(new ConfigDataManager.AdditionalDataDownloadConfiguration("image" + languageName, destinationDirectory, true) {

			@Override
			public String getDownloadFilePersistanceLabel() {
				return "image_filepath" + languageName;
			}
			
			@Override
			public File getDownloadDestinationFile(String addressFileName) {
				File baseFile = super.getDownloadDestinationFile(addressFileName);
				// Prefixing the language keeps a localized image from overwriting a default image
				// with the same file name in the shared directory, for example "ad.png" becomes
				// "en_ad.png". A null base file passes through as null.
				return baseFile == null ? null : new File(baseFile.getParentFile(), languageName + "_" + baseFile.getName());
			}
			
			@Override
			public boolean onDownloadingError(Map<String, String> dataMap) {
				// localized image is not required
				return true;
			}
		});
	}
	
	protected String getPreferencesName() {
		return PREFERENCES_NAME_PREFIX + id;
	}
	
	protected String getDownloadDirName() {
		return DOWNLOAD_DIRECTORY_NAME_PREFIX + id;
	}

	protected List<NativeAdData> createDownloadedNativeAdData() {
		return NativeAdData.fromConfigDataManager(configDataManager, createFilterPackages());
	}
	
	/**
	 * The set holds only this app's own package name.
	 */
	protected Set<String> createFilterPackages() {
		Set<String> result = new HashSet<String>();
		result.add(context.getPackageName());
		return result;
	}
	
	/**
	 * Built only from bundled resources. The second entry has a null image, so NativeAdsComposer
	 * shows its description text instead.
	 */
	protected List<DefaultNativeAdData> createDefaultNativeAdData() {
		List<DefaultNativeAdData> result = new ArrayList<DefaultNativeAdData>();
		result.add(new DefaultNativeAdData(0, R.string.native_ad_eteacher_title, R.drawable.native_ad_eteacher_icon, "com.karamba.labs.et", R.drawable.native_ad_eteacher_image, null));
		result.add(new DefaultNativeAdData(0, R.string.native_ad_vvc_title, R.drawable.native_ad_vvc_icon, "com.mobile.bizo.videovoicechanger", null, R.string.native_ad_vvc_description));
		result.add(new DefaultNativeAdData(0, R.string.native_ad_tattoo_title, R.drawable.native_ad_tattoo_icon, "com.mobile.bizo.tattoo.two"));
		return result;
	}

	/**
	 * Returns false and ignores the given listener when a download is already in progress.
	 * Otherwise it starts one and returns true.
	 */
	public boolean downloadDataAsync(ConfigDataManager.ConfigDataListener listener) {
		if(!configDataManager.isDownloadInProgress()) {
			configDataManager.downloadConfigurationAsync(listener);
			return true;
		} else {
			return false;
		}
	}
	
}

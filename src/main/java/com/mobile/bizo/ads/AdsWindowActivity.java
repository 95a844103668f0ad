/*
 * Shows a rate-limited fullscreen house-ad dialog on top of the rating activity. showFullscreenAd
 * and showAdsWindow check isAdsEnabled and canAdBeShowed, append a timestamp to the history kept
 * in the ads_settings preferences, then call showDialog. onCreateDialog inflates the window and
 * caches its views in fields, and onPrepareDialog picks an ad and sizes those views before every
 * showing. Ad lists come from the built-in defaults and from one static ConfigDataManager that all
 * instances share and that the first caller creates. A callback passed to showFullscreenAd is kept
 * only until the dialog is next prepared.
 */
package com.mobile.bizo.ads;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.DefaultAppData;
import com.mobile.bizo.common.LocaleHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.memePhoto.R;
import com.mobile.bizo.rating.RateActivity;
import com.mobile.bizo.widget.TextFitTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AdsWindowActivity extends RateActivity implements AbstractAdManager {
	/**
	 * Preferences file name handed to the shared ConfigDataManager for its downloaded ad data,
	 * kept apart from the show history file.
	 */
	protected static final String ADS_PREFERENCES_NAME = "ads_preferences_2";
	private static final String ADS_SETTINGS_PREFERENCES_NAME = "ads_settings";
	
	/**
	 * Holds the show history as comma-separated System.currentTimeMillis values, oldest first;
	 * addAdsSettingsHistoryEntry trims it to at most frequency entries.
	 */
	private static final String ADS_SETTINGS_HISTORY_KEY = "history";
	private static final String ADS_DIALOG_ONLY_DEFAULT_KEY = "ads_dialog_only_default";
	
	/** 
	 *  Sample usage: <br/>
	 *  <code> super.setAdsSettings(new AdsWindowActivity.AdsSettings(7, Calendar.DAY_OF_MONTH, 1)); </code> <br/> 
	 *  shows on most 7 times a day. <br/>
	 *   <code> super.setAdsSettings(new AdsWindowActivity.AdsSettings(2, Calendar.WEEK_OF_YEAR, 1)); </code> <br/> 
	 *  shows on most 2 times a week. <br/>
	 * @see Calendar constants
	 */
	public static class AdsSettings {
		/**
		 * Maximum number of shows allowed inside the time window; canAdBeShowed refuses once this
		 * many history entries fall inside it.
		 */
		public final int frequency;
		/**
		 * A Calendar field constant giving the unit of the window; it is subtracted timeValue
		 * times from the current time.
		 */
		public final int timeField;
		public final int timeValue;
		
		public AdsSettings(int frequency, int timeField, int timeValue) {
			super();
			this.frequency = frequency;
			this.timeField = timeField;
			this.timeValue = timeValue;
		}
	}
	
	/**
	 * Dialog id passed to showDialog and dismissDialog and matched in onCreateDialog and
	 * onPrepareDialog; other ids go to the superclass.
	 */
	protected static final int ADS_DIALOG_ID = 1723948104;
	protected static final String ADS_BANNERS_DIR_NAME = "ads";	
	
	/** Built-in ads taken from the app resources, available without downloading anything.
	 * 
	 * @return
	 */
	protected List<DefaultAppData> createDefaultAdsData() {
		List<DefaultAppData> ads = new ArrayList<DefaultAppData>();
		// The single built-in entry; onPrepareDialog appends the defaults after the downloaded
		// ads, so this is the fallback when no downloaded ad has a banner.
		ads.add(new DefaultAppData(0, "", AppData.Type.MARKET, "market://details?id=com.karamba.labs.et", R.drawable.et));
		return ads;
	}
	
	/** Ads downloaded from the configuration addresses. */
	protected List<AppData> createDownloadedAdsData() {
		// Reads the stored ad data through the shared manager, dropping any package returned by
		// createAdsFilterPackages.
		return AppData.fromConfigDataManager(createAdsDataManager(getApplication()), createAdsFilterPackages());
	}
	
	/*** 
	 * @return Set of package that we don't want to show.
	 */
	protected Set<String> createAdsFilterPackages() {
	    Set<String> packagesFilter = new HashSet<String>();
		// Keeps the running app's own package out of the downloaded ads; the built-in defaults are
		// not filtered.
		packagesFilter.add(getPackageName());
		return packagesFilter;	
	}
			
	/** 
	 * Ad configuration addresses, used when the application doesn't provide its own through {@link AppLibraryApp}.
	 */
	public static final String[] DEFAULT_CONFIG_ADDRESSES = new String[] {"http://config.example/more_apps/ads_config.txt",
		"http://config.example/more_apps/config_alt.txt"};

	private Dialog adDialog;

	/** Downloads ads from {@link #DEFAULT_CONFIG_ADDRESSES}. */
	@Deprecated
	public static void downloadData(final android.content.Context context) {
		// Always passes the default addresses, but if the shared manager already exists its
		// addresses are kept, and whether a download started is discarded.
		ConfigDataManager manager = createAdsDataManager(context);
		
		downloadAdsAsync(manager, null);
	}
	
	public static boolean downloadAdsAsync(Application application, ConfigDataManager.ConfigDataListener listener) {			
		boolean result = false;
		ConfigDataManager manager = createAdsDataManager(application);
		
		result = downloadAdsAsync(manager, listener);
		
		return result;
	}
	
	private static boolean downloadAdsAsync(ConfigDataManager manager, ConfigDataManager.ConfigDataListener listener) {
		boolean result = false;
		
		// Returns true only when a new download was started; while one is running the listener is
		// not passed on and false is returned.
		if (!manager.isDownloadInProgress()) {
			result = true;
							
			manager.downloadConfigurationAsync(listener);
			
		}
		
		return result;
	}
	
	/**
	 * Process-wide singleton shared by every AdsWindowActivity and by the static download methods;
	 * it is built once and never replaced.
	 */
	private static ConfigDataManager adsDataManager;
	
	private static ConfigDataManager createAdsDataManager(Application application) {
		String[] configAddresses = null;
		
		// An AppLibraryApp supplies its own config addresses; any other Application gets
		// DEFAULT_CONFIG_ADDRESSES.
		if (application instanceof AppLibraryApp) {
			configAddresses = ((AppLibraryApp)application).getAdsConfigAddresses();
		}
		else {
			configAddresses = DEFAULT_CONFIG_ADDRESSES;
		}
		
    	return createAdsDataManager(application.getApplicationContext(), configAddresses);
	}
	
	private static ConfigDataManager createAdsDataManager(android.content.Context context) {			
    	return createAdsDataManager(context, DEFAULT_CONFIG_ADDRESSES);
	}
		
	private static ConfigDataManager createAdsDataManager(android.content.Context context, String[] configAddresses) {	
		// Only the first call builds the manager, so later calls ignore their context and
		// addresses and whichever caller runs first decides the addresses.
		if (adsDataManager == null) {
	    	adsDataManager = new ConfigDataManager(context, configAddresses, ADS_PREFERENCES_NAME);
	    	
	    	// Banner images are downloaded into the ads folder under the app's private files
	    	// directory.
	    	File adsDir = new File(context.getFilesDir(), ADS_BANNERS_DIR_NAME);
		   	
		   	// Extra download for each ad's banner field, with the saved local path recorded under
		   	// banner_filepath.
		   	adsDataManager.getAdditionalDownloadConfigurations().add(new ConfigDataManager.AdditionalDataDownloadConfiguration("banner", adsDir, true) {
					@Override
					public String getDownloadFilePersistanceLabel() {
						return "banner_filepath";
					}
				});
		   	
			// The language is captured once, when the manager is built, so a later locale change
			// in the same process does not change which localized banner key is downloaded.
			final String languageName = LocaleHelper.getCurrentLanguage();
		   	
		   	// additional banner for language
		   	adsDataManager.getAdditionalDownloadConfigurations().add(new ConfigDataManager.AdditionalDataDownloadConfiguration("banner" + languageName, adsDir, true) {
					@Override
					public String getDownloadFilePersistanceLabel() {
						return "banner_filepath" + languageName;
					}
					
					@Override
					public File getDownloadDestinationFile(String url) {
						File file = super.getDownloadDestinationFile(url);
						
						// Prefixes the language so both banners share the folder without clashing,
						// e.g. language en and banner.png give en_banner.png; a null base file
						// stays null.
						return file == null ? null : new File(file.getParentFile(), languageName + "_" + file.getName());
					}
					
					@Override
					public boolean onDownloadingError(Map<String, String> dataHolders) {
						return true;
					}
					
				});
		}
		
		return adsDataManager;
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		if(id == ADS_DIALOG_ID) {
			// The views are cached in fields because onPrepareDialog, which runs before every
			// showing, fills them in.
			adDialogMainLayout = (ViewGroup)getLayoutInflater().inflate(R.layout.ads_window, null);
			adDialogAdContentContainer = (LinearLayout) adDialogMainLayout.findViewById(R.id.ads_content_container);
			adDialogImageView = (ImageView) adDialogMainLayout.findViewById(R.id.ads_image);
			adDialogTextView = (TextFitTextView) adDialogMainLayout.findViewById(R.id.ads_text);
			
			ImageView btnAdsClose = (ImageView) adDialogMainLayout.findViewById(R.id.ads_close_button);
			btnAdsClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog(ADS_DIALOG_ID);
				}
			});
			// Full-screen dialog with no title; its content view is set in onPrepareDialog, not
			// here.
			adDialog = new Dialog(AdsWindowActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			// Remove title
			adDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog = adDialog;
		}
		else {
			dialog = super.onCreateDialog(id, args);
		}
		return dialog;
	}

	/**
	 * Default limit: at most 2 shows in any 10-minute window; setAdsSettings(null) removes the
	 * limit.
	 */
	private AdsSettings adsSettings = new AdsSettings(2, Calendar.MINUTE, 10); 		
	private LinearLayout adDialogAdContentContainer;
	private ImageView adDialogImageView;
	private TextFitTextView adDialogTextView;
	private ViewGroup adDialogMainLayout;
	private AdCallback adCallback;
			
	private SharedPreferences getAdsSettingsSharedPreferences() {
		return getSharedPreferences(ADS_SETTINGS_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
	
	private Long[] getAdsSettingsHistoryEntries() {
		// With nothing stored, the split yields one empty string, which fails to parse and is
		// logged and skipped, giving an empty array.
		String[] entries = getAdsSettingsSharedPreferences().getString(ADS_SETTINGS_HISTORY_KEY, "").split(",");
		
		List<Long> entriesList = new LinkedList<Long>();
		for (int i = 0; i < entries.length; i++) {
			try {
				long entry = Long.parseLong(entries[i]);
				entriesList.add(entry);
			}
			catch (NumberFormatException e) {
				Log.e("AdsWindowActivity", "Invalid ads settings history entry: " + entries[i]);
			}
		}
		
		return entriesList.toArray(new Long[] {});
	}
	
	private void addAdsSettingsHistoryEntry(int configFrequency) {
		Long[] entries = getAdsSettingsHistoryEntries();
		
		StringBuilder newEntries = new StringBuilder();
		// Keeps only the newest frequency minus one entries so that, with the new timestamp, at
		// most frequency remain; e.g. frequency 2 and stored 100,200,300 start at index 2, giving
		// 300 followed by the current time.
		for (int i = Math.max(0, entries.length - configFrequency + 1); i < entries.length; i++) {
			newEntries.append(entries[i]).append(",");
		}
		newEntries.append(System.currentTimeMillis());
		
		getAdsSettingsSharedPreferences().edit().putString(ADS_SETTINGS_HISTORY_KEY, newEntries.toString()).apply();
	}
	
	public AdsSettings getAdsSettings() {
		return adsSettings;
	}
			
	public void setAdsSettings(AdsSettings adsSettings) {
		this.adsSettings = adsSettings;
	}
	
	public boolean showAdsWindow() {
		return showAdsWindow(false);
	}
	
	public boolean showAdsWindow(boolean onlyDefaultAds) {			
		Bundle args = new Bundle();
		args.putBoolean(ADS_DIALOG_ONLY_DEFAULT_KEY, onlyDefaultAds);
		return showAdsWindow(args);
	}
	
	private boolean showAdsWindow(Bundle args) {
		boolean adsOpened = false;	
		
		// The timestamp is written before showDialog, so the show counts toward the limit as soon
		// as it is requested.
		if (isAdsEnabled() && canAdBeShowed(adsSettings)) {
			if (adsSettings != null) {
				addAdsSettingsHistoryEntry(adsSettings.frequency);
			}
			
			showDialog(ADS_DIALOG_ID, args);	
			
			adsOpened = true;
		}
		
		return adsOpened;
	}
	
	protected boolean canAdBeShowed(AdsWindowActivity.AdsSettings configAdsSettings) {
		boolean result = true;
		
		// A null settings object means no limit and always allows the ad.
		if (configAdsSettings != null) {
			int counter = 0;
			Long[] entries = getAdsSettingsHistoryEntries();
			
			Calendar calendar = Calendar.getInstance();
			// Moves the current time back by the window, e.g. MINUTE and 10 give ten minutes ago;
			// only entries later than that are counted.
			calendar.add(configAdsSettings.timeField, -configAdsSettings.timeValue);
			
			for (long entry : entries) {
				if (entry > calendar.getTimeInMillis()) {
					counter++;
					
					if (counter >= configAdsSettings.frequency) {
						result = false;
						
						break;
					}
				}
			}
			
			// Also covers a frequency of zero or less with an empty history, where the loop never
			// runs and counter stays 0.
			if (counter >= configAdsSettings.frequency) {
				result = false;
			} 
			
		}
		
		return result;
	}
	
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog, Bundle args) {
		if(id == ADS_DIALOG_ID) {
			AppData ad = null;
			Drawable adImageDrawable = null;
			boolean onlyDefaultAds = false;
			
			if (args != null) {
				onlyDefaultAds = args.getBoolean(ADS_DIALOG_ONLY_DEFAULT_KEY, false);
			}
			
			List<AppData> ads = null;
			// Only-default mode starts from an empty list, so only the built-in ads can be chosen.
			if (onlyDefaultAds) {
				ads = new ArrayList<AppData>();
			}
			else {
				ads = createDownloadedAdsData();
			}
			
			// Each group is shuffled on its own and the defaults are appended, so downloaded ads
			// are always tried before built-in ones.
			Collections.shuffle(ads);
			List<DefaultAppData> defaultAds = createDefaultAdsData();
			Collections.shuffle(defaultAds);
			ads.addAll(defaultAds);
			
			// Takes the first ad with a loadable banner whose package is not installed; if every
			// ad with a banner is installed, the last one found is used.
			for (AppData entry : ads) {					
				Drawable imgDra = entry.getBannerDrawable(AdsWindowActivity.this);
				if (imgDra != null) {
					ad = entry;
					adImageDrawable = imgDra;
					
					// check if ad is installed
					if(!isAppInstalled(AdsWindowActivity.this, ad.getPackageName())) {							
						break;
					}
				}
			}

			final String appLink = ad.getLink();
			String adTextString = ad.getText(AdsWindowActivity.this);
			boolean adHasDescription = (adTextString != null);
			
			// The image may grow to at most twice its size; width is capped at 80% of the screen,
			// height at 70% with a description or 90% without. E.g. screen 1080x1920 and a 400x300
			// image with text: width cap 800, height cap 600, factor 2, content 800 by 750, the
			// extra quarter of height holding the text.
			float maxAdWidth = Math.min(0.8f*getResources().getDisplayMetrics().widthPixels, adImageDrawable.getIntrinsicWidth()*2);
			// if there is a description, max height should be lower, otherwise we risk that text - which appears below - will be off-screen
			float maxAdHeight = Math.min((adHasDescription ? 0.7f : 0.9f)*getResources().getDisplayMetrics().heightPixels, adImageDrawable.getIntrinsicHeight()*2);
			float resizeFactor = Math.min(maxAdWidth/adImageDrawable.getIntrinsicWidth(), maxAdHeight/adImageDrawable.getIntrinsicHeight());
			int adContentWidth = (int)(adImageDrawable.getIntrinsicWidth()*resizeFactor);
			int adContentHeight = (int)((adHasDescription ? 1.25f : 1.0f)*resizeFactor*adImageDrawable.getIntrinsicHeight());
			
			ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)adDialogAdContentContainer.getLayoutParams();
			// Centers the content with equal margins; with the numbers above, 140 left and right
			// and 585 top and bottom.
			marginParams.leftMargin = (getResources().getDisplayMetrics().widthPixels - adContentWidth)/2;
			marginParams.rightMargin = marginParams.leftMargin;
			marginParams.topMargin = (getResources().getDisplayMetrics().heightPixels - adContentHeight)/2;
			marginParams.bottomMargin = marginParams.topMargin;
			adDialogAdContentContainer.setLayoutParams(marginParams);
							
			adDialogImageView.setImageDrawable(adImageDrawable);
			// Tapping anywhere in the window opens the link only if some activity can handle it,
			// and dismisses the dialog either way.
			adDialogMainLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appLink));
					if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
						startActivity(intent);
					}
					dismissDialog(ADS_DIALOG_ID);
				}
			});
			// Clears the image on dismiss so the dialog stops holding the drawable between
			// showings.
			final DialogInterface.OnDismissListener dialogDismissListener = new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					adDialogImageView.setImageDrawable(null);
				}
			};
			dialog.setOnDismissListener(dialogDismissListener);
			
			// The callback is used once and cleared below. Its dismiss listener replaces the
			// image-clearing one for this showing, then reinstalls it after onAdClosed so later
			// showings clear the image again.
			if (adCallback != null) {
				final AdCallback callback = adCallback;
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {					
					@Override
					public void onShow(DialogInterface arg0) {
						callback.onAdOpened(AdsWindowActivity.this);
					}
				});
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {					
					@Override
					public void onDismiss(DialogInterface arg0) {
						callback.onAdClosed(AdsWindowActivity.this);
						dialog.setOnDismissListener(dialogDismissListener);
					}
				});					
				adCallback = null;
			}
			
			adDialogTextView.setMaxSize(50);
			adDialogTextView.setText(adTextString);
			// A null text hides the text view.
			adDialogTextView.setVisibility(adTextString != null ? View.VISIBLE : View.GONE);
			dialog.setContentView(adDialogMainLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		// Called for every id, the ads dialog included.
		super.onPrepareDialog(id, dialog, args);
	}
	
	private boolean isAppInstalled(Context context, String packageName) {
		boolean result = false;
		
	    try {
	        context.getPackageManager().getApplicationInfo(packageName, 0);
	        result = true;
	    } catch (PackageManager.NameNotFoundException e) {
	        result = false;
	    }
	    
	    return result;
	}

	@Override
	protected void onDestroy() {
		try {
			this.dismissDialog(ADS_DIALOG_ID);
		} catch (Throwable e) {
			// Ignore if dialog is not created or was already dismissed
		}
		super.onDestroy();
	}
	
	@Override
	public boolean isAdReady() {
		return canAdBeShowed(adsSettings);
	}
	
	@Override
	public boolean showFullscreenAd() {
		return showFullscreenAd(null);
	}
	
	@Override
	public boolean showFullscreenAd(AdCallback callback) {
		boolean chartbosShown = false;
		if (!isAdsEnabled()) {			
			if (callback != null) {
				callback.onAdsDisabled(this);
			}
		}
		else if (!isAdReady()) {
			if (callback != null) {
				callback.onAdFailedToLoad(this);
			}
		}
		else {
			adCallback = callback;
			chartbosShown = showAdsWindow();
		}
		
		return chartbosShown;
	}
	
	/**
	 * Hook for subclasses to turn the ads off; by default they are always on.
	 */
	protected boolean isAdsEnabled() {
		return true;
	}
}

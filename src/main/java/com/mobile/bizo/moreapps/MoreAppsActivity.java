/*
 * Shows a screen of app banners, one per entry, each of which opens the entry's link when tapped.
 * Entry data comes from a single process-wide ConfigDataManager that is created on first request
 * and downloads configuration plus banner files. onCreate asks that manager for downloaded entries
 * and falls back to a fixed built-in list when it yields none. The package-private static helpers
 * that take an Activity let MoreAppsFragment build the same list.
 */
package com.mobile.bizo.moreapps;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.DefaultAppData;
import com.mobile.bizo.memePhoto.R;
import com.mobile.bizo.widget.TextFitTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <p>Simple class displaying list of more apps.
 * 
 */
public class MoreAppsActivity extends Activity {
  public static final String DEFAULT_MORE_APPS_TITLE = "More apps";
  public static final String MORE_APPS_TITLE_KEY = "more_apps_title_key";

  private static final String MORE_APPS_BANNERS_DIRECTORY_NAME = "more_apps";
  /**
   * Used when the application is not an AppLibraryApp, and always by the deprecated downloadData
   * path.
   */
  public static final String[] DEFAULT_CONFIG_ADDRESSES = new String[]{"http://apps-config.example/more_apps/config.txt", "http://apps-config.example/more_apps/config.txt"};
  protected static final String MORE_APPS_PREFERENCES_NAME = "more_apps_preferences_2";
  
  /**
   * Shared by every caller in the process. Only the first create call constructs it, so later
   * calls with other addresses or contexts get the existing instance unchanged.
   */
  protected static ConfigDataManager moreAppsDataManager;
  
  protected TextFitTextView titleTextView;
  protected LinearLayout mainLayout;
  protected LinearLayout bannersLayout;
  
  /**
   * Banner weights out of a row weight sum of 100: the banner spans 80% of the row width in
   * portrait and 50% in landscape.
   */
  private static final int PORTRAIT_PERCENTAGE_WIDTH = 80;
  private static final int LANDSCAPE_PERCENTAGE_WIDTH = 50;
    
  /**
   * Download configuration data.
   * @deprecated
   * @see #downloadMoreAppsAsync(Application, ConfigDataManager.ConfigDataListener)
   */
  @Deprecated
  public static void downloadData(Context context) {
    // Uses DEFAULT_CONFIG_ADDRESSES only if no manager exists yet; otherwise the existing manager
    // is reused. No listener is passed, so completion is not reported.
    downloadMoreAppsAsync(createMoreAppsDataManager(context), null);
  }
  
  /**
   * Method begins download data for more apps. If download was started, returns
   * true, otherwise false (if download is in progress). In second case data listener
   * will be not notified of download completion.
   */
  public static boolean downloadMoreAppsAsync(Application application, ConfigDataManager.ConfigDataListener listener) {
    ConfigDataManager configDataManager = createMoreAppsDataManager(application);
    return downloadMoreAppsAsync(configDataManager, listener);
  }
  
  /**
   * Method begins download data for more apps. If download was started, returns
   * true, otherwise false (if download is in progress). In second case data listener
   * will be not notified of download completion.
   */
  private static boolean downloadMoreAppsAsync(ConfigDataManager configDataManager, ConfigDataManager.ConfigDataListener listener) {
    // A request made while a download is running starts nothing, and its listener is never
    // registered.
    if (!configDataManager.isDownloadInProgress()) {
      configDataManager.downloadConfigurationAsync(listener);
      return true;
    } else {
      return false;
    }
  }
  
  private static ConfigDataManager createMoreAppsDataManager(Application app) {
    String[] configAddresses;
    // An AppLibraryApp supplies its own addresses. Any other Application gets the defaults.
    if(app instanceof AppLibraryApp) {
      configAddresses = ((AppLibraryApp)app).getMoreAppsConfigAddresses();
    } else {
      configAddresses = DEFAULT_CONFIG_ADDRESSES;
    }
    
    return createMoreAppsDataManager(app.getApplicationContext(), configAddresses);
  }
  
  private static ConfigDataManager createMoreAppsDataManager(Context context) {
    return createMoreAppsDataManager(context, DEFAULT_CONFIG_ADDRESSES);
  }
  
  private static ConfigDataManager createMoreAppsDataManager(Context context, String[] configAddresses) {
    // The first call fixes both the context and the addresses for the life of the static field.
    if (moreAppsDataManager == null) {
      moreAppsDataManager = new ConfigDataManager(context, configAddresses, MORE_APPS_PREFERENCES_NAME);
      // Set directory for downloading banner files
      File filesDirectory = new File(context.getFilesDir(), MORE_APPS_BANNERS_DIRECTORY_NAME);
      // Adds a second download kind keyed "banner", whose files go to the "more_apps" directory
      // under the app's private files directory. The returned label is the persistence label this
      // configuration reports to ConfigDataManager.
      moreAppsDataManager.getAdditionalDownloadConfigurations().add(new ConfigDataManager.AdditionalDataDownloadConfiguration("banner", filesDirectory, true) {
        @Override
        public final String getDownloadFilePersistanceLabel() {
          return "banner_filepath";
        }});
    }
    return moreAppsDataManager;
  }
  
  /**
   * Creates list of more apps entries - values for these entries are stored in code.
   * @see #createDownloadedMoreAppsData()
   */
  protected List<DefaultAppData> createDefaultMoreAppsData() {
    return createDefaultMoreAppsData(this);
  }
  
  /**
   * Built-in fallback whose banners are bundled drawables, so it is never empty. The three entries
   * use ids 0 to 2 and market links.
   */
  static List<DefaultAppData> createDefaultMoreAppsData(Activity activity) {
    List<DefaultAppData> appsData = new ArrayList<DefaultAppData>();

    appsData.add(new DefaultAppData(0, "", AppData.Type.MARKET, "market://details?id=com.karamba.labs.et", R.drawable.eteacher));
    appsData.add(new DefaultAppData(1, "", AppData.Type.MARKET, "market://details?id=bizo.eye.colorBooth", R.drawable.eyecolor));
    appsData.add(new DefaultAppData(2, "", AppData.Type.MARKET, "market://details?id=com.mobile.bizo.coloreffect", R.drawable.coloreffect));

    return appsData;
  }
  
  /**
   * Creates list of more apps entries - values for these entries are downloaded from server.
   * @see #createDefaultMoreAppsData()
   */
  protected List<AppData> createDownloadedMoreAppsData() {
    // Combines the shared manager's data with a package filter that holds only this app's package.
    // The result may be null or empty, which onCreate handles.
    return AppData.fromConfigDataManager(createMoreAppsDataManager(getApplication()), createMoreAppsFilterPackages());
  }
  
  static List<AppData> createDownloadedMoreAppsData(Activity activity) {
    return AppData.fromConfigDataManager(createMoreAppsDataManager(activity.getApplication()), createMoreAppsFilterPackages(activity));
  }
  
  protected Set<String> createMoreAppsFilterPackages() {
    return createMoreAppsFilterPackages(this);
  }
  
  static Set<String> createMoreAppsFilterPackages(Activity activity) {
    Set<String> result = new HashSet<String>();
    // The set contains exactly one name, the calling app's own package.
    result.add(activity.getPackageName());
    return result;
  }
  
  private void showPage(String url){
    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    // Launching happens only when at least one activity can handle the URI. If none can, the tap
    // is silently ignored instead of startActivity failing.
    List<ResolveInfo> list = getPackageManager().queryIntentActivities(browserIntent, 0);
    if (list.size() > 0) {
      startActivity(browserIntent);
    }
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.more_apps);
    
    mainLayout = (LinearLayout)findViewById(R.id.more_apps_layout);
    
    // The title comes from the MORE_APPS_TITLE_KEY extra. When there are no extras, or the key is
    // absent, DEFAULT_MORE_APPS_TITLE is used.
    String titleText = null;
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
        titleText = extras.getString(MORE_APPS_TITLE_KEY);
    }
    if (titleText == null) {
        titleText = DEFAULT_MORE_APPS_TITLE;
    }
    titleTextView = (TextFitTextView)findViewById(R.id.more_apps_title);
    titleTextView.setText(titleText);
    
    bannersLayout = (LinearLayout)findViewById(R.id.more_apps_bannersLayout);
    
    // Downloaded entries win. Null or an empty list, for example before the first download
    // finishes, switches to the built-in entries.
    List<? extends AppData> appsData = createDownloadedMoreAppsData();
    if(appsData == null || appsData.isEmpty()){
      appsData = createDefaultMoreAppsData();
    }
    
    // Orientation is read once here, so all rows created in this call share the same width.
    final int percentageWeight = ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? LANDSCAPE_PERCENTAGE_WIDTH : PORTRAIT_PERCENTAGE_WIDTH);
    for(final AppData appData : appsData){
      LinearLayout oneBannerLayout = new LinearLayout(this);
      bannersLayout.addView(oneBannerLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      oneBannerLayout.setOrientation(LinearLayout.HORIZONTAL);
      oneBannerLayout.setGravity(Gravity.CENTER);
      // With width 0 and weight percentageWeight against a sum of 100, the banner gets that
      // percentage of the row. In landscape that is 50, so half the row, and the row's centre
      // gravity places it in the middle with equal blank space on both sides.
      oneBannerLayout.setWeightSum(100.0f);
      
      StrechableImageView bannerView = new StrechableImageView(this);
      oneBannerLayout.addView(bannerView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, percentageWeight));
      // The application context is passed, not the activity.
      bannerView.setImageDrawable(appData.getBannerDrawable(getApplicationContext()));
      bannerView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // appData is final per iteration, so each listener opens its own entry's link.
          showPage(appData.getLink());
        }
      });
    }
  }
}

/*
 * Application subclass that supplies the library with this app's ids, addresses, flags and screen
 * classes. onCreate stores the instance in a static field before anything else, and the static
 * getters read string resources through it, so they work only once the application has been
 * created. It also points the privito SDK at the server addresses named in the resources, once per
 * process.
 */
package com.mobile.bizo.memePhoto;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.mobile.bizo.tattoolibrary.RenderScriptFilter;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;
import com.privito.sdk.banner.EndpointMap;
import com.privito.sdk.insights.Config;
import com.privito.sdk.insights.Insights;

/**
 * The application: ad ids, addresses and switches of this app, all read from the settings
 * resources (res/values/app_settings.xml).
 */
public class TattooApp extends TattooLibraryApp {
	/**
	 * Set in onCreate; the static getters throw NullPointerException if they are called before
	 * that.
	 */
	private static TattooApp instance;

	@Override
	public void onCreate() {
		// Assigned first, so code running inside super.onCreate can already use the static
		// getters.
		instance = this;
		super.onCreate();
		// Runs after the library's own setup.
		setUpPrivito();
	}

	/**
	 * Points the privito SDK at the ad and insights servers the settings name
	 * (res/values/privito_settings.xml).
	 */
	private void setUpPrivito() {
		try {
			// The handshake address comes from resources, not code, so a build can change it by
			// overriding the string.
			EndpointMap.setHandshakeUrl(getString(R.string.privito_handshake_url));
		} catch (NoSuchFieldException | IllegalAccessException e) {
			// A failed setup is rethrown unchecked and stops the application from starting.
			throw new IllegalStateException(e);
		}
		// Read once here, so the updater below captures a plain string instead of calling back
		// into the application.
		final String insightsConfigUrl = getString(R.string.privito_insights_config_url);
		Insights.getInstance().updateConfig(new Insights.Updater<Config.Builder>() {
			@Override
			public Config.Builder update(Config.Builder builder) {
				// Only the endpoint changes; the rest of the builder's configuration passes
				// through as it is.
				return builder.setEndpoint(insightsConfigUrl);
			}
		});
	}

	/**
	 * Shared by the static getters; depends on instance having been set in onCreate.
	 */
	private static String setting(int resId) {
		return instance.getString(resId);
	}

	///////////////////////////////////////////////////////////
	// Banner ad units of the screens (privito)
	///////////////////////////////////////////////////////////
	public static String getPrimaryKey() {
		// Each banner key getter reads one string resource, so changing an ad unit means changing
		// resources, not code.
		return setting(R.string.app_banner_menu);
	}

	public static String getSecondaryKey() {
		return setting(R.string.app_banner_result);
	}

	public static String getTertiaryKey() {
		return setting(R.string.app_banner_share);
	}

	public static String getQuaternaryKey() {
		return setting(R.string.app_banner_users_content);
	}

	public static String getQuinaryKey() {
		return setting(R.string.app_banner_gallery);
	}

	/**
	 * Interstitial ad units of the launcher's three ad managers (privito).
	 */
	static String[] getInterstitialKeys() {
		// Order matters: TattooMainActivity builds one manager per entry and asks for indices 0 to
		// 2, so the array needs at least three entries.
		return instance.getResources().getStringArray(R.array.app_interstitials);
	}

	@Override
	public String getAdUnitId() {
		// Like the getters below, this returns the resource value as it is, with no checking.
		return setting(R.string.app_ad_unit_id);
	}

	@Override
	public String getSupportEmail() {
		return setting(R.string.app_support_email);
	}

	@Override
	public String getFeedbackUrl() {
		return setting(R.string.foundation_feedback_url);
	}

	@Override
	public String getShareUrl() {
		// The shared address is the store page.
		return getStoreUrl();
	}

	@Override
	public String getShareTitle() {
		return getString(R.string.app_name);
	}

	@Override
	public String getShareText() {
		// The store address is formatted into the share text.
		return getString(R.string.share_application_text, getStoreUrl());
	}

	@Override
	public String getStoreUrl() {
		// The configured prefix followed by the package name, so each build of this code links to
		// its own listing.
		return setting(R.string.app_store_url_prefix) + getPackageName();
	}

	@Override
	protected String getMenuAdUnitId() {
		return setting(R.string.app_admob_menu);
	}

	@Override
	protected String getSaveAdUnitId() {
		return setting(R.string.app_admob_save);
	}

	@Override
	protected String getPromoAdUnitId() {
		return setting(R.string.app_admob_promo);
	}

	@Override
	public String getVisibilityAdTag() {
		return setting(R.string.app_fan_banner);
	}

	@Override
	public String getVisibilityAdUnitId() {
		return setting(R.string.app_fan_interstitial);
	}

	@Override
	public String getAdConfig() {
		return setting(R.string.app_admob_viewer);
	}

	@Override
	public String getLicenseKey() {
		return setting(R.string.app_license_key);
	}

	@Override
	protected String getAnalyticsTrackingId() {
		return setting(R.string.app_analytics_tracking_id);
	}

	@Override
	public boolean isBillingEnabled() {
		// Billing and the rate dialog are switched by boolean resources, so they can differ per
		// build variant without code changes.
		return getResources().getBoolean(R.bool.app_billing_enabled);
	}

	@Override
	public String[] getContentKeys() {
		// The content block config addresses come as a string array.
		return getResources().getStringArray(R.array.foundation_block_config_addresses);
	}

	@Override
	public String getAdFlavor() {
		return setting(R.string.app_admob_app_id);
	}

	@Override
	public String getAdExtra1() {
		return setting(R.string.app_adcolony_app_id);
	}

	@Override
	public String getAdExtra2() {
		return setting(R.string.app_adcolony_zone_id);
	}

	@Override
	protected String[] getConfigUrls() {
		// Primary config list addresses; getFallbackConfigUrls returns the alternatives, read from
		// a separate array.
		return getResources().getStringArray(R.array.app_tattoo_config_lists);
	}

	@Override
	protected String[] getFallbackConfigUrls() {
		return getResources().getStringArray(R.array.app_tattoo_config_fallback);
	}

	@Override
	public String getAdditionalData() {
		return setting(R.string.users_content_server_url);
	}

	@Override
	public boolean isRateDialogEnabled() {
		return getResources().getBoolean(R.bool.app_rate_dialog_enabled);
	}

	@Override
	public RenderScriptFilter createWatermark(Context context, Bitmap image, Bitmap watermark) {
		// Watermarking always uses ThresholdBitmapFilter, built from the image and the watermark
		// bitmap.
		return new ThresholdBitmapFilter(context, image, watermark);
	}

	@Override
	public Intent createMainActivityIntent() {
		// Built with the application context; TattooMainActivity is this app's launcher screen.
		return new Intent(getApplicationContext(), TattooMainActivity.class);
	}
}

/*
 * Application-wide holder of shared services: a preference-backed logger and a font set are built
 * in onCreate, while ad managers, the analytics tracker, content caches, config downloaders and
 * the users' content database are created on the first call to their synchronized getters and
 * reused afterwards. Many store values, URLs and ad ids here throw NotImplementedException, so the
 * getters that read them fail until a subclass supplies them; hasAnalyticsTrackingId relies on
 * that exception to detect a missing id. The ad managers built here switch ads off for the pro
 * version, except the promo manager. RenderScript support is probed once and cached.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v8.renderscript.RenderScript;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.mobile.bizo.ads.AdManager;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.LoggerSP;
import com.mobile.bizo.content.ContentHelper;
import com.mobile.bizo.tattoolibrary.social.PhotoDatabaseHelper;

import java.io.File;
import java.util.Map;

public class TattooLibraryApp extends AppLibraryApp {

    // cached flag of whether the RenderScript library can be used
	private Boolean renderScriptSupported;
	
	/**
	 * Created on the first getAnalyticsTracker call and guarded by that synchronized getter.
	 */
	private Tracker analyticsTracker;
	
	private TattooConfigDataManager tattooConfig;
	
	private ExtraContentCache extraContentCache;

	/**
	 * Assigned in onCreate, so getLogger returns null if called before the application has been
	 * created.
	 */
	protected LoggerSP logger;
    private LanguageTypeface fontSet;
    private AdManager menuAdManager;
    private AdManager saveAdManager;
    private AdManager promoAdManager;
    private FacebookInterstitialAdManager visibilityAdManager;
    private PhotoDatabaseHelper usersContentDb;
    private ConfigDataManager usersContentConfig;
    /**
     * Static, so one instance is shared across the process and exists before onCreate runs.
     */
    private static final StartupManager startupManager = new StartupManager();

	@Override
	public void onCreate() {
		super.onCreate();
		
		// The preferences name must match the one passed in configureACRA, which attaches these
		// preferences to crash reports.
		logger = new LoggerSP(getApplicationContext(), "loggerPreferences", 200);
		logger.log("TattooApp onCreate");

        fontSet = createFontSet();
	}

    @Override
    protected org.acra.config.ConfigurationBuilder configureACRA() {
        return configureACRAFormUri().setAdditionalSharedPreferences(new String[]{"loggerPreferences"});
    }

    /**
     * Builds the font set from the custom font for the listed language codes; if that throws a
     * RuntimeException, the same languages get the platform default typeface instead.
     */
    protected LanguageTypeface createFontSet() {
        // Codes are laid out ten per row and the trailing numbers mark each row's starting index,
        // so the list holds 39 entries.
        String[] languages = {
                "af", "sq", "eu", "be", "bs", "br", "ca", "ch", "ny", "hr",		// 00
                "cs", "da", "nl", "en", "eo", "et", "fo", "fi", "fr", "fy", 	// 10
                "gl", "de", "hu", "is", "it", "lv", "mg", "mt", "nn", "nb", 	// 20
                "pl", "pt", "ro", "sr", "sk", "es", "sv", "tr", "cy"	  		// 30
        };

        LanguageTypeface l;
        try {
            l = new LanguageTypeface(this, "new_rocker.ttf", languages);
        } catch (RuntimeException e) {
            l = new LanguageTypeface(Typeface.DEFAULT, languages);
        }

        return l;
    }
	
	///////////////////////////////////////////////////////////
	// Keys
	///////////////////////////////////////////////////////////
	public static String getProVersionKey() {
		return "pro_version";
	}
	
	public static String getFullVersionKey() {
		return "FULLVERSION";
	}
	
	///////////////////////////////////////////////////////////
	// Values
	///////////////////////////////////////////////////////////
    public String getAdUnitId() {
		// Stub that throws until a subclass overrides it; the other getters with the same body
		// follow the same rule.
		throw new NotImplementedException();
	}
	
	public String getSupportEmail() {
		throw new NotImplementedException();
	}

    public String getPrivacyPolicyUrl() {
        return "http://www.docracy.com/6516/mobile-privacy-policy-ad-sponsored-apps";
    }

    public String getAppLabel() {
        return getString(getApplicationInfo().labelRes);
    }

	/**
	 * Builds an ad manager for the given unit id whose ads are off whenever Consts reports the pro
	 * version, and which logs each successful start of loading under logPrefix, for example
	 * "MenuAdManager loadAd loadingStarted".
	 */
	private AdManager createAdManager(String specialAdUnitId, final String logPrefix) {
		return new AdManager(getApplicationContext(), specialAdUnitId) {
			@Override
			protected boolean isAdsEnabled() {
				return !Consts.isProVersion(TattooLibraryApp.this.getApplicationContext());
			}
			
			@Override
			protected boolean loadAd() {
				boolean result = super.loadAd();
				if(result) {
					logger.log(logPrefix + " loadAd loadingStarted");
				}
				return result;
			};
			
		};
	}

    /**
     * Lazy and synchronized so concurrent callers share one instance; getMenuAdUnitId is read only
     * on the first call.
     */
    public final synchronized AdManager getMenuAdManager() {
        if (menuAdManager == null) {
            menuAdManager = createAdManager(getMenuAdUnitId(), "MenuAdManager");
        }
        return menuAdManager;
    }

    public final synchronized AdManager getSaveAdManager() {
        if (saveAdManager == null) {
            saveAdManager = createAdManager(getSaveAdUnitId(), "SaveAdManager");
        }
        return saveAdManager;
    }

    /**
     * Unlike the menu and save managers, this one reports ads as always enabled, so the pro
     * version does not hide promo ads.
     */
    public final synchronized AdManager getPromoAdManager() {
        if (promoAdManager == null) {
            promoAdManager = new AdManager(getApplicationContext(), getPromoAdUnitId()) {
                @Override
                protected boolean isAdsEnabled() {
                    return true;
                }
            };
        }
        return promoAdManager;
    }

	/**
	 * Same pro-version rule as createAdManager, but applied through a separate interstitial
	 * manager type with its own areAdsEnabled hook.
	 */
	public final synchronized FacebookInterstitialAdManager getVisibilityAdManager() {
        if (visibilityAdManager == null) {
            String visibilityAdUnitId = getVisibilityAdUnitId();
            visibilityAdManager = new FacebookInterstitialAdManager(getApplicationContext(), visibilityAdUnitId) {
                @Override
                protected boolean areAdsEnabled() {
                    return !Consts.isProVersion(TattooLibraryApp.this.getApplicationContext());
                }
			};
		}
		return visibilityAdManager;
	}
	
	///////////////////////////////////////////////////////////
	// Store keys
	///////////////////////////////////////////////////////////
	/**
	 * Feedback url for this app
	 */
	public String getFeedbackUrl() {
		throw new NotImplementedException();
	}
	
	/**
	 * Share app url for this app
	 */
	public String getShareUrl() {
		throw new NotImplementedException();
	}
	
	/**
	 * Share app title for this app
	 */
	public String getShareTitle() {
		throw new NotImplementedException();
	}
	
	/**
	 * Share app text for this app
	 */
	public String getShareText() {
		throw new NotImplementedException();
	}
	
	/**
	 * Store url for this app
	 */
	public String getStoreUrl() {
		throw new NotImplementedException();
	}

	///////////////////////////////////////////////////////////
	// Ad keys
	///////////////////////////////////////////////////////////
	/**
	 * Ad unit id for menu ad manager
	 */
	protected String getMenuAdUnitId() {
		throw new NotImplementedException();
	}
	/**
	 * Ad unit id for save ad manager
	 */
	protected String getSaveAdUnitId() {
		throw new NotImplementedException();
	}
	/**
	 * Ad unit id for promo ad manager
	 */
	protected String getPromoAdUnitId() {
		throw new NotImplementedException();
	}

    public String getVisibilityAdTag() {
        throw new NotImplementedException();
    }

    /**
     * Ad unit id for visibility ad manager
     */
    public String getVisibilityAdUnitId() {
        throw new NotImplementedException();
    }

	public String getLicenseKey() {
		throw new NotImplementedException();
	}

	/**
	 * Ad unit id for the users' content viewer
	 */
	public String getAdConfig() {
		throw new NotImplementedException();
	}

	/**
	 * Returns analytics tracker which can be used for app.
	 */
	public final synchronized Tracker getAnalyticsTracker() {
		// The tracker is built once from getAnalyticsTrackingId, so this throws
		// NotImplementedException when no id is supplied; callers can check hasAnalyticsTrackingId
		// first.
		if (analyticsTracker == null) {
			analyticsTracker = GoogleAnalytics.getInstance(this).newTracker(getAnalyticsTrackingId());
		}
		return analyticsTracker;
	}

	/**
	 * Gets key for Google Analytics service
	 * 
	 * @see #getAnalyticsTracker()
	 * @see #hasAnalyticsTrackingId()
	 */
	protected String getAnalyticsTrackingId() {
		throw new NotImplementedException();
	}

	/**
	 * Returns if app has specified key needed for analytics
	 * 
	 * @return True if key is specified
	 */
	public final boolean hasAnalyticsTrackingId() {
		// Calls the getter only to see whether it throws NotImplementedException; any other
		// exception from it still propagates.
		try {
			getAnalyticsTrackingId();
			return true;
		} catch (NotImplementedException e) {
		}

		return false;
	}
	
	public final LoggerSP getLogger() {
		return logger;
	}
	
	public boolean isBillingEnabled() {
		throw new NotImplementedException();
	}
	
	public String[] getContentKeys() {
		throw new NotImplementedException();
	}
	
	public String getAdFlavor() {
		return null;
	}
	
	/**
	 * Lazily creates one cache bound to the application context; the download check in
	 * getTattooConfig also reads it.
	 */
	public final synchronized ExtraContentCache getExtraContentCache() {
		if(extraContentCache == null) {
			extraContentCache = new ExtraContentCache(getApplicationContext());
		}
		
		return extraContentCache;
	}
	
	public String getAdExtra1() {
		return null;
	}
	
	public String getAdExtra2() {
		return null;
	}
	
	public final synchronized TattooConfigDataManager getTattooConfig() {
		if(tattooConfig == null) {
			// Both URL getters throw here, so building the config requires a subclass to supply
			// the primary and fallback address lists.
			ConfigDataManager.ConfigListsAddresses configListsAddresses = new ConfigDataManager.ConfigListsAddresses(getConfigUrls(), getFallbackConfigUrls());
			tattooConfig = new TattooConfigDataManager(getApplicationContext(), configListsAddresses, "extraTattoos");
			// Registers a "gfx" download whose files go into the extra tattoos directory; the
			// overrides below change its error handling and its up-to-date check.
			tattooConfig.getAdditionalDownloadConfigurations().add(new ConfigDataManager.AdditionalDataDownloadConfiguration("gfx", Consts.getExtraTattoosDir(getApplicationContext()), true) {
				@Override
				public String getDownloadFilePersistanceLabel() {
					return "gfx_filepath";
				}

				@Override
				public boolean onDownloadingError(Map<String, String> dataTags) {
                    // Returns true for items tagged with a category or tag key without consulting
                    // the base handling; other items defer to it.
                    return dataTags.containsKey("categorykey") || dataTags.containsKey("tagkey") || super.onDownloadingError(dataTags);
				}

				@Override
				public boolean isExistingFileUpToDateBeforeConnection(File file, String url, Map<String, String> dataTags) {
					// A picture whose name is already in the extra content cache counts as up to
					// date before any connection; items without a name, or not in the cache, use
					// the base check.
					String pictureName = dataTags.get("name");
					if(pictureName == null) {
						return super.isExistingFileUpToDateBeforeConnection(file, url, dataTags);
					} else {
						return getExtraContentCache().getPictureNames().contains(pictureName) || super.isExistingFileUpToDateBeforeConnection(file, url, dataTags);
					}
				}
			});
		}
		
		return tattooConfig;
	}

    public static long[] getAdIntervals() {
        // Three intervals in milliseconds: one day (86,400,000), six days and twenty-one days.
        return new long[]{ 24 * 60 * 60 * 1000L, 6 * 24 * 60 * 60 * 1000L, 21 * 24 * 60 * 60 * 1000L };
    }

    public static StartupManager getStartupManager() {
        return startupManager;
    }

    public static ContentHelper createExtraContentHelper() {
        return new ExtraTattoosContentHelper();
    }
	
	protected String[] getConfigUrls() {
		throw new NotImplementedException();
	}
	
	protected String[] getFallbackConfigUrls() {
		throw new NotImplementedException();
	}

    @Override
    protected boolean isAppAdButtonEnabled() {
        return true;
    }
	
	public final LanguageTypeface getFontSet() {
		return fontSet;
	}

    public Intent createMainActivityIntent() {
        return new Intent(getApplicationContext(), MainActivity.class);
    }
	
	protected final boolean isRenderScriptSupported() {
		// The probe runs only once; afterwards the cached Boolean answers without creating a
		// RenderScript context.
		if (renderScriptSupported == null) {
		    RenderScript renderScript = null;
		    try {
                // Any Throwable, errors included and not only exceptions, marks RenderScript as
                // unsupported.
                renderScript = RenderScript.create(this);
                renderScriptSupported = true;
            } catch (Throwable e) {
                Log.e("TattooLibraryApp", "Renderscript not supported!", e);
                renderScriptSupported = false;
            } finally {
                // The probe context is destroyed right away, since only its successful creation
                // matters; a failure while destroying it is ignored.
                if (renderScript != null) {
                    try {
                        renderScript.destroy();
                    } catch (Throwable ignored) {}
                }
            }
		}
		
		return renderScriptSupported == true;
	}
	
	public RenderScriptFilter createWatermark(Context context, Bitmap image, Bitmap watermark) {
		return null;
	}

    public boolean hasAdditionalData() {
        // True only when a subclass overrides getAdditionalData to return non-null; with the body
        // here it is false.
        return getAdditionalData() != null;
    }

    public String getAdditionalData() {
        return null;
    }

    public final synchronized PhotoDatabaseHelper getUsersContentDb() {
        boolean needToCreateNew = true;
        // An existing helper is reused only while its database is still open; otherwise the old
        // helper is closed and replaced by a new one.
        if (usersContentDb != null && usersContentDb.isDatabaseOpen()) {
            needToCreateNew = false;
        }

        if (needToCreateNew) {
            if (usersContentDb != null) {
                usersContentDb.close();
                usersContentDb = null;
            }

            usersContentDb = new PhotoDatabaseHelper(getApplicationContext());

            try {
                // If the upgrade throws, the method logs and returns null, so callers must handle
                // a null database.
                usersContentDb.upgradeIfNeeded();
            } catch (Throwable e) {
                Log.e("TattooMainActivity", "Opening usersContentDBManager has failed", e);
                return null;
            }
        }
        return usersContentDb;
    }

    public final synchronized ConfigDataManager getUsersContentConfig() {
        if (usersContentConfig == null) {
            usersContentConfig = new ConfigDataManager(getApplicationContext(), new String[]{}, "usersContent");
        }
        return usersContentConfig;
    }

    public boolean isRateDialogEnabled() {
        return false;
    }

    public boolean isCrossPromoEnabled() {
        return false;
    }
}

/*
 * Launcher activity that plugs this app's fragment subclasses into the library's MainActivity and
 * owns three interstitial ad managers. The managers are built lazily on first request from the
 * interstitial key array, and the activity forwards its resume, pause and destroy to them. Each
 * manager treats ads as disabled while the pro version is active.
 */
package com.mobile.bizo.memePhoto;

import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.tattoolibrary.Consts;
import com.mobile.bizo.tattoolibrary.EffectFragment;
import com.mobile.bizo.tattoolibrary.GalleryFragment;
import com.mobile.bizo.tattoolibrary.MainActivity;
import com.mobile.bizo.tattoolibrary.MenuFragment;
import com.mobile.bizo.tattoolibrary.SettingsFragment;
import com.mobile.bizo.tattoolibrary.ShareDialogFragment;
import com.mobile.bizo.tattoolibrary.TattooResultPhoto;
import com.mobile.bizo.tattoolibrary.social.UsersContentTabsFragment;

/**
 * The launcher: the library's main screen with this app's screens, each with its banner, and its
 * three interstitial ad managers.
 */
public class TattooMainActivity extends MainActivity {
	/**
	 * Null until the first getAdManager call; the lifecycle methods skip it until then.
	 */
	private ActivityAdManager[] adManagers;

	/**
	 * Synchronized, so concurrent first calls build the array only once. An index past the key
	 * array's length throws ArrayIndexOutOfBoundsException.
	 */
	private synchronized ActivityAdManager getAdManager(int index) {
		if (adManagers == null) {
			String[] keys = TattooApp.getInterstitialKeys();
			adManagers = new ActivityAdManager[keys.length];
			for (int i = 0; i < keys.length; i++) {
				adManagers[i] = new ActivityAdManager(this, keys[i]) {
					@Override
					protected boolean isAdsEnabled() {
						// The pro check is made inside the override rather than captured when the
						// manager is created.
						return !Consts.isProVersion(getApplicationContext());
					}
				};
			}
		}
		return adManagers[index];
	}

	@Override
	protected AbstractAdManager getPrimaryAdManager() {
		// Indices 0, 1 and 2 follow the order of the interstitial key array.
		return getAdManager(0);
	}

	@Override
	protected AbstractAdManager getSecondaryAdManager() {
		return getAdManager(1);
	}

	@Override
	protected AbstractAdManager getTertiaryAdManager() {
		return getAdManager(2);
	}

	@Override
	protected EffectFragment createEffectFragment() {
		return new FilterEffectFragment();
	}

	@Override
	protected MenuFragment refreshCurrentGrid() {
		// Supplies the menu screen as a LikeBannerFragment.
		return new LikeBannerFragment();
	}

	@Override
	protected GalleryFragment createGalleryFragment() {
		return new BannerAdFragment();
	}

	@Override
	protected SettingsFragment createSettingsFragment() {
		return new EnabledFragment();
	}

	@Override
	protected ShareDialogFragment createShareFragment() {
		return new ApplicationBannerFragment();
	}

	@Override
	protected TattooResultPhoto createResultFragment() {
		return new PreviewBannerFragment();
	}

	@Override
	protected UsersContentTabsFragment createUsersContentFragment() {
		return new SocialBannerFragment();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Managers created after this runs are not resumed until the next onResume.
		if (adManagers != null) {
			for (ActivityAdManager manager : adManagers) {
				manager.resumeAds();
			}
		}
	}

	@Override
	public void onPause() {
		// Managers are paused and destroyed before the superclass call, mirroring onResume, which
		// calls them after it.
		if (adManagers != null) {
			for (ActivityAdManager manager : adManagers) {
				manager.pauseAds();
			}
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (adManagers != null) {
			for (ActivityAdManager manager : adManagers) {
				manager.destroyAds();
			}
		}
		super.onDestroy();
	}
}

/*
 * Connects the ads activity base to the tattoo app. Billing setup and the public key come from
 * TattooLibraryApp. Each purchase callback checks the item id before granting anything. Both the
 * pro-version id and the full-version id lead to onSuccessfulPurchase, which stores the flag
 * through Consts. isBillingRequired then reads that flag.
 */
package com.mobile.bizo.tattoolibrary;

import android.os.Bundle;

import com.mobile.bizo.ads.AdsWindowActivity;
import com.mobile.bizo.common.LoggerSP;

/**
 * Base of the app's activities: billing settings come from the application, and buying,
 * restoring or unlocking the full version (through Google Play, Amazon, Batch or a key) turns the
 * pro version on.
 */
public abstract class BaseActivity extends AdsWindowActivity {

	protected TattooLibraryApp getTattooApp() {
		return (TattooLibraryApp) getApplication();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Billing is only set up when the app enables it, so apps without billing skip it
		// entirely.
		if (isBillingEnabled()) {
			initBilling();
		}
	}

	@Override
	protected boolean isBillingEnabled() {
		return getTattooApp().isBillingEnabled();
	}

	@Override
	protected String getBillingEncodedPublicKey() {
		return getTattooApp().getLicenseKey();
	}

	/**
	 * Called once the full version is bought, restored or unlocked. Subclasses call super.
	 */
	protected void onSuccessfulPurchase(boolean isFullVersion, boolean onRestore) {
		// The flag is only ever set to true here, never cleared. The log line is written whether
		// or not isFullVersion is set.
		if (isFullVersion) {
			Consts.setProVersion(this, true);
		}
		getLogger().log("onSuccessfulPurchase isFullVersion=" + isFullVersion + ", onRestore=" + onRestore);
	}

	private static boolean isFullVersionItem(String itemId) {
		// Either id counts as the full version. So the item purchaseDefaultItem asks for and the
		// id that also names the stored preference both unlock it.
		return TattooLibraryApp.getProVersionKey().equals(itemId) || TattooLibraryApp.getFullVersionKey().equals(itemId);
	}

	@Override
	protected void onItemBought(String itemId, boolean restore) {
		if (isFullVersionItem(itemId)) {
			onSuccessfulPurchase(true, restore);
		}
	}

	@Override
	protected void onAmazonItemBought(String itemId, boolean restore) {
		if (isFullVersionItem(itemId)) {
			onSuccessfulPurchase(true, restore);
		}
	}

	@Override
	protected void onBatchFeatureUnlocked(String featureName, boolean restored) {
		if (isFullVersionItem(featureName)) {
			onSuccessfulPurchase(true, restored);
		}
	}

	@Override
	protected void unlockAllItems() {
		// Grants the pro flag without checking any item id, reported as a new purchase rather than
		// a restore.
		onSuccessfulPurchase(true, false);
	}

	/**
	 * True when the app sells the full version and it isn't bought yet.
	 */
	protected boolean isBillingRequired() {
		// Example: billing enabled and the flag unset gives true; once onSuccessfulPurchase has
		// stored the flag it gives false.
		return isBillingEnabled() && !Consts.isProVersion(this);
	}

	public void purchaseDefaultItem() {
		// Asks for the pro-version id; a successful purchase comes back through onItemBought.
		purchaseItem(TattooLibraryApp.getProVersionKey());
	}

	public LoggerSP getLogger() {
		return getTattooApp().getLogger();
	}
}

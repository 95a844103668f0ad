/*
 * Provides in-app purchasing through IabHelper for a subclass activity that supplies a public key.
 * initBilling builds the helper and starts an asynchronous setup. Only a successful setup sets
 * billingSupported to true, and by default it then starts a restore that replays every owned
 * purchase through onItemBought with restore true. purchaseItem launches the purchase flow with
 * BILLING_REQUEST_CODE, and onActivityResult hands results to the helper so
 * mPurchaseFinishedListener can report the new item with restore false.
 */
package com.mobile.bizo.billing;

import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.key.KeyActivity;
import com.mobile.bizo.memePhoto.R;

import java.util.List;

/**
 * Generic activity which support in-app billing. Designed to be inherited by
 * activities which want to support in-app purchases.
 */
public abstract class BillingActivity extends KeyActivity {
	protected static final String TAG = "BillingActivity";
	/**
	 * The same code is passed to launchPurchaseFlow, and onActivityResult offers every result to
	 * the helper before the superclass.
	 */
	protected static final int BILLING_REQUEST_CODE = 1527;

	protected IabHelper mHelper;
	/**
	 * Written from the setup callback and false until setup succeeds, so purchaseItem calls
	 * onBillingNotSupported before then.
	 */
	protected boolean billingSupported = false;

	/**
	 * Base64 encoded public key. Default returned value is <code>null</code> --
	 * billing not enabled.
	 */
	protected String getBillingEncodedPublicKey() {
		return null;
	}

	/**
	 * In-app purchase enabled.
	 * 
	 * @return
	 * True if public key is available.
	 */
	protected boolean isBillingEnabled() {
		// Only null disables billing; the key's content is not checked here.
		boolean ret = getBillingEncodedPublicKey() != null;

		return ret;
	}

	/**
	 * Whether purchases should be restored after billing setup.
	 */
	protected boolean isBillingRestoreNeeded() {
		// Returning false skips restorePurchasesAsync after setup, so onItemBought is then called
		// only from new purchase flows.
		return true;
	}

	/**
	 * Called when item has been bought thus can be granted to user.
	 * 
	 * @param itemId
	 *            Sku
	 */
	protected void onItemBought(String itemId, boolean restore) {
		showToastOnUI(getString(R.string.billing_item_bought) + " itemId="
				+ itemId + ", restored=" + restore);
	}

	/**
	 * Called when billing not supported on given Android device.
	 */
	protected void onBillingNotSupported() {
		showToastOnUI(getString(R.string.billing_not_supported));
	}

	/**
	 * Called when launching the purchase flow failed.
	 * 
	 * @param throwable
	 * Thrown exception
	 */
	protected void onLaunchPurchaseException(Throwable throwable) {
		showToastOnUI(getString(R.string.billing_launch_purchase_error));
	}

	public void purchaseItem(String itemId) {
		if (billingSupported) {
			if (!mHelper.b()) {
				// Keeps the purchase flow from starting while the activity is being closed.
				if(!isFinishing()) {
					mHelper.c();
					try {
						// The outcome comes back through onActivityResult with
						// BILLING_REQUEST_CODE and then reaches mPurchaseFinishedListener.
						mHelper.launchPurchaseFlow(this, itemId, "inapp",
								null, BILLING_REQUEST_CODE, mPurchaseFinishedListener, "");
					} catch (Throwable e) {
						// Exceptions from launching go to the subclass hook instead of propagating
						// out of purchaseItem.
						onLaunchPurchaseException(e);
					}
				}
			}
		} else {
			onBillingNotSupported();
		}
	}

	protected void initBilling() {
		mHelper = new IabHelper(this, getBillingEncodedPublicKey());
		mHelper.enableDebugLogging(false);

		final BillingActivity activity = this;
		// The result arrives later in this callback, so billingSupported stays false until setup
		// finishes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (!result.a()) {
					Log.i(TAG, "Problem setting up in-app billing: " + result);
					activity.billingSupported = false;
				} else {
					// Set before the restore starts, so purchases are possible while it runs.
					activity.billingSupported = true;
					if (isBillingRestoreNeeded()) {
						restorePurchasesAsync();
					}
				}
			}
		});
	}

	static final class BillingThread extends Thread {
		public BillingThread(final ThreadGroup group, final Runnable target) {
			super(group, target);
		}
	};

	/**
	 * Exceptions escaping the restore thread reach this group's uncaughtException, where they are
	 * only logged instead of reaching the default handler.
	 */
	static final class BillingThreadGroup extends java.lang.ThreadGroup {
		public BillingThreadGroup(final String name) {
			super(name);
		}

		@Override
		public final void uncaughtException(final Thread t, final Throwable e) {
			Log.e(TAG, "restorePurchasesAsync failed with exception: ", e);
		}
	};

	/**
	 * Restores all purchase items currently bought by user. Runs on separate
	 * thread.
	 */
	protected void restorePurchasesAsync() {
		final ThreadGroup threadGroup = new BillingThreadGroup("restorePurchasesThreadGroup");
		// new Handler() binds to the calling thread's Looper and throws if that thread has none;
		// the helper receives it along with the listener.
		final Handler h = new Handler();

		final BillingThread thread = new BillingThread(threadGroup, new Runnable() {
			public final void run() {
				try {
					mHelper.a(new IabHelper.QueryInventoryFinishedListener() {
						@Override
						public void onQueryInventoryFinished(IabResult result, Inventory inv) {
							Log.i(TAG, "onQueryInventoryFinished");
							if (result.b()) {
								Log.i(TAG, "Failed to query inventory: "
										+ result);
							} else {
								List<Purchase> purchases = inv.a();
								// Every owned purchase is reported on each restore, so
								// onItemBought can see the same sku many times and must tolerate
								// repeats.
								for (Purchase purhase : purchases) {
									onItemBought(purhase.a(), true);
								}
							}
						}
					}, h);
				} catch (IabHelper.IabAsyncInProgressException e) {
					// The restore is only logged and dropped here, not retried.
					Log.e(TAG, "restorePurchasesAsync failed", e);
				}
			}
		});

		thread.start();
	}

	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
			// The error branch only logs; the subclass gets no callback for it.
			if (result.b()) {
				Log.i(TAG, "Error purchasing: " + result);
			} else {
				onItemBought(info.a(), false);
			}
		}
	};

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mHelper != null) {
			// When the helper handles the result, the superclass never sees it.
			if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
				return;
			}

			super.onActivityResult(requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		if (mHelper != null) {
			try {
				mHelper.a();
			} catch (Throwable e) {
			}
		}
		super.onDestroy();
	}

	/**
	 * Shows Toast.
	 * 
	 * @param text Toast's text
	 */
	protected void showToastOnUI(final String text) {
		// runOnUiThread lets the listener and restore callbacks call this even when they run off
		// the UI thread.
		final BillingActivity activity = this;
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
			}
		});
	}
}

/*
 * Base activity that adds an upgrade dialog and a cookies consent dialog on top of the billing
 * activity. The upgrade dialog buys through Amazon or the default billing flow and can offer code
 * unlocking through Batch. When a Batch unlock fails, it falls back to the key module and keeps
 * the Batch failure reason so that handleUnlockError can report it. The cookies dialog is built
 * through onCreateDialog, and consent is kept as a boolean in private shared preferences. Consent
 * is required when the telephony country is in EU_COUNTRIES or is unknown.
 */
package com.mobile.bizo.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.batch.android.FailReason;
import com.mobile.bizo.billing.AmazonBillingActivity;
import com.mobile.bizo.key.BatchActivity;
import com.mobile.bizo.key.KeyModuleTask;
import com.mobile.bizo.memePhoto.R;

import java.util.Arrays;
import java.util.Locale;

public abstract class AppLibraryActivity extends AmazonBillingActivity {
	private static final String COOKIES_PREFERENCES_NAME = "CookiesPreferences";
	private static final String COOKIES_ACCEPTED_KEY = "Accepted";

	protected static final int UPGRADE_TO_FULL_VERSION_DIALOG_ID = 48912421;
	protected static final int COOKIES_DIALOG_ID = 48912422;
	
	/**
	 * Holds the most recently shown upgrade dialog; each call replaces the reference.
	 */
	private AlertDialog upgradeDialog;
	/**
	 * Set only when a Batch unlock fails and the fallback key unlock is started; handleUnlockError
	 * consumes it and resets it to null.
	 */
	private FailReason batchUnlockFailReason;
	
	protected void showUpgradeToFullVersionWithUnlockDialog(final String billingItemId, final boolean showUnlockVerifyingDialog, final BatchActivity.UnlockListener unlockListener, final String keyFallbackAppName) {
		showUpgradeToFullVersionWithUnlockDialog(billingItemId, null, showUnlockVerifyingDialog, unlockListener, keyFallbackAppName);
	}
	
	protected void showUpgradeToFullVersionWithUnlockDialog(final String billingItemId, final String amazonSku, final boolean showUnlockVerifyingDialog, final BatchActivity.UnlockListener unlockListener, final String keyFallbackAppName) {
		showUpgradeToFullVersionDialog(billingItemId, amazonSku, true, showUnlockVerifyingDialog, unlockListener, keyFallbackAppName);
	}
	
	protected void showUpgradeToFullVersionDialog(final String billingItemId) {
		showUpgradeToFullVersionDialog(billingItemId, (String) null);
	}
	
	protected void showUpgradeToFullVersionDialog(final String billingItemId, final String amazonSku) {
		showUpgradeToFullVersionDialog(billingItemId, amazonSku, false, false, null, null);
	}
	
	/**
	 * Every public overload ends here. includeKeyUnlock adds the unlock paragraph to the message
	 * and a neutral unlock button, and the wrapper listener passes the other unlock parameters
	 * through.
	 */
	private synchronized void showUpgradeToFullVersionDialog(final String billingItemId, final String amazonSku, final boolean includeKeyUnlock, 
															 final boolean showUnlockVerifyingDialog, final BatchActivity.UnlockListener unlockListener,
															 final String keyFallbackAppName) {
		String message = getString(R.string.upgrade_dialog_message_buy);
		if (includeKeyUnlock)
			message += "\n\n" + getString(R.string.upgrade_dialog_message_unlock);

		AlertDialog.Builder upgradeDialogBuilder = new AlertDialog.Builder(this)
				.setTitle(R.string.upgrade_dialog_title)
				.setMessage(message)
				.setPositiveButton(R.string.upgrade_dialog_buy,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {
								// Amazon billing is used only when an Amazon SKU was given, the
								// app came from the Amazon store and Amazon billing is enabled; in
								// every other case the default billing item is bought.
								if (amazonSku != null && isAppFromAmazonAppStore() && isAmazonBillingEnabled())
									purchaseAmazonItem(amazonSku);
								else
									purchaseItem(billingItemId);
							}
						}).setNegativeButton(R.string.upgrade_dialog_cancel,
						null);

		if (includeKeyUnlock) {
			upgradeDialogBuilder.setNeutralButton(R.string.upgrade_dialog_unlock, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					showBatchUnlockDialog(showUnlockVerifyingDialog, new BatchActivity.UnlockListener() {
						
						@Override
						public void onUnlockSuccess(String code) {
							if(unlockListener != null) {
								unlockListener.onUnlockSuccess(code);
							}
						}
						
						@Override
						public boolean onUnlockFailed(String code, FailReason failReason) {
							// Falls back to the key module only when a fallback app name was
							// supplied and the code is well-formed; malformed codes are reported
							// straight to the caller's listener.
							boolean launchFallbackUnlocking = (keyFallbackAppName != null && !isUnlockKeyMalformed(code));
							
							boolean result = false;
							if(!launchFallbackUnlocking) {
								if(unlockListener != null) {
									result = unlockListener.onUnlockFailed(code, failReason);									
								}
							} else {
								// The reason is stored before the async unlock starts, so a later
								// failure of the fallback is reported with the Batch reason.
								// Returning true marks the failure as handled.
								batchUnlockFailReason = failReason;
								unlockWithKeyAsync(keyFallbackAppName, code, "", getBatchVeryfingMessage());
								result = true;
							}
							
							return result;
						}
						
						@Override
						public void onRestoreNeeded(String code) {
							if(unlockListener != null) {
								unlockListener.onRestoreNeeded(code);
							}
						}
					});
				}
			});
		}

		upgradeDialog = upgradeDialogBuilder.create();
		upgradeDialog.show();
	}
	
	
	@Override
	protected boolean handleUnlockError(KeyModuleTask.KeyModuleResult unlockResult) {
		boolean handled = false;
		// A pending Batch reason takes priority over the key-module result. Clearing it makes
		// later unlock errors go through the default handling again.
		if(batchUnlockFailReason != null) {
			handled = true;
			handleBatchError(batchUnlockFailReason);
			batchUnlockFailReason = null;
		} else {
			handled = super.handleUnlockError(unlockResult);
		}
		return handled;
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog result = null;
		
		// Only the cookies dialog is built here; any other id, the upgrade id included, goes to
		// the superclass.
		if(id == COOKIES_DIALOG_ID) {
			result = createCookiesInfoDialog(this);
		} else {
			result = super.onCreateDialog(id, args);
		}
		
		return result;
	}
	
	/**
	 * Shows cookies info dialog if user hasn't accepted cookies yet
	 * @return true when dialog is shown, false otherwise
	 */
	public boolean showCookiesInfoDialogIfNecessary() {
		boolean shown = false;
		// Shows the dialog only when consent is required and not yet given, and never on an
		// activity that is already finishing.
		if(isCookiesRequired(this) && !isCookiesAccepted(this) && !isFinishing()) {
			showDialog(COOKIES_DIALOG_ID);
			shown = true;
		}
		return shown;
	}
	
	public static AlertDialog createCookiesInfoDialog(final Activity activity) {
		return createCookiesInfoDialog(activity, R.string.info_popup_message, android.R.string.ok);
	}
	
	public static AlertDialog createCookiesInfoDialog(final Activity activity, int messageRes, int okButtonRes) {
		final AlertDialog cookiesDialog = new AlertDialog.Builder(activity)
		      .setMessage(messageRes)
		      .setPositiveButton(okButtonRes, new DialogInterface.OnClickListener() {
		          public void onClick(DialogInterface dialog, int which) {
		        	  // Stores acceptance permanently, so showCookiesInfoDialogIfNecessary will
		        	  // not show the dialog again.
		        	  setCookiesAccepted(activity, true);
		          }
		      })
			  .setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// When user cancels (e.g. closes dialog using back button) cookies still need to be accepted so exit app if he won't press OK button
					activity.finish();
				}
			  }).create();

		// Disable dismiss dialog when touching screen outside
		cookiesDialog.setCanceledOnTouchOutside(false);
		
		// Enable link in dialog
		cookiesDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			// The message TextView can be looked up only after the dialog is shown.
			// LinkMovementMethod makes links in the message text clickable.
			@Override
			public void onShow(DialogInterface dialog) {
				TextView messageTextView = (TextView)cookiesDialog.findViewById(android.R.id.message);
				messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
			}
		});
		
		return cookiesDialog;
	}
	
	private static SharedPreferences getCookiesPreferences(Context context) {
		return context.getSharedPreferences(COOKIES_PREFERENCES_NAME, MODE_PRIVATE);
	}
	/** Returns true if user has accepted cookies. **/
	public static boolean isCookiesAccepted(Context context) {
		// Defaults to false, so a fresh install counts as not accepted.
		return getCookiesPreferences(context).getBoolean(COOKIES_ACCEPTED_KEY, false);
	}
	
	public static void setCookiesAccepted(Context context, boolean accepted) {
		// apply() writes the preference asynchronously and does not block the UI thread.
		getCookiesPreferences(context).edit().putBoolean(COOKIES_ACCEPTED_KEY, accepted).apply();
	}
	
	/** Returns true if cookies acceptance is required. **/
	public static boolean isCookiesRequired(Context context) {
		String country = LocaleHelper.getUserCountryFromTelephony(context);
		
		// An unknown country is treated as requiring consent. The code is lower-cased with
		// Locale.US before the lookup, so "DE" matches "de", while "US" is not required.
		return country == null || Arrays.asList(EU_COUNTRIES).contains(country.toLowerCase(Locale.US));
	}
	
	
	/**
	 * Lower-case two-letter country codes, compared against the telephony country in
	 * isCookiesRequired.
	 */
	public final static String[] EU_COUNTRIES = new String[] {"at", "be", "bg", "hr", "cy",
			"cz", "dk", "ee", "fi", "fr", "de", "gr", "hu", "ie", "it", "lv", "lt", "lu", "mt", "nl", "pl",
			"pt", "ro", "sk", "si", "es", "se", "gb"};
}

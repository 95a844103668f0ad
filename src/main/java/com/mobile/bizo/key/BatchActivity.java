/*
 * Adds an optional layer over BillingActivity that ties the Batch unlock SDK to the activity
 * lifecycle and lets users redeem codes. The SDK is used only when a subclass returns a key from
 * getBatchKey. In that case onCreate configures it; onStart registers an automatic-offer listener,
 * starts the SDK and restores earlier offers; onStop, onDestroy and onNewIntent forward to it.
 * Redeemed, restored and automatic offers all pass through handleUnlockedFeatures, which calls the
 * overridable onBatchFeatureUnlocked once per feature. Failures go first to a caller-supplied
 * UnlockListener and otherwise to the overridable error hooks, while an optional spinner dialog
 * covers the redemption.
 */
package com.mobile.bizo.key;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.batch.android.Batch;
import com.batch.android.BatchCodeListener;
import com.batch.android.BatchRestoreListener;
import com.batch.android.BatchUnlockListener;
import com.batch.android.CodeErrorInfo;
import com.batch.android.CodeErrorInfoType;
import com.batch.android.Config;
import com.batch.android.FailReason;
import com.batch.android.Feature;
import com.batch.android.Offer;
import com.mobile.bizo.billing.BillingActivity;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.memePhoto.R;

import java.util.List;

public abstract class BatchActivity extends BillingActivity {

	/**
	 * Managed-dialog id that onCreateDialog builds the spinner for and hideBatchVeryfingDialog
	 * dismisses; it must differ from ids the superclass handles.
	 */
	protected static final int BATCH_VERIFYING_UNLOCK_DIALOG_ID = 1723948106;

	protected String getBatchKey() {
		return null;
	}

	protected boolean isBatchEnabled() {
		// The lifecycle hooks below make their Batch calls only when this is true;
		// unlockWithBatchCodeAsync and restoreBatchOffers do not check it.
		return getBatchKey() != null;
	}

	protected boolean isBatchRestoreNeeded() {
		return true;
	}

	protected void onBatchFeatureUnlocked(String featureName, boolean restored) {
		// Called once per unlocked feature with its reference; restored separates restores from
		// new redemptions.
		showToastOnUI(getString(R.string.batch_unlock_success) + " featureName=" + featureName + ", restored=" + restored);
	}

	/**
	 * Reached when a redeemed code is reported as already consumed; by default it reruns the
	 * restore with restoreListener.
	 */
	protected void onBatchFeatureRestoreNeeded() {
		restoreBatchOffers();
	}

	protected void onBatchConnectionError() {
		showToastOnUI(getString(R.string.batch_unlock_connection_error));
	}

	protected void onBatchKeyError() {
		showToastOnUI(getString(R.string.batch_unlock_key_error));
	}

	protected void onBatchServerError() {
		showToastOnUI(getString(R.string.batch_unlock_server_error));
	}

	protected String getBatchVeryfingMessage() {
		return getString(R.string.batch_veryfing);
	}

	/**
	 * Restores report their features with restored=true; a failed restore is only logged, so no
	 * error hook fires.
	 */
	private BatchRestoreListener restoreListener = new BatchRestoreListener() {

		@Override
		public void onRestoreSucceed(List<Feature> features) {
			Log.i("batch", "onRestoreSucceed");
			handleUnlockedFeatures(features, true);
		}

		@Override
		public void onRestoreFailed(FailReason failReason) {
			Log.i("batch", "onRestoreFailed with reason: " + failReason);
		}
	};
	
	private ProgressDialog verifyingUnlockKeyDialog;

	/**
	 * Managed dialogs are created once per id and then reused by showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		if (id == BATCH_VERIFYING_UNLOCK_DIALOG_ID) {
			verifyingUnlockKeyDialog = new ProgressDialog(this);
			verifyingUnlockKeyDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			verifyingUnlockKeyDialog.setCanceledOnTouchOutside(false);
			// The spinner cannot be closed by back or an outside touch, so only
			// hideBatchVeryfingDialog closes it.
			verifyingUnlockKeyDialog.setCancelable(false);
			verifyingUnlockKeyDialog.setIndeterminate(true);
			verifyingUnlockKeyDialog.setMessage(getBatchVeryfingMessage());
			dialog = verifyingUnlockKeyDialog;
		} else {
			dialog = super.onCreateDialog(id, args);
		}
		return dialog;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isBatchEnabled()) {
			// Batch key
			Batch.setConfig(new Config(getBatchKey()));
		}
	}

	@Override
	protected void onDestroy() {
		if (isBatchEnabled()) {
			Batch.onDestroy(this);
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (isBatchEnabled()) {
			// Unlock listener
			Batch.Unlock.setUnlockListener(new BatchUnlockListener() {
				@Override
				public void onRedeemAutomaticOffer(Offer offer) {
					Log.i("batch","onRedeemAutomaticOffer");
					handleUnlockedFeatures(offer.getFeatures(), false);
				}
			});

			// Batch start
			Batch.onStart(this);

			// Defaults to true, so every start restores earlier offers and calls
			// onBatchFeatureUnlocked with restored=true for each feature.
			if (isBatchRestoreNeeded()) {
				restoreBatchOffers();
			}
		}
	}

	@Override
	protected void onStop() {
		if (isBatchEnabled()) {
			// Batch stop
			Batch.onStop(this);
		}
		super.onStop();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (isBatchEnabled()) {
			// Batch onNewIntent
			Batch.onNewIntent(BatchActivity.this, intent);
		}
		super.onNewIntent(intent);
	}

	/* Batch helper methods */
	private void handleUnlockedFeatures(List<Feature> features, boolean restored) {
		for (Feature feature : features) {
			onBatchFeatureUnlocked(feature.getReference(), restored);
		}
	}

	protected void handleBatchError(FailReason failReason) {
		// NETWORK_ERROR goes to the connection hook, INVALID_CODE or MISMATCH_CONDITIONS to the
		// key hook, and any other reason, null included, to the server hook.
		if (failReason == FailReason.NETWORK_ERROR) {
			// Batch connection error
			onBatchConnectionError();
		} else if (failReason == FailReason.INVALID_CODE || failReason == FailReason.MISMATCH_CONDITIONS) {
			// Batch key was not valid, or conditions not reached
			onBatchKeyError();
		} else {
			// Batch server error
			onBatchServerError();
		}
	}

	protected void restoreBatchOffers() {
		restoreBatchOffers(restoreListener);
	}

	private void restoreBatchOffers(BatchRestoreListener listener) {
		Batch.Unlock.restore(listener);
	}

	/**
	 * onUnlockFailed returns true when the caller handled the failure, which suppresses the
	 * default error hook.
	 */
	public static interface UnlockListener {
		void onUnlockSuccess(String code);
		boolean onUnlockFailed(String code, FailReason reason);
		void onRestoreNeeded(String code);
	}
	
	/**
	 * The spinner is hidden on both outcomes, but only when it was shown; listener may be null.
	 */
	public void unlockWithBatchCodeAsync(final String code, final boolean showVeryfingDialog, final UnlockListener listener) {
		if (showVeryfingDialog) {
			showDialog(BATCH_VERIFYING_UNLOCK_DIALOG_ID);
		}
		Batch.Unlock.redeemCode(code, new BatchCodeListener() {
			@Override
			public void onRedeemCodeSuccess(final String code, Offer offer) {
				Log.i("batch","onRedeemCodeSuccess");
				// Features are handled with restored=false before the listener hears of the
				// success.
				handleUnlockedFeatures(offer.getFeatures(), false);
				if (listener != null) {
					listener.onUnlockSuccess(code);
				}
				if (showVeryfingDialog) {
					hideBatchVeryfingDialog();
				}
			}
	
			@Override
			public void onRedeemCodeFailed(final String code, FailReason failReason, CodeErrorInfo codeErrorInfo) {
				boolean handled = false;
				// An already-consumed code skips onUnlockFailed: the restore runs, onRestoreNeeded
				// is called, and no error hook fires. INVALID_CODE with any other error type goes
				// to the listener and then to onBatchKeyError if the listener does not handle it.
				if (failReason == FailReason.INVALID_CODE && codeErrorInfo != null && codeErrorInfo.getType() == CodeErrorInfoType.ALREADY_CONSUMED) {
					// This code is already used, should restore
					onBatchFeatureRestoreNeeded();
					if (listener != null) {
						listener.onRestoreNeeded(code);
					}
					handled = true;
				} else if (listener != null && listener.onUnlockFailed(code, failReason)) {
					handled = true;
				}
				if (!handled) {
					handleBatchError(failReason);
				}
				if (showVeryfingDialog) {
					hideBatchVeryfingDialog();
				}
			}
		});
	}
	
	/**
	 * Builds a new dialog with its own EditText on each call; a code is redeemed only on the
	 * positive button, and cancel does nothing.
	 */
	public synchronized void showBatchUnlockDialog(final boolean showVerifyingDialog, final UnlockListener listener) {
		final EditText unlockKeyEditText = new EditText(BatchActivity.this);
		AlertDialog enterCodeDialog = new AlertDialog.Builder(BatchActivity.this).setTitle(R.string.batch_unlock_title).setMessage(R.string.batch_unlock_message).setView(unlockKeyEditText).setPositiveButton(
				R.string.batch_unlock_unlock_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						String code = unlockKeyEditText.getText().toString();
						unlockWithBatchCodeAsync(code != null ? code : "", showVerifyingDialog, listener);
					}

				}).setNegativeButton(R.string.batch_unlock_cancel_button, null).create();
		enterCodeDialog.show();
	}
	
	/**
	 * dismissDialog throws when no dialog was shown for this id; any throwable is swallowed, so
	 * both redemption callbacks can call this safely after showing.
	 */
	private void hideBatchVeryfingDialog() {
		try {
			dismissDialog(BATCH_VERIFYING_UNLOCK_DIALOG_ID); 
		} catch(Throwable t) {}
	}
}

/*
 * Queues a user's image for upload after a chain of prompts. startUpload gets an account name,
 * either the stored one or one picked through the activity. uploadWithAccount shows a category
 * picker when categories exist, and checkTerms shows the terms dialog until they have been
 * accepted once. doUpload then records a PendingUpload, keyed by a hash of the URI, and asks the
 * activity to sync. The chosen category travels between these steps in a shared field, and each
 * cancel path reports onResult(true).
 */
package com.mobile.bizo.tattoolibrary.social;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.memePhoto.R;
import com.mobile.bizo.tattoolibrary.ContentCounter;
import com.mobile.bizo.tattoolibrary.MainActivity;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;

import java.util.List;

public final class SocialUploader {
	protected MainActivity activity;
	protected AlertDialog termsDialog;
	/**
	 * Set by the category picker and read when checkTerms calls doUpload; it is never reset, so
	 * when no categories load it keeps its previous value (0 on first use).
	 */
	protected int selectedCategory;
	private AlertDialog categoryDialog;
	/**
	 * Set once by destroy; startUpload checks it first because getService would fail on the
	 * cleared activity.
	 */
	private boolean destroyed;

	public SocialUploader(MainActivity activity) {
		this.activity = activity;
	}

	/*
	 * callback might get called in case of some failure
	 */
	public final void startUpload(final Uri uri, final boolean isPhoto, final UploadCallback callback) {
		if (destroyed) {
			throw new RuntimeException("This uploader is destroyed, create a new one");
		}
		
		// Any failure reading the stored author leaves null, which sends the user to the account
		// picker.
		String accountName = null;
		try {
			accountName = getService().getLocalAuthor();
		} catch (Throwable e) {
		}

		if (accountName != null) {
			uploadWithAccount(uri, isPhoto, accountName, callback);
		} else {
			activity.requestAccountPicker(new MainActivity.AccountCallback() {
				@Override
				public void onAccountSelected(String accountName) {
					try {
						// A failure to store the picked account is ignored, and the upload still
						// goes ahead with that name.
						getService().setLocalAuthor(accountName);
					} catch (Throwable e) {
					}
					uploadWithAccount(uri, isPhoto, accountName, callback);
				}

				@Override
				public void onAccountUnavailable() {
					if (callback != null) {
						// Having no account is reported the same way as a user cancel.
						callback.onResult(true);
					}
				}
			});
		}
	}

	/*
	 * Call destroy when cleaning up (eg in onDestroy)
	 * Do not call anything else after destroy.
	 */
	public final void destroy() {
		destroyed = true;
		activity = null;
		// The dialogs stay null until first shown, so these catches absorb that case as well as
		// dismissing a dialog already closed.
		try {
			categoryDialog.dismiss();
		} catch (Throwable e) {
		}
		try {
			termsDialog.dismiss();
		} catch (Throwable e) {
		}
	}
	
	protected final void uploadWithAccount(final Uri uri, final boolean isPhoto, final String accountName, final UploadCallback callback) {
		List<UsersContentCategory> categories;
		// load categories
		try {
			// A failed load is treated like an empty list, so the upload skips the picker rather
			// than aborting.
			categories = getService().getCategories();
		} catch (Throwable e) {
			categories = null;
			Log.e("TattooResultPhoto", "Getting categories has failed", e);
		}

		// if categories are empty then just check for terms
		if (categories == null || categories.isEmpty()) {
			checkTerms(uri, isPhoto, accountName, callback);
			return;
		}

		// if there are categories then show picker
		String[] items = new String[categories.size()];
		for (int i = 0; i < categories.size(); i++) {
			items[i] = categories.get(i).getName();
		}

		// The first item is preselected, so its id is what OK passes on without a tap.
		selectedCategory = categories.get(0).getId();

		final List<UsersContentCategory> categoryList = categories;
		categoryDialog = new AlertDialog.Builder(activity).setTitle(R.string.users_content_select_category_title)
				.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						// which is an index into items, which was built in the same order as
						// categoryList.
						selectedCategory = categoryList.get(which).getId();
					}
				}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int id) {
						checkTerms(uri, isPhoto, accountName, callback);
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int id) {
						if (callback != null) {
							callback.onResult(true);
						}
					}
				}).show();
	}

	protected final void checkTerms(final Uri uri, final boolean isPhoto, final String accountName, final UploadCallback callback) {
		// if terms dialog already showed, proceed with upload
		if (ContentCounter.isUsersContentTermsDialogShowed(activity)) {
			doUpload(uri, isPhoto, accountName, selectedCategory, callback);
			return;
		}
		
		// otherwise show terms
		termsDialog = new AlertDialog.Builder(activity).setTitle(R.string.users_content_terms_title)
				.setMessage(R.string.users_content_terms_message)
				.setPositiveButton(R.string.users_content_terms_proceed, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ContentCounter.setUsersContentTermsDialogShowed(activity, true);
						doUpload(uri, isPhoto, accountName, selectedCategory, callback);
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (callback != null) {
							callback.onResult(true);
						}
					}
				}).create();

		// The message view is looked up on show because the dialog builds its views only then;
		// this makes links in the terms text clickable.
		termsDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public final void onShow(DialogInterface dialog) {
				((TextView) termsDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
			}
		});
		
		termsDialog.show();
	}

	protected final void doUpload(Uri uri, boolean isPhoto, String accountName, int category, UploadCallback callback) {
		try {
			String fileKey = calculateFileKey(uri);
			// When the same file is already queued for this account, no duplicate is added, but
			// sync and onSuccess still run.
			if (!getService().hasUpload(fileKey, accountName)) {
				PendingUpload pendingUpload = new PendingUpload(accountName, fileKey, category, uri.toString(), isPhoto);
				getService().addUpload(pendingUpload);
			}
			
			activity.syncUsersContent();

			if (callback != null) {
				callback.onSuccess();
			}

		} catch (Throwable e) {
			Log.e("TattooResultPhoto", "upload has failed", e);
			if (callback != null) {
				callback.onResult(false);
			}
		}
	}

	protected final PhotoDatabaseHelper getService() {
		// Dereferences activity, so every database call fails once destroy has cleared it.
		return ((TattooLibraryApp) activity.getApplication()).getUsersContentDb();
	}

	public static String calculateFileKey(Uri uri) {
		// Appends the last path segment to the SHA-256 of the whole path, so a path "/x/y.jpg"
		// gives the hash of "/x/y.jpg" followed by "y.jpg".
		return HashHelper.calculateSHA256(uri.getPath()) + uri.getLastPathSegment();
	}

	public static interface UploadCallback {
		void onSuccess();

		/*
		 * onResult(true) - the user cancelled (no account, category or terms accepted)
		 * onResult(false) - the upload has failed
		 */
		void onResult(boolean success);
	}
}

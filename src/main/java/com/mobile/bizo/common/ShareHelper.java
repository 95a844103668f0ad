/*
 * Builds ACTION_SEND intents that share a PNG image URI, with optional subject and text, each
 * pinned to one app package, and reports which of them the device can handle. Every per-target
 * getter delegates to getShareIntent, which fills the extras and pins the package. It falls back
 * to an alternative package name when the first is not installed, and returns null when no
 * activity resolves. getShareOptions runs five getters in a fixed order and keeps only the
 * non-null intents, pairing each with a drawable resource id. The class holds no state.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.mobile.bizo.memePhoto.R;

import java.util.ArrayList;
import java.util.List;

public class ShareHelper {
	public static final String PACKAGE_FACEBOOK_APP = "com.facebook.katana";
	public static final String PACKAGE_GOOGLE_PLUS_APP = "com.google.android.apps.plus";
	public static final String PACKAGE_MAIL_APP = "com.android.mail";
	public static final String PACKAGE_MMS_APP = "com.android.mms";
	public static final String PACKAGE_GOOGLE_TALK_APP = "com.google.android.talk";
	public static final String PACKAGE_GOOGLE_GMAIL_APP = "com.google.android.gm";
	public static final String PACKAGE_BLUETOOTH_APP = "com.android.bluetooth";
	public static final String PACKAGE_INSTAGRAM_APP = "com.instagram.android";

	public static final String MIME_IMAGE_TYPE = "image/png";

	private ShareHelper() {
	}

	/**
	 * Returns false for a null intent, so callers can pass in the possibly-null result of the
	 * getters below.
	 */
	public static boolean canResolveActivity(Context context, Intent intent) {
		return intent != null && intent.resolveActivity(context.getPackageManager()) != null;
	}

	/**
	 * Returns null when no installed activity accepts the intent after the package is pinned;
	 * callers read null as "target unavailable".
	 */
	private static Intent getShareIntent(Context context, Uri uri, boolean subjectEmpty, String optionalSubject, String optionalText, String packageName,
			String packageAltName) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType(MIME_IMAGE_TYPE);
		// The flag only adds an empty EXTRA_EMAIL string; the subject is set separately below.
		if (subjectEmpty) {
			shareIntent.putExtra(Intent.EXTRA_EMAIL, "");
		}
		if (optionalSubject != null) {
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, optionalSubject);
		}
		// A missing text becomes an empty string, so EXTRA_TEXT is always present.
		shareIntent.putExtra(Intent.EXTRA_TEXT, optionalText != null ? optionalText : "");
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

		// getPackageInfo throws NameNotFoundException when packageName is not installed, so the
		// catch pins packageAltName instead; for email, a device without the first package gets an
		// intent aimed at PACKAGE_MAIL_APP.
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			shareIntent.setPackage(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			shareIntent.setPackage(packageAltName);
		}

		// Resolution runs after setPackage, so it checks only the pinned package; an installed app
		// with no image/png ACTION_SEND activity also yields null.
		if (!canResolveActivity(context, shareIntent)) {
			shareIntent = null;
		}
		return shareIntent;
	}

	public static Intent getShareToBluetooth(Context context, Uri uri, String optionalText) {
		return getShareIntent(context, uri, false, null, optionalText, PACKAGE_BLUETOOTH_APP, "");
	}

	public static Intent getShareToEmail(Context context, Uri uri, String optionalSubject, String optionalText) {
		return getShareIntent(context, uri, true, optionalSubject, optionalText, PACKAGE_GOOGLE_GMAIL_APP, PACKAGE_MAIL_APP);
	}

	public static Intent getShareToFacebook(Context context, Uri uri, String optionalSubject, String optionalText) {
		return getShareIntent(context, uri, false, optionalSubject, optionalText, PACKAGE_FACEBOOK_APP, "");
	}

	public static Intent getShareToGooglePlus(Context context, Uri uri, String optionalText) {
		return getShareIntent(context, uri, true, null, optionalText, PACKAGE_GOOGLE_PLUS_APP, "");
	}

	public static Intent getShareToInstagram(Context context, Uri uri, String optionalSubject, String optionalText) {
		return getShareIntent(context, uri, true, optionalSubject, optionalText, PACKAGE_INSTAGRAM_APP, "");
	}

	public static Intent getShareToMMS(Context context, Uri uri, String optionalText) {
		return getShareIntent(context, uri, true, null, optionalText, PACKAGE_MMS_APP, PACKAGE_GOOGLE_TALK_APP);
	}

	public static class ShareOption {
		public final Intent intent;
		public final int resIconId;

		public ShareOption(Intent intent, int resIconId) {
			this.intent = intent;
			this.resIconId = resIconId;
		}
	}

	/**
	 * List order follows the calls below; unavailable targets are skipped, so the list may be
	 * empty but is never null.
	 */
	public static List<ShareOption> getShareOptions(Context context, Uri contentUri, String optionalSubject, String optionalText) {
		List<ShareOption> shareOptions = new ArrayList<ShareOption>();

		addShareToListIfAvailable(shareOptions, getShareToInstagram(context, contentUri, optionalSubject, optionalText), R.drawable.share_instagram_selector);
		addShareToListIfAvailable(shareOptions, getShareToFacebook(context, contentUri, optionalSubject, optionalText), R.drawable.share_fb_selector);
		addShareToListIfAvailable(shareOptions, getShareToGooglePlus(context, contentUri, optionalText), R.drawable.share_gplus_selector);
		addShareToListIfAvailable(shareOptions, getShareToEmail(context, contentUri, optionalSubject, optionalText), R.drawable.share_email_selector);
		addShareToListIfAvailable(shareOptions, getShareToMMS(context, contentUri, optionalText), R.drawable.share_mms_selector);

		return shareOptions;
	}

	/**
	 * The returned flag is ignored by getShareOptions.
	 */
	private static boolean addShareToListIfAvailable(List<ShareOption> shareOptions, Intent shareToIntent, int resIconId) {
		boolean added = false;
		if (shareToIntent != null) {
			shareOptions.add(new ShareOption(shareToIntent, resIconId));
			added = true;
		}
		return added;
	}

	/**
	 * Unlike getShareOptions, this returns an option even when getShareIntent gives null, so
	 * callers must check its intent.
	 */
	public static ShareOption getOtherShareOption(Context context, Uri contentUri, String optionalSubject, String optionalText) {
		return new ShareOption(getShareIntent(context, contentUri, true, optionalSubject, optionalText, null, null), R.drawable.share_other_selector);
	}
}

/*
 * Static helpers over the default SharedPreferences and the app's files directory. Class
 * initialization creates the shared thumbnail cache and hands it to ThumbnailLoader, so this
 * happens the first time any member of Consts is used. Preference writes use commit, which writes
 * synchronously before returning.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * Shared constants and small state: the pro-version flag, the camera timestamp, file locations and
 * the thumbnail cache.
 */
public final class Consts {
	private static final String CAMERA_TIMESTAMP_KEY = "cameraTimestamp";

	/**
	 * Thumbnail cache shared by all pictures, a quarter of the heap at most 16 MB.
	 */
	public static final BitmapLruCache bitmapCache = new BitmapLruCache(
			(int) Math.min(16 * 1024 * 1024, Runtime.getRuntime().maxMemory() / 4));

	static {
		ThumbnailLoader.setCache(bitmapCache);
	}

	private Consts() {
	}

	private static SharedPreferences getPrefs(Context context) {
		// The application context gives the same preferences file whichever context the caller
		// passes.
		return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}

	/**
	 * True once the full version has been bought or unlocked (BaseActivity.onSuccessfulPurchase).
	 */
	public static boolean isProVersion(Context context) {
		// The flag is stored under the full-version id and reads as false until setProVersion
		// writes it.
		return getPrefs(context).getBoolean(TattooLibraryApp.getFullVersionKey(), false);
	}

	static void setProVersion(Context context, boolean pro) {
		getPrefs(context).edit().putBoolean(TattooLibraryApp.getFullVersionKey(), pro).commit();
	}

	public static long getLastModified(File file) {
		// File.lastModified gives 0 for a missing file.
		return file.lastModified();
	}

	/**
	 * Remembers when the camera was started, so that an older photo can be told apart.
	 */
	public static void createCameraTimestamp(Context context) {
		getPrefs(context).edit().putLong(CAMERA_TIMESTAMP_KEY, System.currentTimeMillis()).commit();
	}

	public static long getCameraTimestamp(Context context) {
		// Gives 0 when createCameraTimestamp has never run.
		return getPrefs(context).getLong(CAMERA_TIMESTAMP_KEY, 0);
	}

	/**
	 * File the loaded photo is copied to, so that it can be reloaded after the source goes away.
	 */
	public static File getPhotoCopyFile(Context context) {
		return new File(context.getFilesDir(), "photoCopy.jpg");
	}

	public static String getStoreUrl(Context context) {
		// Built from the running package name, so each app built on this library gets its own
		// store page.
		return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
	}

	public static File getExtraTattoosDir(Context context) {
		File dir = new File(context.getFilesDir(), "extraTattoos");
		// Creates the folder on first use; when it already exists, mkdirs does nothing.
		dir.mkdirs();
		return dir;
	}
}

/*
 * Gets a photo into the app by three routes: counting the activities that answer an image pick
 * intent, logging a refused read, and copying an HTTP response body into a local file. download
 * first works out the destination, then opens an HttpURLConnection with 15 s connect and read
 * timeouts. It copies the body in 8 KB blocks and checks an optional ReadyState between blocks, so
 * another thread can cancel it. The finally block closes whichever streams were opened and
 * disconnects.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Photo source helpers: how many apps can pick an image, and downloading an http(s) photo into a
 * file.
 */
public final class DownloadHelper {
	private static final String TAG = "DownloadHelper";

	private DownloadHelper() {
	}

	/**
	 * Number of apps that answer ACTION_PICK for images.
	 */
	public static int countPickApps(Context context) {
		Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		pick.setType("image/*");
		// The result is the number of matching activities, so it is 0 when no installed app
		// handles the intent.
		return context.getPackageManager().queryIntentActivities(pick, 0).size();
	}

	/**
	 * Called when the app may not read a photo that another app handed it.
	 */
	public static void onOpenDenied(Context context) {
		Log.e(TAG, "No permission to read the photo in " + context.getPackageName());
	}

	/**
	 * Downloads url into target; a directory target gets the file name from the url. Polls
	 * stop.isReady() between blocks and stops with an InterruptedIOException once it is true.
	 */
	public static File download(Uri url, File target, ReadyState stop) throws IOException {
		File file = target;
		// For a directory target, the last URL path segment becomes the file name, e.g.
		// .../img/cat.jpg saved into dir gives dir/cat.jpg. A URL with no path segment gets
		// photo_<millis>.jpg instead.
		if (target.isDirectory()) {
			String name = url.getLastPathSegment();
			if (name == null || name.length() == 0) {
				name = "photo_" + System.currentTimeMillis() + ".jpg";
			}
			file = new File(target, name);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		InputStream in = null;
		OutputStream out = null;
		try {
			// Any status other than 200, e.g. 404, throws before the output file is created.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
			}
			in = connection.getInputStream();
			// An existing file with the same name is overwritten.
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				// The check runs after each read, so one block may be read and not written. The
				// stream is closed and nulled first so the finally block does not close it again,
				// and then the partial file is deleted.
				if (stop != null && stop.isReady()) {
					out.close();
					out = null;
					file.delete();
					throw new InterruptedIOException("Download cancelled");
				}
				out.write(buffer, 0, read);
			}
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
			connection.disconnect();
		}
		// This differs from target when target was a directory.
		return file;
	}
}

/*
 * Resolves a Uri to a file-system path: file addresses give their path directly, and content
 * addresses are looked up in the media store's data column.
 */
package com.mobile.bizo.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class FileHelper {

	/**
	 * The file path behind a file:// or content:// address, or null when it has none.
	 */
	public static String getPathFromUri(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			Cursor cursor = null;
			try {
				// Only the data column is requested; a provider without it yields index -1 and the
				// method returns null.
				cursor = context.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
					if (index >= 0) {
						return cursor.getString(index);
					}
				}
			} catch (Exception e) {
				// Any failure of the query is logged and turns into null rather than propagating.
				Log.e("FileHelper", "getPathFromUri failed for " + uri, e);
			} finally {
				// Closes the cursor on every path, including the early return inside the try.
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return null;
	}
}

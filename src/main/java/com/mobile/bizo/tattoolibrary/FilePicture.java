/*
 * A picture backed by a file on disk: both the stream and the placeholder bitmap come from that
 * file. It counts as valid only while the file reference is non-null and the file exists.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FilePicture extends AbstractPicture {
    	
    	private File file;
    	
		public FilePicture(File file, String pictureLabel, boolean clearable, int maxTextureSize, boolean canRemove, boolean mirrorable) {
			super(pictureLabel, clearable, maxTextureSize, canRemove, mirrorable);
			this.file = file;
		}


		@Override
		public InputStream openStream(Context context) {
			InputStream is = openFile(file);
			return is;
		}
		
		/**
		 * Logs the error and returns null instead of throwing when the file cannot be opened, so
		 * callers of openStream get null in that case.
		 */
		private static InputStream openFile(File f) {
			InputStream is = null;
			try {
				is = new FileInputStream(f);
			} catch (IOException e) {
				Log.e("FilePicture", "Error while opening file", e);
			}
			return is;
		}
		
		@Override
		public boolean isValid() {
			return file != null && file.exists();
		}

		@Override
		public Bitmap loadPlaceholder(Context context) {
			return loadFromFile(context, file);
		}
		
		public File getFile() {
			return file;
		}
		
	}

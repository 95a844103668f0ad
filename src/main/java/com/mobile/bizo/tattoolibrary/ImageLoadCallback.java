/*
 * Interface for receiving start, success with the loaded picture, and failure of an image load.
 */
package com.mobile.bizo.tattoolibrary;

public interface ImageLoadCallback {
	public void onImageLoaded(AbstractPicture result);

	public void onLoadFailed();

	public void onLoadStarted();
}

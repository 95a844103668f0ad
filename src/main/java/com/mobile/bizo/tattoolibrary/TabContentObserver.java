/*
 * Hears that a config entry has finished downloading and posts a refresh of its cell to the grid's
 * UI thread.
 */
package com.mobile.bizo.tattoolibrary;

final class TabContentObserver implements TattooConfigDataManager.ConfigEntryListener {
	final TattooChooserDialogFragment fragment;

	TabContentObserver(TattooChooserDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onEntryDownloaded(String tabContent) {
		fragment.tattooGrid.post(new TabRefreshRunnable(this, tabContent));
	}
}

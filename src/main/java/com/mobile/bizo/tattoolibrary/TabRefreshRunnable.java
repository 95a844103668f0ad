/*
 * Redraws the one grid cell whose picture name matches a downloaded entry, instead of refreshing
 * the whole grid.
 */
package com.mobile.bizo.tattoolibrary;

final class TabRefreshRunnable implements Runnable {
	private TabContentObserver observer;
	private String categoryKey;

	TabRefreshRunnable(TabContentObserver observer, String categoryKey) {
		this.observer = observer;
		this.categoryKey = categoryKey;
	}

	@Override
	public void run() {
		// Skips the refresh when the adapter has been released or the grid is in the middle of
		// computing layout, because RecyclerView rejects change notifications then.
		if(observer.fragment.adapter != null && observer.fragment.tattooGrid.isComputingLayout() == false) {
			int pos = observer.fragment.adapter.positionOfTattoo(categoryKey);

			// A result of -1 means the name is unknown or hidden by the current search.
			if(pos >= 0) {
				observer.fragment.adapter.notifyItemChanged(pos);
			}
		}
	}
}

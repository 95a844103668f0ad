/*
 * A Runnable that loads one author by id for a UsersContentViewer and writes the result into the
 * viewer's author field.
 */
package com.mobile.bizo.tattoolibrary.social;

import com.mobile.bizo.common.Log;

/**
 * Fetches the author on the viewer's executor thread and stores it in viewer.author.
 */
final class ViewerAuthorLoader implements Runnable {
	private UsersContentViewer viewer;
	private String authorId;
	
	ViewerAuthorLoader(final UsersContentViewer viewer, final String authorId) {
		this.viewer = viewer;
		this.authorId = authorId;
	}
	@Override
	public void run() {
		try {
			viewer.author = UsersContentDownloadingService.fetchAuthor(viewer.getApp(), authorId);
		}
		catch (final Exception e) {
			// On failure, viewer.author keeps its earlier value, and the finally block still runs
			// after this return.
			Log.e(UsersContentViewer.LOG_TAG, "getAuthor failed", e);
			return;
		}
		finally {
			// Runs in every case, including a failed fetch. It hides the spinner, and it binds the
			// author only if the author matches the current photo.
			viewer.showAuthorLoading(false);
		}
	}
}

/*
 * Click handler for the options popup's delete entry: opens the viewer's delete dialog, then
 * closes the popup.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.view.View;

final class DeleteOptionListener implements View.OnClickListener {
	private UsersContentViewer viewer;
	
	DeleteOptionListener(final UsersContentViewer viewer) {
		this.viewer = viewer;
	}
	
	@Override
	public void onClick(View v) {
		viewer.showDeleteDialog();
		viewer.optionsPopup.dismiss();
	}
}

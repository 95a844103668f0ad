/*
 * Click handler set on the options popup's root view, so tapping anywhere outside an option entry
 * simply closes the popup.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.view.View;

final class DismissPopupListener implements View.OnClickListener {
	private UsersContentViewer viewer;
	
	DismissPopupListener(final UsersContentViewer viewer) {
		this.viewer = viewer;
	}
	
	@Override
	public void onClick(View v) {
		viewer.optionsPopup.dismiss();
	}
}

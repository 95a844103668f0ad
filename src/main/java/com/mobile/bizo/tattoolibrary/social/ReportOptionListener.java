/*
 * Click handler for the options popup's report entry: shows the viewer's report dialog, then
 * closes the popup.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.view.View;

final class ReportOptionListener implements View.OnClickListener {
	private UsersContentViewer viewer;
	
	ReportOptionListener(final UsersContentViewer viewer) {
		this.viewer = viewer;
	}
	
	@Override
	public void onClick(View v) {
		viewer.showReportDialog();
		viewer.optionsPopup.dismiss();
	}
}

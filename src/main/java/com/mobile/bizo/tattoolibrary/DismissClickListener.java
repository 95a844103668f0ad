/*
 * Click handler that closes the dialog given at construction, whichever view it is attached to.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Dialog;
import android.view.View;

final class DismissClickListener implements View.OnClickListener {
	private Dialog dialog;

	DismissClickListener(Dialog d) {
		dialog = d;
	}

	@Override
	public void onClick(View v) {
		this.dialog.dismiss();
	}
}

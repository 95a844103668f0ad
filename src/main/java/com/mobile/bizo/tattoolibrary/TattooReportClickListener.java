/*
 * Handles the report button on a grid cell. A picture already marked as reported gets a short
 * toast. Otherwise a report dialog opens, and it is kept in the fragment's static field so
 * onDestroyView can dismiss it.
 */
package com.mobile.bizo.tattoolibrary;

import android.view.View;
import android.widget.Toast;

import com.mobile.bizo.memePhoto.R;
import com.mobile.bizo.tattoolibrary.social.UsersContentPhoto;
import com.mobile.bizo.tattoolibrary.social.UsersContentViewer;

final class TattooReportClickListener implements View.OnClickListener {
	final TattooChooserDialogFragment.TattooGridAdapter adapter;
	final AbstractPicture picture;

	TattooReportClickListener(TattooChooserDialogFragment.TattooGridAdapter tattooGridAdapter, AbstractPicture tattoo) {
		this.adapter = tattooGridAdapter;
		this.picture = tattoo;
	}

	@Override
	public void onClick(View view) {
		// releaseImages sets activity to null, so clicks after teardown are ignored.
		if(adapter.activity != null) {
			if(ContentCounter.isTattooReported(adapter.activity, picture.getName())) {
				Toast.makeText(adapter.activity, R.string.tattoo_already_reported, Toast.LENGTH_SHORT).show();
			}
			else {
				TattooChooserDialogFragment.dialog = UsersContentViewer.createReportDialog(adapter.activity, new UsersContentViewer.ReportCallback() {
					@Override
					public void onReportSelected(UsersContentPhoto.ReportIssue issue) {
						TattooLibraryApp app = (TattooLibraryApp)adapter.activity.getApplication();

						if(app.hasAnalyticsTrackingId()) {
							MainActivity.sendAnalyticsEvent(adapter.activity, "TattooReport", picture.getName(), issue.toString(), 1L);
						}

						// The picture is marked only after an issue is chosen, so a later tap
						// shows the toast instead of opening the dialog again.
						ContentCounter.setTattooReported(adapter.activity, picture.getName(), true);
					}
				});
			}
		}
	}
}

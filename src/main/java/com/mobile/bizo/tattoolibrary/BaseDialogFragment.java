/*
 * Gives dialog fragments shortcuts to the host's application object and pro-version status, and an
 * empty session hook for subclasses to override.
 */
package com.mobile.bizo.tattoolibrary;

import android.support.v4.app.DialogFragment;

public class BaseDialogFragment extends DialogFragment {
	protected final TattooLibraryApp getTattooApp() {
		return (TattooLibraryApp) getActivity().getApplication();
	}
	
	protected final boolean isPremiumUser() {
		return Consts.isProVersion(((MainActivity) getActivity()).getApplicationContext());
	}

	public void onStateChanged(boolean sessionOpened, boolean sessionClosed) {
	}
}

/*
 * Re-filters the chooser grid as the search text changes, passing the whole current text to the
 * adapter's filter on each change. The before and after callbacks do nothing.
 */
package com.mobile.bizo.tattoolibrary;

import android.text.Editable;
import android.text.TextWatcher;

final class SearchTextWatcher implements TextWatcher {
	private TattooChooserDialogFragment fragment;

	SearchTextWatcher(TattooChooserDialogFragment tattooChooserDialogFragment) {
		this.fragment = tattooChooserDialogFragment;
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int before, int count) {
		// An empty field shows every item again, because filter treats empty and null alike.
		fragment.adapter.filter(text.toString());
	}

	@Override
	public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
	@Override
	public void afterTextChanged(Editable text) {}
}

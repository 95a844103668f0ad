/*
 * Spinner that reports every setSelection call to its listener, including reselecting the item
 * already selected, which the base Spinner does not announce as a change.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

public class SameItemSelectedSpinner extends Spinner {
	private AdapterView.OnItemSelectedListener listener;

	public SameItemSelectedSpinner(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public SameItemSelectedSpinner(Context context) {
		super(context);
	}

	@Override
	public void setSelection(int position) {
		super.setSelection(position);

		if (position == getSelectedItemPosition() && listener != null) {
			listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
		}
	}

	@Override
	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
		// The listener is kept here and not passed to super, so the base Spinner never calls it;
		// it fires only from setSelection above.
		this.listener = listener;
	}

}

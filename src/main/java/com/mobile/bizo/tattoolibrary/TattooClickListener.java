/*
 * Forwards a tap on a grid cell to the adapter's tattoo listener, together with the category the
 * picture belongs to. Nothing happens when no listener is set.
 */
package com.mobile.bizo.tattoolibrary;

import android.view.View;

final class TattooClickListener implements View.OnClickListener {
	private TattooChooserDialogFragment.TattooGridAdapter adapter;
	private AbstractPicture picture;

	TattooClickListener(TattooChooserDialogFragment.TattooGridAdapter tattooGridAdapter, AbstractPicture tattoo) {
		this.adapter = tattooGridAdapter;
		this.picture = tattoo;
	}

	@Override
	public void onClick(View view) {
		if(adapter.tattooListener != null) {
			adapter.tattooListener.onTattooClicked(picture, adapter.tattooCategories.get(picture));
		}
	}
}

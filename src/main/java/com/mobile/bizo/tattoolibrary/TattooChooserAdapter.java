/*
 * An ArrayAdapter that puts each ChooserItem's icon and label into a chooser_item row.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile.bizo.memePhoto.R;

import java.util.List;

/**
 * Rows of icon and label for the list of apps a tattoo photo can come from.
 */
public class TattooChooserAdapter extends ArrayAdapter<ChooserItem> {

	public TattooChooserAdapter(Context context, List<ChooserItem> items) {
		super(context, R.layout.chooser_item, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is rebound as it is. A new row is inflated without attaching it to the
		// parent, because the list adds it itself.
		View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.chooser_item, parent, false);
		ChooserItem item = getItem(position);
		((ImageView) view.findViewById(R.id.chooserItem_icon)).setImageDrawable(item.getIcon());
		((TextView) view.findViewById(R.id.chooserItem_label)).setText(item.getLabel());
		return view;
	}
}

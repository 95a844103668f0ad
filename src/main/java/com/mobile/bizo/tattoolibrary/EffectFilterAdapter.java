/*
 * Shows each effect filter as a row whose height is half the parent's width, with the filter's
 * name in a text view that a shared helper fits to the space. Row views are recycled: a holder
 * stored in each view's tag keeps the name view, so rebinding a row skips the lookup.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.mobile.bizo.memePhoto.R;
import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;

public final class EffectFilterAdapter extends ArrayAdapter<EffectFilter> {
	
	static final class FilterViewHolder {
		public final TextFitTextView nameView;
		
		public FilterViewHolder(TextFitTextView nameView) {
			this.nameView = nameView;
		}
	}
	
	private int layoutResId;
	private LayoutInflater inflater;
	private TextFitHelper textFitter;
	
	public EffectFilterAdapter(Context context, TextFitHelper textFitter, EffectFilter[] filters) {
		// Uses the default filters row layout, which must contain a TextFitTextView with id
		// filter_name.
		this(context, R.layout.filters_row, textFitter, filters);
	}
	
	private EffectFilterAdapter(Context context, int layoutResId, TextFitHelper textFitter, EffectFilter[] filters) {
		super(context, layoutResId, filters);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.layoutResId = layoutResId;
		this.textFitter = textFitter;
	}
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		TextFitTextView nameView;
		if(convertView == null) {
			convertView = inflater.inflate(layoutResId, parent, false);
			nameView = (TextFitTextView) convertView.findViewById(R.id.filter_name);
			convertView.setTag(new FilterViewHolder(nameView));
		} else {
			nameView = ((FilterViewHolder) convertView.getTag()).nameView;
		}
		
		EffectFilter filter = getItem(position);
		
		// For example, a parent 400 px wide gives rows 200 px tall, while a parent not yet
		// measured reports a width of 0.
		int width = parent.getWidth();
		
		ViewGroup.LayoutParams params = convertView.getLayoutParams();
		params.height = (int) (width * 0.5f);
		convertView.setLayoutParams(params);
		
		nameView.setMaxLines(2);
		
		nameView.setText(filter.nameResId);
		// Runs on every bind, including recycled rows, after the text and the two-line limit are
		// set.
		textFitter.setupTextView(nameView);
		
		return convertView;
	}
}

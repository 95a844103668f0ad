/*
 * Supplies the rows of an options list from OptionElement items. It uses two row layouts that show
 * a name, an icon and an optional new badge, plus a separator layout. Each inflated row carries an
 * OptionViewHolder tag that records its layout type, so getView reuses a recycled row only when
 * that type matches. Row heights are set from the container width, and the new badge depends on
 * the usage count ContentCounter keeps for each option type.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.mobile.bizo.memePhoto.R;
import com.mobile.bizo.tattoolibrary.OptionElement.LayoutType;
import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.List;

public final class OptionAdapter extends ArrayAdapter<OptionElement> {
	private LayoutInflater inflater; 
	private TextFitHelper textStyler;

	public OptionAdapter(Context context, TextFitHelper textStyler, List<OptionElement> items) {
		this(context, R.layout.options_upper_row, textStyler, items);
	}

	private OptionAdapter(Context context, int resId, TextFitHelper textStyler, List<OptionElement> items) {
		super(context, resId, items);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.textStyler = textStyler;
	}

	/**
	 * Must cover every typeId that getItemViewType returns, so the list keeps a separate recycle
	 * pool for each layout.
	 */
	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).layoutType.typeId;
	}

	@Override
	public View getView(int position, View rowView, ViewGroup container) {
		OptionElement currentItem = getItem(position);
		TextFitTextView nameView;
		ImageView iconView;
		ImageView newBadge;

		if (currentItem.layoutType == LayoutType.LOWER_ROW || currentItem.layoutType == LayoutType.UPPER_ROW) {
			// A recycled row is reused only when its holder has the same layout type; otherwise a
			// fresh row is inflated and tagged.
			if (rowView != null && ((OptionViewHolder) rowView.getTag()).layoutType == currentItem.layoutType) {
				OptionViewHolder viewHolder = (OptionViewHolder) rowView.getTag();
				nameView = viewHolder.nameView;
				iconView = viewHolder.iconView;
				newBadge = viewHolder.newBadge;
			} else {
				rowView = inflater.inflate(currentItem.layoutType.layoutResId, container, false);
				nameView = (TextFitTextView) rowView.findViewById(R.id.option_name);
				iconView = (ImageView) rowView.findViewById(R.id.option_icon);
				newBadge = (ImageView) rowView.findViewById(R.id.option_new);
				rowView.setTag(new OptionViewHolder(nameView, iconView, newBadge, currentItem.layoutType));
			}

			int width = container.getWidth();
			ViewGroup.LayoutParams params = rowView.getLayoutParams();
			// Sets the height to 40% of the container width, e.g. 500 px wide gives 200 px; a
			// container not yet laid out reports width 0 and gives height 0.
			params.height = (int) (width * 0.40f);
			rowView.setLayoutParams(params);

			nameView.setText(currentItem.position);
			nameView.setMaxLines(2);
			textStyler.applyStyle(nameView);
			
			// Shows the badge only for enabled options whose recorded usage count is 0.
			boolean showNewBadge = currentItem.enabled && ContentCounter.getLeftDrawerOptionUsageCount(getContext(), currentItem.optionType) == 0;
			
			// The inflated layout may have no badge view, so the badge is changed only when one
			// was found.
			if(newBadge != null)
				newBadge.setVisibility(showNewBadge ? View.VISIBLE : View.GONE);
			
			iconView.setImageResource(currentItem.span);
		} else if (currentItem.layoutType == LayoutType.SEPARATOR) {
			// A separator row is rebuilt when there is no recycled row or the recycled row's tag
			// has another type.
			if (rowView == null || ((OptionViewHolder) rowView.getTag()).layoutType != currentItem.layoutType) {
				rowView = inflater.inflate(currentItem.layoutType.layoutResId, container, false);
				View separatorView = rowView.findViewById(R.id.option_separator);
				rowView.setTag(new OptionViewHolder(separatorView));
			} else {
				OptionViewHolder viewHolder = (OptionViewHolder) rowView.getTag();
			}

			int width = container.getWidth();
			ViewGroup.LayoutParams params = rowView.getLayoutParams();
			// Sets the height to 10% of the width, e.g. 500 px gives 50 px.
			params.height = (int) (width * 0.10f);
			rowView.setLayoutParams(params);
		} else {
			// Any other layout type throws rather than returning a row.
			throw new IllegalArgumentException("LayoutType " + currentItem.layoutType + " is unsupported");
		}

		return rowView;
	}

	/**
	 * Caches a row's views together with its layout type; separator rows fill only separatorView,
	 * and text rows only the name, icon and badge views.
	 */
	static final class OptionViewHolder {
		public final TextFitTextView nameView;
		public final ImageView iconView;
		public final ImageView newBadge;
		public final OptionElement.LayoutType layoutType;
		public final View separatorView;

		public OptionViewHolder(TextFitTextView nameView, ImageView iconView, ImageView newBadge, LayoutType layoutType) {
			this(nameView, iconView, newBadge, null, layoutType);
		}

		/**
		 * Fixes the type to SEPARATOR so that getView's type check matches separator rows.
		 */
		public OptionViewHolder(View separatorView) {
			this(null, null, null, separatorView, LayoutType.SEPARATOR);
		}

		private OptionViewHolder(TextFitTextView nameView, ImageView iconView, ImageView newBadge, View separatorView, LayoutType layoutType) {
			this.nameView = nameView;
			this.iconView = iconView;
			this.separatorView = separatorView;
			this.newBadge = newBadge;
			this.layoutType = layoutType;
		}
	}
}

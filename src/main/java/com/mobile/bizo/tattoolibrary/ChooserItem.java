/*
 * Immutable holder; toString returns the label, so adapters that display toString show it.
 */
package com.mobile.bizo.tattoolibrary;

import android.graphics.drawable.Drawable;

/**
 * One row of a chooser list: an icon, a label and what choosing it does.
 */
public class ChooserItem {
	private final Drawable icon;
	private final String label;
	private final Runnable action;

	public ChooserItem(Drawable icon, String label, Runnable action) {
		this.icon = icon;
		this.label = label;
		this.action = action;
	}

	public Drawable getIcon() {
		return icon;
	}

	public String getLabel() {
		return label;
	}

	public Runnable getAction() {
		return action;
	}

	@Override
	public String toString() {
		return label;
	}
}

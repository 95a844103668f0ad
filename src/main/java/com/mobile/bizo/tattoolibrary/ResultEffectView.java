/*
 * An EffectView that passes each constructor straight through and overrides undo-list
 * serialization with an empty method, so calling it here stores nothing.
 */
package com.mobile.bizo.tattoolibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

public class ResultEffectView extends EffectView {

	public ResultEffectView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ResultEffectView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ResultEffectView(Context context) {
		super(context);
	}

	@Override
	@SuppressLint("NewApi")
	protected final void serializeUndoList() {
	}
}

/*
 * Undo entry recorded when a picture is added: it stores no value and is written under "add", and
 * undoing it calls finishAction on the view.
 */
package com.mobile.bizo.tattoolibrary;

import com.mobile.bizo.memePhoto.R;

public final class AddAction extends UndoAction
{
	public AddAction()
	{
	}

	public AddAction(String line)
	{
		super();
	}

	@Override
	protected final String serializeValue()
	{
		return "";
	}

	@Override
	protected final String getPropertyName()
	{
		return "add";
	}

	@Override
	public final void applyTo(EffectView effectView)
	{
		effectView.finishAction();
	}

	// this returns the title of the Undo Button
	@Override
	public final int getUndoLabelRes()
	{
		return R.string.effect_undo_add;
	}
}

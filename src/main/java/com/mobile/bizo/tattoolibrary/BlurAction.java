/*
 * Undo entry holding a blur radius: it is written as "blur" with String.valueOf, read back by the
 * String constructor, and undoing it sets that radius on the view's tattoo.
 */
package com.mobile.bizo.tattoolibrary;

import com.mobile.bizo.memePhoto.R;

public final class BlurAction extends UndoAction
{
	private float radius;

	public BlurAction(float radius)
	{
		this.radius = radius;
	}

	public BlurAction(String line)
	{
		super();
		radius = Float.parseFloat(extractValue(line));
	}

	@Override
	protected final String serializeValue()
	{
		return String.valueOf(radius);
	}

	@Override
	protected final String getPropertyName()
	{
		return "blur";
	}

	// this returns the title of the Undo Button
	@Override
	public final int getUndoLabelRes()
	{
		return R.string.effect_undo_blur;
	}

	@Override
	public final void applyTo(EffectView effectView)
	{
		effectView.setTattooBlur(radius);
	}
}

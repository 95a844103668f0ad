/*
 * Undo entry holding one float, written as "brightness" and restored through setTattooBrightness;
 * TattooPicture.pushSaturationAction creates it from its saturation field.
 */
package com.mobile.bizo.tattoolibrary;

import com.mobile.bizo.memePhoto.R;

public final class BrightnessAction extends UndoAction
{
	private float brightnessValue;

	public BrightnessAction(float brightnessValue)
	{
		this.brightnessValue = brightnessValue;
	}

	public BrightnessAction(String line)
	{
		super();
		// Float.parseFloat throws NumberFormatException when the extracted text is not a number,
		// so a malformed line fails construction.
		brightnessValue = Float.parseFloat(extractValue(line));
	}

	@Override
	protected final String serializeValue()
	{
		return String.valueOf(brightnessValue);
	}

	@Override
	protected final String getPropertyName()
	{
		return "brightness";
	}

	// this returns the title of the Undo Button
	@Override
	public final int getUndoLabelRes()
	{
		return R.string.effect_undo_brightness;
	}

	@Override
	public final void applyTo(EffectView effectView)
	{
		effectView.setTattooBrightness(brightnessValue);
	}
}

/*
 * A mutable width and height stored as floats, with value-based equality.
 */
package com.nornera.android.core.models;

/**
 * <p>A width and a height.</p>
 */
public class Size
{

	public float width;
	public float height;

	public Size()
	{
	}

	public void set(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}
		Size size = (Size) o;
		// Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
		// the bit patterns hashed below.
		return Float.compare(size.width, width) == 0 && Float.compare(size.height, height) == 0;
	}

	@Override
	public int hashCode()
	{
		return 31 * Float.floatToIntBits(width) + Float.floatToIntBits(height);
	}

}

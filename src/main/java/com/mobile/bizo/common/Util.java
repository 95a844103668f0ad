/*
 * Base-2 logarithm by change of base: log2(8) = ln 8 / ln 2 = 3.
 */
package com.mobile.bizo.common;

public class Util {

	private static final double LN_2 = Math.log(2.0);

	public static double log2(double value) {
		return Math.log(value) / LN_2;
	}
}

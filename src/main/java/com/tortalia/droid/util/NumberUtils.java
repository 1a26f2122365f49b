package com.tortalia.droid.util;

import com.tortalia.core.INumberUtils;

import java.text.DecimalFormat;
import java.util.Arrays;

/**
 * INumberUtils over java.lang.Math and java.text.DecimalFormat.
 */
public class NumberUtils implements INumberUtils {

	@Override
	public String stringifyInt(int x) {
		return String.valueOf(x);
	}

	@Override
	public String stringifyDouble(double x) {
		return String.valueOf(x);
	}

	/**
	 * The pattern is a DecimalFormat pattern in the default locale: "#.#" gives "2.5" for 2.46f.
	 */
	@Override
	public String formatFloat(float x, String pattern) {
		return new DecimalFormat(pattern).format(x);
	}

	@Override
	public int minOfInts(int x, int y) {
		return Math.min(x, y);
	}

	@Override
	public int getCeilOfFloat(float x) {
		return (int) Math.ceil(x);
	}

	/**
	 * Halves round up: 2.5 gives 3.0 and -2.5 gives -2.0.
	 */
	@Override
	public double roundOffDouble(double x) {
		return Math.round(x);
	}

	@Override
	public float roundOffFloat(float x) {
		return Math.round(x);
	}

	/**
	 * Two nulls are equal.
	 */
	@Override
	public boolean areBytesEqual(byte[] x, byte[] y) {
		return Arrays.equals(x, y);
	}
}

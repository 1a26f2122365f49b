package com.tortalia.core;

/**
 * Number helpers.
 */
public interface INumberUtils {
	String stringifyInt(int x);

	String stringifyDouble(double x);

	/**
	 * Formats x with a decimal pattern such as "#.#".
	 */
	String formatFloat(float x, String pattern);

	int minOfInts(int x, int y);

	int getCeilOfFloat(float x);

	/**
	 * Rounds to the nearest whole number.
	 */
	double roundOffDouble(double x);

	float roundOffFloat(float x);

	boolean areBytesEqual(byte[] x, byte[] y);
}

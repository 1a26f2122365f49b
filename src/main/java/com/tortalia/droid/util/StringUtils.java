/*
 * Implements the IStringUtils string operations on Android by delegating each one to String,
 * android.util.Base64, StringTokenizer or String.format. The methods hold no state and do not
 * depend on each other, apart from the two toCSVString overloads. Lists are IGenericList
 * instances, and new ones come from the platform factory. Parameter order differs between the X/Y
 * methods: some take the searched string first, others last.
 */
package com.tortalia.droid.util;

import android.util.Base64;

import com.tortalia.core.IStringUtils;
import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;

import java.util.Locale;
import java.util.StringTokenizer;

public class StringUtils implements IStringUtils{
	
	private static final long serialVersionUID = -6785203188377350655L;

	@Override
	public boolean areXAndYEqual(String x, String y) {
		// Two nulls count as equal, and a null x never equals a non-null y.
		return (x == null) ? (y == null) : x.equals(y);
	}

	@Override
	public String fromBytes(byte[] bytes) {	
		// Uses the platform default charset, the same one toBytes encodes with.
		return new String(bytes);
	}

	@Override
	public byte[] fromBase64(String base64EncodedText) {
		// Counterpart of toBase64; malformed input makes decode throw IllegalArgumentException.
		return Base64.decode(base64EncodedText, Base64.DEFAULT);
	}

	@Override
	public char getCharAt(String x, int index) {
		return x.charAt(index);
	}

	@Override
	public int indexOfYInX(String y, String x) {
		// y is searched for inside x, the last argument; the result is -1 when y is absent.
		return x.indexOf(y);
	}

	@Override
	public boolean isNullOrEmpty(String x) {
		return (x == null) || (x.length() == 0);
	}

	@Override
	public boolean isNumber(String x) {
		// Anything Double.parseDouble accepts counts, so "1e3", "NaN", "-Infinity" and text with
		// surrounding spaces all return true.
		try {
			Double.parseDouble(x);
			return true;
		} catch(NumberFormatException e) {
			return false;
		}
	}

	@Override
	public boolean isXContainsY(String x, String y) {
		boolean ret = false;
		// A null x never contains anything, so y is not examined.
		if (x == null) {
			ret = false;
		}
		else {
			ret = x.contains(y);
		}
		return ret;
	}

	@Override
	public boolean isXMatchesTheRegexPatternY(String x, String y) {
		// The whole of x must match regex y, not just part of it.
		return  x.matches(y);
	}

	@Override
	public boolean isXStartsWithY(String x, String y) {
		return x.startsWith(y);
	}

	@Override
	public boolean isXEndsWithY(String x, String y) {
		return x.endsWith(y);
	}

	@Override
	public int lastIndexOfYInX(String y, String x) {
		return x.lastIndexOf(y);
	}

	@Override
	public int lengthOf(String x) {
		return x.length();
	}

	@Override
	public double parseDouble(String x) {
		return Double.parseDouble(x);
	}

	@Override
	public float parseFloat(String x) {
		return Float.parseFloat(x);
	}

	@Override
	public int parseInt(String x) {
		return Integer.parseInt(x);
	}

	@Override
	public long parseLong(String x) {
		return Long.parseLong(x);
	}

	@Override
	public String removeLastOccurenceOfYInX(String y, String x) {
		String ret = null;
		// Removes only the final occurrence by joining the text before it and after it: x="a.b.c"
		// and y="." give index 3, which yields "a.b" + "c" = "a.bc". When y is absent, x is
		// returned unchanged.
		int indexOfY = x.lastIndexOf(y);
		if (indexOfY < 0) {
			ret = x;
		}
		else {
			String part1 = x.substring(0, indexOfY);
			String part2 = x.substring(indexOfY + y.length());
			ret = part1 + part2;
		}
		return ret;
	}

	@Override
	public String replaceAllOccuarencesOfYWithZInX(String y, String z, String x) {
		// Literal replacement of every occurrence; y is not treated as a regex, unlike in
		// replaceAllByRegexWithYInX.
		return x.replace(y, z);
	}

	@Override
	public String replaceAllByRegexWithYInX(String regex, String y, String x) {
		return x.replaceAll(regex, y);
	}

	@Override
	public IGenericList<String> splitXWithY(String x, String y) {
		IGenericList<String> word = null;
		if (x == null) {
			return null;
		}
		// y is a set of single delimiter characters, not a substring, and empty tokens are
		// dropped: x="a,,b;c" with y=",;" gives [a, b, c]. A null x returns null rather than an
		// empty list.
		StringTokenizer st = new StringTokenizer(x, y);
		word = PlatformFactoryLocator.getPlatformFactory().newList();
		while(st.hasMoreTokens()) {
			word.add(st.nextToken());
		}
		return word;
	}

	@Override
	public String subString(String x, int beginIndex, int endIndex) {
		return x.substring(beginIndex, endIndex);
	}

	@Override
	public String toBase64(byte[] bytes) {
		// Base64.DEFAULT puts line terminators into the encoded output.
		return new String(Base64.encode(bytes, Base64.DEFAULT));
	}

	@Override
	public byte[] toBytes(String x) {
		return x.getBytes();
	}

	@Override
	public String toLowerCaseOfX(String x) {
		// Depends on the device's default locale, so locale-sensitive letters can convert
		// differently on different devices.
		return x.toLowerCase(Locale.getDefault());
	}

	@Override
	public String toUpperCaseOfX(String x) {
		return x.toUpperCase(Locale.getDefault());
	}

	@Override
	public String trimString(String x) {
		return x.trim();
	}

	@Override
	public String toCSVString(IGenericList<String> list) {
		return toCSVString(list, ",");
	}

	@Override
	public String toCSVString(IGenericList<String> list, String delim) {
		String retVal = null;
		// A null or empty list returns null, not an empty string.
		if (list != null && list.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (String i : list) {
				sb.append(i).append(delim);
			}
			retVal = sb.toString();
			// Drops the delimiter appended after the last item: ["a","b"] with "," builds "a,b,"
			// of length 4 and keeps the first 3 chars, "a,b".
			retVal = retVal.substring(0, sb.length()- delim.length());
		}
		return retVal;
	}

	@Override
	public String toHexString(byte[] bytes) {		
		final StringBuilder sb = new StringBuilder(2 * bytes.length);
		byte[] hex = new byte[] { 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36,
				0x37, 0x38, 0x39, 0x61, 0x62, 0x63, 0x64, 0x65, 0x66 };
		for (int i = 0; i < bytes.length; i++) {
			// Masking turns the signed byte into 0 to 255, so neither table index can be negative;
			// byte -1 becomes v=255, which picks entries 15 and 15.
			int v = bytes[i] & 0xff;
			// High nibble first, then low nibble, so each byte adds exactly two characters, which
			// matches the builder's initial capacity.
			sb.append((char) hex[v >> 4]);
			sb.append((char) hex[v & 0x0f]);
		}
		return sb.toString();
	}

	@Override
	public String formatString(String formatString, Object... args) {
		return String.format(formatString, args);
	}

	@Override
	public String stringify() {
		return this.toString();
	}

    @Override
	public String getClassName() {
		return this.getClass().getName();
	}

	@Override
	public int compareToIgnoreCaseOfYWithX(String y, String x) {
		//You're responsible to send arguments in the right order such that X comes before Y
		return x.compareToIgnoreCase(y);
	}
}

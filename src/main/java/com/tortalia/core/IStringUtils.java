/*
 * Declares the string work that core code hands to the platform through
 * IPlatformFactory.getStringUtils. This covers comparison, search, parsing to numbers, regex
 * matching and replacement, case and trim, Base64, byte and hex conversion, splitting into an
 * IGenericList and joining a list into CSV text. It extends IVanilaObject, so implementations also
 * carry a class name and a printable form.
 */
package com.tortalia.core;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.objectflavor.IVanilaObject;

/**
 * String helpers. Where a name reads "YInX", the first argument is y and the string searched is
 * the last one.
 */
public interface IStringUtils extends IVanilaObject {
	boolean areXAndYEqual(String x, String y);
	String fromBytes(byte[] bytes);
	byte[] fromBase64(String base64EncodedText);
	char getCharAt(String x, int index);
	int indexOfYInX(String y, String x);
	boolean isNullOrEmpty(String x);
	boolean isNumber(String x);
	boolean isXContainsY(String x, String y);
	boolean isXMatchesTheRegexPatternY(String x, String y);
	boolean isXStartsWithY(String x, String y);
	boolean isXEndsWithY(String x, String y);
	int lastIndexOfYInX(String y, String x);
	int lengthOf(String x);
	double parseDouble(String x);
	float parseFloat(String x);
	int parseInt(String x);
	long parseLong(String x);
	String removeLastOccurenceOfYInX(String y, String x);
	String replaceAllOccuarencesOfYWithZInX(String y, String z, String x);
	/**
	 * regex is a pattern, not literal text; y is what replaces each match, and x is the string
	 * searched.
	 */
	String replaceAllByRegexWithYInX(String regex, String y, String x);
	IGenericList<String> splitXWithY(String x, String y);
	String subString(String x, int beginIndex, int endIndex);
	String toBase64(byte[] bytes);
	byte[] toBytes(String x);
	String toLowerCaseOfX(String x);
	String toUpperCaseOfX(String x);
	String trimString(String x);
	String toCSVString(IGenericList<String> list);
	String toCSVString(IGenericList<String> list, String delim);
	String toHexString(byte[] bytes);
	String formatString(String formatString, Object... args);
	int compareToIgnoreCaseOfYWithX(String y, String x);
}

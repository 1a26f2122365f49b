package com.tortalia.core.datatype;

import com.tortalia.core.objectflavor.IVanilaObject;

/**
 * An Interface for making up an object of type String
 
 *
 */
public interface IStringBuilder extends IVanilaObject {

	/**
	 * 
	 * @return length of the <it>String</it> header.
	 */
	public int length();
	
	/**
	 * Appends the double parameter to this string. 
	 * @param value
	 * @return Appends the string representation of the double argument to this sequence
	 */
	public IStringBuilder appendDouble(double value);
	
	/**
	 * Prepends a Char at the beginning of this char sequence.
	 * @param c
	 * @return a StringBuider with a Char appended at the beginning of this string sequence
	 */
	public IStringBuilder prependChar(char c);
	
	/**
	 * Prepends the specified long argument to this sequence.
	 * @param lng
	 * @return a StringBuider with long argument appended at the beginning of this string sequence
	 */
	public IStringBuilder prependLong(long lng); 
	
	/**
	 * Prepends the specified int argument to this sequence.
	 */
	public IStringBuilder prependInt(int value);
	
	
	/**
	 * 
	 * @param object
	 * @return a String or this class' instance except <code>e</code>.
	 */
	public IStringBuilder appendObject(Object object);

	/**
	 * Appends the parameter <code>e</code> to this instance 
	 * @param e 
	 * @return a String or this class' instance same as this one except <code>e</code>.
	 */
	public IStringBuilder appendInt(int e);

	/**
	 * 
	 * @param e
	 * @return a String or this class' instance same as this one except the parameter <code>e</code> long value.
	 */
	public IStringBuilder appendLong(long e);

	/**
	 * Append the char parameter to this string
	 * @param c
	 * @return a string same as this string except the char <code>c</code> at the end.
	 */
	public IStringBuilder appendChar(char c);

	/**
	 * Append the javaString 
	 * @param str
	 * @return a string same as this string except <code>str</code> at the end.
	 */
	public IStringBuilder appendString(String str);

	/**
	 * Prepend the javaString 
	 * @param javaString
	 * @return a string same as this string except <code>javaString</code> at the front.
	 */
	public IStringBuilder prependString(String javaString);

	/**
	 * If the String is not null then it will be set as header of this
	 * IStringBuilder instance, else null.
	 * 
	 * @param str
	 */
	public IStringBuilder setString(String str);

}

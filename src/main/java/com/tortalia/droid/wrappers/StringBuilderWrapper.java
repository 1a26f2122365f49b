/*
 * Wraps a java.lang.StringBuilder behind the IStringBuilder interface so text can be built through
 * that interface. Each append, prepend and set call changes the one public buffer and returns this
 * wrapper, so calls can be chained; stringify and toString both read the buffer back as a String.
 */
package com.tortalia.droid.wrappers;

import com.tortalia.core.datatype.IStringBuilder;

public class StringBuilderWrapper implements IStringBuilder {

	private static final long serialVersionUID = -5342906902587111796L;

	public StringBuilderWrapper() {
		super();
		// Every wrapper starts with its own empty buffer, so later calls never see a null buffer
		// unless mBuilder is reassigned from outside.
		this.mBuilder = new StringBuilder();
	}

	@Override
	public String getClassName() {
		return getClass().getName();
	}

	@Override
	public String stringify() {
		return mBuilder.toString();
	}
	
	/**
	 * Public and not final, so code outside this class can read or replace the buffer directly.
	 */
	public StringBuilder mBuilder;

	@Override
	public IStringBuilder appendChar(char charToAppend) {
		mBuilder.append(charToAppend);
		return this;
	}

	@Override
	public IStringBuilder appendInt(int intToAppend) {
		mBuilder.append(intToAppend);
		return this;
	}

	@Override
	public IStringBuilder appendDouble(double doubleToAppend) {
		mBuilder.append(doubleToAppend);
		return this;
	}

	@Override
	public IStringBuilder appendLong(long longToAppend) {
		mBuilder.append(longToAppend);
		return this;
	}

	@Override
	public IStringBuilder appendString(String stringToAppend) {
		mBuilder.append(stringToAppend);
		return this;
	}

	@Override
	public int length() {
		return this.mBuilder.length();
	}

	@Override
	public IStringBuilder prependChar(char charToPrepend) {
		// Prepends insert at index 0, so they come out in reverse call order: prependChar('b') and
		// then prependChar('a') on "c" gives "abc".
		mBuilder.insert(0, charToPrepend);
		return this;
	}

	@Override
	public IStringBuilder prependInt(int intToPrepend) {
		mBuilder.insert(0, intToPrepend);
		return this;
	}

	@Override
	public IStringBuilder prependLong(long longToPrepend) {
		mBuilder.insert(0, longToPrepend);
		return this;
	}

	@Override
	public IStringBuilder appendObject(Object objectToAppend) {
		mBuilder.append(objectToAppend);
		return this;
	}

	@Override
	public IStringBuilder prependString(String stringToPrepend) {
		mBuilder.insert(0, stringToPrepend);
		return this;
	}

	/**
	 * This replaces the existing content with the given text.
	 */
	@Override
	public IStringBuilder setString(String charSequence) {
		// Truncating to length zero before appending leaves only the new text; with a null
		// argument, StringBuilder.append writes the four characters "null".
		mBuilder.setLength(0);
		mBuilder.append(charSequence);
		return this;
	}
	
	@Override
	public String toString() {
		return mBuilder.toString();
	}
}

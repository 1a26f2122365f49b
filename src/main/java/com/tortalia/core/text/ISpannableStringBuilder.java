/*
 * Fluent builder for styled text in which every setter, append, prepend and span method returns
 * the builder, so calls chain. Each span covers charCount characters starting at location. indexOf
 * and length let a caller find those positions after appending, for example by locating a word and
 * colouring just that word.
 */
package com.tortalia.core.text;

import com.tortalia.core.objectflavor.IVanilaObject;

public interface ISpannableStringBuilder extends IVanilaObject {
	ISpannableStringBuilder setString(String text);
	ISpannableStringBuilder appendObject(Object obj);
	ISpannableStringBuilder appendString(String text);
	ISpannableStringBuilder appendChar(char ch);
	ISpannableStringBuilder appendInt(int i);
    ISpannableStringBuilder appendDouble(double d);
    ISpannableStringBuilder appendLong(long l);
    
    ISpannableStringBuilder prependString(String text);
	ISpannableStringBuilder prependChar(char ch);
    ISpannableStringBuilder prependInt(int i);
    ISpannableStringBuilder prependLong(long l);
	ISpannableStringBuilder setForegroundColorSpan(String hexFgColor, int location, int charCount);
	ISpannableStringBuilder setSizeSpan(int sp, int location, int charCount);
	ISpannableStringBuilder setStyleSpan(int style, int location, int charCount);
	int indexOf(String text);
	int length();
}

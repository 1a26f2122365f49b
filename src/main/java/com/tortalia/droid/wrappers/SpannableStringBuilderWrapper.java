/*
 * Builds styled text by wrapping Android's SpannableStringBuilder behind ISpannableStringBuilder,
 * with append and prepend methods that return this for chaining. Numbers are converted with
 * String.valueOf before insertion. Color, style and size spans apply to character ranges of the
 * current text, so that text must already be in place before a span covering it is set.
 */
package com.tortalia.droid.wrappers;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.tortalia.core.text.ISpannableStringBuilder;

public class SpannableStringBuilderWrapper implements ISpannableStringBuilder {

	private static final long serialVersionUID = 1L;
	public SpannableStringBuilder mBuilder;

	public SpannableStringBuilderWrapper(){
		mBuilder = new SpannableStringBuilder();
	}

	@Override
	public int length() {
		return mBuilder.length();
	}

	@Override
	public ISpannableStringBuilder appendChar(char value) {
		mBuilder.append(value);
		return this;
	}

	@Override
	public ISpannableStringBuilder appendInt(int value) {
		mBuilder.append(String.valueOf(value));
		return this;
	}

	@Override
	public ISpannableStringBuilder appendLong(long value) {
		mBuilder.append(String.valueOf(value));
		return this;
	}

	@Override
	public ISpannableStringBuilder appendDouble(double value) {
		mBuilder.append(String.valueOf(value));
		return this;
	}

	@Override
	public ISpannableStringBuilder appendString(String value) {
		mBuilder.append(value);
		return this;
	}
	
	@Override
	public ISpannableStringBuilder appendObject(Object value) {
		// value must be non-null, since its toString is called directly.
		mBuilder.append(value.toString());
		return this;
	}
	
	@Override
	public ISpannableStringBuilder prependChar(char value) {
		// Each prepend inserts at index 0, so prependString("a") then prependString("b") gives
		// "ba" before the existing text.
		mBuilder.insert(0, String.valueOf(value));
		return this;
	}

	@Override
	public ISpannableStringBuilder prependInt(int value) {
		mBuilder.insert(0, String.valueOf(value));
		return this;
	}

	@Override
	public ISpannableStringBuilder prependLong(long value) {
		mBuilder.insert(0, String.valueOf(value));
		return this;
	}

	@Override
	public ISpannableStringBuilder prependString(String value) {
		mBuilder.insert(0, value);
		return this;
	}

	@Override
	public ISpannableStringBuilder setString(String value) {
		// Spans are cleared before the whole text is replaced, so none from the old text carry
		// over to the new one.
		mBuilder.clearSpans();
		mBuilder.replace(0, mBuilder.length(), value);
		return this;
	}

	@Override
	public String toString() {
		return mBuilder.toString();
	}

	@Override
	public String getClassName() {
		return this.getClass().getName();
	}

	@Override
	public String stringify() {
		return this.mBuilder.toString();
	}

	@Override
	public ISpannableStringBuilder setForegroundColorSpan(
			String foregroundColor, int beginIndex, int endIndex) {

		// Color.parseColor accepts forms such as #RRGGBB and #AARRGGBB and throws
		// IllegalArgumentException otherwise; the range runs from beginIndex inclusive to endIndex
		// exclusive, and EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge unstyled.
		mBuilder.setSpan(new ForegroundColorSpan(Color.parseColor(foregroundColor) ),
				beginIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
		return this;
	}

	@Override
	public ISpannableStringBuilder setStyleSpan(int style, int beginIndex,
			int endIndex) {

		// style takes Typeface style constants such as Typeface.BOLD.
		mBuilder.setSpan(new StyleSpan(style), beginIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return this;
	}

	@Override
	public ISpannableStringBuilder setSizeSpan(int size, int beginIndex,
			int endIndex) {
		// The true flag reads size in density-independent pixels rather than raw pixels.
		mBuilder.setSpan(new AbsoluteSizeSpan(size, true), beginIndex, endIndex,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return this;
	}

	@Override
	public int indexOf(String string) {	
		// Searches the plain text and returns -1 when the string is absent, which is not a valid
		// span start.
		return mBuilder.toString().indexOf(string);
	}
}

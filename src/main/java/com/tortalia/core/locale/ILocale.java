/*
 * Comparable locale contract whose one added operation reports a label for the locale.
 */
package com.tortalia.core.locale;

import com.tortalia.core.objectflavor.IComparableObject;

public interface ILocale extends IComparableObject {
	String getLocaleLabel();
}

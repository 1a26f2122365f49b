/*
 * Styles as bit flags: BOLD_ITALIC 3 is BOLD 1 OR ITALIC 2.
 */
package com.tortalia.core.text;

public interface ITypeface {
	int NORMAL = 0;
	int BOLD = 1;
	int ITALIC = 2;
	int BOLD_ITALIC = 3;
}

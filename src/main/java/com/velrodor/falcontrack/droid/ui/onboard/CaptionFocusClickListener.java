/*
 * On a click, gives the caption field focus, leaving the emoji panel as it is.
 */
package com.velrodor.falcontrack.droid.ui.onboard;

import android.view.View;

/**
 * Caption click listener, replaced by CaptionClickListener during onCreate.
 */
final
class CaptionFocusClickListener implements View.OnClickListener {
	final ProfileActivity activity;

	CaptionFocusClickListener(ProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick( View view ) {
		// The field is read when the click happens, not when the listener is built.
		this.activity.captionEditText.requestFocus();
	}

}

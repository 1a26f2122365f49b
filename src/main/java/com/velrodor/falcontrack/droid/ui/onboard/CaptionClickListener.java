/*
 * Closes the emoji panel of the given ProfileActivity and moves focus to its caption field when
 * the caption field is clicked.
 */
package com.velrodor.falcontrack.droid.ui.onboard;

import android.view.View;

final
class CaptionClickListener implements View.OnClickListener {
	final ProfileActivity activity;

	CaptionClickListener(ProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick( View view ) {
		this.activity.emojiActions.closeEmojIcon();
		this.activity.captionEditText.requestFocus();
	}

}

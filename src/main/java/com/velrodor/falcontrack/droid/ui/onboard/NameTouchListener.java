/*
 * On every touch of the name field it closes the emoji panel, and when the finger lifts it focuses
 * the name field; returning false leaves normal touch handling intact.
 */
package com.velrodor.falcontrack.droid.ui.onboard;

import android.view.MotionEvent;
import android.view.View;

final
class NameTouchListener implements View.OnTouchListener {
	final ProfileActivity activity;

	NameTouchListener(ProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		if ( MotionEvent.ACTION_UP == event.getAction() ) {
			this.activity.nameEditText.requestFocus();
		}
		this.activity.emojiActions.closeEmojIcon();

		return false;
	}

}

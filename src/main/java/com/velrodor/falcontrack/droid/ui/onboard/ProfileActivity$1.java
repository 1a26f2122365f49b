package com.velrodor.falcontrack.droid.ui.onboard;

import android.view.View;

/**
 * Sends taps on the profile picture to the controller.
 */
final
class ProfileActivity$1 implements View.OnClickListener {
	final ProfileActivity activity;

	ProfileActivity$1(ProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		this.activity.controller.onPictureClick();
	}

}

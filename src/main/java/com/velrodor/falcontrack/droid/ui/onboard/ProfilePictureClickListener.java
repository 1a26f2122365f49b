/*
 * Forwards a click to the ProfileActivity controller's onPictureClick and does nothing else; the
 * controller decides what follows.
 */
package com.velrodor.falcontrack.droid.ui.onboard;

import android.view.View;

final
class ProfilePictureClickListener implements View.OnClickListener {
	final ProfileActivity activity;

	ProfilePictureClickListener(ProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		this.activity.controller.onPictureClick();
	}

}

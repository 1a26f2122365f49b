package com.velrodor.falcontrack.droid.ui.onboard;

import android.view.View;

/**
 * Caption click listener, replaced by ProfileActivity$5 during onCreate.
 */
final
class ProfileActivity$4 implements View.OnClickListener {
	final ProfileActivity activity;

	ProfileActivity$4(ProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick( View view ) {
		this.activity.captionEditText.requestFocus();
	}

}

package com.velrodor.falcontrack.droid.ui.onboard;

import android.view.View;

/**
 * Bottom Next button; it sends the same name and caption as the top menu Next item.
 */
final
class ProfileActivity$6 implements View.OnClickListener {
	final ProfileActivity activity;

	ProfileActivity$6(ProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		this.activity.controller.onNextButtonClick(this.activity.nameEditText.getText().toString(), this.activity.captionEditText.getText().toString());
	}

}

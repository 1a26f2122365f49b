/*
 * On click, reads the name and caption texts from ProfileActivity at that moment and passes both
 * strings to its controller's onNextButtonClick.
 */
package com.velrodor.falcontrack.droid.ui.onboard;

import android.view.View;

final
class NextButtonClickListener implements View.OnClickListener {
	final ProfileActivity activity;

	NextButtonClickListener(ProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		this.activity.controller.onNextButtonClick(this.activity.nameEditText.getText().toString(), this.activity.captionEditText.getText().toString());
	}

}

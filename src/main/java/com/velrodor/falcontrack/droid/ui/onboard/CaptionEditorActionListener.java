/*
 * Hides the soft keyboard whenever the caption field reports any editor action, and returns false
 * so the field's default handling of that action still runs.
 */
package com.velrodor.falcontrack.droid.ui.onboard;

import android.view.KeyEvent;
import android.widget.TextView;

import com.tortalia.droid.util.ViewUtils;

final
class CaptionEditorActionListener implements TextView.OnEditorActionListener {
	final ProfileActivity activity;

	CaptionEditorActionListener(ProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
		ViewUtils.hideVirtualKeyboard(this.activity);
		return false;
	}

}

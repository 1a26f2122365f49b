/*
 * Counts down 30 seconds in 1-second steps for the OTP screen, writing the remaining whole seconds
 * into the activity's please-wait text, then turns that text into a clickable resend-by-call
 * prompt.
 */
package com.velrodor.falcontrack.droid.ui.onboard;

import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;

import com.velrodor.falcontrack.droid.R;

final
class ResendCountDownTimer extends CountDownTimer {

	int secondsShown = 0;
	final OtpVerificationActivity activity;

	ResendCountDownTimer(OtpVerificationActivity activity) {
		super(30000L, 1000L);
		this.activity = activity;
	}

	@Override
	public final void onTick(final long ms) {
		float seconds = (ms / 1000f);
		// Rewrites the text only when the rounded second changes; for example, 28970 ms gives
		// 28.97, which is shown as 29.
		if (Math.round(seconds) != secondsShown) {
			secondsShown = Math.round(seconds);
			this.activity.pleaseWaitTextView.setText("Resend via call " + secondsShown + "sec left");
		}
	}

	@Override
	public final void onFinish() {
		this.activity.pleaseWaitTextView.setClickable(true);
		this.activity.pleaseWaitTextView.setText("Resend via call");
		this.activity.pleaseWaitTextView.setTextColor(ContextCompat.getColor(this.activity, R.color.amber));
	}

}

/*
 * Adds a transparent frame over the whole map view so every press and release on the map is
 * reported to a listener before the map handles the touch.
 */
package com.velrodor.falcontrack.droid.ui.geofence;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

public class AddGeoMapFragment extends SupportMapFragment {
	
	public static interface OnTouchListener {
		public void onTouch();
	}
	
	private OnTouchListener touchListener;
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// setListener must be called before the first touch, since the wrapper calls touchListener
		// without checking it.
		TouchableWrapper frameLayout = new TouchableWrapper(getActivity());
		frameLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		((ViewGroup) view).addView(frameLayout, new ViewGroup.LayoutParams(-1, -1));
		return view;
	}
	
	public void setListener(AddGeoMapFragment.OnTouchListener listener) { this.touchListener = listener; }
	
	public class TouchableWrapper extends FrameLayout {
		
		public TouchableWrapper(Context context) { super(context); }
		
		@Override public boolean dispatchTouchEvent(MotionEvent ev) {
			switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touchListener.onTouch();
					break;
				case MotionEvent.ACTION_UP:
					touchListener.onTouch();
					break;
			}
			// The event is still passed on so map gestures keep working; moves and cancels are
			// never reported.
			return super.dispatchTouchEvent(ev);
		}
	}
}

/*
 * Shows a user's tracking settings: share frequency, an end limit by time or place, trip caption,
 * follower and following groups, two auto-accept choices, a trip start/stop toggle with a pulse
 * animation, and a static map preview. It is the IUserTrackSettingsView for a
 * UserTrackSettingsController whose class name is put in the arguments. Clicks go to that
 * controller, which calls back the set, show and hide methods to update the widgets. The end-limit
 * row opens a ReminderDialog owned by this fragment, and activity results are forwarded to it.
 * onDestroyView closes that dialog and unbinds the views it holds.
 */
package com.velrodor.falcontrack.droid.ui.track;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tortalia.droid.core.VanilaSupportFragment;
import com.tortalia.droid.util.BitmapUtils;
import com.tortalia.droid.util.ViewUtils;
import com.velrodor.droid.widget.CircularImageView;
import com.velrodor.falcontrack.controllers.TrackSettingsController;
import com.velrodor.falcontrack.controllers.UserTrackSettingsController;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.droid.ui.groups.GroupListActivity;
import com.velrodor.falcontrack.droid.ui.settings.TrackSettingsActivity;
import com.velrodor.falcontrack.sync.dtos.StaticMapDTO;
import com.velrodor.falcontrack.views.IUserTrackSettingsView;
import com.velrodor.messenger.droid.util.ViewCompatUtil;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

public class UserTrackSettingsFragment extends VanilaSupportFragment implements View.OnClickListener, IUserTrackSettingsView
{
	/**
	 * Both choices are read back in onClick. CheckedTextView does not toggle itself on click, so
	 * the value sent is the state currently shown. That state changes only through the
	 * setAutoAccept setters.
	 */
	private CheckedTextView       shareMyLocationChoice;
	private CheckedTextView       viewOthersLocationChoice;

	private CircularImageView staticMapView;
	private TextView                         trackFrequencyLabel;
	private View                             trackFrequencyLayout;
	private TrackFrequencyDialogView         frequencyPicker;
	private View                             selfConfigView;
	private PulsatorLayout pulsator;
	/**
	 * The first start leaves the pulsator count unchanged; later starts add one, and each stop
	 * removes one while the count is above 1. For a starting count of 1: start gives 1, stop gives
	 * 1, start gives 2, stop gives 1, start gives 2. For a starting count of 3, the count
	 * alternates between 3 and 2.
	 */
	private boolean firstPulse = true;
	private ToggleButton                     tripStartStopButton;

	/**
	 * launchMode is kept under "LAUNCH_MODE" and read back in onCreateView.
	 * FREQUENCY_DIALOG_LAUNCH_MODE hides this fragment and opens the frequency picker at once.
	 */
	public static UserTrackSettingsFragment newInstance(int launchMode)
	{
		UserTrackSettingsFragment fragment = new UserTrackSettingsFragment();

		Bundle args = new Bundle();
		// The controller class name is stored under ARG_CONTROLLER; the launch mode goes under a
		// separate key.
		args.putString("ARG_CONTROLLER", UserTrackSettingsController.class.getName());
		args.putInt("LAUNCH_MODE",launchMode);
		fragment.setArguments(args);

		return fragment;
	}


	/**
	 * Typed alias of mController, set in onCreateController and set to null in onDestroyView.
	 */
	UserTrackSettingsController settingsController;


	@Override
	protected void onCreateController(String controllerClassName)
	{
		super.onCreateController(controllerClassName);
		// The cast succeeds only if the class named in the arguments is a
		// UserTrackSettingsController.
		this.settingsController = (UserTrackSettingsController) this.mController;
	}

	/**
	 * Its background shows trip state: red while pulsing, and the "#64DD17" parsed color when
	 * stopped or first built.
	 */
	private View                             paletteFixerView;

	public int                               mLaunchMode;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// This has to be read here, before onViewCreated, because the frequency picker and the
		// launch-mode check both use it. Without arguments it stays 0.
		if(getArguments() != null)
			mLaunchMode = getArguments().getInt("LAUNCH_MODE");

		// attachToRoot is false because the fragment manager attaches the returned view itself.
		return inflater.inflate(R.layout.track_self_filter_view, container, false /* attachToRoot */);
	}

	@Override
	public void onViewCreated(View v, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(v, savedInstanceState);

		this.staticMapView = (CircularImageView)v.findViewById(R.id.home_user_static_map);

		selfConfigView = v.findViewById(R.id.home_track_self_config_view);

		// Tacking Frequency
		{
			ImageView frequencyImageView = v.findViewById(R.id.home_track_frequency_image_view);
			ViewCompatUtil.setDrawableTintByFix(frequencyImageView.getDrawable(), getContext(), R.color.color_757575);

			// Follower Group Label
			ImageView trackFollowerGroupFilterImageView = v.findViewById(R.id.group_image_view);
			ViewCompatUtil.setDrawableTintByFix(trackFollowerGroupFilterImageView.getDrawable(), getContext(), R.color.color_757575);

			// Following Group Label
			ImageView trackFollowingGroupFilterImageView =  v.findViewById(R.id.group_image_view2);
			ViewCompatUtil.setDrawableTintByFix(trackFollowingGroupFilterImageView.getDrawable(), getContext(), R.color.color_757575);



			this.staticMapView = (CircularImageView)v.findViewById(R.id.home_user_static_map);
			// INVISIBLE keeps the map's layout space until setStaticMapDataModelAndShow shows it;
			// hideStaticMapView uses GONE instead.
			this.staticMapView.setVisibility(View.INVISIBLE);
			this.staticMapView.setOnClickListener(this);
			this.trackFrequencyLayout = v.findViewById(R.id.home_track_frequency_layout);
			this.trackFrequencyLabel = (TextView)v.findViewById(R.id.follower_location_label);
			this.trackFrequencyLayout.setOnClickListener(this);
			// Gets the launch mode that onCreateView has already read.
			this.frequencyPicker = new TrackFrequencyDialogView(this,mLaunchMode);

			pulsator = v.findViewById(R.id.pulsator);
			paletteFixerView = v.findViewById(R.id.start_stop_palette_fixer_view2);

			tripStartStopButton = v.findViewById(R.id.trip_start_stop_button);
			ViewCompatUtil.setDrawableTintByFix(tripStartStopButton.getBackground(), getContext(), R.color.color_757575);
			tripStartStopButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// When ignoreSwitchEvents is set, exactly one change event is swallowed and
					// the flag is reset. Otherwise the new checked state goes to the controller.
					if(ignoreSwitchEvents)
					{
						ignoreSwitchEvents = false;
						return;
					}

					settingsController.onTripStartStopSwitchClick(isChecked);
				}
			});

			// Matches the stopped-state color that stopPulseAnimation sets.
			paletteFixerView.setBackgroundColor(Color.parseColor("#64DD17"));
		}

		// Follower Group
		{
			this.visibilityGroupLayout = v.findViewById(R.id.home_visibility_group_layout);
			this.visibilityGroupLayout.setOnClickListener(this);
			this.followerGroupLabel = (TextView)v.findViewById(R.id.follower_group_label);


			this.visibilityGroupLayout.setVisibility(View.VISIBLE);
		}

		// Track Till
		{
			trackTillLayout = v.findViewById(R.id.home_track_till_layout);
			trackTillIcon = v.findViewById(R.id.follower_track_till_icon);
			trackTillLabel = v.findViewById(R.id.follower_track_till_label);
			trackTillLayout.setOnClickListener(this);
			// The dialog's constructor immediately asks this fragment for its controller to
			// register the picker controller, so this fragment's controller must already exist at
			// this point.
			trackTillPicker = new ReminderDialog(this);
		}

		// Trip Caption Config
		{
			tripCaptionLayout = (FrameLayout)v.findViewById(R.id.trip_caption_layout);
			tripCaptionLabelLayout = v.findViewById(R.id.trip_caption_label_layout);
			ImageView trackStatusEditImageView = (ImageView)v.findViewById(R.id.trip_caption_edit_image);
			ViewCompatUtil.setDrawableTintByFix(trackStatusEditImageView.getDrawable(), getContext(), R.color.color_757575);
			this.tripCaptionLabel = (TextView)v.findViewById(R.id.trip_caption_label);
			tripCaptionLabelLayout.setOnClickListener(this);
			this.trackCaptionEditLayout = v.findViewById(R.id.track_caption_edit_layout);
			trackCaptionEdit = (EditText)v.findViewById(R.id.track_caption_edit);
			trackCaptionEditClose = (ImageView)v.findViewById(R.id.track_caption_edit_close);
			ViewCompatUtil.setDrawableTintByFix(trackCaptionEditClose.getDrawable(), getContext(), R.color.color_757575);
			trackCaptionEditClose.setOnClickListener(this);
			trackCaptionEditOk = (ImageView)v.findViewById(R.id.track_caption_edit_ok);
			ViewCompatUtil.setDrawableTintByFix(trackCaptionEditOk.getDrawable(), getContext(), R.color.color_757575);
			trackCaptionEditOk.setOnClickListener(this);

			// The whole caption section starts out hidden.
			tripCaptionLayout.setVisibility(View.GONE);
		}

		// Other's Location Config
		{
			// Following Group Label
			this.followingGroupLayout = v.findViewById(R.id.home_visibility_group_layout2);
			this.followingGroupLayout.setOnClickListener(this);
			this.followingGroupLabel = (TextView)v.findViewById(R.id.following_group_label);
			this.followingGroupLayout.setVisibility(View.VISIBLE);

			// Accept Live Tracking Settings
			this.shareMyLocationChoice = (CheckedTextView)v.findViewById(R.id.home_auto_accept_share_my_location_choice);
			this.shareMyLocationChoice.setOnClickListener(this);
			this.viewOthersLocationChoice = (CheckedTextView)v.findViewById(R.id.home_auto_accept_view_others_location_choice);
			this.viewOthersLocationChoice.setOnClickListener(this);
		}

		// Open Frequency Picker
		if(mLaunchMode == TrackSettingsActivity.FREQUENCY_DIALOG_LAUNCH_MODE) {
			//hide this fragment and show only the frequency picker
			getFragmentManager().beginTransaction().hide(this).commit();
			// hide is only committed, so the picker opens before the transaction has necessarily
			// run.
			frequencyPicker.showDialog(this);
		}
	}

	@Override
	public void setTrackFrequencyLabel(String label)
	{
		this.trackFrequencyLabel.setText(label);
	}

	private View                             visibilityGroupLayout;
	private TextView followerGroupLabel;
	/**
	 * Package-private switch used by the toggle listener to ignore a single change event.
	 */
	boolean                                  ignoreSwitchEvents;

	@Override
	public void setTrackFollowerGroupLabel(String groupLabel)
	{
		this.followerGroupLabel.setText(groupLabel);
	}

	// Track Till
	private          FrameLayout       tripCaptionLayout;
	private          View              tripCaptionLabelLayout;
	private          View              trackCaptionEditLayout;
	private TextView                   tripCaptionLabel;
	private EditText         trackCaptionEdit;
	private ImageView        trackCaptionEditClose;
	private ImageView        trackCaptionEditOk;
	private View                          trackTillLayout;
	private ImageView          trackTillIcon;
	private TextView                   trackTillLabel;
	private ReminderDialog trackTillPicker;

	@Override
	public void showTrackStatusLabelEditView()
	{
		this.tripCaptionLabelLayout.setVisibility(View.GONE);
		this.trackCaptionEditLayout.setVisibility(View.VISIBLE);
		// The edit layout is made visible before requestFocus because a view that is not visible
		// cannot take focus. The cursor is then placed after the last character.
		this.trackCaptionEdit.requestFocus();
		this.trackCaptionEdit.setSelection(this.trackCaptionEdit.getText().length());
		ViewUtils.showVirtualKeyboard(getActivity());
	}

	@Override
	public void hideTrackStatusLabelEditView()
	{
		this.trackCaptionEditLayout.setVisibility(View.GONE);
		this.tripCaptionLabelLayout.setVisibility(View.VISIBLE);
		this.trackCaptionEdit.clearFocus();
		// Focus is cleared first, so the edit field no longer holds input when the keyboard
		// closes.
		ViewUtils.hideVirtualKeyboard(getActivity());
	}

	@Override
	public void setTrackStatusLabel(String statusLabel)
	{
		this.tripCaptionLabel.setText(statusLabel);
		// Keeps the edit field in step with the label, so editing starts from the current caption.
		this.trackCaptionEdit.setText(statusLabel);
	}

	@Override
	public void setTrackTillTimeLabel(String timeLabel)
	{
		this.trackTillLabel.setText(timeLabel);
		this.trackTillIcon.setImageResource(R.drawable.ic_access_time_black_24dp);
		// Tint is applied again because setImageResource replaces the drawable; the same holds for
		// the place icon below.
		ViewCompatUtil.setDrawableTintByFix(trackTillIcon.getDrawable(), getContext(), R.color.color_757575);
	}

	@Override
	public void setTrackTillPlaceLabel(String placeLabel)
	{
		this.trackTillLabel.setText(placeLabel);
		this.trackTillIcon.setImageResource(R.drawable.ic_location_on_black_24dp);
		ViewCompatUtil.setDrawableTintByFix(trackTillIcon.getDrawable(), getContext(), R.color.color_757575);
	}




	private View      followingGroupLayout;
	private TextView  followingGroupLabel;

	@Override
	public void setTrackFollowingGroupLabel(String groupLabel)
	{
		this.followingGroupLabel.setText(groupLabel);
	}

	@Override
	public void setAutoAcceptShareMyLocationValue(boolean choice)
	{
		this.shareMyLocationChoice.setChecked(choice);
	}

	@Override
	public void setAutoAcceptViewOthersLocationValue(boolean choice)
	{
		this.viewOthersLocationChoice.setChecked(choice);
	}

	@Override
	public void startPulseAnimation()
	{
		paletteFixerView.setBackgroundColor(Color.RED);
		// setChecked fires the toggle listener if the state changes, unless ignoreSwitchEvents is
		// set.
		tripStartStopButton.setChecked(true);
		pulsator.start();
		if(firstPulse)
			firstPulse=false;
		else
			pulsator.setCount(pulsator.getCount()+1);
	}

	@Override
	public void stopPulseAnimation()
	{
		paletteFixerView.setBackgroundColor(Color.parseColor("#64DD17"));
		tripStartStopButton.setChecked(false);
		pulsator.stop();
		if(pulsator.getCount() > 1)
			pulsator.setCount(pulsator.getCount()-1);
	}



	//--------------------------------------------------------------------
	// Primary Actions
	//--------------------------------------------------------------------

	@Override
	public void showGroupListView(int launchMode)
	{
		Intent intent = new Intent(getActivity().getApplicationContext(), GroupListActivity.class);
		// The launch mode reaches GroupListActivity under EXTRA_LAUNCH_MODE.
		intent.putExtra("EXTRA_LAUNCH_MODE", launchMode);
		startActivity(intent);
	}

	@Override
	public void showTrackTillView()
	{
		// Each call builds a new dialog for this fragment; see ReminderDialog.show.
		this.trackTillPicker.show(this);
	}

	@Override
	public void showTrackFrequencyView()
	{
		this.frequencyPicker.showDialog(this);
	}

	@Override
	public void setStaticMapDataModelAndShow(StaticMapDTO staticMapDTO)
	{

		this.staticMapView.setVisibility(View.VISIBLE);
		// With null or empty map data, the view is shown but keeps whatever bitmap it had before.
		if(staticMapDTO.mapRawData != null && staticMapDTO.mapRawData.length > 0)
		{
			Bitmap staticMap = BitmapUtils.toBitmap(staticMapDTO.mapRawData);
			this.staticMapView.setImageBitmap(staticMap);
		}

		RelativeLayout.LayoutParams frequencyParams = (RelativeLayout.LayoutParams)this.trackFrequencyLayout.getLayoutParams();
		// The frequency row and the pulsator get a dimen_16dp top margin when the map is shown and
		// dimen_m32dp when it is hidden; Math.round turns the pixel float into the int the margin
		// needs.
		frequencyParams.topMargin = Math.round(getResources().getDimension(R.dimen.dimen_16dp));
		this.trackFrequencyLayout.setLayoutParams(frequencyParams);

		RelativeLayout.LayoutParams pulsatorParams = (RelativeLayout.LayoutParams)this.pulsator.getLayoutParams();
		pulsatorParams.topMargin = Math.round(getResources().getDimension(R.dimen.dimen_16dp));
		this.pulsator.setLayoutParams(pulsatorParams);
	}

	@Override
	public void hideStaticMapView()
	{
		this.staticMapView.setVisibility(View.GONE);

		RelativeLayout.LayoutParams frequencyParams = (RelativeLayout.LayoutParams)this.trackFrequencyLayout.getLayoutParams();
		frequencyParams.topMargin = Math.round(getResources().getDimension(R.dimen.dimen_m32dp));
		this.trackFrequencyLayout.setLayoutParams(frequencyParams);

		RelativeLayout.LayoutParams pulsatorParams = (RelativeLayout.LayoutParams)this.pulsator.getLayoutParams();
		pulsatorParams.topMargin = Math.round(getResources().getDimension(R.dimen.dimen_m32dp));
		this.pulsator.setLayoutParams(pulsatorParams);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is forwarded to the dialog, whatever its request code.
		this.trackTillPicker.handleActivityResult(requestCode,resultCode,data);
	}

	@Override
	public void onClick(View view)
	{
		// Each row forwards its click to settingsController; the caption OK button also sends the
		// current edit text.
		switch (view.getId())
		{
			case R.id.track_caption_edit_close:
			{
				this.settingsController.onTrackStatusEditCloseIconClick();
				break;
			}

			case R.id.track_caption_edit_ok:
			{
				this.settingsController.onTrackStatusEditDoneIconClick(this.trackCaptionEdit.getText().toString());
				break;
			}

			case R.id.trip_caption_label_layout:
			{
				this.settingsController.onTrackStatusItemClick();
				break;
			}

			case R.id.home_track_till_layout:
			{
				this.settingsController.onTrackTillItemClick();
				break;
			}

            case R.id.home_track_frequency_layout:
			{
				settingsController.onTrackLiveTrackingItemClick();
				break;
			}

			case R.id.home_auto_accept_share_my_location_choice:
            {
                settingsController.onAutoAcceptShareMyLocationSelect(shareMyLocationChoice.isChecked());
                break;
            }

			case R.id.home_auto_accept_view_others_location_choice:
            {
                settingsController.onAutoAcceptViewOthersLocationSelect(viewOthersLocationChoice.isChecked());
                break;
            }

			case R.id.home_visibility_group_layout:
			{
				settingsController.onTrackFollowerGroupItemClick();
				break;
			}

			case R.id.home_visibility_group_layout2:
			{
				settingsController.onTrackFollowingGroupItemClick();
				break;
			}

			case R.id.home_user_static_map:
			{
				// The cast throws ClassCastException if the parent view is not a
				// TrackSettingsActivity; the null check covers the case with no parent.
				TrackSettingsActivity fullSettingParent = (TrackSettingsActivity)getParentView();
				if(fullSettingParent != null)
				{
					((TrackSettingsController)fullSettingParent.getController()).onFollowingIconClick();
				}
				break;
			}
		}
	}

	@Override
	public void onDestroyView()
	{
		// The dialog is closed first, so its picker controller is torn down while this fragment's
		// views still exist.
		if(this.trackTillPicker != null)
			this.trackTillPicker.hide();

		ViewUtils.unbindReferences(selfConfigView);
		ViewUtils.unbindReferences(pulsator);
		ViewUtils.unbindReferences(tripStartStopButton);
		ViewUtils.unbindReferences(paletteFixerView);
		ViewUtils.unbindReferences(visibilityGroupLayout);
		ViewUtils.unbindReferences(followerGroupLabel);
		ViewUtils.unbindReferences(tripCaptionLabelLayout);
		ViewUtils.unbindReferences(trackCaptionEditLayout);
		ViewUtils.unbindReferences(trackCaptionEdit);
		ViewUtils.unbindReferences(trackCaptionEditClose);
		ViewUtils.unbindReferences(trackCaptionEditOk);
		ViewUtils.unbindReferences(followingGroupLayout);
		ViewUtils.unbindReferences(followingGroupLabel);

		settingsController = null;
		// Exceptions here are printed and swallowed, so super.onDestroyView always runs.
		try
		{
			Fragment f = getFragmentManager().findFragmentById(R.id.home_fragment_container);
			getActivity().getSupportFragmentManager().beginTransaction().remove(f);
		}catch (Exception e){
			e.printStackTrace();
		}
		super.onDestroyView();
	}
}

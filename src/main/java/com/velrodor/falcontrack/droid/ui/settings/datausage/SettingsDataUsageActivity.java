/*
 * Shows a data usage settings screen whose tappable container opens a dialog with four media
 * checkboxes plus OK and Cancel. onCreate takes the user model's selected-media object, or a new
 * DTO when there is none, and keeps it in selectedMedia. Each dialog control sends its click to
 * this activity's onClick, which writes 1/0 flags into that object and recomputes the all-media
 * flag. OK asks the user model to save and then closes the dialog, while Cancel only closes it.
 * mAlertDialog holds the dialog that is currently shown so onClick can dismiss it.
 */
package com.velrodor.falcontrack.droid.ui.settings.datausage;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortalia.droid.core.VanilaAppCompatActivity;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.falcontrack.domain.subscriptions.FTUserModel;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.sync.dtos.DataUsageDTO;
import com.velrodor.falcontrack.views.IDataUsageView;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;

public class SettingsDataUsageActivity extends VanilaAppCompatActivity implements View.OnClickListener,IDataUsageView {

	private TextView titleView;
	private RelativeLayout containerLayout;
	public AlertDialog mAlertDialog;
	/**
	 * Holds the reference returned by getSelectedMedia, or a new DTO when that returned null;
	 * onClick changes its fields directly.
	 */
	private DataUsageDTO selectedMedia;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_usage);
		containerLayout=(RelativeLayout)findViewById(R.id.amigo);
		Toolbar toolbar = (Toolbar) findViewById(R.id.datausage_toolbar_actionbar);
		titleView= (TextView) toolbar.findViewById(R.id.toolbar_title);
		titleView.setText("Data Usage");
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		if(getSupportActionBar()!= null) {
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
		FTUserModel userModel = (FTUserModel) MessengerFactory.getInstance().getUserModel();

		selectedMedia=userModel.getSelectedMedia();

		// A null selection is replaced here so the flag writes in onClick never meet a null
		// object.
		if(selectedMedia==null){
			selectedMedia=new DataUsageDTO();
		}
		containerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only debug builds print this trace line; release builds go straight to building
				// the dialog.
				if(MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild()){
					System.out.println("Its called..");
				}
				// Media selection dialog; this activity handles clicks of all its controls
				mAlertDialog = new AlertDialog.Builder(SettingsDataUsageActivity.this).create();
				LayoutInflater inflater = getLayoutInflater();
				// Inflated with a null root because the dialog supplies its own container through
				// setView below.
				View alerPopupView = inflater.inflate(R.layout.data_usage_alert_dialog, null);
				CheckBox photoCheckBox =(CheckBox)alerPopupView.findViewById(R.id.photos_checkBox);
				CheckBox audioCheckBox =(CheckBox)alerPopupView.findViewById(R.id.audio_checkBox);
				CheckBox videoCheckBox =(CheckBox)alerPopupView.findViewById(R.id.video_checkBox);
				CheckBox documentCheckBOx =(CheckBox)alerPopupView.findViewById(R.id.document_checkBox);
				TextView okButton =(TextView) alerPopupView.findViewById(R.id.ok_tv);
				TextView cancelButton =(TextView) alerPopupView.findViewById(R.id.cancel_tv);
				photoCheckBox.setOnClickListener(SettingsDataUsageActivity.this);
				audioCheckBox.setOnClickListener(SettingsDataUsageActivity.this);
				videoCheckBox.setOnClickListener(SettingsDataUsageActivity.this);
				documentCheckBOx.setOnClickListener(SettingsDataUsageActivity.this);
				okButton.setOnClickListener(SettingsDataUsageActivity.this);
				cancelButton.setOnClickListener(SettingsDataUsageActivity.this);

				mAlertDialog.setView(alerPopupView);
				// A touch outside closes the dialog without reaching onClick's OK branch, so
				// saveSelectedMedia is not called.
				mAlertDialog.setCanceledOnTouchOutside(true);

				// Each container tap builds a new dialog and replaces the previous one in
				// mAlertDialog, which is the one OK and Cancel later dismiss.
				mAlertDialog.show();

			}
		});
	}

	@Override
	public void showCallerView() {
		// Closes this screen, which returns the user to the activity below it in the back stack.
		finish();
	}

	@Override
	public void setTitleWith(String title) {
		// Guards against a call that arrives before onCreate has looked up the toolbar title view.
		if(titleView!=null){
			titleView.setText(title);
		}
	}

	/**
	 * Shared handler for the four checkboxes, OK and Cancel of the dialog built in onCreate. A
	 * checkbox click sets that type's flag to 1 when checked and 0 when unchecked.
	 */
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.photos_checkBox){
			selectedMedia.isPhotoChecked=((CheckBox)v).isChecked()?1:0;
		}
		if(v.getId()==R.id.audio_checkBox){
			selectedMedia.isAudioChecked=((CheckBox)v).isChecked()?1:0;
		}
		if(v.getId()==R.id.video_checkBox){
			selectedMedia.isVideoChecked=((CheckBox)v).isChecked()?1:0;
		}
		if(v.getId()==R.id.document_checkBox){
			selectedMedia.isDocumentChecked=((CheckBox)v).isChecked()?1:0;
		}

		// Recomputed after every click, including OK and Cancel. For example, photo, audio and
		// video set to 1 with document at 0 gives 0, and checking document then gives 1.
		if(selectedMedia.isDocumentChecked==1 && selectedMedia.isPhotoChecked==1 && selectedMedia.isAudioChecked==1 &&  selectedMedia.isVideoChecked==1 ){
			selectedMedia.isAllMediaChecked=1;
		} else {
			selectedMedia.isAllMediaChecked=0;
		}

		// OK saves through the user model before closing. Cancel below only closes, and any flags
		// already written to selectedMedia stay as they are.
		if(v.getId()==R.id.ok_tv) {

			FTUserModel userModel = (FTUserModel) MessengerFactory.getInstance().getUserModel();
			userModel.saveSelectedMedia();
			mAlertDialog.dismiss();

		}
		if(v.getId()==R.id.cancel_tv){
			mAlertDialog.dismiss();

		}

	}


}

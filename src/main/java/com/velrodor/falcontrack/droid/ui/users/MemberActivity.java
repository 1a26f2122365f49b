/*
 * Shows one member's detail screen and serves as the IMemberView for a MemberController. The
 * activity builds the layout and forwards clicks to the controller, and the controller calls back
 * through the IMemberView methods to fill labels, toggle icons, show the static map, dialogs and
 * progress, or launch other screens. The member arrives in the ARG_MEMBER extra, is swapped for
 * the object returned by the follow-type model and is handed to the controller in
 * onCreateController. State shared across calls is the controller, the current member, the option
 * names for the overflow popup and the single progress dialog, all of which onDestroy releases.
 */
package com.velrodor.falcontrack.droid.ui.users;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.droid.core.VanilaAppCompatActivity;
import com.tortalia.droid.util.BitmapUtils;
import com.tortalia.droid.util.ViewUtils;
import com.tortalia.droid.wrappers.SpannableStringBuilderWrapper;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.core.IApplication;
import com.tortalia.mobile.location.VanilaLocation;
import com.velrodor.falcontrack.controllers.MemberController;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.droid.ui.geofence.AddGeoActivity;
import com.velrodor.falcontrack.droid.ui.home.MemberQuickInfoDialog;
import com.velrodor.falcontrack.droid.ui.timeline.TimelineActivity;
import com.velrodor.falcontrack.droid.util.MapUtils;
import com.velrodor.falcontrack.sync.dtos.StaticMapDTO;
import com.velrodor.falcontrack.views.IMemberQuickInfoView;
import com.velrodor.falcontrack.views.IMemberView;
import com.velrodor.messenger.domain.events.InAppNotification;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.droid.ui.chat.ChatActivity;
import com.velrodor.messenger.droid.util.ViewCompatUtil;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.LocationDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;

public class MemberActivity extends VanilaAppCompatActivity implements PopupMenu.OnMenuItemClickListener, View.OnClickListener, IMemberView {

	/**
	 * Intent extra key holding the Serializable MemberDTO that onCreateController reads.
	 */
	public static final String ARG_MEMBER = "ARG_MEMBER";

	/**
	 * Inline quick-info panel, built in loadView, returned to the controller through
	 * getMemberInfoView and released in onDestroy.
	 */
	private MemberQuickInfoInlineView quickInfoView;

	private TextView geoAddressView;
	private TextView locationTimeView;
	private ImageView staticMapView;
	private ImageView toolbarBackIcon;
	private LinearLayout moreOptionsLayout;
	private ImageView moreOptionsIcon;

	private TextView distanceView;
	private ImageView navigateToIcon;
	private RelativeLayout timeAndAccuracyLayout;

	private ImageView messengerIcon;
	private ImageView callIcon;
	private ImageView historyIcon;
	private ImageView smsIcon;

	private ImageView addGeoIcon;
	private ImageView checkinIcon;
	/**
	 * Names shown in the overflow popup. Only setOptionsButtonList sets it, and it is read each
	 * time the popup opens, so it must be set before the first click on the more-options layout.
	 */
	private IGenericList<String> optionList;

	/**
	 * At most one progress dialog is held at a time; showProgress replaces it or clears it.
	 */
	private ProgressDialog progressDialog;

	private MemberController memberController;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Routing through onNewIntent gives first launch and later intents the same path, and each
		// one rebuilds the whole layout in loadView.
		onNewIntent(getIntent());
	}

	@Override protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		loadView();
	}

	@Override protected void onCreateController(String controller, Bundle savedInstanceState) {
		super.onCreateController(controller, savedInstanceState);
		// mController is cast to the member-specific type, and onClick, onOptionsItemSelected and
		// loadView all call through this field.
		memberController = (MemberController) mController;

		member = (MemberDTO) getIntent().getSerializableExtra(ARG_MEMBER);
		// The deserialized extra is passed to the follow-type model's getExistingMember, and the
		// returned object replaces it, so later clicks pass that object to the controller.
		member = MessengerFactory.getInstance().getFollowTypeModel().getExistingMember(member);
		memberController.loadWith(member);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// After the controller handles back, super.onOptionsItemSelected still runs for
				// the same item.
				memberController.onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	protected void loadView() {
		// setContentView replaces any previous layout, so every view field below is bound again to
		// the new views on each call.
		setContentView(R.layout.member_info_view);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// The custom header is inflated without a parent and added to the toolbar, so the
		// more-options and header ids are looked up in toolbarView rather than in the activity.
		View toolbarView = getLayoutInflater().inflate(R.layout.toolbar_member_info_detail, null);
		toolbar.addView(toolbarView);
		setSupportActionBar(toolbar);

		moreOptionsLayout = (LinearLayout) toolbarView.findViewById(R.id.member_info_more_options_layout);
		moreOptionsLayout.setOnClickListener(this);
		moreOptionsIcon = (ImageView) toolbarView.findViewById(R.id.member_info_more_options_icon);
		ViewCompatUtil.setDrawableTintByFix(moreOptionsIcon.getDrawable(), getApplicationContext(), R.color.color_757575);
		moreOptionsIcon.setOnClickListener(this);

		toolbarView.findViewById(R.id.member_info_header_layout).setOnClickListener(this);
		toolbarView.findViewById(R.id.toolbar_navigation_up_layout).setOnClickListener(this);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		toolbarBackIcon = (ImageView) findViewById(R.id.toolbar_back_icon);
		ViewCompatUtil.setDrawableTintByFix(toolbarBackIcon.getDrawable(), getApplicationContext(), R.color.color_757575);

		distanceView = (TextView) findViewById(R.id.member_info_distance);
		ViewCompatUtil.setTintListForCompoundDrawablesWithIntrinsicBounds(getApplicationContext(), distanceView, R.color.color_757575, -1, -1, -1);
		geoAddressView = (TextView) findViewById(R.id.member_location_info);
		ViewCompatUtil.setTintListForCompoundDrawablesWithIntrinsicBounds(getApplicationContext(), geoAddressView, R.color.color_757575, -1, -1, -1);
		locationTimeView = (TextView) findViewById(R.id.member_info_time);
		ViewCompatUtil.setTintListForCompoundDrawablesWithIntrinsicBounds(getApplicationContext(), locationTimeView, R.color.color_757575, -1, -1, -1);

		navigateToIcon = (ImageView) findViewById(R.id.follower_navigate_to_icon);
		ViewCompatUtil.setDrawableTintByFix(navigateToIcon.getDrawable(), getApplicationContext(), R.color.color_757575);
		navigateToIcon.setOnClickListener(this);

		timeAndAccuracyLayout = (RelativeLayout) findViewById(R.id.member_info_view_layout);
		staticMapView = (ImageView) findViewById(R.id.member_current_location_map);

		RelativeLayout memberInfoView = (RelativeLayout) findViewById(R.id.member_info_request_layout);
		// The panel receives the root view, this activity and memberController; if
		// onCreateController has not run yet, it receives null for the controller.
		quickInfoView = new MemberQuickInfoInlineView(memberInfoView.getRootView(), this, memberController);

		messengerIcon = (ImageView) findViewById(R.id.member_quick_info_options_messenger);
		ViewCompatUtil.setDrawableTintByFix(messengerIcon.getDrawable(), getApplicationContext(), R.color.color_757575);
		messengerIcon.setOnClickListener(this);
		callIcon = (ImageView) findViewById(R.id.member_quick_info_options_call);
		ViewCompatUtil.setDrawableTintByFix(callIcon.getDrawable(), getApplicationContext(), R.color.color_757575);
		callIcon.setOnClickListener(this);
		smsIcon = (ImageView) findViewById(R.id.member_quick_info_options_sms);
		ViewCompatUtil.setDrawableTintByFix(smsIcon.getDrawable(), getApplicationContext(), R.color.color_757575);
		smsIcon.setOnClickListener(this);

		historyIcon = (ImageView) findViewById(R.id.member_quick_info_options_history);
		ViewCompatUtil.setDrawableTintByFix(historyIcon.getDrawable(), getApplicationContext(), R.color.color_757575);
		historyIcon.setOnClickListener(this);

		addGeoIcon = (ImageView) findViewById(R.id.member_quick_info_options_addgeo);
		ViewCompatUtil.setDrawableTintByFix(addGeoIcon.getDrawable(), getApplicationContext(), R.color.color_757575);
		addGeoIcon.setOnClickListener(this);

		checkinIcon = (ImageView) findViewById(R.id.member_quick_info_options_geohistory);
		ViewCompatUtil.setDrawableTintByFix(checkinIcon.getDrawable(), getApplicationContext(), R.color.color_757575);
		checkinIcon.setOnClickListener(this);


	}

	@Override public void showGoogleNavigationView(VanilaLocation location) {
		// Builds a navigation URI of the form q=lat,lng, so 51.5 and -0.12 give q=51.5,-0.12.
		// setPackage limits the intent to one app, so if that app is not installed, startActivity
		// throws ActivityNotFoundException, which is not caught here.
		Uri gmmIntentUri = Uri.parse("google.navigation:q=" + location.latitude + "," + location.longitude);
		Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
		mapIntent.setPackage("com.google.android.apps.maps");
		startActivity(mapIntent);
	}

	@Override public void showMessengerView() {
		startActivity(new Intent(getApplicationContext(), ChatActivity.class));
	}

	@Override public void showAddGeoView(MemberDTO memberDTO) {
		Intent intent = new Intent(getApplicationContext(), AddGeoActivity.class);
		intent.putExtra("EXTRA_MEMBER", memberDTO);
		startActivity(intent);
	}

	@Override public void showCallerView() {
		// Closing this screen returns to whichever activity started it.
		finish();
	}

	@Override public void showTimelineView(MemberDTO memberDTO) {
		Intent intent = new Intent(getApplicationContext(), TimelineActivity.class);
		intent.putExtra("EXTRA_MEMBER", memberDTO);
		startActivity(intent);
	}

	@Override public void showTrackOtherView(MemberDTO memberDTO) {
		// Returns the member's mobile number to the caller under MemberListActivity's key; the
		// caller receives it only if it started this screen for a result.
		Intent resultIntent = new Intent();
		resultIntent.putExtra(MemberListActivity.ARG_MEMBER_PHONE_NUMBER, memberDTO.member_mobile);
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}

	@Override public void showCallView(String remoteNumber) {
		Uri number = Uri.parse("tel:" + remoteNumber);
		// ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
		Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
		startActivity(callIntent);
	}

	@Override public void sendSmsTo(String remoteNumber, String message) {
		Intent sendIntent = new Intent("android.intent.action.VIEW");
		sendIntent.setType("vnd.android-dir/mms-sms");
		sendIntent.putExtra("address", remoteNumber);
		sendIntent.putExtra("sms_body", message);
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The intent is started from the application object cast to Context, not from this
		// activity, which is why FLAG_ACTIVITY_NEW_TASK is added; the cast requires the
		// application to implement Context.
		final IApplication app = MobilePlatformFactoryLocator.getMobilePlatformFactory().getApplication();

		try {
			((Context) app).startActivity(sendIntent);
		} catch (ActivityNotFoundException ex) {
			// No activity handles the SMS view intent; fall back to SENDTO
			Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
			// Uri.encode escapes the number, so a leading + becomes %2B and the smsto URI parses.
			smsIntent.setData(Uri.parse("smsto:" + Uri.encode(remoteNumber)));
			smsIntent.putExtra("sms_body", message);
			smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			try {
				((Context) app).startActivity(smsIntent);
			} catch (ActivityNotFoundException e) {
				// If neither intent resolves, the failure is only printed and the user gets no
				// message.
				e.printStackTrace();
			}

		}
	}

	@Override public void showMemberView(MemberDTO memberDTO) {
	}

	@Override public void showPicturePreviewView(AttachmentDTO attachmentDTO) {
	}

	/**
	 * Current member, set in onCreateController, passed to the block action in onClick and cleared
	 * in onDestroy.
	 */
	private MemberDTO member;

	@Override public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.home_member_info_block_icon:
				memberController.onMemberQuickInfoBlockButtonClick(member);
				break;
			case R.id.follower_navigate_to_icon:
				memberController.onNavigateIconClick();
				break;
			case R.id.toolbar_navigation_up_layout:
				memberController.onBackPressed();
				break;
			case R.id.member_info_more_options_layout:
				// The popup is rebuilt from optionList on every click and anchored to
				// moreOptionsIcon; its items are added by title only, with no ids.
				PopupMenu popup = new PopupMenu(MemberActivity.this, moreOptionsIcon);

				Menu menu = popup.getMenu();
				for (String optionName : optionList) {
					menu.add(optionName);
				}

				popup.setOnMenuItemClickListener(this);
				popup.show();
				break;
			case R.id.member_quick_info_options_messenger:
				memberController.onMessengerIconClick();
				break;
			case R.id.member_quick_info_options_call:
				memberController.onCallIconClick();
				break;
			case R.id.member_quick_info_options_sms:
				memberController.onSMSIconClick();
				break;
			case R.id.member_quick_info_options_history:
				memberController.onHistoryIconClick();
				break;
			case R.id.member_quick_info_options_addgeo:
				memberController.onAddGeoIconClick();
				break;
			case R.id.member_quick_info_options_geohistory:
				memberController.onGeoHistoryIconClick();
				break;
			// Ids not listed here, such as member_info_header_layout, end up in this case and do
			// nothing.
			default:
				break;
		}
	}

	@Override public boolean onMenuItemClick(MenuItem menuItem) {
		return false;
	}

	@Override public void setStaticMapDataModelAndShow(StaticMapDTO staticMapDTO) {
		// The map view is made visible even when no bytes arrive, and in that case it keeps
		// whatever image it already had.
		staticMapView.setVisibility(View.VISIBLE);

		if (staticMapDTO.mapRawData != null && staticMapDTO.mapRawData.length > 0) {
			final Bitmap bitmap = BitmapUtils.toBitmap(staticMapDTO.mapRawData);
			staticMapView.setImageBitmap(bitmap);
		}
	}

	@Override public void setLocationAccuracyLabel(double locationAccuracyValue) {
		// The cast truncates toward zero, so an accuracy of 12.9 is formatted as 12.
		String message = String.format(this.getString(R.string.member_info_location_distance), (int) locationAccuracyValue);
		distanceView.setText(message);
	}

	@Override public void setMemberGeoAddress(ISpannableStringBuilder vanilaSpannableStringBuilder) {
		// Only the SpannableStringBuilderWrapper implementation works here, because its inner
		// mBuilder is set as the text; any other ISpannableStringBuilder throws
		// ClassCastException.
		geoAddressView.setText(((SpannableStringBuilderWrapper) vanilaSpannableStringBuilder).mBuilder);
	}

	@Override public void setMemberLocationTime(String time) {
		locationTimeView.setText(time);
	}

	@Override public void hideTimeAndLocationAccuracyLayout() {
		timeAndAccuracyLayout.setVisibility(View.GONE);
	}

	@Override public void showNavigateToIcon() {
		navigateToIcon.setVisibility(View.VISIBLE);
	}

	@Override public void hideNavigateToIcon() {
		navigateToIcon.setVisibility(View.GONE);
	}

	@Override public void showCheckinIcon() {
		checkinIcon.setVisibility(View.VISIBLE);
	}

	@Override public void hideCheckinIcon() {
		checkinIcon.setVisibility(View.GONE);
	}

	@Override public void showTimeAndLocationAccuracyLayout() {
		timeAndAccuracyLayout.setVisibility(View.VISIBLE);
	}

	@Override public void setOptionsButtonList(IGenericList<String> optionList) {
		this.optionList = optionList;
	}

	@Override public IMemberQuickInfoView getMemberInfoView() {
		return quickInfoView;
	}

	@Override public void loadGeoAddress(final LocationDTO locationDTO) {
		/* Resolve the geo address in a runnable posted to the current looper. */
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override public void run() {
				// The resolved address is written into the caller's DTO before the DTO is echoed
				// back to the controller.
				locationDTO.geoAddress = MapUtils.getGeoAddress(getApplicationContext(), locationDTO.latitude, locationDTO.longitude);

				// Both a null address and an empty one count as no location info.
				if (TextUtils.isEmpty(locationDTO.geoAddress)) {
					memberController.echoNoLocationInfoAvailable();
				} else {
					memberController.echoLoadGeoAddress(locationDTO);
				}
			}
		});
	}

	@Override public void showMessageInfo(String message) {
		Toast.makeText(this.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}

	@Override public void showInAppNotificationView(InAppNotification inAppNotification, int awaitingMemberCount) {
		// Only notifications that carry a MemberDTO are shown; the instanceof test alone would
		// also reject null.
		if (inAppNotification.dataObject != null && inAppNotification.dataObject instanceof MemberDTO) {
			// Any dialog under the tag is dismissed first, and the new one is shown under the same
			// tag so the next call can find it.
			hideInAppNotificationViewIfOpen();
			MemberQuickInfoDialog.newInstance((MemberDTO) inAppNotification.dataObject, inAppNotification.message, awaitingMemberCount)
					.show(getFragmentManager(), "dialog");

			// Sound failures are printed and swallowed, so a missing ringtone does not undo the
			// dialog that is already showing.
			try {
				final Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				final Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
				r.play();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override public void hideInAppNotificationViewIfOpen() {
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		// Uses the same tag that showInAppNotificationView shows its dialog under.
		Fragment previousFrag = getFragmentManager().findFragmentByTag("dialog");
		if (previousFrag != null) {
			((DialogFragment) previousFrag).dismiss();
			fragmentTransaction.remove(previousFrag);
		}
		fragmentTransaction.addToBackStack(null);
	}

	@Override public void showGoogleNavigationView(LocationDTO locationDTO) {
		Uri gmmIntentUri = Uri.parse("google.navigation:q=" + locationDTO.latitude + "," + locationDTO.longitude);
		Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
		mapIntent.setPackage("com.google.android.apps.maps");
		startActivity(mapIntent);
	}

	@Override public void showProgress(boolean show) {
		if (show) {
			// A dialog that is already held is cancelled and dismissed before a new one is made,
			// so two calls with true leave one dialog on screen.
			if (progressDialog != null) {
				progressDialog.cancel();
				progressDialog.dismiss();
				progressDialog = null;
			}
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Please wait!..");

			// show can throw if the activity window is no longer usable; the error is printed, and
			// the dialog stays referenced until showProgress(false).
			try {
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Calling with false when no dialog is held does nothing.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}

	@Override protected void onDestroy() {
		// The controller and view references are released before super.onDestroy, so the destroyed
		// activity holds none of them.
		memberController = null;
		if (quickInfoView != null) {
			// The inline panel gets its own onDestroy call before its reference is cleared.
			quickInfoView.onDestroy();
			quickInfoView = null;
		}
		ViewUtils.unbindReferences(geoAddressView);
		ViewUtils.unbindReferences(locationTimeView);
		ViewUtils.unbindReferences(staticMapView);
		ViewUtils.unbindReferences(toolbarBackIcon);
		ViewUtils.unbindReferences(moreOptionsLayout);
		ViewUtils.unbindReferences(moreOptionsIcon);
		ViewUtils.unbindReferences(distanceView);
		ViewUtils.unbindReferences(navigateToIcon);
		ViewUtils.unbindReferences(messengerIcon);
		ViewUtils.unbindReferences(callIcon);
		ViewUtils.unbindReferences(historyIcon);
		ViewUtils.unbindReferences(smsIcon);
		ViewUtils.unbindReferences(moreOptionsIcon);
		ViewUtils.unbindReferences(moreOptionsIcon);
		ViewUtils.unbindReferences(moreOptionsIcon);
		ViewUtils.unbindReferences(moreOptionsIcon);
		geoAddressView = null;
		locationTimeView = null;
		staticMapView = null;
		toolbarBackIcon = null;
		moreOptionsLayout = null;
		moreOptionsIcon = null;
		distanceView = null;
		navigateToIcon = null;
		messengerIcon = null;
		callIcon = null;
		historyIcon = null;
		smsIcon = null;
		member = null;
		optionList = null;
		super.onDestroy();
	}
}

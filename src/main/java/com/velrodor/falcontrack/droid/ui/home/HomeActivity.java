/*
 * Runs the home screen of the tracking app as the passive view for HomeController. onCreate and
 * onNewIntent build the whole layout, wire every button to a controller callback and prepare the
 * drawer and member-list helpers. The controller then drives the screen through the IHomeView
 * methods: tracking label and pulse state, member list updates, connectivity banner, permission
 * prompts, the map fragment, dialogs and launches of other screens. The activityVisible flag is
 * shared state: map display and in-app notification dialogs check it, and the map request is held
 * back and replayed in onResume when the screen was not visible. Permission and activity results
 * come back through onRequestPermissionsResult and onActivityResult, which turn them into further
 * controller calls.
 */
package com.velrodor.falcontrack.droid.ui.home;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.droid.core.VanilaAppCompatActivity;
import com.tortalia.droid.wrappers.SpannableStringBuilderWrapper;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.droid.views.FloatingActionButton;
import com.velrodor.droid.views.FloatingActionsMenu;
import com.velrodor.falcontrack.controllers.HomeController;
import com.velrodor.falcontrack.droid.FalconTrackApplication;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.droid.services.LocationUpdateService;
import com.velrodor.falcontrack.droid.services.OtpApi;
import com.velrodor.falcontrack.droid.ui.contacts.ContactsListActivity;
import com.velrodor.falcontrack.droid.ui.geofence.AddGeoActivity;
import com.velrodor.falcontrack.droid.ui.geofence.GeoListActivity;
import com.velrodor.falcontrack.droid.ui.groups.GroupListActivity;
import com.velrodor.falcontrack.droid.ui.onboard.DataSyncActivity;
import com.velrodor.falcontrack.droid.ui.onboard.ProfileActivity;
import com.velrodor.falcontrack.droid.ui.onboard.SignUpActivity;
import com.velrodor.falcontrack.droid.ui.settings.SettingListActivity;
import com.velrodor.falcontrack.droid.ui.settings.TrackSettingsActivity;
import com.velrodor.falcontrack.droid.ui.timeline.TimelineActivity;
import com.velrodor.falcontrack.droid.ui.track.MapTrackFragment;
import com.velrodor.falcontrack.droid.ui.users.MemberActivity;
import com.velrodor.falcontrack.droid.ui.users.MemberListActivity;
import com.velrodor.falcontrack.droid.util.ViewUtils;
import com.velrodor.falcontrack.viewmodel.NavigationListDataBinder;
import com.velrodor.falcontrack.views.IHomeView;
import com.velrodor.falcontrack.views.IMapTrackView;
import com.velrodor.falcontrack.views.IMemberQuickInfoView;
import com.velrodor.falcontrack.views.INavigationListView;
import com.velrodor.messenger.domain.events.InAppNotification;
import com.velrodor.messenger.domain.onboard.IOtpApi;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.droid.permission.PermissionInfoUtil;
import com.velrodor.messenger.droid.ui.chat.ChatActivity;
import com.velrodor.messenger.droid.util.MimeUtils;
import com.velrodor.messenger.droid.util.ViewCompatUtil;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.LocationDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.UserDTO;

import java.io.File;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

/**
 * User actions only reach HomeController, and screen changes only come in through the view
 * methods, so the display logic stays in the controller and this class just applies it to Android
 * widgets and intents.
 */
public class HomeActivity extends VanilaAppCompatActivity implements IHomeView {

    /**
     * Checked by onBackPressed, so Back closes an open drawer before it leaves the screen.
     */
    private DrawerLayout drawerLayout;

    /**
     * Holds the navigation drawer contents. setNavigationDataModel binds the user into it,
     * getNavigationListView hands it to the controller, and onDestroy releases it.
     */
    private NavigationDrawerHolder navigationHelper;

    /**
     * Assigned only in showTrackOthersView, so getMapTrackView returns null until the map has been
     * found or created there at least once.
     */
    private MapTrackFragment mapTrackFragment;

    private Button sosButton;

    private FloatingActionsMenu actionsMenu;

    /**
     * Typed copy of the framework's mController, set in onCreateController; every click listener
     * below calls through it.
     */
    HomeController controller;

    /**
     * Wraps the followed-members list. Each list notification from the controller is forwarded
     * here by position.
     */
    private FollowListView memberListHelper;

    private View buttonBarLayout;

    private LinearLayout startTrackingLayout;
    private ImageView trackIcon;
    private TextView startTrackingLabel;
    private TextView tillTrackingInfo;
    private ImageView shareIcon;
    private ImageView settingsIcon;
    /**
     * Set when showTrackOthersView is called while the screen is not visible; onResume sees it and
     * replays the call.
     */
    private boolean trackOthersViewPending;
    private PulsatorLayout pulsator;
    /**
     * Makes the first startPulseAnimation after a layout build keep the layout's ring count. Every
     * later start adds one ring.
     */
    private boolean pulseInitial;

    /**
     * The three request codes are passed to PermissionInfoUtil and matched again in
     * onRequestPermissionsResult to pick the branch.
     */
    public static final int REQUEST_CODE_4_STORAGE_PERMISSION = 2;
    public static final int REQUEST_CODE_4_CONTACTS_PERMISSION = 3;
    public static final int REQUEST_CODE_4_LOCATION_PERMISSION = 4;
    /**
     * Mode given with the last location permission request. On grant, 0 also starts location
     * sharing. On denial, 1 tells the controller the map switch failed. Any other value only
     * switches to the map on grant.
     */
    private int locationPermissionMode;

    /**
     * True after onNewIntent, onStart and onResume; false only after onSaveInstanceState. Once
     * state is saved, a fragment commit throws IllegalStateException, so fragment and dialog work
     * checks this flag first.
     */
    private boolean activityVisible;
    private FrameLayout connectingBanner;
    private TextView connectingBannerLabel;

    private FloatingActionButton checkInFab;
    /**
     * At most one progress dialog is kept. showProgress replaces or clears it, and onDestroy
     * dismisses it.
     */
    private ProgressDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isDebugMode()) System.out.println("FragmentDebug : HomeActivity : onCreate");
        // The launch intent takes the same path as a later new intent, so onNewIntent is the
        // single place that builds the screen.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (isDebugMode()) System.out.println("FragmentDebug : HomeActivity : onNewIntent");
        // Both flags are reset because the whole view tree is rebuilt below, including a fresh
        // pulsator.
        activityVisible = true;
        pulseInitial = true;
        // setContentView replaces any earlier view tree, so every widget field is looked up again
        // below and any old reference goes stale.
        setContentView(R.layout.home_view);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.home_view_toolbar);
        setSupportActionBar(mToolbar);

        // Clearing title and subtitle leaves the toolbar empty, with only the drawer toggle shown
        // over the transparent app bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(null);
            getSupportActionBar().setSubtitle(null);
        }
        drawerLayout = (DrawerLayout) findViewById(R.id.home_drawer_layout);

        NavigationView navigationView = (NavigationView) findViewById(R.id.home_nav_view);
        // The binder class name is handed to the holder together with the toolbar and drawer, so
        // it can create its own data binder and the drawer toggle.
        navigationHelper = new NavigationDrawerHolder(navigationView, NavigationListDataBinder.class.getName(),
                        this, mToolbar, drawerLayout);

        sosButton = (Button) findViewById(R.id.home_sos_icon);
        sosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.onSOSButtonClick();
            }
        });

        actionsMenu = (FloatingActionsMenu) findViewById(R.id.home_multiple_actions_menu);

        connectingBanner = (FrameLayout) findViewById(R.id.connecting_banner);
        connectingBannerLabel = (TextView) findViewById(R.id.connecting_banner_label);
        checkInFab = (FloatingActionButton) findViewById(R.id.checkin_fab_icon);
        checkInFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.onCheckInItemClick();
            }
        });

        // Built again on every onNewIntent and given the controller reference held at that moment.
        memberListHelper = new FollowListView(this, controller);
        // There are two separate targets: the whole button bar reports a sharing-button click, and
        // the inner label layout reports a label click.
        buttonBarLayout = findViewById(R.id.home_button_bar_layout);
        startTrackingLayout = (LinearLayout) findViewById(R.id.home_start_tracking_layout);
        startTrackingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.onStartLocationSharingLabelClick();
            }
        });
        trackIcon = (ImageView) findViewById(R.id.home_track_icon);
        buttonBarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.onStartLocationSharingButtonClick();
            }
        });
        startTrackingLabel = (TextView) findViewById(R.id.home_start_tracking);
        tillTrackingInfo = (TextView) findViewById(R.id.home_till_tracking_info);
        tillTrackingInfo.setVisibility(View.GONE);
        shareIcon = (ImageView) findViewById(R.id.home_share_icon);
        // Both bar icons get the same tint applied through ViewCompatUtil.
        ViewCompatUtil.setDrawableTintByFix(shareIcon.getDrawable(), getApplicationContext(), R.color.color_757575);
        shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Share only shows a short toast; nothing is sent to the controller.
                Toast.makeText(HomeActivity.this, "Coming soon", Toast.LENGTH_SHORT).show();
            }
        });
        settingsIcon = (ImageView) findViewById(R.id.home_settings_icon);
        ViewCompatUtil.setDrawableTintByFix(settingsIcon.getDrawable(), getApplicationContext(), R.color.color_757575);
        settingsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings opens the tracking settings screen without a launch mode. Compare
                // showTrackFrequencyView, which passes one.
                Intent trackSettingsIntent = new Intent(getApplicationContext(), TrackSettingsActivity.class);
                startActivity(trackSettingsIntent);
            }
        });
        pulsator = (PulsatorLayout) findViewById(R.id.pulsator);

        // The app bar and toolbar are made transparent so the map in the fragment container shows
        // behind them.
        findViewById(R.id.home_view_appbar).setBackgroundColor(Color.TRANSPARENT);
        findViewById(R.id.home_view_toolbar).setBackgroundColor(Color.TRANSPARENT);

    }

    @Override
    protected void onCreateController(String moduleName, Bundle savedInstanceState) {
        super.onCreateController(moduleName, savedInstanceState);
        controller = (HomeController) mController;
    }


    @Override
    protected void onStart() {
        super.onStart();
        if (isDebugMode()) System.out.println("FragmentDebug : HomeActivity : onStart");
        this.activityVisible = true;
    }

    /**
     * Read from the platform build info on each call. It only gates the debug console output.
     */
    private static boolean isDebugMode() {
        return MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isDebugMode()) System.out.println("FragmentDebug : HomeActivity : onResume");
        this.activityVisible = true;
        // Replays a map request that arrived while the screen was hidden, now that a fragment
        // commit is allowed.
        if(this.trackOthersViewPending) {
            showTrackOthersView();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // From here until the next onStart or onResume, map requests are deferred and notification
        // dialogs are dropped.
        this.activityVisible = false;
    }

    @Override
    public void setNavigationDataModel(UserDTO userDTO) {
        navigationHelper.onBind(userDTO);
    }

    @Override
    public void setPauseTrackingLabelAndIcon(ISpannableStringBuilder trackingLabel,
                                             ISpannableStringBuilder trackingInfo,
                                             final int iconResId) {
        // Both texts must be SpannableStringBuilderWrapper instances, since the inner builder is
        // read directly. An empty info text hides the second line instead of leaving a blank row.
        SpannableStringBuilder trackingInfoSpannable = ((SpannableStringBuilderWrapper) trackingInfo).mBuilder;
        if (TextUtils.isEmpty(trackingInfoSpannable)) {
            tillTrackingInfo.setVisibility(View.GONE);
        } else {
            tillTrackingInfo.setText(trackingInfoSpannable);
            tillTrackingInfo.setVisibility(View.VISIBLE);
        }
        startTrackingLabel.setText(((SpannableStringBuilderWrapper)trackingLabel).mBuilder);
        trackIcon.setImageResource(iconResId);
        // The stop icon means sharing is running, so it gets its own tint; every other icon gets
        // the neutral tint used on the bar icons.
        if(iconResId == R.drawable.ic_stop_circle_outline_black_48dp) {
            ViewCompatUtil.setDrawableTintByFix(trackIcon.getDrawable(), Color.parseColor("#F44336"));
        } else {
            ViewCompatUtil.setDrawableTintByFix(trackIcon.getDrawable(), Color.parseColor("#757575"));
        }
        // new Handler() binds to the calling thread's Looper. The runnable sets the bar's selected
        // state 120 ms later and, while sharing is running, brings the pulsator in front of the
        // bar.
        Handler mainThreadHandler = new Handler();
        mainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(iconResId == R.drawable.ic_stop_circle_outline_black_48dp) {
                    buttonBarLayout.setSelected(true);
                    pulsator.bringToFront();
                } else {
                    buttonBarLayout.setSelected(false);
                }
            }
        }, 120);
    }

    @Override
    public void startPulseAnimation() {
        pulsator.setVisibility(View.VISIBLE);
        pulsator.start();
        if(pulseInitial) {
            pulseInitial = false;
        } else {
            pulsator.setCount(pulsator.getCount() + 1);
        }
    }

    @Override
    public void stopPulseAnimation() {
        pulsator.setVisibility(View.GONE);
        pulsator.stop();
        if (pulsator.getCount() > 1) pulsator.setCount(pulsator.getCount() - 1);
    }

    @Override
    public boolean isTrackOtherViewAvailable() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment mapFragment = fm.findFragmentById(R.id.home_fragment_container);
        boolean isAvailable = false;
        if(mapFragment != null && mapFragment.isAdded()) {
            isAvailable = true;
        }
        if (isDebugMode()) System.out.println("FragmentDebug : isTrackOtherViewAvailable " + isAvailable + " and is visible " +
                (mapFragment != null ? mapFragment.isVisible() : " NA ") + " isDetached? " + (mapFragment != null ? mapFragment.isDetached() : " NA "));
        return isAvailable;
    }

    @Override
    public void showNativeContactListView() {
        Intent intent = new Intent(getApplicationContext(), ContactsListActivity.class);
        startActivity(intent);
    }

    @Override
    public void setDataModel(IGenericList<MemberDTO> members) {
        // Replaces the whole member list. The notify methods below patch it by position.
        memberListHelper.setMembers(members);
    }

    @Override
    public void notifyItemChanged(int position, MemberDTO dataModel) {
        memberListHelper.notifyMemberChanged(position, dataModel);
    }

    @Override
    public void notifyItemInserted(int position, MemberDTO dataModel) {
        // Inserts, removals and moves pass only positions on to the helper; the helper reads the
        // member itself from its own list.
        memberListHelper.notifyMemberInserted(position);
    }

    @Override
    public void notifyItemRemoved(int position, MemberDTO dataModel) {
        memberListHelper.notifyMemberRemoved(position);
    }

    @Override
    public void notifyItemMoved(int from, int to, MemberDTO dataModel) {
        memberListHelper.notifyMemberMoved(from, to);
    }

    @Override
    public void setNoDataLabel(String label) {
        memberListHelper.setEmptyText(label);
    }

    @Override
    public void hideNoDataLabelAndShowList() {
        memberListHelper.showList();
    }

    @Override
    public void showNoDataLabelAndHideList() {
        memberListHelper.showEmpty();
    }

    @Override
    public void showTrackOthersView() {
        if(!activityVisible) {
            this.trackOthersViewPending = true;
            return;
        }
        trackOthersViewPending = false;
        FragmentManager fm = getSupportFragmentManager();
        mapTrackFragment = (MapTrackFragment) fm.findFragmentById(R.id.home_fragment_container);
        if(mapTrackFragment == null) {
            mapTrackFragment = MapTrackFragment.newInstance();
            fm.beginTransaction()
                    .replace(R.id.home_fragment_container, mapTrackFragment)
                    .commit();
        } else {
            mapTrackFragment.dispatchForceRefresh();
        }
    }

    @Override
    public boolean isContactsPermissionGranted() {
        // checkCallingOrSelfPermission also passes when the caller holds the permission. Here the
        // caller is always this app's own process.
        int permissionStatus = checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS);
        return permissionStatus == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void checkForContactsPermission() {
        // Shows the explanation dialog and the system request. The answer arrives in
        // onRequestPermissionsResult under the contacts request code.
        PermissionInfoUtil.createAndShowDialog(this, Manifest.permission.READ_CONTACTS,
                REQUEST_CODE_4_CONTACTS_PERMISSION);
    }

    @Override
    public boolean isLocationPermissionGranted() {
        if (isDebugMode()) System.out.println("LocationCheck : isLocationPermissionGranted");
        int permissionStatus = checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionStatus == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void checkForLocationPermission(int mode) {
        // The mode is stored before the prompt because onRequestPermissionsResult has no other way
        // to know what the grant should trigger.
        this.locationPermissionMode = mode;
        if (isDebugMode()) System.out.println("LocationCheck : checkForLocationPermission");
        PermissionInfoUtil.createAndShowDialog(this, Manifest.permission.ACCESS_FINE_LOCATION,
                REQUEST_CODE_4_LOCATION_PERMISSION);
    }

    @Override
    public boolean isStoragePermissionGranted() {
        // Storage counts as granted only when both write and read are granted.
        int writeStatus = checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readStatus = checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        return writeStatus == PackageManager.PERMISSION_GRANTED && readStatus == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void checkForStoragePermission() {
        PermissionInfoUtil.createAndShowDialog(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                REQUEST_CODE_4_STORAGE_PERMISSION);
    }

    @Override
    public INavigationListView getNavigationListView() {
        return navigationHelper;
    }

    @Override
    public void showPicturePreviewView(AttachmentDTO attachmentDTO) {
        // A missing MIME type is set to jpg on the caller's DTO itself, so the default persists on
        // that object.
        if(attachmentDTO.mime_type == null) {
            attachmentDTO.mime_type = "jpg";
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        File mediaFile = new File(attachmentDTO.attachment_path);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String currentApi = getApplicationContext().getPackageName();
            if (isDebugMode()) System.out.println("FileProvider : " + currentApi);
            intent.setDataAndType(FileProvider.getUriForFile(getApplicationContext(), currentApi+".provider", mediaFile), MimeUtils.getType(attachmentDTO.mime_type));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setDataAndType(Uri.fromFile(mediaFile), MimeUtils.getType(attachmentDTO.mime_type));
        }
        // With no viewer installed, a toast is shown instead of the activity crashing.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No app found to open this file", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void showInAppNotificationView(InAppNotification inAppNotification, int awaitingMemberCount) {
        // Only notifications whose payload is a MemberDTO are shown. Unlike the map request, this
        // one is dropped, not deferred, when the screen is hidden.
        if(inAppNotification.dataObject == null || !(inAppNotification.dataObject instanceof MemberDTO)) {
            return;
        }
        if(!activityVisible) {
            return;
        }
        DialogFragment memberQuickInfo = MemberQuickInfoDialog.newInstance((MemberDTO) inAppNotification.dataObject,
                inAppNotification.message, awaitingMemberCount);
        // The "dialog" tag is how hideInAppNotificationViewIfOpen finds this dialog again.
        memberQuickInfo.show(getFragmentManager(), "dialog");
        // A failure to play the sound is only printed; the dialog stays on screen.
        try {
            Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), defaultSound);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void hideInAppNotificationViewIfOpen() {
        // Does nothing while hidden, for the same saved-state reason as showing.
        if(!activityVisible) {
            return;
        }
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Looks up the quick-info dialog by the tag it was shown with and dismisses it if present.
        DialogFragment prev = (DialogFragment) getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            prev.dismiss();
            ft.remove(prev);
        }
        ft.addToBackStack(null);
    }

    @Override
    public void collapseMoreOptions() {
        if(actionsMenu != null) actionsMenu.collapse();
    }

    @Override
    public void showSettingsView() {
        Intent intent = new Intent(getApplicationContext(), SettingListActivity.class);
        startActivity(intent);
    }

    @Override
    public void showOrganizationsListView() {

    }

    @Override
    public IMemberQuickInfoView getMemberQuickInfoView() {
        return memberListHelper.getQuickInfoView();
    }

    @Override
    public boolean isMoreOptionsMenuExpanded() {
        // A missing menu counts as collapsed.
        return actionsMenu != null && actionsMenu.isExpanded();
    }

    @Override
    public IMapTrackView getMapTrackView() {
        return mapTrackFragment;
    }

    @Override
    public void showMemberView(MemberDTO memberDTO) {
        Intent intent = new Intent(getApplicationContext(), MemberActivity.class);
        intent.putExtra("ARG_MEMBER", memberDTO);
        startActivity(intent);
    }

    @Override
    public void hideConnectivityBannerView() {
        connectingBanner.setVisibility(View.GONE);
    }

    @Override
    public void showConnectivityBannerView(String message, String color, boolean connected) {
        connectingBannerLabel.setText(message);
        if(connected) {
            connectingBannerLabel.setText("Connected and Actively listening...");
            connectingBannerLabel.setTextColor(Color.parseColor("#999999"));
            connectingBanner.setBackgroundColor(Color.parseColor("#f0f0f0"));
        } else {
            connectingBannerLabel.setTextColor(Color.parseColor("#ffffff"));
            connectingBanner.setBackgroundColor(Color.parseColor(color));
        }
        // Brought to front so the banner sits above the map and the button bar.
        connectingBanner.bringToFront();
        connectingBanner.setVisibility(View.VISIBLE);
    }

    @Override
    public void showInfoMessage(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showMemberListView(int launchMode, IGenericList<MemberDTO> members, IGenericList<String> selectedMemberUUIDList) {
        Intent intent = new Intent(getApplicationContext(), MemberListActivity.class);
        intent.putExtra("ARG_LAUNCH_MODE", launchMode);
        intent.putExtra("ARG_MEMBER_LIST", members);
        intent.putExtra("ARG_SELECTED_MEMBER_UUID_LIST", selectedMemberUUIDList);
        // Request code 1 leads to the member-selection branch of onActivityResult, which reads the
        // chosen phone number.
        startActivityForResult(intent, 1);
    }

    @Override
    public IOtpApi getOtpApi() {
        // A new OtpApi is created on every call; nothing is cached.
        return new OtpApi();
    }

    @Override
    public void showProgress(boolean show) {
        // Showing always replaces any current dialog. Example: two show(true) calls leave exactly
        // one dialog, and show(false) then removes it and clears the field. A failing show is only
        // printed, so the field may still point to a dialog that never appeared.
        if (show) {
            if (progressDialog != null) {
                progressDialog.cancel();
                progressDialog.dismiss();
                progressDialog = null;
            }
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Please wait!..");
            progressDialog.setCanceledOnTouchOutside(false);
            try {
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    @Override
    public void showProgressMessage(String message) {
        // Does nothing unless a progress dialog currently exists, so showProgress(true) must come
        // first.
        if (progressDialog != null) {
            progressDialog.setMessage(message);
        }
    }

    @Override
    public void showErrorMessage(String errorMessage) {
        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showProfileView() {
        Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
        startActivity(intent);
    }

    @Override
    public void showMessengerView() {
        Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
        startActivity(intent);
    }

    @Override
    public void showLoginView() {
        Intent intent = new Intent(getApplicationContext(), SignUpActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void showLogoutView() {
        ((HomeController) mController).onLogoutSyncComplete();
    }

    @Override
    public void showReloadView() {
        // Same clearing pattern as showLoginView, but it goes to the data sync screen.
        Intent intent = new Intent(getApplicationContext(), DataSyncActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void showTrackFrequencyView() {
        Intent intent = new Intent(getApplicationContext(), TrackSettingsActivity.class);
        // This launch mode opens the tracking settings screen for frequency selection.
        intent.putExtra("ARG_LAUNCH_MODE", TrackSettingsActivity.FREQUENCY_DIALOG_LAUNCH_MODE);
        startActivity(intent);
    }

    @Override
    public void showEmailView(String email, String extraBody) {
        // The mailto selector limits the chooser to email apps, while the ACTION_SEND intent
        // carries the recipient and body.
        Intent emailSelectorIntent = new Intent(Intent.ACTION_SENDTO);
        emailSelectorIntent.setData(Uri.parse("mailto:"));
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // An extra body is placed after two blank lines and a dashed separator, and
        // ViewUtils.spanText greys it out.
        if(extraBody != null) {
            SpannableStringBuilder spannableBuilder = new SpannableStringBuilder("\n\n");
            spannableBuilder.append("---------------\n");
            spannableBuilder.append(extraBody);
            ViewUtils.spanText(Color.GRAY, 2, spannableBuilder, extraBody);
            emailIntent.putExtra(Intent.EXTRA_TEXT, spannableBuilder);
        }
        emailIntent.setSelector(emailSelectorIntent);
        // Without any email app nothing happens: no toast and no exception.
        if (emailIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(emailIntent);
        }
    }

    @Override
    public void showPlayStoreView() {
        // Opens this app's own store listing by market URI. If no store app handles it, a toast
        // asks the user to install one.
        Intent viewIntent =
                new Intent("android.intent.action.VIEW",
                        Uri.parse("market://details?id=com.velrodor.falcontrack.droid"));
        try {
            startActivity(viewIntent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getApplicationContext(),
                    "Please install play store app.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void showGoogleNavigationView(LocationDTO location) {
        // Builds a navigation URI as "latitude,longitude" and limits the intent to the maps app
        // package.
        String uri = "google.navigation:q=" + location.latitude + "," + location.longitude;
        Uri gmmIntentUri = Uri.parse(uri);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        startActivity(mapIntent);
    }

    @Override
    public void showAddGeoView(MemberDTO contactDTO) {
        Intent intent = new Intent(getApplicationContext(), AddGeoActivity.class);
        intent.putExtra("EXTRA_MEMBER", contactDTO);
        startActivity(intent);
    }

    @Override
    public void showCheckInView() {
        // CheckInActivity is in this package, so it needs no import.
        Intent intent = new Intent(getApplicationContext(), CheckInActivity.class);
        startActivity(intent);
    }

    @Override
    public void showTimelineView() {
        Intent intent = new Intent(getApplicationContext(), TimelineActivity.class);
        startActivity(intent);
    }

    @Override
    public void showGroupListView(int launchMode) {
        Intent intent = new Intent(getApplicationContext(), GroupListActivity.class);
        intent.putExtra("EXTRA_LAUNCH_MODE", launchMode);
        startActivity(intent);
    }

    @Override
    public void showPlaceListView() {
        Intent intent = new Intent(getApplicationContext(), GeoListActivity.class);
        startActivity(intent);
    }

    @Override
    public void showUsersListView() {
        // The users entry is routed back to the controller, which handles it like the follow
        // list's More item.
        controller.onFollowListMoreItemClick();
    }

    @Override
    public void showPrivacyPolicyView(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK opens the policy URL in the browser's own task.
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(browserIntent);
    }

    @Override
    public void showTimelineView(MemberDTO memberDTO) {
        Intent intent = new Intent(getApplicationContext(), TimelineActivity.class);
        intent.putExtra("EXTRA_MEMBER", memberDTO);
        startActivity(intent);
    }

    @Override
    public void showTrackOtherView(MemberDTO memberDTO) {

    }

    @Override
    public void showMessageInfo(String message) {
        Toast.makeText(getApplicationContext(), message,Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the location settings request reacts to a cancel, by retrying the sharing start. Any
        // other cancelled request is ignored.
        if(resultCode == RESULT_CANCELED) {
            if(requestCode == LocationUpdateService.ON_ACTIVITY_RESULT_LOCATION_REQUEST_CODE) {
                controller.onStartLocationSharingButtonClick();
            }
            return;
        }
        // The switch is reached only for non-cancelled results. Codes 1 and 2 both expect the
        // selected member's phone number in the result data.
        switch (requestCode) {
            case 1:
            case 2:
                String phoneNumber = data.getStringExtra("ARG_MEMBER_PHONE_NUMBER");
                // The phone number is turned back into a member through the follow model. The
                // controller receives that member at once, while the list update waits.
                final MemberDTO memberDTO = MessengerFactory.getInstance().getFollowTypeModel()
                        .getExistingMember(phoneNumber);
                // The helper is copied to a final local, so the delayed runnable works on the
                // helper current now even if onNewIntent replaces the field before it runs.
                final FollowListView listHelper = this.memberListHelper;
                Handler mainThreadHandler = new Handler();
                // After 100 ms the list refreshes that member's row and marks it selected.
                mainThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listHelper.notifyMemberURLStateChanged(memberDTO);
                        listHelper.setSelected(memberDTO);
                    }
                }, 100);
                controller.onFollowListMemberClick(memberDTO);
                break;

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        System.out.println("PermissionsDebug : Home Activity onRequestPermissionsResult request code - " + requestCode);
        // A location grant always switches to the map. Mode 0 also starts sharing and then
        // switches again. On denial, a toast is shown only when the system still allows a
        // rationale, and mode 1 reports the failed switch.
        if (requestCode == REQUEST_CODE_4_LOCATION_PERMISSION) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                controller.onPostLocationPermissionGrantedSwitchToMap();
                if (locationPermissionMode == 0) {
                    controller.onPostLocationPermissionGrantedStartLocationSharing();
                    controller.onPostLocationPermissionGrantedSwitchToMap();
                }
            } else if(permissions.length > 0){
                if(ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                    Toast.makeText(getApplicationContext(), "This application needs permission to read your location", Toast.LENGTH_LONG).show();
                }
                if (locationPermissionMode == 1) {
                    controller.onPostLocationPermissionDeniedToSwitchToMap();
                }
            }
        } else if(requestCode == REQUEST_CODE_4_CONTACTS_PERMISSION) {
            // A contacts grant re-runs the add-member action that asked for it. A denial only
            // shows a toast when a rationale is allowed.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                controller.onFollowListAddMemberClick();
            } else if(permissions.length > 0 && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                Toast.makeText(getApplicationContext(), "This application needs permission to read your contacts to automatically pre-fill it", Toast.LENGTH_LONG).show();
            }
        } else if(requestCode == REQUEST_CODE_4_STORAGE_PERMISSION && grantResults.length > 0) {
            // Results are read as write at index 0 and read at index 1 when present. Both must be
            // granted to count as granted.
            boolean write = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            boolean read = grantResults.length < 2 || grantResults[1] == PackageManager.PERMISSION_GRANTED;
            if(write && read) {
                controller.onStoragePermissionGranted();
            } else {
                controller.onStoragePermissionDenied();
                // The rationale is checked for the denied permission: index 1 if write was
                // granted, otherwise index 0.
                if(ActivityCompat.shouldShowRequestPermissionRationale(this, write ? permissions[1] : permissions[0])) {
                    Toast.makeText(this, "App needs permission to store & retrieve user pics ", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void exitApplication() {
        // Moves the app to the background through the application object instead of finishing this
        // activity.
        System.out.println("Home Activity Debug - exitApplication called");
        ((FalconTrackApplication)mApplication).moveToBackground();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; only with the drawer closed does the default Back
        // handling run.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The progress dialog is dismissed before the window goes away. The helpers and view
        // references are released before super.onDestroy.
        showProgress(false);
        System.out.println("Home Activity Debug - onDestroy called");
        com.tortalia.droid.util.ViewUtils.unbindReferences(sosButton);
        com.tortalia.droid.util.ViewUtils.unbindReferences(settingsIcon);
        navigationHelper.onDestroy();
        memberListHelper.release();
        super.onDestroy();
    }

    @Override
    public void showAppUpdateAvailableDialog(ISpannableStringBuilder title,
                                             ISpannableStringBuilder message,
                                             IGenericList<String> buttons) {
        // The dialog cannot be cancelled, so it closes only through a button. The first label
        // always becomes Update, and a second label adds No thanks only when there are exactly
        // two.
        AlertDialog.Builder alertDialog =
                new AlertDialog.Builder(HomeActivity.this)
                .setTitle(((SpannableStringBuilderWrapper)title).mBuilder)
                .setMessage(((SpannableStringBuilderWrapper)message).mBuilder)
                .setCancelable(false)
                .setPositiveButton(buttons.get(0), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ((HomeController)mController).onAppUpdateDialogUpdateButtonClick();
            }
        });
                if(buttons.size() == 2) {
                    alertDialog.setNegativeButton(buttons.get(1), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ((HomeController) mController).onAppUpdateDialogNoThanksButtonClick();
                                }
                            });
                }
        alertDialog.show();
    }
}

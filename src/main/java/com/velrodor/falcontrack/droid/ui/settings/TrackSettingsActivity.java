/*
 * Hosts a UserTrackSettingsFragment, created in onCreate with a launch mode read from the starting
 * intent, and serves as its ITrackSettingsView for the location permission. A presenter calls
 * isLocationPermissionGranted and checkForLocationPermission. The permission result comes back in
 * onRequestPermissionsResult under request code 4, and activity results are passed on to the
 * fragment. Tapping the empty container closes the screen through showCallerView.
 */
package com.velrodor.falcontrack.droid.ui.settings;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.tortalia.droid.core.VanilaAppCompatActivity;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.mvp.Presenter;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.droid.ui.track.UserTrackSettingsFragment;
import com.velrodor.falcontrack.views.ITrackSettingsView;
import com.velrodor.messenger.droid.permission.PermissionInfoUtil;

public class TrackSettingsActivity extends VanilaAppCompatActivity implements ITrackSettingsView {

    /**
     * Intent extra key read in onCreate to choose the fragment's launch mode.
     */
    public static final String ARG_LAUNCH_MODE = "ARG_LAUNCH_MODE";

    public static final int FREQUENCY_DIALOG_LAUNCH_MODE = 1;

    public static final int REQUEST_CODE_4_LOCATION_PERMISSION = 4;

    private UserTrackSettingsFragment trackSettingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.track_settings);

        FragmentManager fragmentManager = getSupportFragmentManager();

        // The field is null on every new activity instance. So each onCreate, including one after
        // recreation, builds a new fragment, and replace swaps it in over any restored one.
        if (trackSettingsFragment == null) {
            // An intent without the extra yields 0; FREQUENCY_DIALOG_LAUNCH_MODE is 1.
            int launchMode = getIntent().getIntExtra(ARG_LAUNCH_MODE, 0);
            trackSettingsFragment = UserTrackSettingsFragment.newInstance(launchMode);

            fragmentManager.beginTransaction()
                    .replace(R.id.track_fragment_container,
                            trackSettingsFragment).commit();
        }

        LinearLayout emptyContainer = (LinearLayout) findViewById(R.id.track_settings_empty_container);
        // Clicks on this container finish the activity.
        emptyContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCallerView();
            }
        });

    }

    @Override
    public boolean isLocationPermissionGranted() {
        // Logs only in debug builds, then checks the permission on each call.
        if( MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild() )
            System.out.println("LocationCheck : isLocationPermissionGranted");
        return (checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void checkForLocationPermission(Presenter presenter) {
        if( MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild() )
            System.out.println("LocationCheck : checkForLocationPermission");
        // The dialog carries request code 4, which onRequestPermissionsResult tests.
        PermissionInfoUtil.createAndShowDialog(this, Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_CODE_4_LOCATION_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        System.out.println("PermissionsDebug : onRequestPermissionsResult request code - " + requestCode);
        if (requestCode == REQUEST_CODE_4_LOCATION_PERMISSION) {
            // A grant is only logged here, and an empty grantResults array counts as a denial.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                System.out.println("PermissionsDebug : onRequestPermissionsResult - TSA");
            } else {
                // The toast shows only while the system would still offer a rationale, not after
                // the user chose never to be asked again.
                if ( permissions.length > 0 &&
                        ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                    Toast.makeText(getApplicationContext(), "This application needs permission to read your location", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, whatever its request code, is forwarded to the fragment created in
        // onCreate.
        trackSettingsFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void showCallerView() {
       this.finish();
    }
}

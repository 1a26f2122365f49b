/*
 * Screen shown while the controller syncs onboarding data; it displays status messages and carries
 * out the controller's requests. The controller uses it to check and request storage permission
 * and to show a non-cancelable update dialog whose buttons call back into the controller. It also
 * sends the user on to either the home screen or sign-up, with flags that clear the task.
 * Permission outcomes come back through onRequestPermissionsResult, which tells the controller
 * about a grant or a final denial. The controller is reached each time by casting the base class's
 * mController.
 */
package com.velrodor.falcontrack.droid.ui.onboard;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.droid.core.VanilaAppCompatActivity;
import com.tortalia.droid.util.ViewUtils;
import com.tortalia.droid.wrappers.SpannableStringBuilderWrapper;
import com.velrodor.falcontrack.controllers.DataSyncController;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.droid.services.OtpApi;
import com.velrodor.falcontrack.droid.ui.home.HomeActivity;
import com.velrodor.falcontrack.views.IDataSyncView;
import com.velrodor.messenger.domain.onboard.IOtpApi;

public class DataSyncActivity extends VanilaAppCompatActivity implements IDataSyncView {

    /**
     * Kept only so that onDestroy can unbind the whole view tree.
     */
    private View rootView;
    private ProgressBar progressBar;
    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_sync_view);
        rootView = findViewById(R.id.data_sync_root_relativeLayout);
        progressBar = findViewById(R.id.action_progress_bar);
        messageView = findViewById(R.id.action_progress_message);
        messageView.setVisibility(View.VISIBLE);
        messageView.setTextColor(Color.parseColor("#00A68B"));
    }

    @Override
    public IOtpApi getOtpApi() {
        return new OtpApi();
    }

    @Override
    public void showProgress(boolean show) {

    }

    @Override
    public void showProgressMessage(String message) {

    }

    @Override
    public void setMessage(String message) {
        messageView.setText(message);
    }

    @Override
    public void showErrorMessage(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns true only when both write and read storage permission are granted; if either one is
     * missing, the result is false.
     */
    @Override
    public boolean isStoragePermissionGranted() {
        return checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Both permissions are requested at once with request code 1, which onRequestPermissionsResult
     * checks for. Write comes first and read second, and that order is what grantResults[0] and
     * grantResults[1] are read against.
     */
    @Override
    public void checkForStoragePermission() {
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};
        ActivityCompat.requestPermissions(this, permissions, 1);
    }

    /**
     * title and message must be SpannableStringBuilderWrapper instances, because their inner
     * builders are taken out by a cast. The first label is always the positive button, which means
     * update. setCancelable(false) stops Back and outside taps from closing the dialog, so the
     * user has to press a button.
     */
    @Override
    public void showAppUpdateAvailableDialog(ISpannableStringBuilder title, ISpannableStringBuilder message, IGenericList<String> buttons) {
        AlertDialog.Builder builder = new AlertDialog.Builder(DataSyncActivity.this)
                .setTitle(((SpannableStringBuilderWrapper) title).mBuilder)
                .setMessage(((SpannableStringBuilderWrapper) message).mBuilder)
                .setCancelable(false)
                .setPositiveButton(buttons.get(0), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((DataSyncController) mController).onAppUpdateDialogUpdateButtonClick();
                    }
                });
        // A negative button is added only when exactly two labels are given. A one-label list
        // produces an update-only dialog.
        if (buttons.size() == 2) {
            builder.setNegativeButton(buttons.get(1), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    ((DataSyncController) mController).onAppUpdateDialogNoThanksButtonClick();
                }
            });
        }
        builder.show();

    }

    @Override
    public void showPlayStoreView() {
        String playStorePackageName = getPackageName();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + playStorePackageName));
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + playStorePackageName));
            startActivity(intent);
        }
    }

    /**
     * CLEAR_TOP, SINGLE_TOP, CLEAR_TASK and RESET_TASK_IF_NEEDED are set together, and this screen
     * finishes itself, so it is not left behind the home screen.
     */
    @Override
    public void showHomeView() {
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(intent);
        finish();
    }

    /**
     * Same flags and finish as showHomeView, but leads to sign-up instead of home.
     */
    @Override
    public void showSignUpView() {
        Intent intent = new Intent(getApplicationContext(), SignUpActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(intent);
        finish();
    }

    /**
     * Example: if write is granted and read is denied, neither the grant nor the denial callback
     * runs. Either the rationale toast is shown or onStoragePermissionDenied is called, depending
     * on the rationale check for read.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Make sure it's our storage permission request
        if (requestCode == 1) {
            // An empty grantResults array, which the system delivers when the request is
            // interrupted, produces no callback to the controller.
            if (grantResults.length > 0) {
                boolean writePerm = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean readPerm = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                if (writePerm && readPerm) {
                    ((DataSyncController) mController).onStoragePermissionGranted();
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(DataSyncActivity.this,
                        writePerm ? permissions[1] : permissions[0])) {
                    // Reached when the rationale check is true for the denied permission: read
                    // (index 1) if write was granted, otherwise write (index 0). The user can
                    // still be asked again, so only a toast is shown and the controller is not
                    // told.
                    Toast.makeText(this, "App needs permission to store and read your profile pic", Toast.LENGTH_LONG).show();
                } else {
                    // Denied for good: the sync goes on without the profile picture.
                    ((DataSyncController) mController).onStoragePermissionDenied();
                }
            }
        }

    }

    /**
     * Exits through the application object and also finishes this activity.
     */
    @Override
    public void exitApplication() {
        mApplication.exitApplication();
        finish();
    }

    @Override
    protected void onDestroy() {
        ViewUtils.unbindReferences(rootView);
        rootView = null;
        super.onDestroy();
    }
}

/*
 * Acts as the splash-screen view that SplashController drives through ISplashView. showSplash
 * starts a SplashDisplayTask that waits in the background and then calls the controller back. Each
 * show* navigation method starts one sign-up, onboarding or home activity and finishes this one.
 * The update dialog and the store link hand the user's choice back to the controller or to the
 * store. exitApplication stops the task before tearing down the controller and the application.
 */
package com.velrodor.falcontrack.droid.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.droid.core.VanilaAppCompatActivity;
import com.tortalia.droid.util.ViewUtils;
import com.tortalia.droid.wrappers.SpannableStringBuilderWrapper;
import com.velrodor.falcontrack.controllers.SplashController;
import com.velrodor.falcontrack.droid.FalconTrackApplication;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.droid.ui.home.HomeActivity;
import com.velrodor.falcontrack.droid.ui.onboard.AgreementActivity;
import com.velrodor.falcontrack.droid.ui.onboard.DataSyncActivity;
import com.velrodor.falcontrack.droid.ui.onboard.OtpVerificationActivity;
import com.velrodor.falcontrack.droid.ui.onboard.ProfileActivity;
import com.velrodor.falcontrack.droid.ui.onboard.SignUpActivity;
import com.velrodor.falcontrack.views.ISplashView;

public class SplashActivity extends VanilaAppCompatActivity implements ISplashView {

    /**
     * Root of the inflated layout; it is replaced on each setupLayout and unbound in onDestroy.
     */
    private View splashRoot;

    /**
     * Null until showSplash runs; exitApplication checks for that before stopping it.
     */
    private SplashDisplayTask displayTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupLayout();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Every save writes false under this key before the superclass stores its own state.
        outState.putBoolean("EXTRA_FORCE_CLOSE_BY_OS", false);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // A new intent reinflates the layout, so splashRoot then points at the fresh view tree.
        setupLayout();
    }

    private void setupLayout(){
        setContentView(R.layout.splash_view);
        splashRoot = findViewById(R.id.splash_root_relativeLayout);
    }

    @Override
    public void showSplash(int durationMs) {

        // Polls every 100 ms and keeps the splash for at least durationMs; the casts throw
        // ClassCastException if the controller or application is of another type.
        displayTask = new SplashDisplayTask(100L, durationMs, (SplashController) mController, (FalconTrackApplication) mApplication);
        // The serial executor runs its tasks one at a time, so a second showSplash queues its task
        // behind the first.
        displayTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    @Override
    public void showAuthorizeView() {
        Intent intent = new Intent(getApplicationContext(), SignUpActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, an existing instance of the target in this task receives
        // onNewIntent and the activities above it are removed; finish then drops the splash from
        // the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(intent);
        finish();
    }

    @Override
    public void showOtpVerificationView() {
        Intent intent = new Intent(getApplicationContext(), OtpVerificationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(intent);
        finish();
    }

    @Override
    public void showAgreementView() {
        Intent intent = new Intent(getApplicationContext(), AgreementActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(intent);
        finish();
    }

    @Override
    public void showProfileView() {
        Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(intent);
        finish();
    }

    @Override
    public void showDataSyncView() {
        Intent intent = new Intent(getApplicationContext(), DataSyncActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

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

    @Override
    public void showAppUpdateAvailableDialog(ISpannableStringBuilder title, ISpannableStringBuilder message, IGenericList<String> ctaLabels) {
        // Back presses and outside taps cannot dismiss the dialog. The title and message must be
        // SpannableStringBuilderWrapper instances, and ctaLabels needs at least one entry, whose
        // first label names the update button.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                .setTitle(((SpannableStringBuilderWrapper) title).mBuilder)
                .setMessage(((SpannableStringBuilderWrapper) message).mBuilder)
                .setCancelable(false)
                .setPositiveButton(ctaLabels.get(0), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((SplashController) SplashActivity.this.mController).onAppUpdateDialogUpdateButtonClick();
                    }
                });
        // A second label adds the no-thanks button; a list with one label gives a dialog whose
        // only choice is to update.
        if (ctaLabels.size() >= 2) {
            alertDialogBuilder.setNegativeButton(ctaLabels.get(1), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((SplashController) SplashActivity.this.mController).onAppUpdateDialogNoThanksButtonClick();
                }
            });
        }
        alertDialogBuilder.show();
    }

    @Override
    public void showPlayStoreView() {
        final String appPackageName = getPackageName();
        try {
            // The market scheme opens the store app. When no activity handles it,
            // ActivityNotFoundException sends the same package id to the store's web page instead,
            // and this activity stays open.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    @Override
    public void exitApplication() {

        if(displayTask != null){
            // Cancelling first means the task's onPostExecute will not call the controller after
            // it is destroyed below.
            displayTask.stop();
        }

        mController.onDestroy();
        finish();
        mApplication.exitApplication();
    }

    @Override
    protected void onDestroy() {
        // Detaches references held by the splash view tree before the field is dropped.
        ViewUtils.unbindReferences(splashRoot);
        splashRoot = null;
        super.onDestroy();
    }
}

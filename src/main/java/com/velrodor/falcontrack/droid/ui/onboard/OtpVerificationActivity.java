/*
 * Drives the phone-number OTP verification screen as the view side of OtpVerificationController.
 * It wires the digit field and on-screen keyboard, and forwards completed input, button taps and
 * permission results to the controller. It also carries out the controller's requests to show
 * messages, progress, dialogs and other screens. A ResendCountDownTimer starts in onCreate and
 * owns the please-wait text until it ends, is stopped, or is cancelled by a resend tap. controller
 * is set in onCreateController from the base class's mController, and every forwarding method
 * relies on it.
 */
package com.velrodor.falcontrack.droid.ui.onboard;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.droid.core.VanilaApplication;
import com.tortalia.droid.core.VanilaFragmentActivity;
import com.tortalia.droid.util.ViewUtils;
import com.tortalia.droid.wrappers.SpannableStringBuilderWrapper;
import com.velrodor.falcontrack.controllers.OtpVerificationController;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.droid.services.OtpApi;
import com.velrodor.falcontrack.droid.util.SoftKeyboard;
import com.velrodor.falcontrack.views.IOtpVerificationView;
import com.velrodor.messenger.domain.onboard.IOtpApi;
import com.velrodor.messenger.droid.permission.PermissionInfoUtil;

/**
 * This activity is responsible for user Phone number verification using OTP.
 */
public class OtpVerificationActivity extends VanilaFragmentActivity implements View.OnClickListener, OtpField.OtpInputListener, IOtpVerificationView {

    /**
     * Request codes that let onRequestPermissionsResult tell the SMS request from the storage
     * request.
     */
    public static final int REQUEST_CODE_4_RECEIVE_SMS_PERMISSION = 1;
    public static final int REQUEST_CODE_4_STORAGE_PERMISSION = 2;

    private TextView instructionTextView;
    /**
     * Package-private because ResendCountDownTimer rewrites its text and makes it clickable.
     */
    TextView pleaseWaitTextView;
    private OtpField otpField;
    private SoftKeyboard softKeyboard;
    private CountDownTimer resendTimer;
    private String enteredOtp;
    private String pendingValue;
    private Button nextButton;
    private TextView incorrectCodeTextView;
    private ProgressDialog progressDialog;
    private OtpVerificationController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enteredOtp = "";

        setContentView(R.layout.otp_verification_view);

        instructionTextView = (TextView)findViewById(R.id.verification_code_instruction_text_view);
        pleaseWaitTextView = (TextView)findViewById(R.id.verify_code_please_wait_text_view);
        // Passing this as the listener routes the field's callbacks to onInputChange, onInputError
        // and onInputComplete.
        otpField = new OtpField(this, findViewById(R.id.verification_code_text_enter_layout_view), this);
        // The on-screen keyboard types into otpField, so it has to be built after the field
        // exists.
        softKeyboard = new SoftKeyboard(findViewById(R.id.soft_key_board), otpField);

        nextButton = (Button)findViewById(R.id.sign_up_verify_button_for_next);
        // The next button and the please-wait text share this activity as click listener; onClick
        // tells them apart by view id.
        nextButton.setOnClickListener(this);
        pleaseWaitTextView.setOnClickListener(this);
        incorrectCodeTextView = (TextView)findViewById(R.id.verify_code_incorrect_text_view);
        // Stays unclickable until ResendCountDownTimer finishes or stopTimer runs, so resend can't
        // be tapped during the countdown.
        pleaseWaitTextView.setClickable(false);
        pleaseWaitTextView.setTextColor(ContextCompat.getColor(this, R.color.amber));

        // CountDownTimer.start() returns the timer itself, which is kept so stopTimer, onClick and
        // onDestroy can cancel it.
        resendTimer = new ResendCountDownTimer(this).start();
    }

    @Override
    protected void onCreateController(String viewName, Bundle savedInstanceState) {
        super.onCreateController(viewName, savedInstanceState);
        // The base class creates mController; the cast fails unless it is an
        // OtpVerificationController, and every forwarding method below relies on this field.
        controller = (OtpVerificationController)mController;
    }

    @Override
    protected void loadEnvironment() {
        // requestWindowFeature has to run before a content view is set, because Android rejects it
        // afterwards; here it removes the title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mApplication = (VanilaApplication)getApplication();
    }

    @Override
    public void setVerificationInfoLabel(String value) {
        instructionTextView.setText(value);
    }

    @Override
    public void showAgreementView() {
        Intent intent = new Intent(getApplicationContext(), AgreementActivity.class);
        startActivity(intent);
        // Finishing here drops the OTP screen from the back stack, so going back from the
        // agreement screen won't return to it.
        finish();
    }

    @Override
    public void exitApplication() {
        mApplication.exitApplication();
        finish();
    }

    @Override
    public IOtpApi getOtpApi() {
        // Returns a new OtpApi on every call rather than a shared one.
        return new OtpApi();
    }

    @Override
    public void showProgress(boolean show) {
        // Any existing dialog is cancelled, dismissed and dropped first, so at most one is ever
        // held; show(false) does only that step. Failures are printed and swallowed.
        try {
            if (progressDialog != null) {
                progressDialog.cancel();
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (show) {
                progressDialog = new ProgressDialog(OtpVerificationActivity.this);
                progressDialog.setMessage("Please wait!..");
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void showProgressMessage(String progressMessage) {
        // Reuses the incorrect-code view for progress text; it touches views directly, so unlike
        // showErrorMessage it must be called on the UI thread.
        incorrectCodeTextView.setVisibility(View.VISIBLE);
        incorrectCodeTextView.setText(progressMessage);
    }

    @Override
    public void showErrorMessage(final String errorMessage) {
        // Posted with runOnUiThread so the controller may call it from a background thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                incorrectCodeTextView.setVisibility(View.VISIBLE);
                incorrectCodeTextView.setText(errorMessage);
            }
        });
    }

    @Override
    public void enableInputField(boolean enable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                otpField.setDigitsEnabled(enable);
            }
        });
    }

    @Override
    public void enableNextButton(boolean enable) {
        nextButton.setEnabled(enable);
    }

    @Override
    public boolean isSmsPermissionGranted() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void checkForSmsPermission() {
        PermissionInfoUtil.createAndShowDialog(this, Manifest.permission.RECEIVE_SMS, REQUEST_CODE_4_RECEIVE_SMS_PERMISSION);
    }

    @Override
    public boolean isStoragePermissionGranted() {
        return (checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                && (checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void checkForStoragePermission() {
        PermissionInfoUtil.createAndShowDialog(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_CODE_4_STORAGE_PERMISSION);
    }

    @Override
    public void showAppUpdateAvailableDialog(ISpannableStringBuilder title, ISpannableStringBuilder message, IGenericList<String> buttons) {
        // title and message are cast to SpannableStringBuilderWrapper to reach the wrapped
        // builder, so other ISpannableStringBuilder types fail here. buttons must hold at least
        // one label, and because the dialog is not cancelable only a button closes it.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                .setTitle(((SpannableStringBuilderWrapper)title).mBuilder)
                .setMessage(((SpannableStringBuilderWrapper)message).mBuilder)
                .setCancelable(false)
                .setPositiveButton(buttons.get(0), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        controller.onAppUpdateDialogUpdateButtonClick();
                    }
                });
        // A second button becomes the negative choice only when exactly two labels are given; a
        // list of one shows only the update button.
        if (buttons.size() == 2) {
            alertDialogBuilder.setNegativeButton(buttons.get(1), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    controller.onAppUpdateDialogNoThanksButtonClick();
                }
            });
        }

        alertDialogBuilder.show();
    }

    @Override
    public void showPlayStoreView() {
        String pkgId = getPackageName();
        try {
            // Tries the market: scheme first; if no app handles it, the ActivityNotFoundException
            // falls back to the store's web page for the same package id.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgId)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkgId)));
        }
    }

    @Override
    public void hideIncorrectCodeTextView() {
        // INVISIBLE keeps the view's space in the layout, so the screen doesn't shift when the
        // message reappears.
        incorrectCodeTextView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showIncorrectCodeTextView() {
        incorrectCodeTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public void setOtpCode(final String otpCode) {
        otpField.setDigits(otpCode);
    }

    @Override
    public void stopTimer() {
        // Cancelling means onFinish won't run, so this sets the final text and clickability
        // itself; with no timer nothing changes.
        if (resendTimer != null) {
            resendTimer.cancel();
            pleaseWaitTextView.setText("Resend again");
            pleaseWaitTextView.setClickable(true);
        }
    }

    @Override
    public void onInputChange(String input) {
        // Clears the message text on every edit but leaves its visibility as it was.
        incorrectCodeTextView.setText("");
    }

    @Override
    public void onInputError(String error) {
        showErrorMessage(error);
    }

    @Override
    public void onInputComplete(String input) {
        controller.onOtpInputCompleted(input);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.sign_up_verify_button_for_next) {
            controller.onNextButtonClick();
        } else if (id == R.id.verify_code_please_wait_text_view) {
            // Cancelled before the controller call so no further tick overwrites the please-wait
            // text.
            resendTimer.cancel();
            controller.onResendViaCallButtonClick();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == REQUEST_CODE_4_RECEIVE_SMS_PERMISSION) {

            // Granted only if the first result is PERMISSION_GRANTED; any other result, including
            // an empty array from a cancelled request, goes to the denial branch.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                controller.onSmsPermissionGranted();
            } else {
                // The rationale toast appears only while Android still allows asking again, that
                // is, after a plain denial rather than a permanent one.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                    String message = "App needs permission to read your SMS to automatically verify your phone, you may disable the permission once you have been verified.";
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                controller.onSmsPermissionDenied();
            }

        } else if (requestCode == REQUEST_CODE_4_STORAGE_PERMISSION) {
            // An empty result reports nothing to the controller. Index 0 is expected to be write
            // and index 1, when present, read; otherwise read access is checked directly.
            if (grantResults.length > 0) {
                boolean storageWritePermitted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean storageReadPermitted = grantResults.length > 1
                        ? grantResults[1] == PackageManager.PERMISSION_GRANTED
                        : checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                if (storageWritePermitted && storageReadPermitted) {
                    controller.onStoragePermissionGranted();
                } else {
                    // Chooses the denied permission for the rationale check. If write was granted,
                    // read must have failed: grants [GRANTED, DENIED] pick permissions[1], or
                    // READ_EXTERNAL_STORAGE when only one name came back.
                    String permissionName = storageWritePermitted
                            ? (permissions.length > 1 ? permissions[1] : Manifest.permission.READ_EXTERNAL_STORAGE)
                            : permissions[0];
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName)) {
                        String message = "App needs permission to store and read your profile pic";
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    controller.onStoragePermissionDenied();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses any open progress dialog first, since a dialog still showing after its
        // activity is destroyed leaks its window.
        showProgress(false);
        ViewUtils.unbindReferences(instructionTextView);
        otpField.release();
        softKeyboard.unbind();
        ViewUtils.unbindReferences(nextButton);
        enteredOtp  = null;
        // With the timer cancelled and nulled, later stopTimer calls do nothing.
        resendTimer.cancel();
        resendTimer = null;
        pendingValue= null;
        super.onDestroy();
    }
}

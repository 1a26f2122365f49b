/*
 * Runs the sign-up screen where the user picks a country and enters a phone number, with a
 * SignUpController making the decisions and calling back through the ISignUpView methods to change
 * the screen. A click on the country field goes to the controller, which can call
 * showSignUpCountryPickerView. The picker's reply comes back through onActivityResult and is
 * handed to the controller. The Next button and the keyboard's submit actions both pass the two
 * field texts to onNextButtonClick. The phone-state permission request and its result follow the
 * same route, and onDestroy releases the views and the controller reference.
 */
package com.velrodor.falcontrack.droid.ui.onboard;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tortalia.droid.core.VanilaApplication;
import com.tortalia.droid.core.VanilaFragmentActivity;
import com.tortalia.droid.util.ViewUtils;
import com.velrodor.falcontrack.controllers.SignUpController;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.droid.services.OtpApi;
import com.velrodor.falcontrack.views.ISignUpView;
import com.velrodor.messenger.domain.onboard.IOtpApi;
import com.velrodor.messenger.domain.onboard.TelephonyCountry;
import com.velrodor.messenger.droid.permission.PermissionInfoUtil;

public class SignUpActivity extends VanilaFragmentActivity implements View.OnClickListener, ISignUpView {

    /**
     * The two request codes are distinct so replies can be told apart: 0 is tested in
     * onRequestPermissionsResult and 1 in onActivityResult.
     */
    public static final int REQUEST_CODE_4_PHONE_STATE_PERMISSION = 0;

    public static final int REQUEST_CODE_4_COUNTRY_PICKER = 1;

    /**
     * Typed view of the base class's mController, assigned in onCreateController and set to null
     * in onDestroy.
     */
    SignUpController       controller;

    EditText countryEditText;

    EditText phoneNumberEditText;

    private Button nextButton;

    private View rootLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.signup_view);

        rootLayout = findViewById(R.id.signup_root_layout);

        countryEditText = (EditText) findViewById(R.id.signup_editText_for_country_selection);
        // TYPE_NULL keeps the keyboard from editing the country field, so it works as a button
        // whose clicks reach onClick.
        countryEditText.setInputType(InputType.TYPE_NULL);
        countryEditText.setOnClickListener(this);

        phoneNumberEditText = (EditText) findViewById(R.id.signup_editText_for_phonenumber);
        phoneNumberEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter key arrives as IME_NULL, and R.id.sign_up is the custom IME
                // action. Each of these acts like pressing Next, and returning true consumes the
                // event.
                // The Enter key's key up is consumed without acting, whatever action id it carries.
                if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
                    return true;
                }
                if (actionId == R.id.sign_up || actionId == EditorInfo.IME_NULL
                        || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {

                    // The keyboard is hidden first, then both fields' current text goes to the
                    // controller exactly as a Next button click would send it.
                    ViewUtils.hideVirtualKeyboard(SignUpActivity.this);
                    controller.onNextButtonClick(countryEditText.getText().toString(), phoneNumberEditText.getText().toString());
                    return true;
                }
                // Other action ids, such as IME_ACTION_NEXT, are not consumed and keep their
                // default handling.
                return false;
            }
        });

        nextButton = (Button) findViewById(R.id.signup_button_for_next);
        nextButton.setOnClickListener(this);

    }

    @Override
    protected void loadEnvironment() {
        //remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        mApplication = (VanilaApplication) getApplication();

    }

    @Override
    protected void onCreateController(String controllerName, Bundle activityState) {
        super.onCreateController(controllerName, activityState);
        // The cast fails with ClassCastException if the base class created a controller of another
        // type.
        this.controller = (SignUpController) this.mController;
    }

    @Override
    public void clearCountryInput(String defaultCountryLabel) {
        countryEditText.setText(defaultCountryLabel);
    }

    @Override
    public void clearPhoneNumberInput(String phoneNumber) {
        phoneNumberEditText.setText(phoneNumber);
    }

    @Override
    public void setCountryLabel(String countryLabel) {
        countryEditText.setText(countryLabel);
    }

    @Override
    public void showErrorMessage(String message) {
        // Once onDestroy has cleared controller, error messages are dropped instead of shown.
        if (controller != null) {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public IOtpApi getOtpApi() {
        // Each call builds a new OtpApi.
        return new OtpApi();
    }

    @Override
    public void showSignUpCountryPickerView() {

        Intent intent = new Intent(this.getApplicationContext(), CountryPickerActivity.class);
        // The picker's reply arrives in onActivityResult under REQUEST_CODE_4_COUNTRY_PICKER.
        startActivityForResult(intent, REQUEST_CODE_4_COUNTRY_PICKER);
    }


    @Override
    public void showOtpVerificationView() {
        Intent intent = new Intent(this.getApplicationContext(), OtpVerificationActivity.class);
        startActivity(intent);
        // Finishing removes sign-up from the back stack, so Back from verification does not return
        // here.
        finish();
    }


    @Override
    public boolean isPhonePermissionGranted() {
        // The permission is checked on each call and the result is not cached.
        return (checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED);
    }


    @Override
    public void checkForPhonePermission() {
        PermissionInfoUtil.createAndShowDialog(this, Manifest.permission.READ_PHONE_STATE, REQUEST_CODE_4_PHONE_STATE_PERMISSION);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker or a reply without data leaves the country label unchanged.
        if (requestCode == REQUEST_CODE_4_COUNTRY_PICKER
                && resultCode == RESULT_OK && data != null) {
            // The extra key has to match the one the picker writes; a missing or null extra is
            // ignored below.
            TelephonyCountry country = (TelephonyCountry) data.getSerializableExtra("INTENT_PARAM_COUNTRY_SELECTION_KEY");
            if (country != null) {
                this.controller.onCountryPickerItemSelected(country);
            }
        }
    }


    @Override
    public void onClick(View v) {
        // Only the country field and the Next button are registered with this listener; any other
        // id falls through.
        int id = v.getId();
        switch (id) {
            case R.id.signup_editText_for_country_selection:
                controller.onCountryPickerClick();
                break;
            case R.id.signup_button_for_next: {
                controller.onNextButtonClick(countryEditText.getText().toString(), phoneNumberEditText.getText().toString());
                break;
            }
        }
    }

    @Override
    public void exitApplication() {
        // The controller is torn down first, then this activity finishes, then the application
        // exit runs.
        this.mController.onDestroy();
        this.finish();
        this.mApplication.exitApplication();
    }

    @Override
    protected void onDestroy() {
        // Views are unbound while rootLayout is still set, then the fields are cleared before the
        // base class is destroyed.
        ViewUtils.unbindReferences(rootLayout);
        this.phoneNumberEditText = null;
        this.nextButton = null;
        this.controller = null;
        this.rootLayout = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CODE_4_PHONE_STATE_PERMISSION) {
            // An empty grantResults array means the request was interrupted, and it is treated
            // like a denial.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                 controller.onPhonePermissionGranted();
            } else {
                // The explanation toast appears only while the system would still show a
                // rationale, so not after the user chose never to be asked again.
                if (permissions.length > 0
                        && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                    Toast.makeText(getApplicationContext(), "This application needs permission to read your phone number to automatically pre-fill it", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

}

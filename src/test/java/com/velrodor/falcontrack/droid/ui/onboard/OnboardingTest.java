/*
 * Robolectric tests drive the onboarding screens as a user would: sign-up, country picker, code
 * check, agreement, profile and data sync, against a local back end started once for the class.
 * Each test launches a screen through AppSession, acts on its views, and follows the chain of
 * started screens with AppSession.next, which takes the screen started next. Several tests call
 * AppSession.restartProcess between steps, so the following launch sees only what the app stored.
 * Results are checked on the screens, in the user model, KeyValueStore and DAOs, and over HTTP
 * through post, which needs the auth token stored once the code is accepted.
 */
package com.velrodor.falcontrack.droid.ui.onboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.tortalia.core.BuildInfo;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.storage.KeyValueStore;
import com.velrodor.falcontrack.droid.AppSession;
import com.velrodor.falcontrack.droid.BackendCalls;
import com.velrodor.falcontrack.droid.LocalBackend;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.droid.ui.SplashActivity;
import com.velrodor.falcontrack.droid.ui.home.HomeActivity;
import com.velrodor.falcontrack.sync.FalconTrackDAOFactory;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.sync.dtos.UserDTO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The start and onboarding screens, from the launcher, against the back-end stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /**
     * Runs once before any test in the class, so all tests share one running back end; tests that
     * sign up each take a fresh number from AppSession.newPhoneNumber.
     */
    @BeforeClass
    public static void startBackend() {
        LocalBackend.start();
    }

    @Test
    public void theSignUpScreenTakesTheCountryPickedAndRefusesAnEmptyOrMalformedNumber() {
        // A fresh sign-up screen shows India (+91) as its country; the first check relies on that
        // default.
        SignUpActivity signUp = AppSession.launch(SignUpActivity.class);
        EditText country = signUp.findViewById(R.id.signup_editText_for_country_selection);
        assertEquals("India (+91)", country.getText().toString());

        // back from the picker without a choice leaves the country
        country.performClick();
        // Robolectric records started screens without running them, so the picker is built here
        // from the intent the sign-up screen started.
        CountryPickerActivity picker = pickerFrom(signUp);
        picker.onBackPressed();
        // Back without a choice must hand back a result that leaves the country field as it was.
        returnToSignUp(signUp, picker);
        assertEquals("India (+91)", country.getText().toString());

        // the search filters the list by name; the country tapped comes back
        country.performClick();
        picker = pickerFrom(signUp);
        // Submit is false, so the list filters as if typed; "kingdom" must leave exactly one row.
        picker.searchView.setQuery("kingdom", false);
        RecyclerView list = picker.findViewById(R.id.signup_country_picker_list_view);
        assertEquals(1, list.getAdapter().getItemCount());
        // The RecyclerView has no child views until measured and laid out; an exact 480 by 800
        // size gives it room for the first row, so getChildAt(0) is not null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();
        // The tapped row's result intent goes back to the sign-up screen, which must then show
        // United Kingdom (+44).
        returnToSignUp(signUp, picker);
        assertEquals("United Kingdom (+44)", country.getText().toString());

        // an empty number, then one too short for the country, are refused on the screen
        String invalid = signUp.getString(R.string.login_error_PHONENUMBER_INVALID);
        // Next with the number still empty.
        signUp.findViewById(R.id.signup_button_for_next).performClick();
        assertTrue(ShadowToast.showedToast(invalid));
        // Reset the recorded toasts, so the second showedToast check can only pass on the toast
        // from the too-short number.
        ShadowToast.reset();
        ((EditText) signUp.findViewById(R.id.signup_editText_for_phonenumber)).setText("12");
        // "12" is too short for a +44 number and must give the same error toast.
        signUp.findViewById(R.id.signup_button_for_next).performClick();
        assertTrue(ShadowToast.showedToast(invalid));
        // getNextStartedActivity removes what it returns; null here means neither refused attempt
        // started any screen.
        assertNull(shadowOf(signUp).getNextStartedActivity());
    }

    @Test
    public void theStartAndSignUpScreensDoNotShowOverTheLockScreen() {
        SplashActivity splash = AppSession.launch(SplashActivity.class);
        // The flags are masked with FLAG_SHOW_WHEN_LOCKED; 0 means the bit is not set on the
        // splash window.
        assertEquals(0, splash.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // With no signed-in user the start screen goes on to sign-up, whose window must also lack
        // the flag.
        SignUpActivity signUp = AppSession.next(splash, SignUpActivity.class);
        assertEquals(0, signUp.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    @Test
    public void theEnterKeyOnTheNumberGoesOnToTheCodeOnce() {
        SignUpActivity signUp = AppSession.launch(SignUpActivity.class);
        EditText number = signUp.findViewById(R.id.signup_editText_for_phonenumber);
        number.setText(AppSession.newPhoneNumber());
        number.requestFocus();
        // Down and up are both sent, as a real key press does, yet only one screen start may
        // follow.
        number.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        number.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(OtpVerificationActivity.class.getName(), shadowOf(signUp).getNextStartedActivity().getComponent().getClassName());
        // The first call took the code screen's intent off the queue; a second null call proves
        // the Enter key started it once, not once per event.
        assertNull(shadowOf(signUp).getNextStartedActivity());
    }

    @Test
    public void aNewUserChecksTheCodeSentSignsUpAgreesSavesAProfileWithAPictureAndLandsOnHome() throws Exception {
        // the app marks itself a debug build, which skips the code; a release build checks it
        MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().buildType = BuildInfo.BUILD_TYPE_RELEASE;
        // The release build type set just above makes the code screen check the code against the
        // back end.
        String phone = AppSession.newPhoneNumber();
        SignUpActivity signUp = AppSession.launch(SignUpActivity.class);
        ((EditText) signUp.findViewById(R.id.signup_editText_for_phonenumber)).setText(phone);
        signUp.findViewById(R.id.signup_button_for_next).performClick();

        OtpVerificationActivity otp = AppSession.next(signUp, OtpVerificationActivity.class);
        String code = AppSession.otpCode(phone);
        // The wrong code always differs from the real one: if the back end issued 000000, 111111
        // is entered, otherwise 000000.
        AppSession.enterCode(otp, code.equals("000000") ? "111111" : "000000");
        otp.findViewById(R.id.sign_up_verify_button_for_next).performClick();
        TextView incorrect = otp.findViewById(R.id.verify_code_incorrect_text_view);
        // The refusal comes back from the back end asynchronously, so await polls until the text
        // reads "Failed".
        AppSession.await("the wrong code refused", () -> "Failed".equals(incorrect.getText().toString()));
        assertEquals(View.VISIBLE, incorrect.getVisibility());
        // A refused code must not move on to the agreement.
        assertNull(shadowOf(otp).getNextStartedActivity());
        AppSession.enterCode(otp, code);
        otp.findViewById(R.id.sign_up_verify_button_for_next).performClick();

        AgreementActivity agreement = AppSession.next(otp, AgreementActivity.class);
        // The correct code stores an auth token under flag_AUTH_TOKEN; it is kept here to call
        // /mydata as this user.
        String token = KeyValueStore.getInstance().getString("flag_AUTH_TOKEN", null);
        assertNotNull(token);
        agreement.findViewById(R.id.sign_up_agree_button).performClick();

        ProfileActivity profile = AppSession.next(agreement, ProfileActivity.class);
        // The number was entered with the default India country, so the profile shows it with +91
        // in front.
        assertEquals("+91" + phone, ((EditText) profile.findViewById(R.id.profile_textview_for_phone)).getText().toString());
        profile.findViewById(R.id.profile_button_for_next).performClick();
        // Next with an empty name sets an error on the name field instead of going on.
        assertEquals("Name field is required!", profile.nameEditText.getError().toString());

        // a picture from the gallery, through the cropper
        profile.findViewById(R.id.profile_imageview_for_icon).performClick();
        // Runs pending main-thread work, so the picture chooser dialog is showing before it is
        // read.
        AppSession.idle();
        android.app.Dialog chooser = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        chooser.findViewById(R.id.user_image_selector_gallery_icon).performClick();
        // The gallery pick is started for a result; its request intent is kept so the result can
        // be matched to it.
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (OutputStream out = new FileOutputStream(photo)) {
            // A real 64 by 48 PNG is written, so the cropper has an image it can decode.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
        // The crop intent names the cropper's class; it is loaded, built with that intent and run
        // through setup, and its result code and intent are read right afterwards.
        Activity cropper = Robolectric.buildActivity(Activity.class.getClassLoader().loadClass(crop.getComponent().getClassName()).asSubclass(Activity.class), crop).setup().get();
        // Hands the cropper's result to the profile screen as the answer to its crop request.
        shadowOf(profile).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // the cropper stays among the profile's started screens: without this, a slow sign-up lets next() take it for the next screen
        shadowOf(profile).clearNextStartedActivities();

        ((EditText) profile.findViewById(R.id.profile_textview_for_name)).setText("Asha");
        profile.findViewById(R.id.profile_button_for_next).performClick();
        // Saving a named profile must land on home.
        HomeActivity home = AppSession.next(profile, HomeActivity.class);
        assertNotNull(home);

        // the stand-in keeps the profile: the user's own data, as /mydata answers it
        UserDTO user = MessengerFactory.getInstance().getUserModel().getUser();
        // Asks /mydata as this user with last_synced_datetime 0; user_info must match the local
        // user's uuid, name and picture.
        JSONObject mine = post("/mydata", token, "{\"last_synced_datetime\":0}").getJSONObject("user_info");
        assertEquals(user.user_uuid, mine.getString("user_uuid"));
        assertEquals("Asha", mine.getString("display_name"));
        assertEquals(user.image_attachment.attachment_uuid, mine.getJSONObject("image_attachment").getString("attachment_uuid"));
        // The picture is fetched from the server's /s3 path by its attachment uuid; 200 means the
        // cropped picture was uploaded.
        HttpURLConnection picture = (HttpURLConnection) new URL(System.getProperty("falcontrack.http.server") + "/s3/YOUR_S3_BUCKET/" + user.image_attachment.attachment_uuid).openConnection();
        assertEquals(200, picture.getResponseCode());
    }

    @Test
    public void withoutPhonePermissionTheScreenExplainsItThenFillsInTheSimsNumberOnceGranted() {
        // The SIM reports a line number that the screen can fill in once it may read it.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("9812345678");
        SignUpActivity signUp = AppSession.launch(SignUpActivity.class, Manifest.permission.READ_PHONE_STATE);
        EditText number = signUp.findViewById(R.id.signup_editText_for_phonenumber);
        // Permission not granted yet, so the number field stays empty.
        assertEquals("", number.getText().toString());

        // Instead of the number, the screen shows a dialog explaining the permission; its OK
        // button closes it and makes the request.
        Dialog explanation = ShadowDialog.getLatestDialog();
        assertTrue(explanation.isShowing());
        explanation.findViewById(R.id.permissions_info_ok).performClick();
        assertFalse(explanation.isShowing());
        // The request's code and permission list are kept to answer it exactly as the system
        // would.
        ShadowActivity.PermissionsRequest request = shadowOf(signUp).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);
        // Grant first in the shadow application, so the screen's own permission check passes when
        // it reads the SIM number.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        signUp.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("9812345678", number.getText().toString());
    }

    @Test
    public void aSignUpInterruptedByTheAppsRestartResumesAtTheStepItHadReached() {
        // A debug build, so the code step is skipped once the number is sent.
        String phone = AppSession.newPhoneNumber();
        SignUpActivity signUp = AppSession.launch(SignUpActivity.class);
        ((EditText) signUp.findViewById(R.id.signup_editText_for_phonenumber)).setText(phone);
        signUp.findViewById(R.id.signup_button_for_next).performClick();
        // signed up (a debug build needs no code): the process ends before the agreement shows
        OtpVerificationActivity otp = AppSession.next(signUp, OtpVerificationActivity.class);
        // peekNextStartedActivity does not remove the intent; once the agreement has been started,
        // sign-up is complete on the server and the process is restarted.
        AppSession.await("the agreement started", () -> shadowOf(otp).peekNextStartedActivity() != null);
        AppSession.restartProcess();

        // Launched from the launcher, the app picks the screen itself, and it must be the code
        // screen again.
        Activity resumed = AppSession.launch(Activity.class);
        // The message is the class name, so a failure shows which screen opened instead.
        assertTrue(resumed.getClass().getName(), resumed instanceof OtpVerificationActivity);
        AppSession.next(resumed, AgreementActivity.class);
        AppSession.restartProcess();

        // After a restart from the agreement step, that screen is launched directly and agreeing
        // leads on to the profile.
        AgreementActivity agreement = AppSession.launch(AgreementActivity.class);
        agreement.findViewById(R.id.sign_up_agree_button).performClick();
        AppSession.next(agreement, ProfileActivity.class);
        AppSession.restartProcess();

        ProfileActivity profile = AppSession.launch(ProfileActivity.class);
        ((EditText) profile.findViewById(R.id.profile_textview_for_name)).setText("Ravi");
        profile.findViewById(R.id.profile_button_for_next).performClick();
        AppSession.next(profile, HomeActivity.class);
        // The user saved at the end carries the number given at the start, so all three restarts
        // continued the same sign-up.
        assertEquals("+91" + phone, MessengerFactory.getInstance().getUserModel().getUser().mobile);
    }

    @Test
    public void aSignedInUserStartingTheAppLandsOnHomeAndOneWithoutItsStoredUserIsSyncedAgainFirst() throws Exception {
        // Signs in a new user named Asha and notes their uuid, used as the owner of the place
        // below.
        AppSession.signIn(AppSession.newPhoneNumber(), "Asha");
        String me = MessengerFactory.getInstance().getUserModel().getUser().user_uuid;
        AppSession.restartProcess();
        // With a stored user, the launcher goes straight to home.
        assertTrue(AppSession.launch(Activity.class) instanceof HomeActivity);

        // another device of the user adds a place; this device loses its stored user
        String place = UUID.randomUUID().toString();
        // Creates a place on the server as this user (CRUDOperation "C"), as another device would.
        BackendCalls.post("/geonodelist/update", new JSONObject().put("geo_node_list", new JSONArray().put(new JSONObject()
                .put("node_uuid", place).put("node_type", "geo").put("node_name", "Office").put("owner_uuid", me)
                .put("geo_latitude", 12.97).put("geo_longitude", 77.59).put("geo_radius", 100).put("CRUDOperation", "C"))));
        // Removes the stored user record, so the next start has a token and number but no user.
        MobilePlatformFactoryLocator.getMobilePlatformFactory().getDAOFactory().getLookUpDAO(UserDTO.CLASS_NAME, null).deleteIfAvailable();
        AppSession.restartProcess();

        // data sync signs in again with the stored number and loads the user's data
        Activity first = AppSession.launch(Activity.class);
        // Without a stored user the launcher opens data sync instead of home.
        assertTrue(first instanceof DataSyncActivity);
        // one Back press while it syncs only warns of the data loss; the sync goes on
        first.onBackPressed();
        // One Back press only shows the data-loss warning toast; the next line proves the sync
        // still reaches home.
        assertTrue(ShadowToast.showedToast(first.getString(R.string.login_warning_DATA_LOSS)));
        AppSession.next(first, HomeActivity.class);
        UserDTO user = MessengerFactory.getInstance().getUserModel().getUser();
        assertEquals(me, user.user_uuid);
        assertEquals("Asha", user.display_name);
        FalconTrackDAOFactory daoFactory = (FalconTrackDAOFactory) MobilePlatformFactoryLocator.getMobilePlatformFactory().getDAOFactory();
        // The place created on the server is in the local geo list, so the sync loaded it.
        assertTrue(daoFactory.getGeoDAO().getGeoUuidList().contains(place));
    }

    @Test
    public void aUserWithAPictureWhoRefusesStorageForGoodIsStillSyncedToHome() throws Exception {
        AppSession.signIn(AppSession.newPhoneNumber(), "Asha");
        String picture = UUID.randomUUID().toString();
        // The server profile now points to a picture, so data sync needs to fetch it.
        BackendCalls.post("/profile/update", new JSONObject().put("image_attachment",
                new JSONObject().put("attachment_uuid", picture).put("attachment_url", "YOUR_S3_BUCKET/" + picture)));
        MobilePlatformFactoryLocator.getMobilePlatformFactory().getDAOFactory().getLookUpDAO(UserDTO.CLASS_NAME, null).deleteIfAvailable();
        AppSession.restartProcess();

        // data sync signs in again and asks for storage to fetch the picture: refused, not to be asked again
        DataSyncActivity sync = AppSession.launch(DataSyncActivity.class,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Data sync asks for storage asynchronously, after signing in again, so await polls for
        // the request.
        AppSession.await("storage asked for", () -> shadowOf(sync).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(sync).getLastRequestedPermission();
        // Both storage permissions are denied, one result for each permission requested.
        sync.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Even without storage, the sync must end on home.
        AppSession.next(sync, HomeActivity.class);
    }

    /**
     * Takes the next started intent off the sign-up queue and builds the country picker from it.
     */
    private static CountryPickerActivity pickerFrom(SignUpActivity signUp) {
        Intent intent = shadowOf(signUp).getNextStartedActivity();
        return Robolectric.buildActivity(CountryPickerActivity.class, intent).setup().get();
    }

    /**
     * Pairs the picker's result with the sign-up screen's for-result request and delivers it.
     */
    private static void returnToSignUp(SignUpActivity signUp, CountryPickerActivity picker) {
        Intent request = shadowOf(signUp).getNextStartedActivityForResult().intent;
        shadowOf(signUp).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /**
     * Posts a JSON body to the back end's /api path with a Bearer token and parses the whole
     * reply; HttpURLConnection throws on an error status, so a failing call fails the test.
     */
    private static JSONObject post(String path, String token, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("falcontrack.http.server") + "/api" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("AUTHORIZATION", "Bearer " + token);
        connection.setRequestProperty("CONTENT-TYPE", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            // transferTo copies until end of stream.
            in.transferTo(bytes);
        }
        return new JSONObject(bytes.toString("UTF-8"));
    }
}

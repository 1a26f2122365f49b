package com.velrodor.falcontrack.droid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.falcontrack.droid.ui.home.HomeActivity;
import com.velrodor.falcontrack.droid.ui.onboard.AgreementActivity;
import com.velrodor.falcontrack.droid.ui.onboard.OtpVerificationActivity;
import com.velrodor.falcontrack.droid.ui.onboard.ProfileActivity;
import com.velrodor.falcontrack.droid.ui.onboard.SignUpActivity;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Test helper: drives the app from its launcher through its own screens, against the back-end
 * stand-in (LocalBackend, started here when not yet running). {@link #signIn(String)} signs a new
 * user up as a person would (country, number, the OTP stand-in's code, agreement, profile name) and
 * gives the home screen. Each test should use its own number ({@link #newPhoneNumber()}).
 */
public final class AppSession {

    private static final AtomicInteger NEXT = new AtomicInteger(new Random().nextInt(1000000) * 100);

    private AppSession() {}

    /** A new ten-digit Indian mobile number (the sign-up screen's default country), unique in this JVM. */
    public static String newPhoneNumber() {
        return String.format("98%08d", NEXT.incrementAndGet() % 100000000);
    }

    /** Signs a new user with this number (ten digits, India) up through the app's screens; the home screen. */
    public static HomeActivity signIn(String phoneNumber) {
        return signIn(phoneNumber, "User " + phoneNumber.substring(phoneNumber.length() - 4));
    }

    /** As {@link #signIn(String)}, with the profile name given. */
    public static HomeActivity signIn(String phoneNumber, String name) {
        SignUpActivity signUp = launch(SignUpActivity.class);
        ((EditText) signUp.findViewById(R.id.signup_editText_for_phonenumber)).setText(phoneNumber);
        signUp.findViewById(R.id.signup_button_for_next).performClick();
        OtpVerificationActivity otp = next(signUp, OtpVerificationActivity.class);
        // a debug build (as the app marks itself) signs up without a code; a release build waits for it
        if (!MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild()) {
            enterCode(otp, otpCode(phoneNumber));
            otp.findViewById(R.id.sign_up_verify_button_for_next).performClick();
        }
        AgreementActivity agreement = next(otp, AgreementActivity.class);
        agreement.findViewById(R.id.sign_up_agree_button).performClick();
        ProfileActivity profile = next(agreement, ProfileActivity.class);
        ((EditText) profile.findViewById(R.id.profile_textview_for_name)).setText(name);
        profile.findViewById(R.id.profile_button_for_next).performClick();
        return next(profile, HomeActivity.class);
    }

    /**
     * Starts the app from its launcher intent, with the permissions and network (Wi-Fi) a device gives, and
     * follows the screens the splash routes to until one of the given class shows.
     */
    public static <T extends Activity> T launch(Class<T> expected) {
        LocalBackend.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // on Wi-Fi: the app holds automatic transfers back on mobile data
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
        // the MQTT client binds to Paho's service, which the device runs for it
        Intent mqtt = new Intent(app, MqttService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                Robolectric.buildService(MqttService.class, mqtt).create().get().onBind(mqtt));

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(activityClass(launcher), launcher).setup().get();
        return next(splash, expected);
    }

    /** Follows the screens started from this one until one of the given class shows (30 s at most). */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Activity screen = from;
        long until = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < until) {
            idle();
            Intent started = shadowOf(screen).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                screen = Robolectric.buildActivity(activityClass(started), started).setup().get();
                if (expected.isInstance(screen)) {
                    idle();
                    return expected.cast(screen);
                }
                until = System.currentTimeMillis() + 30000;
            }
            pause();
        }
        throw new AssertionError("no " + expected.getSimpleName() + " after " + screen.getClass().getSimpleName());
    }

    /** Runs the main looper while background threads work, until the condition holds (30 s at most). */
    public static void await(String what, BooleanSupplier condition) {
        long until = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > until) throw new AssertionError("timed out waiting for " + what);
            idle();
            pause();
        }
    }

    /** The code the OTP stand-in made last for this number (it logs it in place of the SMS). */
    public static String otpCode(String phoneNumber) {
        String code = null;
        long until = System.currentTimeMillis() + 30000;
        while (code == null) {
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SendOtp");
            for (ShadowLog.LogItem item : logs) {
                if (item.msg.contains(phoneNumber + ": ")) code = item.msg.substring(item.msg.lastIndexOf(' ') + 1);
            }
            if (code == null) {
                if (System.currentTimeMillis() > until) throw new AssertionError("no code sent to " + phoneNumber);
                idle();
                pause();
            }
        }
        return code;
    }

    /** Types the code on the OTP screen's own keypad, from its first digit, as the user does. */
    public static void enterCode(OtpVerificationActivity otp, String code) {
        int[] keys = {R.id.keyboard_button_zero, R.id.keyboard_button_one, R.id.keyboard_button_two,
                R.id.keyboard_button_three, R.id.keyboard_button_four, R.id.keyboard_button_five,
                R.id.keyboard_button_six, R.id.keyboard_button_seven, R.id.keyboard_button_eight,
                R.id.keyboard_button_nine};
        otp.findViewById(R.id.sign_up_verify_code_1).requestFocus();
        for (char digit : code.toCharArray()) {
            otp.findViewById(keys[digit - '0']).performClick();
        }
        idle();
    }

    /**
     * Chooses the item with this title from the popup menu shown last (the support library's: a list
     * in a popup window), as a tap on it does.
     */
    public static void choose(String title) {
        idle();
        ListView items = list(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(((MenuItem) items.getAdapter().getItem(i)).getTitle()))) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no " + title + " in the menu");
    }

    private static ListView list(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = list(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        }
        return null;
    }

    /** The alarm the app set for this receiver goes off (the time to it passes). */
    public static void wakeUp(Class<?> receiver) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            ComponentName target = alarm.operation != null ? shadowOf(alarm.operation).getSavedIntent().getComponent() : null;
            if (target != null && receiver.getName().equals(target.getClassName())) {
                alarms.fireAlarm(alarm);
                idle();
                return;
            }
        }
        throw new AssertionError("no alarm for " + receiver.getSimpleName());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}

package com.velrodor.falcontrack.droid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.view.menu.MenuAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.falcontrack.droid.ui.home.HomeActivity;
import com.velrodor.falcontrack.droid.ui.onboard.AgreementActivity;
import com.velrodor.falcontrack.droid.ui.onboard.OtpVerificationActivity;
import com.velrodor.falcontrack.droid.ui.onboard.ProfileActivity;
import com.velrodor.falcontrack.droid.ui.onboard.SignUpActivity;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

    private static ServiceController<MqttService> mqttService;

    /** The controllers of the screens {@link #next} opened. */
    private static final Map<Activity, ActivityController<? extends Activity>> SCREENS = new HashMap<>();

    private AppSession() {}

    /**
     * The app's process ends (its MQTT connections close with Paho's service) and starts again over
     * the same files and preferences, as when a device restarts the app; {@link #launch} then opens it.
     */
    public static void restartProcess() {
        if (mqttService != null) mqttService.destroy();
        mqttService = null;
        // screens and services it started that had not yet opened go with it
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        ((TestFalconTrackApplication) RuntimeEnvironment.getApplication()).restartProcess();
    }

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
     * follows the screens the splash routes to until one of the given class shows (the launcher screen
     * itself when that is the class asked for).
     */
    public static <T extends Activity> T launch(Class<T> expected) {
        return launch(expected, new String[0]);
    }

    /** As {@link #launch(Class)}, with the given permissions not (yet) granted. */
    public static <T extends Activity> T launch(Class<T> expected, String... withheldPermissions) {
        LocalBackend.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(app).denyPermissions(withheldPermissions);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // on Wi-Fi: the app holds automatic transfers back on mobile data
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
        // the MQTT client binds to Paho's service, which the device runs for it
        Intent mqtt = new Intent(app, MqttService.class);
        mqttService = Robolectric.buildService(MqttService.class, mqtt).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                mqttService.get().onBind(mqtt));

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(activityClass(launcher), launcher).setup().get();
        return expected == splash.getClass() ? expected.cast(splash) : next(splash, expected);
    }

    /** Follows the screens started from this one until one of the given class shows (30 s at most). */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Activity screen = from;
        long until = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < until) {
            idle();
            Intent started = shadowOf(screen).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(started), started).setup();
                screen = controller.get();
                SCREENS.put(screen, controller);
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

    /**
     * The app goes to the background with this screen (one {@link #next} opened) on top: the screen pauses and
     * stops, and its window stops laying out, as on a device (Robolectric's stop() keeps the window going).
     */
    public static void toBackground(Activity screen) {
        SCREENS.get(screen).pause().stop();
        WindowManagerGlobal.getInstance().setStoppedState(screen.getActivityToken(), true);
    }

    /** The app comes back to the front with this screen on top, as {@link #toBackground} left it. */
    public static void toFront(Activity screen) {
        WindowManagerGlobal.getInstance().setStoppedState(screen.getActivityToken(), false);
        SCREENS.get(screen).restart().resume();
    }

    /** A screen {@link #next} opened that finished (as Back finishes it) pauses, stops and is destroyed, as on a device. */
    public static void end(Activity screen) {
        SCREENS.remove(screen).pause().stop().destroy();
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

    /**
     * As {@link #await}, with the device's clock following real time, so that delayed work (as the
     * home map's first load, two seconds after its camera settles) comes due.
     */
    public static void awaitInRealTime(String what, BooleanSupplier condition) {
        long[] last = {System.currentTimeMillis()};
        await(what, () -> {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last[0]));
            last[0] = now;
            return condition.getAsBoolean();
        });
    }

    /**
     * Lets the home screen's first load run (it waits two seconds on the app's clock before it
     * refreshes) and waits until the app is connected to the broker.
     */
    public static void awaitOnline() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await("the app connected to the broker", () -> MobilePlatformFactoryLocator.getMobilePlatformFactory()
                .getApplication().newOrGetPubSubTransceiver().isConnected());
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

    /** Taps the item of the popup menu shown last (a support-library PopupMenu), by its title. */
    public static void choosePopupItem(String title) {
        WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> shown = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
        for (int i = shown.size() - 1; i >= 0; i--) {
            ListView list = find(shown.get(i), ListView.class);
            if (list == null || !(list.getAdapter() instanceof MenuAdapter)) continue;
            List<String> titles = new java.util.ArrayList<>();
            for (int position = 0; position < list.getAdapter().getCount(); position++) {
                titles.add(String.valueOf(((MenuItem) list.getAdapter().getItem(position)).getTitle()));
                if (title.equals(titles.get(position))) {
                    list.performItemClick(null, position, list.getAdapter().getItemId(position));
                    idle();
                    return;
                }
            }
            throw new AssertionError("no " + title + " in the shown menu " + titles);
        }
        throw new AssertionError("no popup menu shown");
    }

    /** The first view of this type in the tree under the view, the view itself included, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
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

    /** Lays the list out on a 1080x1920 screen; the rows it then shows. */
    public static List<View> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /** The visible, non-empty texts under a view, in the order the views stand. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** A GPS fix at this point, accuracy (m) and time reaches the app through the location service. */
    public static void fix(double latitude, double longitude, float accuracy, long time) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        fix.setTime(time);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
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

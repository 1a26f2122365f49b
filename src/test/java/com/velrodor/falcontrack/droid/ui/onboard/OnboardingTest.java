package com.velrodor.falcontrack.droid.ui.onboard;

import static org.junit.Assert.assertNotNull;

import com.velrodor.falcontrack.droid.AppSession;
import com.velrodor.falcontrack.droid.LocalBackend;
import com.velrodor.falcontrack.droid.ui.home.HomeActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @BeforeClass
    public static void startBackend() {
        LocalBackend.start();
    }

    @Test
    public void aNewUserSignsUpAndLandsOnHome() {
        HomeActivity home = AppSession.signIn(AppSession.newPhoneNumber());
        assertNotNull(home);
    }

    @Test
    public void aSecondUserSignsUpInTheSameJvm() {
        HomeActivity home = AppSession.signIn(AppSession.newPhoneNumber());
        assertNotNull(home);
    }
}

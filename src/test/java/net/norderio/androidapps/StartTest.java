package net.norderio.androidapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import net.norderio.androidapps.ui.activities.OnBoardingActivity;
import net.norderio.androidapps.ui.activities.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void server() throws Exception {
        Stub.start();
    }

    @Test
    public void firstStartInitsAndGoesToOnboarding() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent[] next = new Intent[1];
        Stub.until(() -> (next[0] = shadowOf(splash.get()).getNextStartedActivity()) != null);
        assertTrue(AppApplication.initialized());
        assertEquals(OnBoardingActivity.class.getName(), next[0].getComponent().getClassName());
    }
}

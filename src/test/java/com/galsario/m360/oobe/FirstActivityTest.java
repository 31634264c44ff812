/*
 * Starts the splash activity and follows its timeline: no animation after 1 s, then the logo
 * animation ends and hides the logo, the genuineness check reports false, and the warning appears
 * on the same activity, whose Close button finishes it.
 */
package com.galsario.m360.oobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.galsario.m360.AppContext;
import com.galsario.m360.tx.promethean.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class FirstActivityTest {

    @Test
    public void splashAnimatesTheLogoThenShowsTheGenuinenessWarningWhoseButtonClosesTheApp() {
        Host host = new Host();
        host.start(FirstActivity.class);
        View logo = host.top().findViewById(R.id.first_logo);
        // At 1 s the animation has not begun, so the logo has no animation attached yet.
        host.waitFor(1000);
        // The logo animation starts 1.6 s after the start; its end leads on to the check.
        assertTrue(logo.getAnimation() == null);
        assertFalse(host.screen().contains("Unverified copy"));

        // Up to 5 s covers the remaining delay, the animation and the check that follows it.
        assertTrue(host.waitForText("Unverified copy", 5000));
        assertTrue(logo.getAnimation() != null && logo.getAnimation().hasEnded());
        assertEquals(View.GONE, logo.getVisibility());
        assertFalse(AppContext.isGenuine(RuntimeEnvironment.getApplication()));
        assertEquals(FirstActivity.class, host.top().getClass());

        assertTrue(host.tap("Close"));
        assertTrue(host.finished());
    }
}

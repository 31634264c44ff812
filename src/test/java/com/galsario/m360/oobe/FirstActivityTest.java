package com.galsario.m360.oobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galsario.m360.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class FirstActivityTest {

    @Test
    public void splashEndsInTheGenuinenessWarningWhoseButtonClosesTheApp() {
        Host host = new Host();
        host.start(FirstActivity.class);
        host.waitFor(1000);
        assertFalse(host.screen().contains("Unverified copy"));

        assertTrue(host.waitForText("Unverified copy", 5000));
        assertFalse(AppContext.isGenuine(RuntimeEnvironment.getApplication()));
        assertEquals(FirstActivity.class, host.top().getClass());

        assertTrue(host.tap("Close"));
        assertTrue(host.finished());
    }
}

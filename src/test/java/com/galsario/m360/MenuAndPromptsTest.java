/*
 * Checks the main screen's menu actions and its rating and share prompts. Outcomes are read from
 * the intents and service commands that Host records in its log, and from the text on screen. The
 * static block points AppContext at a temporary storage directory before any test creates the app,
 * so the log file that the feedback mail attaches is written there. promptAfter raises the stored
 * session count and restarts MainActivity to see which prompt appears.
 */
package com.galsario.m360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.galsario.m360.preference.AppPreferences;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.slf4j.LoggerFactory;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class MenuAndPromptsTest {

    /** The app's log directory in the build's temp space, set before Robolectric creates the app. */
    static final File STORAGE;

    static {
        try {
            STORAGE = Files.createTempDirectory("m360-storage").toFile();
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        STORAGE.deleteOnExit();
        // deleteOnExit removes files in the reverse order they were registered, so the log file
        // registered here goes before its directory, which is then empty and can be deleted.
        new File(STORAGE, AppContext.logFileName).deleteOnExit();
        // A static initializer runs once when the class loads, ahead of the host field that each
        // test instance creates.
        AppContext.storageDir = STORAGE.getPath();
    }

    private final Host host = new Host();
    private final AppPreferences prefs = new AppPreferences(host.app);

    @Test
    public void shareOpensTheChooserAndExitClosesTheServiceAndLeaves() {
        host.start(MainActivity.class);
        assertTrue(host.menu("Share"));
        assertLogged("[system] android.intent.action.CHOOSER \"Share M360 TX with\" -> android.intent.action.SEND"
                + " subject=\"Try M360 TX\" text=\"I mirror my screen with M360 TX. Get it here:"
                + " http://market.android.com/details?id=com.galsario.m360.tx.promethean\"");
        assertTrue(host.menu("Exit"));
        assertLogged("[service] com.galsario.m360.AppService com.galsario.m360.action.CLOSE");
        assertTrue(host.finished());
    }

    @Test
    public void ratingLaterRaisesTheFactorAndMailsTheLogFileTheAppWrites() throws Exception {
        assertEquals("rating", promptAfter(5));
        // The warning is logged just before Later is tapped, so the mailed log file must already
        // contain it.
        LoggerFactory.getLogger("ST-M360").warn("line for the feedback mail");
        assertTrue(host.tap("Later"));
        assertEquals(2, prefs.getRatingLaterFactor());
        File log = new File(STORAGE, "m360.tx.log");
        assertLogged("[system] android.intent.action.SENDTO mailto:support@vendor.example subject=\"[");
        assertLogged(" Feedback] ");
        assertLogged(" attachment=" + Uri.fromFile(log));
        String text = new String(Files.readAllBytes(log.toPath()));
        // The check expects each log line to carry the level and logger name, then the calling
        // class and method, then the message.
        assertTrue(text, text.contains(" WARN/ST-M360 [")
                && text.contains("] MenuAndPromptsTest::ratingLaterRaisesTheFactorAndMailsTheLogFileTheAppWrites line for the feedback mail"));
        assertFalse(text, text.contains("mIsAlreadyCheckRating")); // trace stays out: the root level is INFO
    }

    @Test
    public void promptsShowAtTheirSessionCountsOneAtATime() {
        // At four sessions no prompt shows and at five the rating prompt does; after Rate it now,
        // the same count shows nothing.
        assertEquals("", promptAfter(4));
        assertEquals("rating", promptAfter(5));
        host.tap("Rate it now");
        assertLogged("[system] android.intent.action.VIEW market://details?id=com.galsario.m360.tx.promethean");
        assertEquals("", promptAfter(5));

        prefs.setRatingEnabled(true);
        prefs.incrementRatingLaterFactor();
        // With the factor at 2, the rating prompt waits until ten sessions instead of five.
        assertEquals("", promptAfter(9));
        assertEquals("rating", promptAfter(10));
        host.tap("No, thanks");
        assertFalse(prefs.isRatingEnabled());
        assertEquals(2, prefs.getRatingLaterFactor());

        assertEquals("", promptAfter(10));
        // Once rating is turned off, the share prompt appears at eleven sessions, and Not now
        // keeps it from showing again at that count.
        assertEquals("share", promptAfter(11));
        host.tap("Not now");
        assertEquals("", promptAfter(11));

        prefs.setRatingEnabled(true);
        prefs.setShareEnabled(true);
        // With both prompts enabled at eleven sessions, rating shows alone rather than both
        // together.
        assertEquals("rating", promptAfter(11));
    }

    /** Starts the main screen as after this many sessions and tells which prompt it shows. */
    private String promptAfter(int sessions) {
        // Finishing the current activity and settling first means each call inspects a newly
        // started MainActivity, not the one already on screen.
        if (host.top() != null) {
            host.top().finish();
            host.settle();
        }
        // The loop only raises the count, so a call with the count already stored, as the prompt
        // test makes several times, adds no session.
        while (prefs.getSessionCount() < sessions) {
            prefs.incrementSessionCount();
        }
        host.start(MainActivity.class);
        host.settle();
        String screen = host.screen();
        boolean rating = screen.contains("Enjoying the app?");
        boolean share = screen.contains("Tell your friends");
        return rating && share ? "both" : rating ? "rating" : share ? "share" : "";
    }

    private void assertLogged(String text) {
        for (String event : host.log) {
            if (event.contains(text)) {
                return;
            }
        }
        // The failure message lists every recorded event, so a changed wording can be spotted.
        throw new AssertionError(text + " not in " + host.log);
    }
}

/*
 * Walks the three-page setup flow: swipes and back move between pages, and the indicator row
 * follows. The last page loads the terms from assets and holds the statistics checkbox and the
 * Accept and Decline buttons. Accept clears the first-run flag in AppPreferences and opens the
 * main activity, while back on page one or Decline finishes without clearing it. selectedIndicator
 * requires exactly one of the three indicators to be enabled and returns its index.
 */
package com.galsario.m360.oobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.galsario.m360.MainActivity;
import com.galsario.m360.preference.AppPreferences;
import com.galsario.m360.tx.promethean.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class FirstOOBEActivityTest {

    /**
     * JUnit creates a new instance for each test, so each test gets a fresh Host and a preferences
     * wrapper over that host's app.
     */
    private final Host host = new Host();
    private final AppPreferences prefs = new AppPreferences(host.app);

    @Test
    public void pagesFollowSwipesAndBackThenAcceptStoresTrackingAndFirstRunAndOpensMain() throws Exception {
        host.start(FirstOOBEActivity.class);
        String page1 = host.screen();
        assertTrue(page1, page1.contains("Welcome to M360 TX") && page1.contains("Swipe left to continue."));
        TextView title = (TextView) host.top().findViewById(R.id.oobe_1st_title);
        // The title carries exactly one StyleSpan, so part of its text is styled.
        assertEquals(1, ((Spanned) title.getText()).getSpans(0, title.length(), StyleSpan.class).length);
        assertEquals(0, selectedIndicator());

        host.swipe("left");
        assertTrue(host.screen().contains("Open M360 TX and pick a receiver"));
        assertEquals(1, selectedIndicator());
        // Back on page two returns to page one instead of leaving the activity.
        host.back();
        assertEquals(0, selectedIndicator());
        assertTrue(host.screen().contains("Welcome to M360 TX"));

        host.swipe("left");
        host.swipe("left");
        assertEquals(2, selectedIndicator());
        WebView terms = (WebView) host.top().findViewById(R.id.oobe_webview);
        assertEquals("file:///android_asset/promethean_eula_en.txt", terms.getUrl());
        // The asset must exist and hold at least one byte, since read returns -1 on an empty
        // stream.
        assertTrue(host.app.getAssets().open("promethean_eula_en.txt").read() >= 0);

        // The box starts checked without storing; each change is stored.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).contains(AppPreferences.USER_TRACKING_KEY));
        host.tap("Send anonymous usage statistics");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).contains(AppPreferences.USER_TRACKING_KEY));
        // The first tap unchecks the box and stores false; the second stores true again.
        assertFalse(prefs.isUserTracking());
        host.tap("Send anonymous usage statistics");
        assertTrue(prefs.isUserTracking());

        assertTrue(prefs.isFirstRun());
        assertTrue(host.tap("Accept"));
        assertFalse(prefs.isFirstRun());
        assertEquals(MainActivity.class, host.top().getClass());
    }

    @Test
    public void backOnTheFirstPageAndDeclineLeaveAndSetupComesBack() {
        host.start(FirstOOBEActivity.class);
        host.back();
        assertTrue(host.finished());

        host.start(FirstOOBEActivity.class);
        host.swipe("left");
        host.swipe("left");
        assertTrue(host.tap("Decline"));
        assertTrue(host.finished());
        // No activity remains after Decline, and first run stays set so setup runs again on the
        // next start.
        assertNull(host.top());
        assertTrue(prefs.isFirstRun());
    }

    private int selectedIndicator() {
        ViewGroup indicators = (ViewGroup) host.top().findViewById(R.id.oobe_indicator_layout);
        assertEquals(3, indicators.getChildCount());
        // -1 marks none found yet; the inner assert fails if a second indicator is also enabled.
        int selected = -1;
        for (int i = 0; i < indicators.getChildCount(); i++) {
            if (indicators.getChildAt(i).isEnabled()) {
                assertEquals(-1, selected);
                selected = i;
            }
        }
        return selected;
    }
}

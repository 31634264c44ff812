/*
 * Checks the settings screens reached from the main menu. General shows and stores device name,
 * resolution, video quality and audio source, Help and About open their pages, and up or back
 * return level by level to the main activity. The second test writes stored values straight into
 * default shared preferences and checks that the summaries map them back, with the device model as
 * the default name. assertScreen requires each fragment in the screen text and reports the whole
 * screen on failure.
 */
package com.galsario.m360.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.preference.PreferenceManager;

import com.galsario.m360.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Host host = new Host();
    private final AppPreferences prefs = new AppPreferences(host.app);

    @Test
    public void settingsFromTheMenuShowAndStoreGeneralHelpAndAbout() throws Exception {
        host.start(MainActivity.class);
        assertTrue(host.menu("Settings"));
        assertScreen("* General", "* Help", "* About");

        host.tap("General");
        // With no stored name, the summary shows the device model, which Robolectric reports as
        // robolectric.
        assertScreen("* Device name | Shown on the receiver as robolectric", "* Resolution | 720p (1280 x 720)",
                "* Video quality | High", "* Audio source | No sound");
        // The usage statistics option from setup is not offered under General.
        assertFalse(host.screen().contains("usage statistics"));
        host.tap("Device name");
        host.type("Living room");
        host.tap("OK");
        host.tap("Resolution");
        host.tap("1080p (1920 x 1080)");
        host.tap("Video quality");
        host.tap("Low (less bandwidth)");
        host.tap("Audio source");
        host.tap("Microphone");
        assertScreen("* Device name | Shown on the receiver as Living room", "* Resolution | 1080p (1920 x 1080)",
                "* Video quality | Low (less bandwidth)", "* Audio source | Microphone");
        assertEquals("Living room", prefs.getDeviceName());
        // Resolution is read back as a Point, quality as index 1 for Low, and audio as the
        // microphone constant.
        assertEquals(new Point(1920, 1080), prefs.getResolution());
        assertEquals(1, prefs.getVideoQuality());
        assertEquals(AppPreferences.AUDIO_SOURCE_MIC, prefs.getAudioSource());

        host.back();
        host.tap("Help");
        assertScreen("* Requirements", "* How it works", "* Connection assistant");
        host.tap("Requirements");
        assertScreen("same network");
        host.back();
        host.tap("How it works");
        assertScreen("allow screen capture");
        // Both up and back leave a help page; up is used twice here to leave Help and return to
        // the top level.
        host.up();
        host.tap("Connection assistant");
        assertScreen("Connection assistant, Navigate up");
        host.up();
        host.up();

        host.tap("About");
        PackageInfo info = host.app.getPackageManager().getPackageInfo(host.app.getPackageName(), 0);
        // The version line is built from the package's own versionName and versionCode, so it
        // holds for any build.
        assertScreen("* Version | " + info.versionName + " (build " + info.versionCode + ")", "* Terms of use");
        host.tap("Terms of use");
        assertScreen("(web page file:///android_asset/promethean_eula_en.html): Terms of Use");
        host.up();
        host.tap("Acknowledgements");
        assertScreen("(web page file:///android_asset/promethean_acknowledgements.html): Acknowledgements");
        host.up();
        host.up();
        assertScreen("* General", "* Help", "* About");
        host.up();
        assertEquals(MainActivity.class, host.top().getClass());
    }

    @Test
    public void summariesShowTheStoredValuesAndTheModelAsDefaultName() {
        ShadowBuild.setModel("Model X1");
        // The list preferences store string indexes: resolution "1" shows 1080p, quality "1" shows
        // Low and audio "2" shows Device sound (root); the model "Model X1" shows as "ModelX1", so
        // the default name drops spaces.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString(AppPreferences.VIDEO_RESOLUTION_KEY, "1")
                .putString(AppPreferences.VIDEO_QUALITY_KEY, "1").putString(AppPreferences.AUDIO_SOURCE_KEY, "2").commit();
        // Settings are opened directly, without going through the main menu.
        host.start(PreferenceViewActivity.class);
        host.tap("General");
        assertScreen("* Device name | Shown on the receiver as ModelX1", "* Resolution | 1080p (1920 x 1080)",
                "* Video quality | Low (less bandwidth)", "* Audio source | Device sound (root)");
    }

    private void assertScreen(String... texts) {
        String screen = host.screen();
        for (String text : texts) {
            assertTrue(text + " in\n" + screen, screen.contains(text));
        }
    }
}

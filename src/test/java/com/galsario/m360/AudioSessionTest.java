/*
 * Drives the app against a receiver whose audio endpoint (audio) sits beside its mirroring one,
 * and checks the audio requests the app sends for each audio source setting. Each test stores the
 * setting in default shared preferences, announces the receiver, taps it in the list, and then
 * polls the receiver's counters and recorded request lines through await until they reach the
 * expected state. setUp grants screen capture and starts the receiver before MainActivity.
 * tearDown closes any session before stopping the receiver, so each test starts with neither
 * running.
 */
package com.galsario.m360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.galsario.m360.preference.AppPreferences;
import com.galsario.utils.DeviceInfo;
import com.galsario.utils.NetworkUtils;
import com.galsario.utils.RootShell;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;
import stubs.Network;
import stubs.RaopReceiver;
import stubs.Receiver;

@RunWith(RobolectricTestRunner.class)
public class AudioSessionTest {

    private Host host;
    private Receiver receiver;
    private RaopReceiver audio;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.grantScreenCapture();
        receiver = new Receiver("Living Room").start();
        audio = receiver.audio;
        host.start(MainActivity.class);
        // Advances the main looper's clock by five seconds so that the start-up work MainActivity
        // queues has run before any test taps the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        host.settle();
    }

    @After
    public void tearDown() throws Exception {
        host.closeSession();
        receiver.stop();
    }

    /**
     * The value is stored as text, so it is written with String.valueOf. Across these tests 0
     * means no audio, 1 the microphone and 2 the internal submix.
     */
    private void audioSource(int source) {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString(AppPreferences.AUDIO_SOURCE_KEY, String.valueOf(source)).commit();
    }

    /** The receiver appears on the network with its audio service, and its video service when asked. */
    private void announce(boolean video) {
        // Passing a video port of 0 leaves the video service out, which is what makes the receiver
        // audio-only in the first two tests.
        assertTrue(Network.announce(host, receiver, video ? receiver.port() : 0, audio.port()));
    }

    private void tap() {
        assertTrue(host.tap(receiver.name()));
    }

    private void await(java.util.function.BooleanSupplier condition) {
        // On a timeout, which comes after 8000 ms, the failure message is the receiver's event
        // list.
        assertTrue(receiver.events().toString(), host.waitUntil(condition, 8000));
    }

    /**
     * Ends the session through the service rather than the screen, then waits for the list row
     * marked with an asterisk, so that the next tap in the same test starts a fresh session.
     */
    private void close() {
        host.service.requestClose();
        await(() -> !host.service.isSessionActive());
        assertTrue(host.waitForText("* " + receiver.name(), 3000));
    }

    @Test
    public void audioOnlyReceiverFromTapThroughPauseAndResumeToStop() throws Exception {
        audioSource(1);
        announce(false);
        tap();
        await(() -> audio.frames > 3);
        assertTrue(host.screen(), host.waitForText("Duration: 00:00:0", 3000));
        assertTrue(host.screen().contains("Living Room"));

        Receiver.Request announced = audio.announce;
        assertEquals("AppleLossless", audio.codec);
        assertEquals("mic", announced.header("X-Audio-Source"));
        // The DACP-ID is the device MAC in lower case with its colons removed and 0x in front, so
        // aa:bb:cc:dd:ee:ff becomes 0xaabbccddeeff.
        assertEquals("0x" + NetworkUtils.getMacAddress(host.app).replace(":", "").toLowerCase(),
                announced.header("DACP-ID"));
        assertTrue(announced.header("User-Agent").endsWith("/" + DeviceInfo.getDeviceName(host.app)));
        assertEquals(new AppPreferences(host.app).getDeviceName(), audio.senderName);
        // One running audio session is exactly these four requests in this order, with no TEARDOWN
        // yet.
        assertEquals(List.of("ANNOUNCE -> 200", "SETUP -> 200", "RECORD -> 200", "SET_PARAMETER -> 200 volume -9.0 dB"),
                audio.requests);
        assertTrue(audio.silent);
        // An audio-only receiver gets no mirroring stream, so it never receives stream info.
        assertNull(receiver.streamInfo);

        // pause from the notification ends the audio session, resume starts a new one
        assertTrue(host.tapNotification("Pause"));
        await(() -> audio.requests.contains("TEARDOWN -> 200") && !audio.recording);
        // The frame count taken after TEARDOWN must not move during the next 500 ms, which shows
        // that sending stopped while paused.
        int frames = audio.frames;
        host.waitFor(500);
        assertEquals(frames, audio.frames);
        await(() -> host.notification().actions[0].title.toString().equals("Resume"));
        assertTrue(host.tapNotification("Resume"));
        await(() -> audio.frames > frames && audio.recording);
        // Two successful ANNOUNCE lines show that Resume opened a second audio session instead of
        // continuing the first.
        assertEquals(2, audio.requests.stream().filter(r -> r.startsWith("ANNOUNCE -> 200")).count());

        assertTrue(host.tap("Stop"));
        await(() -> !host.service.isSessionActive());
        // Ten request lines is four per audio session, twice, plus one TEARDOWN after each
        // session; that puts Stop's TEARDOWN at index 9.
        await(() -> audio.requests.size() == 10 && !audio.recording);
        assertEquals("TEARDOWN -> 200", audio.requests.get(9));
        int last = audio.frames;
        host.waitFor(300);
        assertEquals(last, audio.frames);
        assertTrue(host.screen().contains("* Living Room"));
        assertFalse(host.screen().contains("Duration"));
    }

    @Test
    public void audioOnlySessionEndsWhenTheReceiverRefusesOrGoesAway() {
        audioSource(1);
        announce(false);
        audio.reject(true);
        tap();
        // The ANNOUNCE is answered with 404, and that refusal alone ends the session.
        await(() -> audio.requests.contains("ANNOUNCE -> 404") && !host.service.isSessionActive());

        audio.reject(false);
        // Goes back to the list before tapping the receiver a second time, now with rejection
        // turned off.
        host.back();
        tap();
        await(() -> audio.frames > 3);
        // Stopping the receiver mid-stream must end the session and remove its notification.
        receiver.stop();
        await(() -> !host.service.isSessionActive());
        assertNull(host.notification());
    }

    @Test
    public void audioSourceSettingBesideVideo() {
        // 1: the microphone, in AAC-ELD beside the video
        audioSource(1);
        announce(true);
        tap();
        await(() -> audio.frames > 0 && receiver.frames > 0);
        // Beside video, the announced codec differs from the AppleLossless used for an audio-only
        // receiver.
        assertEquals("mpeg4-generic/44100/2", audio.codec);
        assertEquals("mic", audio.announce.header("X-Audio-Source"));
        close();

        // 0: no audio
        audio.requests.clear();
        audioSource(0);
        tap();
        // streams == 2 counts this test's second mirroring stream. The extra 500 ms after the
        // first heartbeat gives audio time to start if it were going to, so an empty request list
        // means no audio was set up.
        await(() -> receiver.streams == 2 && receiver.heartbeats() > 0);
        host.waitFor(500);
        assertTrue(audio.requests.isEmpty());
        close();

        // 2: the internal submix needs root, which the app finds as a su binary on the path that
        // gives it a root shell: on a machine where that holds the submix is announced, elsewhere
        // audio stays off
        boolean root = new RootShell(host.app).hasBinary("su") && "root".equals(System.getProperty("user.name"));
        audioSource(2);
        tap();
        // This is the third session in this test, so it is the receiver's third stream.
        await(() -> receiver.streams == 3 && receiver.heartbeats() > 0);
        if (root) {
            await(() -> audio.requests.contains("RECORD -> 200"));
            assertEquals("submix", audio.announce.header("X-Audio-Source"));
        } else {
            host.waitFor(500);
            assertTrue(audio.requests.isEmpty());
        }
    }

    @Test
    public void passwordRetriesOnceWithTheDigestAndRejectionEndsAudio() {
        audioSource(1);
        receiver.password("secret");
        announce(true);
        tap();
        assertTrue(host.waitForText("asks for a password", 5000));
        // without a password the challenge is only reported: no second try
        await(() -> audio.requests.size() == 1);
        host.waitFor(300);
        assertEquals(List.of("ANNOUNCE -> 401"), audio.requests);

        assertTrue(host.type("secret"));
        assertTrue(host.tap("OK"));
        await(() -> audio.frames > 0);
        // After the password is entered, the first ANNOUNCE gets 401 again, and that challenge is
        // answered with a digest the receiver accepts; the first three lines therefore show
        // exactly one retry.
        assertEquals(List.of("ANNOUNCE -> 401", "ANNOUNCE -> 401", "ANNOUNCE -> 200 (Digest response accepted)"),
                audio.requests.subList(0, 3));
        assertTrue(host.waitForText("Duration:", 3000));
        close();

        // a password the receiver refuses twice goes back to the listener as a challenge
        audio.requests.clear();
        List<String> heard = new CopyOnWriteArrayList<>();
        // Drives a RaopConnector directly, outside the app's session, so that its listener
        // callbacks can be recorded in order.
        RaopConnector connector = new RaopConnector("app", "1", "abc");
        connector.setListener(new RaopConnector.RaopListener() {
            public void onConnected() {
                heard.add("connected");
            }

            public void onAuthRequired(String realm, String nonce) {
                heard.add("auth " + realm);
            }

            public void onDisconnected() {
                heard.add("disconnected");
            }

            public void onConnectFailed() {
                heard.add("failed");
            }
        });
        // Address, port, host name and the running flag are all set before start, which is given
        // the password.
        connector.setAddress(Receiver.ADDRESS);
        connector.setPort(audio.port());
        connector.setHostName("Phone");
        connector.setRunning(true);
        connector.start("wrong");
        await(() -> !heard.isEmpty());
        // A wrong digest gets one more 401, and the listener hears only the challenge, with realm
        // AirPlay: no connection and no failure.
        assertEquals(List.of("auth AirPlay"), heard);
        assertEquals(List.of("ANNOUNCE -> 401", "ANNOUNCE -> 401 (wrong Digest response)"), audio.requests);
        connector.stop();

        receiver.password(null);
        audio.reject(true);
        audio.requests.clear();
        tap();
        await(() -> receiver.heartbeats() > 0 && audio.requests.contains("ANNOUNCE -> 404"));
        host.waitFor(500);
        // While the receiver refuses audio, the ANNOUNCE is sent once and not repeated within 500
        // ms, and the video session keeps its Duration line until Stop.
        assertEquals(List.of("ANNOUNCE -> 404"), audio.requests);
        assertTrue(host.waitForText("Duration:", 3000));
        assertTrue(host.tap("Stop"));
        await(() -> !host.service.isSessionActive());
    }
}

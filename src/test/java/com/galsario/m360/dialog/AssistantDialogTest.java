/*
 * Drives the main page's connection assistant end to end under Robolectric. Each test starts an
 * ApiServer and a receiver named "Meeting Room", and points the app at the server through a system
 * property. It then taps, types and scans through Host and checks the screen text, the receiver's
 * events and the server's recorded requests. A receiver is published to the server first, which
 * yields a code to type or a QR picture whose path the capture activity gets through a second
 * property. Failing connects come from a receiver that is published and then stopped, with the
 * main looper's clock pushed 5 s ahead to reach the timeout.
 */
package com.galsario.m360.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.galsario.m360.MainActivity;
import com.galsario.utils.AppInfoUtils;
import com.google.zxing.client.android.CaptureActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubs.ApiServer;
import stubs.AssistantPublisher;
import stubs.Host;
import stubs.Receiver;

/** The connection assistant (job 8) from the receivers page, against the API server and receiver stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AssistantDialogTest {
    /**
     * TemporaryFolder gives each test its own directory for QR pictures and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ApiServer api;
    private Receiver receiver;
    private Host host;

    @Before
    public void setUp() throws Exception {
        api = new ApiServer();
        // The API host is read from a system property, so it is set before the activity starts and
        // cleared in tearDown.
        System.setProperty(AppInfoUtils.API_HOST_PROPERTY, api.host());
        receiver = new Receiver("Meeting Room").start();
        host = new Host();
        // Capture is granted before the activity starts, so a session that asks for it logs the
        // grant; assertSessionStarts checks that line and the failed-connect case checks its
        // absence.
        host.grantScreenCapture();
        host.start(MainActivity.class);
        host.waitFor(300);
    }

    @After
    public void tearDown() throws InterruptedException {
        // The session ends inside the test, so no late state change reaches the next one.
        if (host.service.isSessionActive()) {
            assertTrue(host.tap("Stop"));
            // The assistant entry showing again confirms the session ended before the receiver and
            // server are closed below.
            assertTrue(host.waitForText("Connection assistant", 3000));
            host.waitFor(300);
        }
        host.closeSession();
        receiver.stop();
        api.close();
        // System properties are global to the JVM, so both are cleared here or the next test would
        // inherit this one's server address or picture path.
        System.clearProperty(AppInfoUtils.API_HOST_PROPERTY);
        System.clearProperty(CaptureActivity.FRAME_PROPERTY);
    }

    /**
     * Registers a receiver's name, address, port and device id with the server and requires HTTP
     * 200; the returned publisher holds the code to type and can write the matching QR picture.
     */
    private AssistantPublisher publish(Receiver from) throws Exception {
        AssistantPublisher published = new AssistantPublisher(from.name(), from.address(), from.port(), from.deviceId());
        assertEquals(200, published.publish(api.host()));
        return published;
    }

    private void openAssistant() {
        assertTrue(host.tap("Connection assistant"));
        // Waiting for the prompt proves the dialog opened, not just that the tap found a view.
        assertTrue(host.waitForText("Enter the code shown on the receiver", 2000));
    }

    /** The receiver answers its probe, is mirrored to, and the session page names it. */
    private void assertSessionStarts() {
        // A heartbeat shows mirroring reached the receiver; 8 s covers the probe and the connect.
        assertTrue(host.waitUntil(() -> receiver.heartbeats() > 0, 8000));
        assertTrue(receiver.events().stream().anyMatch(e -> e.startsWith("probe: DeviceName=")));
        assertTrue(host.log.contains("[system] screen capture granted"));
        // The wait's result is not asserted; the check below fails with the whole screen as its
        // message if the session page never appears.
        host.waitUntil(() -> host.screen().contains("Duration:"), 5000);
        String screen = host.screen();
        assertTrue(screen, screen.contains("Meeting Room") && !screen.contains("Please wait") && !screen.contains("Enter the code"));
    }

    /** The system re-creates the activity, as after a change it does not handle itself or a process restore. */
    private void recreate() {
        host.top().recreate();
        // settle lets the new activity restore its dialogs before the screen is read.
        host.settle();
    }

    /** A scan of a receiver that does not answer its probe: the receivers page shows its progress dialog. */
    private void scanGoneReceiver() throws Exception {
        Receiver gone = new Receiver("Gone").start();
        // The QR picture is written while the receiver runs so it carries a real address and port;
        // stopping it afterwards leaves a code that resolves but a probe nobody answers.
        System.setProperty(CaptureActivity.FRAME_PROPERTY, publish(gone).writeQrCode(folder.newFile("gone.png")).getPath());
        gone.stop();
        openAssistant();
        host.tap("Or scan the receiver's QR code:");
        // The tap's result is not checked; seeing "Please wait" is what proves the scan started a
        // connect.
        assertTrue(host.waitForText("Please wait", 2000));
    }

    @Test
    public void codeFromTheReceiversPageConnects() throws Exception {
        AssistantPublisher published = publish(receiver);
        openAssistant();
        // Opening the assistant registers this device with the server before any code is typed.
        assertTrue(host.waitUntil(() -> api.devices.size() == 1, 2000));
        assertEquals("3f9c2a7be4d0", api.devices.values().iterator().next().get("macaddr"));

        host.type(published.code);
        host.enter();
        assertSessionStarts();
        // The lookup must use the typed code and ask for category 601.
        assertTrue(api.requests.contains("GET /api/fulong/v3/service/" + published.code + "?category=601"));
    }

    @Test
    public void qrCodeConnects() throws Exception {
        File picture = publish(receiver).writeQrCode(folder.newFile("qr.png"));
        System.setProperty(CaptureActivity.FRAME_PROPERTY, picture.getPath());
        openAssistant();
        assertTrue(host.tap("Or scan the receiver's QR code:"));
        assertSessionStarts();
    }

    @Test
    public void helpAndErrorDialogs() throws Exception {
        openAssistant();
        // Tapping the title text while the dialog is open shows its help, and back closes only
        // that help.
        host.tap("Connection assistant");
        assertTrue(host.screen().contains("When the receiver is not listed"));
        host.back();

        host.type("424242");
        host.enter();
        assertTrue(host.waitForText("This code is not valid", 2000));
        // An unknown code gives the invalid-code message, not the unreachable-service one, so a
        // not-found answer stays apart from a network failure.
        assertFalse(host.screen().contains("could not be reached"));
        host.tap("OK");

        // An all-black 64 x 64 picture holds no QR code, so the scan cannot read anything.
        BufferedImage blank = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        File nothing = folder.newFile("blank.png");
        ImageIO.write(blank, "png", nothing);
        System.setProperty(CaptureActivity.FRAME_PROPERTY, nothing.getPath());
        host.tap("Or scan the receiver's QR code:");
        assertTrue(host.waitForText("The QR code could not be read.", 2000));
        host.tap("OK");

        // A QR code that is read but holds only plain text is refused as not a receiver.
        System.setProperty(CaptureActivity.FRAME_PROPERTY, AssistantPublisher.qrPicture("hello", folder.newFile("other.png")).getPath());
        host.tap("Or scan the receiver's QR code:");
        assertTrue(host.waitForText("This QR code does not belong to a receiver.", 2000));
        host.tap("OK");

        // A receiver that does not answer its probe: the connect-failed dialog after 5 s.
        Receiver gone = new Receiver("Gone").start();
        System.setProperty(CaptureActivity.FRAME_PROPERTY, publish(gone).writeQrCode(folder.newFile("gone.png")).getPath());
        gone.stop();
        host.tap("Or scan the receiver's QR code:");
        assertTrue(host.waitForText("Please wait", 2000));
        // The short wait lets the connect start; idleFor then runs the main looper's delayed tasks
        // 5 s ahead, firing the connect timeout without real waiting.
        host.waitFor(300);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertTrue(host.waitForText("Could not connect to the receiver", 1000));
        // No capture grant is logged, so a failed connect never asked for screen capture.
        assertFalse(host.log.contains("[system] screen capture granted"));
        host.tap("OK");

        openAssistant();
        // Closing the server before the code is sent turns the lookup into a network failure with
        // its own message.
        api.close();
        host.type("424242");
        host.enter();
        assertTrue(host.waitForText("The service could not be reached", 2000));
    }

    @Test
    public void connectDialogsStayAndComeBackAfterRecreation() throws Exception {
        scanGoneReceiver();
        // Back does not dismiss the progress dialog while a connect is running.
        host.back();
        assertTrue(host.screen().contains("Please wait"));
        host.waitFor(300);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertTrue(host.waitForText("Could not connect to the receiver", 1000));

        // The failure dialog must be restored by the re-created activity.
        recreate();
        assertTrue(host.screen().contains("Could not connect to the receiver"));
        host.tap("OK");
    }

    @Test
    public void recreationWhileConnecting() throws Exception {
        scanGoneReceiver();
        recreate();
        assertTrue(host.screen().contains("Please wait"));
        // The old page's connect timeout is gone with it.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        // Nothing is asserted after settling, so the test passes as long as the jump past the
        // timeout throws nothing.
        host.settle();
    }

    @Test
    public void assistantDialogsComeBackAfterRecreation() throws Exception {
        openAssistant();
        host.type("424242");
        host.enter();
        assertTrue(host.waitForText("This code is not valid", 2000));
        recreate();
        assertTrue(host.screen().contains("This code is not valid"));
        host.tap("OK");

        // An API server that takes the request and never answers keeps the progress dialog up.
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"))) {
            System.setProperty(AppInfoUtils.API_HOST_PROPERTY, "http://127.0.0.1:" + silent.getLocalPort());
            // The dialog is closed and reopened so the next lookup is made after the host property
            // changed.
            host.back();
            openAssistant();
            host.type("424242");
            host.enter();
            // Back while the lookup hangs leaves the progress dialog up, and recreation must keep
            // it.
            host.back();
            assertTrue(host.screen().contains("Please wait"));
            recreate();
            assertTrue(host.screen().contains("Please wait"));
        }
    }
}

/*
 * Mirrors the screen to a receiver through the list, password and session screens, and checks what
 * arrives: the stream info plist, the codec packet and its configuration record, heartbeats and
 * NTP replies, and frame counts. It also checks the dialogs, notification and recent store that
 * the app updates. connect, shows and streaming wrap Host calls the tests repeat. handshake drives
 * a MirrorStreamer alone against a raw socket to see how each malformed or refused reply ends it.
 */
package com.galsario.m360;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;
import android.widget.EditText;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.galsario.m360.recent.RecentStore;
import com.galsario.utils.NetworkUtils;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;
import stubs.Receiver;
import stubs.ScreenCapture;
import stubs.ShadowAvcEncoder;

@RunWith(RobolectricTestRunner.class)
public class MirroringSessionTest {

    private Host host;
    private Receiver receiver;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.grantScreenCapture();
        receiver = new Receiver("Living Room").start();
        host.start(MainActivity.class);
        // the first probe round ends; the list page settles
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        host.settle();
    }

    @After
    public void tearDown() throws Exception {
        host.closeSession();
        receiver.stop();
    }

    /** The receiver appears on the network, a person taps it in the list, the system grants capture. */
    private void connect(Receiver r) {
        // Announces the receiver's _airplay._tcp service with its address, port and TXT map, then
        // taps its name in the list.
        assertTrue(host.announce("_airplay._tcp", r.name(), r.address(), r.port(), r.txt()));
        assertTrue(host.tap(r.name()));
    }

    private void shows(String text, long millis) {
        assertTrue(host.screen(), host.waitForText(text, millis));
    }

    private void streaming(Receiver r) {
        // Streaming means at least one heartbeat and one frame reached the receiver within ten
        // seconds.
        assertTrue(host.waitUntil(() -> r.heartbeats() > 0 && r.frames > 0, 10000));
    }

    /**
     * Returns the first screen line containing Duration:, or null when no such line is shown.
     */
    private String durationLine() {
        for (String line : host.screen().split("\n")) {
            if (line.contains("Duration:")) {
                return line;
            }
        }
        return null;
    }

    private static byte[] record(byte[] sps, byte[] pps) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Eight fixed bytes open the record, the last of them being the SPS length; three more
        // bytes, the last being the PPS length, sit between the SPS and the PPS. Each length is
        // cast to a single byte, so this helper holds only for parameter sets of up to 255 bytes.
        out.write(new byte[] {1, 100, (byte) 192, 40, (byte) 0xFF, (byte) 0xE1, 0, (byte) sps.length}, 0, 8);
        out.write(sps, 0, sps.length);
        out.write(new byte[] {1, 0, (byte) pps.length}, 0, 3);
        out.write(pps, 0, pps.length);
        return out.toByteArray();
    }

    @Test
    public void tapMirrorsTheScreenToTheReceiverUntilStop() throws Exception {
        connect(receiver);
        // Three heartbeats, an NTP reply and a frame together show that the heartbeat, time and
        // video paths are running before the session data is checked.
        assertTrue(host.waitUntil(() -> receiver.heartbeats() >= 3 && receiver.ntpReplies > 0 && receiver.frames > 0, 10000));

        NSDictionary info = receiver.streamInfo;
        String mac = NetworkUtils.getMacAddress(host.app).replace(":", "");
        // deviceID is the MAC read as one hexadecimal number, so aa:bb:cc:dd:ee:ff becomes the
        // long 0xaabbccddeeff.
        assertEquals(Long.parseLong(mac, 16), ((NSNumber) info.objectForKey("deviceID")).longValue());
        assertTrue(info.objectForKey("sessionID") instanceof NSNumber);
        assertEquals("150.33", info.objectForKey("version").toString());
        assertEquals(50, ((NSNumber) info.objectForKey("latencyMs")).intValue());
        assertEquals("SubS", ((NSArray) info.objectForKey("fpsInfo")).objectAtIndex(0).toString());
        assertEquals(8, ((NSArray) info.objectForKey("fpsInfo")).count());
        assertEquals(7, ((NSArray) info.objectForKey("timestampInfo")).count());

        // the codec packet: the portrait display, fitted into the receiver's 1920x1080, then the
        // decoder configuration record around the encoder's SPS and PPS without start codes
        Receiver.Packet codec = receiver.codecPacket;
        assertEquals(Receiver.CODEC, codec.type);
        assertEquals(720f, codec.width, 0f);
        assertEquals(1280f, codec.height, 0f);
        // The frame is the source size followed by the fitted rectangle. The scale 1080 / 1280
        // turns 720 into 607.5 wide by 1080 high, centred at x = (1920 - 607.5) / 2 = 656.25, with
        // y 0.
        assertArrayEquals(new float[] {720, 1280, 656.25f, 0, 607.5f, 1080}, codec.frame, 0.01f);
        // The expected record is rebuilt from the SPS and PPS that ShadowAvcEncoder gives for
        // 720x1280, so any change to the record's layout fails here.
        assertArrayEquals(record(ShadowAvcEncoder.sps(720, 1280), ShadowAvcEncoder.pps()), receiver.codecRecord);

        long gap = receiver.heartbeatTimes.get(2) - receiver.heartbeatTimes.get(1);
        // Consecutive heartbeats must fall between 800 and 1600 ms apart, which leaves room for
        // scheduling delay around a one-second beat.
        assertTrue("heartbeat gap " + gap, gap > 800 && gap < 1600);
        // Mode 4 is an NTP server reply and stratum 1 a primary clock; the reference id is read
        // back as four ASCII bytes from its int.
        assertEquals(4, receiver.lastNtpReply.getMode());
        assertEquals(1, receiver.lastNtpReply.getStratum());
        assertEquals("AIRP", new String(ByteBuffer.allocate(4).putInt(receiver.lastNtpReply.getReferenceId()).array()));

        // the session page with the receiver's name and a running duration
        shows("Duration: 00:00:0", 3000);
        assertTrue(host.screen().contains("Living Room"));
        String duration = durationLine();
        // The duration line read 1200 ms later must differ, which shows the counter advances while
        // streaming.
        host.waitFor(1200);
        assertNotEquals(duration, durationLine());
        assertEquals("Mirroring your screen", host.notification().extras.getString(Notification.EXTRA_TEXT));
        RecentStore store = new RecentStore(host.app);
        store.open();
        // The first connection records one use of this receiver, found by its device id.
        assertEquals(1, store.findByDeviceId(receiver.deviceId()).getUseCount());
        store.close();

        assertTrue(host.tap("Stop"));
        assertTrue(host.waitUntil(() -> !host.service.isSessionActive(), 5000));
        // After Stop, the receiver reports that the sender closed the stream, the list marks the
        // receiver again, the notification is gone and capture has stopped.
        assertTrue(host.waitUntil(() -> receiver.events().contains("stream closed by the sender"), 3000));
        shows("* Living Room", 3000);
        assertFalse(host.screen().contains("Duration"));
        assertEquals(null, host.notification());
        assertTrue(ScreenCapture.last.stopped);
    }

    @Test
    public void passwordReceiverTakesTheDigestOfTheEnteredPassword() {
        receiver.password("secret");
        connect(receiver);
        shows("This receiver asks for a password.", 5000);
        assertTrue(host.tap("Cancel"));
        // Cancel on the password dialog ends the session, and tapping the receiver again brings
        // the dialog back.
        assertTrue(host.waitUntil(() -> !host.service.isSessionActive(), 5000));
        assertFalse(host.screen().contains("asks for a password"));

        assertTrue(host.tap("Living Room"));
        shows("asks for a password", 5000);
        // an empty field: its error once the focus leaves it, and OK stays off
        assertTrue(host.type(""));
        // The focused view of the newest dialog is the password field; clearing its focus makes
        // the empty-field error appear.
        EditText field = (EditText) host.dialogs().get(host.dialogs().size() - 1).getCurrentFocus();
        field.clearFocus();
        int requests = receiver.events().size();
        assertTrue(host.tap("OK"));
        assertTrue(host.screen().contains("!Please enter the password."));
        // An unchanged event count shows that OK with an empty field sent nothing to the receiver.
        assertEquals(requests, receiver.events().size());

        assertTrue(host.type("wrong"));
        assertTrue(host.tap("OK"));
        // The wrong password reaches the receiver as a digest it refuses, and the dialog asks
        // again.
        assertTrue(host.waitUntil(() -> receiver.events().toString().contains("(wrong Digest response)"), 5000));
        shows("asks for a password", 5000);
        assertTrue(host.type("secret"));
        assertTrue(host.tap("OK"));
        streaming(receiver);
        assertTrue(receiver.events().toString().contains("-> 200 (Digest response accepted)"));
        shows("Duration:", 3000);
    }

    @Test
    public void lostReceiverAndHungReceiverEndTheSession() throws Exception {
        connect(receiver);
        streaming(receiver);
        receiver.stop();
        // Stopping a streaming receiver ends the session with the lost-connection dialog within
        // eight seconds.
        shows("The connection to the receiver was lost.", 8000);
        assertFalse(host.service.isSessionActive());
        assertTrue(host.tap("OK"));

        // A second receiver, stalled once it is streaming, tests the watchdog path apart from a
        // receiver that goes away.
        Receiver hung = new Receiver("Kitchen").start();
        try {
            connect(hung);
            streaming(hung);
            hung.stall();
            // the app's clock runs five times as fast: beats (each real second) keep the 15 s
            // watchdog away until the full connection blocks them
            for (int i = 0; i < 600 && host.service.isSessionActive(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
                host.settle();
            }
            assertFalse(host.service.isSessionActive());
            shows("The connection to the receiver was lost.", 3000);
        } finally {
            hung.stop();
        }
    }

    /**
     * What a streamer's callback hears first from a peer that answers each request with the next
     * reply, its parts (split at |) sent apart, and then, with hangUp, ends its side.
     */
    private static String handshake(boolean hangUp, String... replies) throws Exception {
        // Port 0 picks a free loopback port, and a backlog of 1 is enough because the peer accepts
        // one connection.
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            BlockingQueue<String> heard = new LinkedBlockingQueue<>();
            MirrorStreamer streamer = new MirrorStreamer("app", "1", "abc123");
            streamer.setCallback(new MirrorStreamer.MirrorCallback() {
                public void onStreamReady(int width, int height) {
                    heard.add("ready " + width + "x" + height);
                }

                public void onAuthRequired(String realm, String nonce) {
                    heard.add("auth");
                }

                public void onRejected() {
                    heard.add("rejected");
                }

                public void onStopped() {
                    heard.add("stopped");
                }
            });
            streamer.connect(Receiver.ADDRESS, peer.getLocalPort(), null);
            try (Socket socket = peer.accept()) {
                // For each reply, the peer first reads one request and then sends the reply's
                // parts 100 ms apart, so a reply split at | reaches the streamer in pieces.
                for (String reply : replies) {
                    Receiver.readRequest(socket.getInputStream());
                    for (String part : reply.split("\\|")) {
                        socket.getOutputStream().write(part.getBytes(StandardCharsets.UTF_8));
                        Thread.sleep(100);
                    }
                }
                if (hangUp) {
                    socket.shutdownOutput();
                }
                // Only the first callback is returned, after up to five seconds; the streamer is
                // closed before the sockets are.
                String first = heard.poll(5, TimeUnit.SECONDS);
                assertNotNull("the callback heard nothing", first);
                streamer.close();
                return first;
            }
        }
    }

    @Test
    public void handshakeFailuresStopTheStream() throws Exception {
        String busy = "HTTP/1.1 503 Service Unavailable\r\nContent-Length: 0\r\n\r\n";
        // The peer waits for a second request before its second 503, so this case expects the
        // streamer to ask again after the first 503 and to stop after the second.
        assertEquals("stopped", handshake(false, busy, busy));
        // A header cut off mid-line, followed by the peer closing its output, stops the stream.
        assertEquals("stopped", handshake(true, "HTTP/1.1 200 OK\r\nContent-"));
        // A 200 status line with no reason phrase and an empty body also stops it rather than
        // reporting ready.
        assertEquals("stopped", handshake(false, "HTTP/1.1 200\r\nContent-Length: 0\r\n\r\n"));
        String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict><key>width</key><integer>1280</integer>"
                + "|<key>height</key><integer>720</integer><key>version</key><string>1.0</string></dict></plist>";
        // Content-Length is plist.length() - 1 because the | split mark is never sent; the body
        // arrives in two parts and still yields 1280x720.
        assertEquals("ready 1280x720", handshake(false, "HTTP/1.1 200 OK\r\nContent-Length: " + (plist.length() - 1)
                + "\r\n\r\n" + plist));
    }

    @Test
    public void rejectingReceiverAndImpossibleSessionShowTheirDialogs() {
        receiver.reject(true);
        connect(receiver);
        // A refusing receiver shows its dialog, and after OK no session is active.
        shows("The receiver refused the connection.", 5000);
        assertTrue(host.tap("OK"));
        assertTrue(host.waitUntil(() -> !host.service.isSessionActive(), 3000));

        // an audio-only receiver while the audio source setting leaves audio off: nothing connects
        assertTrue(host.announce("_raop._tcp", "0200000000AA@Speaker", receiver.address(),
                receiver.port(), new java.util.HashMap<>()));
        assertTrue(host.tap("Speaker"));
        // This audio-only receiver, announced with an empty TXT map, ends in the dialog for an
        // answer that could not be understood, with no session active.
        shows("The receiver gave an answer that could not be understood.", 5000);
        assertFalse(host.service.isSessionActive());
    }

    @Test
    public void rotationPauseResumeCloseAndExit() throws Exception {
        connect(receiver);
        streaming(receiver);
        host.rotate(true);
        // Rotation sends a second codec packet sized 1280x720, with an SPS built for the landscape
        // size.
        assertTrue(host.waitUntil(() -> receiver.codecPackets == 2, 5000));
        assertEquals(1280f, receiver.codecPacket.width, 0f);
        assertEquals(720f, receiver.codecPacket.height, 0f);
        assertArrayEquals(ShadowAvcEncoder.sps(1280, 720), receiver.sps);

        assertTrue(host.tapNotification("Pause"));
        assertTrue(host.waitUntil(() -> "Resume".equals(host.notification().actions[0].title.toString()), 3000));
        host.waitFor(300);
        // Counts taken 300 ms into the pause must show no new frames 1500 ms later while
        // heartbeats continue, so pausing stops video but keeps the connection up.
        int frames = receiver.frames;
        int beats = receiver.heartbeats();
        host.waitFor(1500);
        assertEquals(frames, receiver.frames);
        assertTrue(receiver.heartbeats() > beats);
        assertTrue(host.tapNotification("Resume"));
        // Resume sends a third codec packet, and frames flow again.
        assertTrue(host.waitUntil(() -> receiver.codecPackets == 3 && receiver.frames > frames, 5000));

        // Close from the notification ends the session and returns to the list; a new session
        // started from the list then ends with Exit from the menu, which also finishes the
        // activity.
        assertTrue(host.tapNotification("Close"));
        assertTrue(host.waitUntil(() -> !host.service.isSessionActive(), 5000));
        shows("* Living Room", 3000);

        assertTrue(host.tap("Living Room"));
        streaming(receiver);
        assertTrue(host.menu("Exit"));
        assertTrue(host.waitUntil(() -> !host.service.isSessionActive(), 5000));
        assertTrue(host.finished());
    }
}

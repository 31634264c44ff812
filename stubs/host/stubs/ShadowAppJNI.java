package stubs;

import android.content.Context;

import com.galsario.m360.AppJNI;
import com.galsario.m360.security.AuthBean;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library stm360tx (the natives of AppJNI), listed in robolectric.properties
 * so that Robolectric routes AppJNI's native methods here (those the app calls). setContext answers
 * ready, the signature check always refuses, and daemon terminate has no daemon to end. The RAOP natives speak
 * RTSP over TCP to the receiver's audio port (ANNOUNCE with the stream's SDP, SETUP, RECORD,
 * SET_PARAMETER volume, TEARDOWN; Digest from the AuthBean) and stream silence frames interleaved
 * on that connection: there is no real audio capture or encoding.
 */
@Implements(value = AppJNI.class, isInAndroidSdk = false)
public class ShadowAppJNI {

    @Implementation
    protected static boolean nativeSetContext(Context context) {
        return context != null;
    }

    @Implementation
    protected static boolean nativeVerifySignature(String signature, String data) {
        return false;
    }

    /** The audio capture daemon is the placeholder script in res/raw, which has ended already. */
    @Implementation
    protected static void nativeDaemonTerminate() {
    }

    // ---- RAOP: one audio session at a time, RTSP over TCP to the receiver's audio port ----

    /** AppService's handler message for audio (MSG_AUDIO) and its "disconnected" event (AudioCallback). */
    private static final int MSG_AUDIO = 0x3;
    private static final int AUDIO_DISCONNECTED = 0x3;
    /** Samples in one frame at 44100 Hz: ALAC 352, AAC-ELD 480. */
    private static final int ALAC_FRAME = 352;
    private static final int ELD_FRAME = 480;

    private static final ReentrantLock raopLock = new ReentrantLock();
    private static Socket raopSocket;
    private static InputStream raopIn;
    private static OutputStream raopOut;
    private static String raopUri;
    private static String raopSession;
    private static AuthBean raopAuth;
    private static int raopCseq;
    private static int raopFrameSamples;
    private static volatile boolean raopStreaming;
    private static int connErr;
    private static String authRealm;
    private static String authNonce;

    /**
     * Connects and announces the stream. RaopConnector passes: alac (else AAC-ELD), volume 0..100,
     * deviceId "0x" + MAC, hostName (the device name), userAgent, sessionId (an uptime), source
     * (AudioSource ordinal: 0 microphone, 1 submix) and the Digest credentials or null.
     */
    @Implementation
    protected static boolean nativeRaopConnect(String host, int port, boolean alac, byte volume, String deviceId,
            String hostName, String userAgent, long sessionId, int source, AuthBean auth) {
        nativeRaopDisconnect();
        connErr = 0;
        authRealm = authNonce = null;
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), 5000);
            socket.setSoTimeout(5000);
            String local = socket.getLocalAddress().getHostAddress();
            raopLock.lock();
            try {
                raopSocket = socket;
                raopIn = new BufferedInputStream(socket.getInputStream());
                raopOut = socket.getOutputStream();
                raopUri = "rtsp://" + local + "/" + sessionId;
                raopAuth = auth;
                raopCseq = 0;
                raopSession = null;
                raopFrameSamples = alac ? ALAC_FRAME : ELD_FRAME;
            } finally {
                raopLock.unlock();
            }
            String sdp = "v=0\r\no=- " + sessionId + " 0 IN IP4 " + local + "\r\ns=" + hostName + "\r\nc=IN IP4 " + host
                    + "\r\nt=0 0\r\nm=audio 0 RTP/AVP 96\r\n"
                    + (alac ? "a=rtpmap:96 AppleLossless\r\na=fmtp:96 352 0 16 40 10 14 2 255 0 0 44100\r\n"
                            : "a=rtpmap:96 mpeg4-generic/44100/2\r\na=fmtp:96 mode=AAC-eld; constantDuration=480\r\n");
            String[] steps = {
                "ANNOUNCE", "DACP-ID: " + deviceId + "\r\nUser-Agent: " + userAgent + "\r\nX-Audio-Source: "
                        + (source == 1 ? "submix" : "mic") + "\r\nContent-Type: application/sdp\r\n", sdp,
                "SETUP", "Transport: RTP/AVP/TCP;unicast;interleaved=0-1;mode=record\r\n", "",
                "RECORD", "Range: npt=0-\r\n", "",
                "SET_PARAMETER", "Content-Type: text/parameters\r\n", volumeLine(volume),
            };
            for (int i = 0; i < steps.length; i += 3) {
                Receiver.Request response = request(steps[i], steps[i + 1], steps[i + 2]);
                if (response.status() != 200) {
                    connErr = response.status();
                    Map<String, String> challenge = Receiver.fields(response.header("WWW-Authenticate"));
                    authRealm = challenge.get("realm");
                    authNonce = challenge.get("nonce");
                    return false;
                }
                if (response.header("Session") != null) {
                    raopSession = response.header("Session");
                }
            }
            return true;
        } catch (IOException e) {
            connErr = -1;
            return false;
        }
    }

    @Implementation
    protected static int nativeRaopGetConnErr() {
        return connErr;
    }

    /** realm, nonce of the last 401's challenge. */
    @Implementation
    protected static boolean nativeRaopGetAuthInfo(String[] challenge) {
        challenge[0] = authRealm;
        challenge[1] = authNonce;
        return authNonce != null;
    }

    /**
     * Streams RTP frames interleaved on the RTSP connection ("$", channel 0) until disconnect; the
     * microphone is a device, so each frame is silence. A receiver that drops the connection is
     * reported to the app's handler as the audio disconnecting.
     */
    @Implementation
    protected static void nativeRaopStart() {
        raopStreaming = true;
        long start = System.nanoTime();
        int samples = raopFrameSamples;
        for (int seq = 0; raopStreaming; seq++) {
            try {
                Thread.sleep(samples * 1000L / 44100);
                ByteBuffer rtp = ByteBuffer.allocate(4 + 12 + samples * 4);
                rtp.put((byte) '$').put((byte) 0).putShort((short) (rtp.capacity() - 4));
                rtp.put((byte) 0x80).put((byte) (seq == 0 ? 0xE0 : 0x60)).putShort((short) seq).putInt(seq * samples).putInt(0x5EED);
                raopLock.lock();
                try {
                    if (raopStreaming) {
                        raopOut.write(rtp.array());
                        raopOut.flush();
                    }
                } finally {
                    raopLock.unlock();
                }
            } catch (InterruptedException e) {
                return;
            } catch (IOException | RuntimeException e) {
                if (raopStreaming) {
                    raopStreaming = false;
                    AppJNI.sendMessage(MSG_AUDIO, AUDIO_DISCONNECTED, 0);
                }
                return;
            }
        }
    }

    /** Tears the session down (when one was set up) and closes the connection. */
    @Implementation
    protected static boolean nativeRaopDisconnect() {
        raopStreaming = false;
        Socket socket = raopSocket;
        if (socket == null) {
            return false;
        }
        try {
            if (raopLock.tryLock(1, TimeUnit.SECONDS)) {
                try {
                    if (raopSession != null && !socket.isClosed()) {
                        request("TEARDOWN", "", "");
                    }
                } finally {
                    raopLock.unlock();
                }
            }
        } catch (IOException | InterruptedException e) {
            // the receiver is gone already
        }
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        raopSocket = null;
        raopSession = null;
        return true;
    }

    /** RAOP's volume: 0..100 as -30..0 dB, 0 as mute (-144). */
    private static String volumeLine(byte volume) {
        return String.format(Locale.US, "volume: %.6f\r\n", volume <= 0 ? -144.0 : -30.0 + 30.0 * volume / 100);
    }

    /** One RTSP request and its response; a Digest Authorization when credentials were handed in. */
    private static Receiver.Request request(String method, String headers, String body) throws IOException {
        raopLock.lock();
        try {
            byte[] content = body.getBytes(StandardCharsets.UTF_8);
            StringBuilder text = new StringBuilder(method + " " + raopUri + " RTSP/1.0\r\nCSeq: " + (++raopCseq) + "\r\n" + headers);
            if (raopSession != null) {
                text.append("Session: ").append(raopSession).append("\r\n");
            }
            if (raopAuth != null) {
                String ha1 = Receiver.md5(raopAuth.user + ":" + raopAuth.realm + ":" + raopAuth.password);
                String response = Receiver.md5(ha1 + ":" + raopAuth.nonce + ":" + Receiver.md5(method + ":" + raopUri));
                text.append("Authorization: Digest username=\"").append(raopAuth.user).append("\", realm=\"").append(raopAuth.realm)
                        .append("\", nonce=\"").append(raopAuth.nonce).append("\", uri=\"").append(raopUri)
                        .append("\", response=\"").append(response).append("\"\r\n");
            }
            text.append("Content-Length: ").append(content.length).append("\r\n\r\n");
            raopOut.write(text.toString().getBytes(StandardCharsets.UTF_8));
            raopOut.write(content);
            raopOut.flush();

            Receiver.Request response = Receiver.readRequest(raopIn);
            if (response == null || !response.method.startsWith("RTSP/")) {
                throw new IOException("no RTSP response");
            }
            return response;
        } finally {
            raopLock.unlock();
        }
    }
}

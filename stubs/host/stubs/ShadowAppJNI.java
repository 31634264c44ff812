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
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library stm360tx (the natives of AppJNI), listed in robolectric.properties
 * so that Robolectric routes AppJNI's native methods here. setContext answers ready, the signature
 * check always refuses, and daemon terminate ends the audio capture daemon. The RAOP natives speak
 * RTSP over TCP to the receiver's audio port (ANNOUNCE with the stream's SDP, SETUP, RECORD,
 * SET_PARAMETER volume, TEARDOWN; Digest from the AuthBean) and stream silence frames interleaved
 * on that connection: there is no real audio capture or encoding.
 */
@Implements(value = AppJNI.class, isInAndroidSdk = false)
public class ShadowAppJNI {

    /** Whether the audio capture daemon (started through the root shell) is meant to run. */
    static volatile boolean daemonRunning = true;

    @Implementation
    protected static boolean nativeSetContext(Context context) {
        return context != null;
    }

    @Implementation
    protected static boolean nativeVerifySignature(String signature, String data) {
        return false;
    }

    @Implementation
    protected static void nativeDaemonTerminate() {
        daemonRunning = false;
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
    private static volatile boolean raopPaused;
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
                Response response = request(steps[i], steps[i + 1], steps[i + 2]);
                if (response.status != 200) {
                    connErr = response.status;
                    String challenge = response.headers.get("www-authenticate");
                    authRealm = field(challenge, "realm");
                    authNonce = field(challenge, "nonce");
                    return false;
                }
                if (response.headers.containsKey("session")) {
                    raopSession = response.headers.get("session");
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
                if (raopPaused) {
                    continue;
                }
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
        raopPaused = false;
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

    @Implementation
    protected static boolean nativeRaopSetVolume(byte vol) {
        return send("SET_PARAMETER", "Content-Type: text/parameters\r\n", volumeLine(vol));
    }

    @Implementation
    protected static void nativeRaopPause() {
        raopPaused = true;
        send("PAUSE", "", "");
    }

    @Implementation
    protected static void nativeRaopResume() {
        send("RECORD", "Range: npt=0-\r\n", "");
        raopPaused = false;
    }

    /** RAOP's volume: 0..100 as -30..0 dB, 0 as mute (-144). */
    private static String volumeLine(byte volume) {
        return String.format(Locale.US, "volume: %.6f\r\n", volume <= 0 ? -144.0 : -30.0 + 30.0 * volume / 100);
    }

    private static boolean send(String method, String headers, String body) {
        if (raopSocket == null) {
            return false;
        }
        raopLock.lock();
        try {
            return request(method, headers, body).status == 200;
        } catch (IOException e) {
            return false;
        } finally {
            raopLock.unlock();
        }
    }

    private static final class Response {
        int status;
        final Map<String, String> headers = new HashMap<>();
    }

    /** One RTSP request and its response; a Digest Authorization when credentials were handed in. */
    private static Response request(String method, String headers, String body) throws IOException {
        raopLock.lock();
        try {
            byte[] content = body.getBytes(StandardCharsets.UTF_8);
            StringBuilder text = new StringBuilder(method + " " + raopUri + " RTSP/1.0\r\nCSeq: " + (++raopCseq) + "\r\n" + headers);
            if (raopSession != null) {
                text.append("Session: ").append(raopSession).append("\r\n");
            }
            if (raopAuth != null) {
                String ha1 = md5(raopAuth.user + ":" + raopAuth.realm + ":" + raopAuth.password);
                String response = md5(ha1 + ":" + raopAuth.nonce + ":" + md5(method + ":" + raopUri));
                text.append("Authorization: Digest username=\"").append(raopAuth.user).append("\", realm=\"").append(raopAuth.realm)
                        .append("\", nonce=\"").append(raopAuth.nonce).append("\", uri=\"").append(raopUri)
                        .append("\", response=\"").append(response).append("\"\r\n");
            }
            text.append("Content-Length: ").append(content.length).append("\r\n\r\n");
            raopOut.write(text.toString().getBytes(StandardCharsets.UTF_8));
            raopOut.write(content);
            raopOut.flush();

            Response response = new Response();
            String line = readLine();
            String[] status = line == null ? new String[0] : line.split(" ");
            if (status.length < 2 || !status[0].startsWith("RTSP/")) {
                throw new IOException("no RTSP response: " + line);
            }
            response.status = Integer.parseInt(status[1]);
            while ((line = readLine()) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    response.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
                }
            }
            int length = Integer.parseInt(response.headers.getOrDefault("content-length", "0"));
            raopIn.readNBytes(length);
            return response;
        } finally {
            raopLock.unlock();
        }
    }

    private static String readLine() throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = raopIn.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return c == -1 && line.length() == 0 ? null : line.toString();
    }

    /** A quoted field of a challenge: realm="...". */
    private static String field(String header, String name) {
        Matcher m = header == null ? null : Pattern.compile(name + "=\"([^\"]*)\"").matcher(header);
        return m != null && m.find() ? m.group(1) : null;
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

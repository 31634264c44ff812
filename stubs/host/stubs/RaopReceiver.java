package stubs;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the audio (RAOP) side of an AirPlay receiver (a device on the local network): RTSP
 * on 127.0.0.1 at its own port, owned and started by a {@link Receiver}, whose password and report
 * it shares. Each request is answered 200, or 401 with a Digest challenge while the receiver has a
 * password and the request's Digest response is not right, or 404 while it rejects. It takes the
 * audio frames interleaved on the connection ("$", channel, length, an RTP packet) and reports what
 * arrived: requests, the announced stream, volume, frames.
 */
public class RaopReceiver {

    private final Receiver owner;
    private volatile boolean reject;
    private ServerSocket server;
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    /** The nonce of the last challenge; a sender answers it on a new connection. */
    private volatile String nonce;

    /** Every request as "METHOD -> status". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** From the last ANNOUNCE: its headers and the codec of its SDP ("AppleLossless", "mpeg4-generic/44100/2"). */
    public volatile Receiver.Request announce;
    public volatile String codec;
    public volatile String senderName;
    /** The last volume set (dB). */
    public volatile Float volume;
    public volatile int frames;
    /** Whether every frame so far was silence. */
    public volatile boolean silent = true;
    public volatile boolean recording;

    RaopReceiver(Receiver owner) {
        this.owner = owner;
    }

    /** Answers 404 while set. */
    public RaopReceiver reject(boolean reject) {
        this.reject = reject;
        return this;
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The name of its _raop._tcp service: the MAC without colons, "@", the receiver's name. */
    public String serviceName() {
        return owner.deviceId().replace(":", "") + "@" + owner.name();
    }

    synchronized void start() throws IOException {
        server = Receiver.listen("raop-" + owner.name(), sockets, this::serve);
        owner.event("audio (RTSP) at " + Receiver.ADDRESS + ":" + port());
    }

    void stop() {
        Receiver.closeAll(server, sockets);
    }

    private void serve(Socket socket) {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                in.mark(1);
                int first = in.read();
                if (first < 0) {
                    break;
                }
                if (first == '$') {
                    frame(in);
                    continue;
                }
                in.reset();
                Receiver.Request request = Receiver.readRequest(in);
                if (request == null) {
                    break;
                }
                String extra = "";
                String status = "200 OK";
                String auth = request.header("Authorization");
                if (reject) {
                    status = "404 Not Found";
                } else if (owner.password() != null && (nonce == null || !owner.digestOk(auth, request.method, nonce))) {
                    status = "401 Unauthorized";
                    nonce = owner.newNonce();
                    extra = Receiver.challenge(nonce);
                } else if ("ANNOUNCE".equals(request.method)) {
                    onAnnounce(request);
                } else if ("SETUP".equals(request.method)) {
                    extra = "Transport: " + request.header("Transport") + "\r\nSession: 1\r\n";
                } else if ("RECORD".equals(request.method)) {
                    recording = true;
                } else if ("TEARDOWN".equals(request.method)) {
                    recording = false;
                } else if ("SET_PARAMETER".equals(request.method)) {
                    Matcher m = Pattern.compile("volume: *(-?[0-9.]+)").matcher(new String(request.body, StandardCharsets.UTF_8));
                    volume = m.find() ? Float.valueOf(m.group(1)) : null;
                } else {
                    status = "501 Not Implemented";
                }
                String line = request.method + " -> " + status.substring(0, 3)
                        + (auth != null && status.startsWith("200") ? " (Digest response accepted)" : "")
                        + (auth != null && status.startsWith("401") ? " (wrong Digest response)" : "")
                        + ("SET_PARAMETER".equals(request.method) ? " volume " + volume + " dB" : "");
                requests.add(line);
                owner.event("audio: " + line);
                out.write(("RTSP/1.0 " + status + "\r\nCSeq: " + request.header("CSeq") + "\r\n" + extra
                        + "Content-Length: 0\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                if ("TEARDOWN".equals(request.method)) {
                    break;
                }
            }
        } catch (IOException e) {
            // the sender closed the connection, or this receiver went away
        } finally {
            recording = false;
        }
    }

    private void onAnnounce(Receiver.Request request) {
        announce = request;
        String sdp = new String(request.body, StandardCharsets.UTF_8);
        Matcher rtpmap = Pattern.compile("a=rtpmap:96 (\\S+)").matcher(sdp);
        codec = rtpmap.find() ? rtpmap.group(1) : null;
        Matcher s = Pattern.compile("(?m)^s=(.*?)\r?$").matcher(sdp);
        senderName = s.find() ? s.group(1) : null;
        owner.event(String.format(Locale.US, "audio: ANNOUNCE from %s (%s, %s): %s, source %s",
                senderName, request.header("User-Agent"), request.header("DACP-ID"), codec, request.header("X-Audio-Source")));
    }

    /** One interleaved frame: channel, 16-bit length, then an RTP packet (version 2, type 96). */
    private void frame(InputStream in) throws IOException {
        byte[] head = Receiver.readFully(in, 3);
        byte[] rtp = Receiver.readFully(in, ((head[1] & 0xFF) << 8) | (head[2] & 0xFF));
        if (rtp.length < 12 || (rtp[0] & 0xC0) != 0x80 || (rtp[1] & 0x7F) != 96) {
            owner.event("audio: bad RTP packet of " + rtp.length + " bytes");
            return;
        }
        for (int i = 12; i < rtp.length && silent; i++) {
            silent = rtp[i] == 0;
        }
        if (frames++ == 0) {
            owner.event("audio: first frame " + (rtp.length - 12) + " bytes" + (silent ? " (silence)" : ""));
        }
    }
}

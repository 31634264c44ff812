/*
 * Connects to a screen-mirroring receiver over TCP on a worker thread, negotiates a session, then
 * acts as an OutputStream that passes the caller's bytes straight to the socket. connect() stores
 * the target and starts run(). run() fetches /stream.xml, answering one digest challenge when a
 * password is set, parses the receiver's display plist, and POSTs a binary-plist session setup to
 * /stream. Only after that does it publish the socket stream and report onStreamReady, so writes
 * made before then are dropped. I/O failures, write errors and close() end in disconnect(), which
 * the closed flag lets run once per connection. The authentication and rejection exits report
 * through their own callbacks instead.
 */
package com.galsario.m360;

import android.os.Environment;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MirrorStreamer extends OutputStream implements Runnable {
    static private final boolean DUMP_ENABLED = false;
    
    /**
     * Invoked on the worker thread from run(), or on whichever thread calls close() or a write
     * method when that triggers disconnect(); onStopped fires at most once per connect().
     */
    public static interface MirrorCallback {
        public void onStreamReady(int width, int height);
        public void onAuthRequired(String realm, String nonce);
        public void onRejected();
        public void onStopped();
    }

    private final Logger logger = LoggerFactory.getLogger("ST-M360");

    private String userAgent;
    private MirrorCallback callback;
    private String deviceId;
    private String host;
    private int port;
    private String clientName;
    private String password;
    private Socket socket;
    /**
     * Guarded by this object's lock; connect() clears it and disconnect() sets it, so teardown and
     * onStopped happen once per connection.
     */
    private boolean closed;
    /**
     * The socket stream, null until the handshake in run() completes and nulled again by
     * disconnect(); the write methods drop data while it is null.
     */
    private OutputStream outputStream;
    private int width;
    private int height;
    /**
     * Derived from the receiver's refreshRate; stays at its earlier value if the plist has no such
     * key.
     */
    private int frameRate;
    private String version;
    private boolean overscanned;
    /**
     * Set by callers through setMirroring; disconnect() resets it to false.
     */
    private boolean mirroring;
    private NtpServer ntpServer;
    private Thread thread;

    public MirrorStreamer(String appName, String version, String deviceId) {
        // For example, appName "X" and version "1.2" give "X/1.2".
        this.userAgent = String.format("%s/%s", appName, version);
        this.deviceId = deviceId;
        this.mirroring = false;

        logger.trace("appName:{} appVer:{} devId:{}", appName, version, deviceId);
    }

    public void setMirroring(boolean mirroring) {
        this.mirroring = mirroring;
    }

    public boolean isMirroring() {
        return mirroring;
    }

    /**
     * run() reads clientName and callback on the new thread, so set them before calling; each call
     * starts a new worker thread.
     */
    public void connect(String host, int port, String password) {
        logger.trace("baseAddr:{} port:{}", host, port);

        // Re-arms disconnect() so this connection can report onStopped.
        closed = false;

        this.host = host;
        this.port = port;

        // mirror port is 7100
        if (7000 == this.port || 47000 == this.port) {
            this.port = 7100;
        }

        this.password = password;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Tears down from the caller's side: closing the stream and socket makes a blocked read in
     * run() fail, then the worker is interrupted and joined. notify is sampled before teardown, so
     * onStopped comes from here only if run() had not already disconnected.
     */
    @Override
    public void close() {
        logger.trace("");

        boolean notify = false;
        synchronized(this) {
            notify = !closed;
        }

        try {
            if (outputStream != null) {
                outputStream.close();
            }

            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            logger.warn("Failed to close socket\n", e);
        }

        // join() waits for run() to finish, so once close() returns the worker has ended unless
        // the wait itself is interrupted.
        if (thread != null) {
            try {
                thread.interrupt();
                thread.join();
                thread = null;
            } catch (InterruptedException e) {
                logger.warn("Failed to stop mirror thread\n", e);
            }
        }

        if (notify) {
            disconnect();
        }
    }

    /**
     * An IOException tears the connection down; disconnect() nulls outputStream, so later writes
     * are silently dropped.
     */
    @Override
    public void write(byte[] b) {
        try {
            if (outputStream != null) {
                outputStream.write(b);
            }
        } catch (IOException e) {
            logger.warn("Failed to write mirror stream\n", e);
            disconnect();
        }
    }

    /**
     * Same rules as write(byte[]): dropped while not connected, disconnect on error.
     */
    @Override
    public void write(byte[] b, int off, int len) {
        try {
            if (outputStream != null) {
                outputStream.write(b, off, len);
            }
        } catch (IOException e) {
            logger.warn("Failed to write mirror stream\n", e);
            disconnect();
        }
    }

    /**
     * Same rules as write(byte[]): dropped while not connected, disconnect on error.
     */
    @Override
    public void write(int oneByte) {
        try {
            if (outputStream != null) {
                outputStream.write(oneByte);
            }
        } catch (IOException e) {
            logger.warn("Failed to write mirror stream\n", e);
            disconnect();
        }
    }

    /**
     * Same rules as write(byte[]): nothing happens while not connected, disconnect on error.
     */
    @Override
    public void flush() {
        try {
            if (outputStream != null) {
                outputStream.flush();
            }
        } catch (IOException e) {
            logger.warn("Failed to flush mirror stream\n", e);
            disconnect();
        }
    }

    public void setCallback(MirrorCallback callback) {
        this.callback = callback;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    /**
     * The check-and-set under the lock makes this idempotent: only the first caller after
     * connect() notifies onStopped and releases the NtpServer and stream. Closing the socket's
     * output stream also closes the socket.
     */
    private void disconnect() {
        synchronized(this) {
            if (closed) {
                return;
            }
            closed = true;
        }

        logger.trace("");
        if (callback != null) {
            callback.onStopped();
        }

        if (ntpServer != null) {
            ntpServer.shutdown();
            ntpServer = null;
        }

        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                logger.warn("Failed to close socket\n", e);
            }
            outputStream = null;
        }

        mirroring = false;
    }

    /**
     * Takes the first 8 hex digits of a random UUID, giving a value from 0 to 0xFFFFFFFF held in a
     * long; a UUID starting "1f3a9c00" gives 0x1f3a9c00. A parse failure yields 0.
     */
    private long generateSessionId() {

        long sessionId = 0;

        try {
            sessionId = Long.parseLong(UUID.randomUUID().toString().substring(0, 8), 16);
        }
        catch (Exception e) {
            logger.warn("Failed to generate sessionId\n", e);
        }

        return sessionId;
    }

    /**
     * Body of the worker thread started by connect(); the whole handshake runs on a blocking
     * socket, and a read that waits past 15 s throws and ends in disconnect().
     */
    @Override
    public void run() {

        // Filled from a WWW-Authenticate header and used for the digest on the retry.
        String realm = "";
        String nonce = "";

        logger.info("+ addr:{} port:{}", host, port);

        try {
            socket = new Socket();

            // 15 s bounds the connect; setSoTimeout applies the same limit to every later read.
            socket.connect(new InetSocketAddress(host, port), 15000);
            socket.setSoTimeout(15000);
            socket.setKeepAlive(true);
            socket.setTcpNoDelay(true);

            // This local shadows the field, which is assigned only after the handshake, so outside
            // writes cannot mix into the request bytes.
            OutputStream outputStream = socket.getOutputStream();

            // The Writer encodes the request lines in the platform default charset; the binary
            // body later goes to the raw stream.
            Writer out = new OutputStreamWriter (outputStream);

            // The last Content-Length seen, kept across attempts; used to skip a challenge body
            // and to read the success body.
            int plistLen = 0;
            // Holds one header line at a time and later the response body; both are limited to
            // 8192 chars.
            char[] buf = new char[8192];
            // Counts non-success responses that lead to a resend; the request goes out at most
            // twice.
            int attempts = 0;
            // Null until a 401 has been answered; once it is set, the Authorization header is sent
            // and a second 401 is final.
            String authResponse = null;
            // One reader for every attempt, so nothing it has read ahead is lost between them.
            InputStreamReader streamReader = new InputStreamReader(socket.getInputStream());
            requestLoop:
            while (attempts < 2) {
                // send /stream.xml request
                out.write("GET /stream.xml HTTP/1.1\r\n");
                out.write(String.format("User-Agent: %s\r\n", userAgent));
                out.write(String.format("X-Apple-Device-ID: 0x%s\r\n", deviceId));
                out.write(String.format("X-Apple-Client-Name: %s\r\n", clientName));
                out.write("X-Apple-ProtocolVersion: 1\r\n");
                // computeDigestResponse returns an empty string on failure, and the header is then
                // left out.
                if (!TextUtils.isEmpty(authResponse)) {
                    out.write(String.format("Authorization: Digest username=\"%s\", realm=\"%s\", nonce=\"%s\", uri=\"%s\", response=\"%s\"\r\n", "AirPlay", realm, nonce, "/stream.xml", authResponse));
                }
                out.write("rmodel: PC1,1\r\n");
                out.write("Content-Length: 0\r\n");
                out.write("\r\n");
                out.flush();

                // Stays 0 if no status line parses, which sends the blank-line handling to the
                // retry branch.
                int statusCode = 0;
                int bufPos = 0;
                while (true) {
                    // A line that fills all 8192 chars without a CRLF is handled as it stands.
                    if (bufPos < buf.length) {
                        // End of stream before the headers finish counts as an I/O failure.
                        if (streamReader.read(buf, bufPos, 1) < 0) {
                            throw new IOException("Connection closed by peer");
                        }

                        // read one char at a time until the line ends with CRLF
                        if (bufPos < 1 || buf[bufPos - 1] != '\r' || buf[bufPos] != '\n') {
                            bufPos++;
                            continue;
                        }
                    }
                    // Counts the LF too, so each line keeps its trailing CRLF and the blank line
                    // is exactly "\r\n".
                    bufPos++;
                    String line = String.copyValueOf(buf, 0, bufPos);
                    if (line.startsWith("HTTP")) {
                        // A status line such as "HTTP/1.1 401 Unauthorized\r\n" splits into
                        // version, code and reason; fewer than three fields throws, and the
                        // RuntimeException handler then ends run().
                        String[] statusFields = line.split(" ");
                        String statusReason = statusFields[2];
                        try {
                            statusCode = Integer.parseInt(statusFields[1].trim());
                        } catch (Exception e) {
                            logger.warn("Failed to parse status code\n", e);
                        }
                        logger.debug("statusCode:{} statusReason:{}", statusCode, statusReason);
                    }
                    if (line.startsWith("WWW-Authenticate")) {
                        int index = line.indexOf("Digest");
                        if (index != -1) {
                            String[] authFields = line.substring(index + 6).split(",");
                            for (String field : authFields) {
                                // For the field ` realm="abc"`, indexOf gives 1, +7 skips
                                // `realm="` to index 8, and the last quote at 11 ends it, giving
                                // abc; the trailing CRLF of the last field lies past its closing
                                // quote.
                                if (field.indexOf("realm=") != -1) {
                                    int startIndex = field.indexOf("realm=") + 7;
                                    int endIndex = field.lastIndexOf('"');
                                    realm = field.substring(startIndex, endIndex);
                                }
                                if (field.indexOf("nonce=") != -1) {
                                    int startIndex = field.indexOf("nonce=") + 7;
                                    int endIndex = field.lastIndexOf('"');
                                    nonce = field.substring(startIndex, endIndex);
                                }
                            }
                            logger.debug("realm:{} nonce:{}", realm, nonce);
                        }
                    }
                    if (line.startsWith("Content-Length")) {
                        try {
                            String[] fields = line.split(":");
                            // A later Content-Length overwrites an earlier one; if parsing fails,
                            // the previous value is kept.
                            plistLen = Integer.parseInt(fields[1].trim());
                        } catch (Exception e) {
                            logger.warn("Failed to parse Content-Length field");
                        }
                    }
                    // The blank line ends the headers, and the status code then decides the next
                    // step.
                    if (line.equals("\r\n")) {
                        if (400 <= statusCode && statusCode < 500) {
                            if (401 == statusCode) {
                                // Gives up without a retry when there is no password to answer
                                // with, or when the answered request was refused again.
                                if (TextUtils.isEmpty(password) || !TextUtils.isEmpty(authResponse)) {
                                    if (!TextUtils.isEmpty(authResponse)) {
                                        logger.trace("already have response, still auth failed");
                                    }
                                    if (callback != null) {
                                        callback.onAuthRequired(realm, nonce);
                                    }

                                    try {
                                        socket.close();
                                    } catch (IOException e) {
                                        // keep silence
                                    }
                                    
                                    // With the socket closed, the RuntimeException exit skips
                                    // disconnect in run(); the caller has already been told
                                    // through onAuthRequired or onRejected.
                                    throw new RuntimeException("Authentication required");
                                }
                                // First 401 with a password: the digest computed here goes out on
                                // the resend below, since attempts is still under 2.
                                authResponse = computeDigestResponse("AirPlay", password, realm, nonce, "/stream.xml", "GET");
                                // skip the challenge's body; the retry's response follows it
                                streamReader.skip(plistLen);
                                logger.debug("response:{}", authResponse);
                            } else if (404 == statusCode) {
                                if (callback != null) {
                                    callback.onRejected();
                                }

                                try {
                                    socket.close();
                                } catch (IOException e) {
                                    // keep silence
                                }
                                
                                throw new RuntimeException("Rejected by peer");
                            } else {
                                // Other 4xx codes take the IOException path, so the caller sees
                                // onStopped.
                                throw new IOException("Connection rejected status:" + statusCode);
                            }
                        } else if (200 <= statusCode && statusCode < 300) {
                            // The body must fit in buf; a negative or larger length is refused.
                            if (plistLen < 0 || plistLen > buf.length) {
                                throw new IOException("Invalid content length:" + plistLen);
                            }
                            int n = 0;
                            // Loops until plistLen chars have arrived, since one read can return
                            // fewer.
                            do {
                                int count = streamReader.read(buf, n, plistLen - n);
                                if (count <= 0) {
                                    throw new IOException("Failed to read content");
                                }
                                n += count;
                            } while (n < plistLen);
                            // On success the body sits in buf from 0 to plistLen for the parser
                            // below.
                            break requestLoop;
                        }
                        // send the request again, once
                        if (++attempts == 2) {
                            throw new IOException("Connection failed status:" + statusCode);
                        }
                        continue requestLoop;
                    }
                    bufPos = 0;
                }
            }

            // Re-encodes the chars as UTF-8 bytes for the plist parser.
            ByteArrayInputStream inputStream = new ByteArrayInputStream(new String(buf, 0, plistLen).getBytes("UTF-8"));
            try {
                // A missing width, height or version key, or one of another type, throws and is
                // caught below; the session still goes on with the earlier field values.
                com.dd.plist.NSDictionary dict = (com.dd.plist.NSDictionary) com.dd.plist.PropertyListParser.parse(inputStream);
                com.dd.plist.NSNumber widthNode = (com.dd.plist.NSNumber) dict.objectForKey("width");
                width = widthNode.intValue();
                com.dd.plist.NSNumber heightNode = (com.dd.plist.NSNumber) dict.objectForKey("height");
                height = heightNode.intValue();
                com.dd.plist.NSString versionNode = (com.dd.plist.NSString) dict.objectForKey("version");
                version = versionNode.toString();
                com.dd.plist.NSNumber refreshRateNode = (com.dd.plist.NSNumber) dict.objectForKey("refreshRate");
                if (refreshRateNode != null) {
                    double rate = refreshRateNode.doubleValue();
                    // refreshRate is treated as seconds per frame: 0.02 gives 1/0.02 = 50,
                    // truncated to int, and 0 maps to 30.
                    frameRate = rate == 0.0 ? 30 : (int)(1.0 / rate);
                }
                com.dd.plist.NSNumber overscannedNode = (com.dd.plist.NSNumber) dict.objectForKey("overscanned");
                if (overscannedNode != null) {
                    overscanned = overscannedNode.boolValue();
                }
            } catch (Exception e) {
                logger.error("Failed to parse plist\n", e);
                logger.warn("plist:{}", String.valueOf(buf, 0, plistLen));
            }
            logger.info("width:{} height:{} version:{} frameRate:{} overscanned:{}",
                        width, height, version, frameRate, overscanned);

            // Fixed label lists, sent as they are in the setup plist in index order.
            com.dd.plist.NSArray fpsInfo = new com.dd.plist.NSArray(8);
            fpsInfo.setValue(0, "SubS");
            fpsInfo.setValue(1, "B4En");
            fpsInfo.setValue(2, "EnDp");
            fpsInfo.setValue(3, "IdEn");
            fpsInfo.setValue(4, "IdDp");
            fpsInfo.setValue(5, "EQDp");
            fpsInfo.setValue(6, "QueF");
            fpsInfo.setValue(7, "Sent");
            com.dd.plist.NSArray timestampInfo = new com.dd.plist.NSArray(7);
            timestampInfo.setValue(0, "SubSu");
            timestampInfo.setValue(1, "BePxT");
            timestampInfo.setValue(2, "AfPxt");
            timestampInfo.setValue(3, "BefEn");
            timestampInfo.setValue(4, "EmEnc");
            timestampInfo.setValue(5, "QueFr");
            timestampInfo.setValue(6, "SndFr");

            // Session setup body; sessionID is drawn fresh for each connection.
            com.dd.plist.NSDictionary rootDict = new com.dd.plist.NSDictionary();
            // deviceId must parse as hex, matching the 0x prefix in the headers. Otherwise the
            // RuntimeException catch ends run() through disconnect.
            rootDict.put("deviceID", Long.valueOf(Long.parseLong(deviceId, 16)));
            rootDict.put("latencyMs", Integer.valueOf(50));
            rootDict.put("sessionID", Long.valueOf(generateSessionId()));
            rootDict.put("version", "150.33");
            rootDict.put("fpsInfo", fpsInfo);
            rootDict.put("timestampInfo", timestampInfo);
 
            // Encoded as a binary plist, matching the Content-Type header; its byte length becomes
            // the Content-Length.
            byte[] content = com.dd.plist.BinaryPropertyListWriter.writeToArray(rootDict);

            // send /stream request
            out.write("POST /stream HTTP/1.1\r\n");
            out.write(String.format("User-Agent: %s\r\n", userAgent));
            out.write(String.format("X-Apple-Device-ID: 0x%s\r\n", deviceId));
            out.write(String.format("X-Apple-Client-Name: %s\r\n", clientName));
            out.write("X-Apple-ProtocolVersion: 1\r\n");
            out.write("Content-Type: application/x-apple-binary-plist\r\n");
            out.write("Content-Length: " + Integer.toString(content.length) + "\r\n");
            out.write("\r\n");
            out.flush();

            // The body goes to the raw socket stream after out.flush(), so the headers buffered in
            // the Writer come before it on the wire.
            outputStream.write(content);
            outputStream.flush();

            // From here on write() forwards caller bytes to the socket; no response to the POST is
            // read.
            this.outputStream = outputStream;

            // Started for each connection and shut down in disconnect().
            ntpServer = new NtpServer();
            ntpServer.start();

            // Called after outputStream is set, so the callback can start writing at once.
            if (callback != null) {
                callback.onStreamReady(width, height);
            }

        } catch (IOException e) {
            // Covers connect, timeout, end-of-stream and status failures; disconnect() reports
            // onStopped.
            logger.error("Failed to connect device\n", e);
            disconnect();
        } catch (RuntimeException e) {
            logger.error("Failed to connect device\n", e);
            // The authentication and rejection exits have closed the socket and told the caller.
            if (!socket.isClosed()) {
                disconnect();
            }
        }

        logger.info("-");
    }

    /**
     * Digest authentication without qop: HA1 = MD5(username:realm:password), HA2 =
     * MD5(method:uri), response = MD5(HA1:nonce:HA2), each as 32 lowercase hex chars. Strings are
     * encoded in the platform default charset. If MD5 is unavailable the result stays empty, and
     * the retry then carries no Authorization header.
     */
    private String computeDigestResponse(String username, String password, String realm, String nonce, String uri, String method) {
        String authResponse = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            md.update(username.getBytes());
            md.update(":".getBytes());
            md.update(realm.getBytes());
            md.update(":".getBytes());
            md.update(password.getBytes());
            String ha1 = toHexString(md.digest());

            md.reset();

            md.update(method.getBytes());
            md.update(":".getBytes());
            md.update(uri.getBytes());
            String ha2 = toHexString(md.digest());
            md.reset();

            md.update(ha1.getBytes());
            md.update(":".getBytes());
            md.update(nonce.getBytes());
            md.update(":".getBytes());
            md.update(ha2.getBytes());
            authResponse = toHexString(md.digest());
        } catch (NoSuchAlgorithmException e) {
            logger.error("Failed to generate authorization response", e);
        }

        return authResponse;
    }

    /**
     * Writes two lowercase hex digits per byte, with negative bytes shown as their unsigned value,
     * so -1 gives "ff".
     */
    private String toHexString(byte[] bytes) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            s.append(String.format("%02x", bytes[i]));
        }
        return s.toString();
    }

    /**
     * Overwrites dump.plist at the root of external storage on each call; failures are only
     * printed.
     */
    private void dumpPlist(byte[] b) {
        try {
            String filename = Environment.getExternalStorageDirectory() + File.separator + "dump.plist";
            FileOutputStream fos = new FileOutputStream(filename);
            fos.write(b);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

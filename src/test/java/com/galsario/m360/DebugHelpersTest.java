/*
 * Exercises two debug dump paths. LocalSocketReader connects to a Unix domain socket and copies
 * each stream it reads into java.pcm in external storage. VideoEncoder.FileDumpListener passes
 * every encoder callback on to the next listener while writing the encoded bytes and an index of
 * their sizes and timestamps. The socket test serves the socket from a ServerSocketChannel at the
 * path ShadowLocalSocket.pathOf gives for the reader's address, and tearDown deletes that path so
 * a later bind can succeed.
 */
package com.galsario.m360;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ShadowLocalSocket;

@RunWith(RobolectricTestRunner.class)
public class DebugHelpersTest {

    private final Path socketPath = ShadowLocalSocket.pathOf(LocalSocketReader.SOCKET_PATH);
    private ServerSocketChannel server;

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.close();
        }
        Files.deleteIfExists(socketPath);
    }

    @Test
    public void localSocketReaderCopiesWhatTheServerSendsIntoJavaPcm() throws Exception {
        // Deletes any socket file left from an earlier run, because binding a Unix domain socket
        // fails when the path already exists.
        Files.deleteIfExists(socketPath);
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(socketPath));
        byte[] pcm = new byte[10000];
        for (int i = 0; i < pcm.length; i++) {
            // The cast keeps the low eight bits of i * 7, so the 10000 bytes cycle through a
            // 256-byte pattern that a lost or shifted byte would break.
            pcm[i] = (byte) (i * 7);
        }
        LocalSocketReader reader = new LocalSocketReader();
        reader.start();
        try (SocketChannel peer = server.accept()) {
            peer.write(ByteBuffer.wrap(pcm));
        }
        // The stream's end ends the dump; the reader then connects again for the next stream,
        // which it dumps afresh until close() from this thread stops it.
        server.configureBlocking(false);
        SocketChannel next = null;
        // Polls a non-blocking accept every 100 ms, up to 50 times (about five seconds), for the
        // reader to connect again.
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(100);
            next = server.accept();
        }
        assertNotNull(next);
        File dump = new File(Environment.getExternalStorageDirectory(), "java.pcm");
        try (SocketChannel peer = next) {
            peer.write(ByteBuffer.wrap(pcm));
            // Waits up to about five seconds for the dump to hold 10000 bytes before stopping the
            // reader.
            for (int i = 0; i < 50 && dump.length() < pcm.length; i++) {
                Thread.sleep(100);
            }
            reader.close();
            reader.join(5000);
        }
        assertFalse(reader.isAlive());
        // The file holds exactly one copy of the data rather than 20000 bytes, which shows that
        // the second stream's dump replaced the first instead of adding to it.
        assertArrayEquals(pcm, Files.readAllBytes(dump.toPath()));
    }

    @Test
    public void fileDumpListenerWritesTheStreamAndItsIndexAndPassesEveryCallOn() throws Exception {
        List<String> calls = new ArrayList<>();
        VideoEncoder.EncoderListener next = new VideoEncoder.EncoderListener() {
            public void onSurfaceCreated(Surface surface) {
                calls.add("surface");
            }

            public void onCodecConfig(byte[] sps, byte[] pps) {
                calls.add("config " + sps.length + " " + pps.length);
            }

            public void onData(byte[] data, int offset, int size, long ptsMs) {
                calls.add("data " + offset + " " + size + " " + ptsMs);
            }

            public void onEndOfStream() {
                calls.add("end");
            }
        };
        // Wraps the recording listener, so the calls it collects show what FileDumpListener passes
        // on and in what order.
        VideoEncoder.FileDumpListener dump = new VideoEncoder.FileDumpListener(next);
        dump.onSurfaceCreated(new Surface(new SurfaceTexture(1)));
        dump.onCodecConfig(new byte[] {0, 0, 0, 1, 0x67}, new byte[] {0, 0, 0, 1, 0x68, 1});
        byte[] frame = {9, 9, 0, 0, 0, 1, 0x65, 1, 2, 3};
        // Offset 2 with size 8 selects bytes 2 to 9 of frame, 0 0 0 1 0x65 1 2 3. The next call
        // selects bytes 6 and 7, 0x65 1. The stream file is therefore these ten bytes, with
        // nothing from the codec config.
        dump.onData(frame, 2, 8, 40);
        dump.onData(frame, 6, 2, 73);
        dump.onEndOfStream();

        assertEquals(List.of("surface", "config 5 6", "data 2 8 40", "data 6 2 73", "end"), calls);
        File storage = Environment.getExternalStorageDirectory();
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x65, 1, 2, 3, 0x65, 1},
                Files.readAllBytes(new File(storage, "m360.tx.h264").toPath()));
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream records = new DataOutputStream(index);
        // Each index record is a big-endian int size followed by a long timestamp, twelve bytes
        // per onData call, so the two calls give 24 bytes.
        records.writeInt(8);
        records.writeLong(40);
        records.writeInt(2);
        records.writeLong(73);
        assertArrayEquals(index.toByteArray(), Files.readAllBytes(new File(storage, "m360.tx.index").toPath()));
    }
}

package stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the kernel's local (Unix domain) sockets under android.net.LocalSocket, which
 * Robolectric lacks (its connect fails with "socket not created"). Listed in robolectric.properties.
 * The JDK has no abstract namespace, so a socket name becomes a socket file under java.io.tmpdir
 * (pathOf); a server that stands in for the device's local server binds there.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {

    private SocketChannel channel;
    private boolean closed;

    /** Where the local socket with this name lives on this host. */
    public static Path pathOf(String name) {
        return Paths.get(System.getProperty("java.io.tmpdir"), "localsocket" + name.replace('/', '_'));
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        if (closed) {
            throw new IOException("socket closed");
        }
        if (channel != null) {
            throw new IOException("already connected");
        }
        SocketChannel opened = SocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            opened.connect(UnixDomainSocketAddress.of(pathOf(endpoint.getName())));
        } catch (IOException e) {
            opened.close();
            throw e;
        }
        channel = opened;
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        return Channels.newInputStream(connected());
    }

    @Implementation
    protected void shutdownInput() throws IOException {
        connected().shutdownInput();
    }

    @Implementation
    protected void shutdownOutput() throws IOException {
        connected().shutdownOutput();
    }

    @Implementation
    protected void close() throws IOException {
        closed = true;
        if (channel != null) {
            channel.close();
        }
    }

    private SocketChannel connected() throws IOException {
        if (channel == null || closed) {
            throw new IOException("socket not connected");
        }
        return channel;
    }
}

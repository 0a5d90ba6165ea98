package design.sonic.plugins.stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's abstract local sockets, which Robolectric cannot connect: a
 * LocalSocket reaches the stand-in server registered under its name, over this machine's
 * loopback. No server under that name fails as a device does.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {

    /**
     * Loopback ports of the stand-in servers, by the socket name each serves.
     */
    public static final Map<String, Integer> SERVERS = new ConcurrentHashMap<>();

    private Socket socket;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        Integer port = SERVERS.get(endpoint.getName());
        if (port == null) {
            throw new IOException("Connection refused: no server at " + endpoint.getName());
        }
        this.socket = new Socket(InetAddress.getLoopbackAddress(), port);
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        return this.socket.getInputStream();
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return this.socket.getOutputStream();
    }

    @Implementation
    protected void setReceiveBufferSize(int size) throws IOException {
        this.socket.setReceiveBufferSize(size);
    }

    @Implementation
    protected void setSendBufferSize(int size) throws IOException {
        this.socket.setSendBufferSize(size);
    }

    @Implementation
    protected void close() throws IOException {
        if (this.socket != null) {
            this.socket.close();
        }
    }
}

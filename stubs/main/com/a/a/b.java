package com.a.a;

import android.net.LocalSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the outside WebSocket library's transport, under the shortened name DevToolsPage
 * uses: it hands the streams of a connected local socket on to the WebSocket {@link c}.
 */
public class b {

    private final LocalSocket socket;

    public b(LocalSocket socket) {
        this.socket = socket;
    }

    InputStream input() throws IOException {
        return this.socket.getInputStream();
    }

    OutputStream output() throws IOException {
        return this.socket.getOutputStream();
    }
}

/*
 * Opens the local socket that a WebView exposes for remote debugging in this process, then asks
 * its HTTP endpoint for the list of debuggable pages. Each page is wrapped as a DevToolsPage that
 * shares the same socket. connect must run first, because every request uses the socket it
 * creates.
 */
package design.sonic.plugins;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONException;

public class DevToolsClient {

    private LocalSocket socket;

    private HttpResponseReader sendGet(String url) throws IOException {
        // The request is a bare request line with no headers, and the reply is parsed straight
        // from the socket's input stream.
        writeRequest("GET " + url + " HTTP/1.1\r\n\r\n");

        return readResponse();
    }

    private void writeRequest(String request) throws IOException {
        OutputStream requestStream = this.socket.getOutputStream();
        requestStream.write(request.getBytes());
    }

    private HttpResponseReader readResponse() throws IOException {
        return new HttpResponseReader(this.socket.getInputStream());
    }

    public void connect() throws IOException {
        int processID = android.os.Process.myPid();
        // The name ends in this process id, so it reaches the WebViews of this process.
        String socketName = "webview_devtools_remote_" + processID;

        this.socket = new LocalSocket();
        this.socket.connect(new LocalSocketAddress(socketName));
        this.socket.setReceiveBufferSize(500000);
        this.socket.setSendBufferSize(500000);
    }

    public ArrayList<DevToolsPage> listPages() throws IOException, JSONException {
        HttpResponseReader response = sendGet("/json/list");
        return DevToolsPage.parsePages(response.getBody(), this.socket);
    }
}

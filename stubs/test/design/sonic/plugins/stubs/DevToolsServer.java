package design.sonic.plugins.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the WebView's DevTools server, which is part of the WebView's renderer and absent
 * here. It listens on loopback under a local socket name (see ShadowLocalSocket) for the pages it
 * is told of: GET /json/list answers their list, GET /devtools/page/ID upgrades that connection to
 * a WebSocket, and each command that arrives is kept in order and printed. Runtime.enable is
 * answered with an execution context event, as the real server does; nothing else is answered.
 */
public class DevToolsServer {

    private final String socketName;
    private final ServerSocket server;
    private final JSONArray pages = new JSONArray();
    private final List<JSONObject> commands = new CopyOnWriteArrayList<>();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private int contextCount = 0;

    public DevToolsServer(String socketName) throws IOException {
        this.socketName = socketName;
        this.server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        ShadowLocalSocket.SERVERS.put(socketName, this.server.getLocalPort());
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket client = server.accept();
                        clients.add(client);
                        Thread connection = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(client);
                            }
                        }, "DevTools connection");
                        connection.setDaemon(true);
                        connection.start();
                    }
                } catch (IOException e) {
                    // The server was stopped.
                }
            }
        }, "DevTools server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public synchronized void addPage(String id, String url) throws JSONException {
        this.pages.put(new JSONObject().put("id", id).put("url", url)
                .put("webSocketDebuggerUrl", "ws://localhost/devtools/page/" + id));
    }

    /**
     * Waits up to ten seconds for at least count commands, and returns all that arrived.
     */
    public List<JSONObject> awaitCommands(int count) throws InterruptedException {
        for (int i = 0; i < 1000 && this.commands.size() < count; i++) {
            Thread.sleep(10);
        }
        return new ArrayList<>(this.commands);
    }

    /**
     * Closes every open connection, as the renderer does when a page goes away.
     */
    public void disconnect() throws IOException {
        for (Socket client : this.clients) {
            client.close();
        }
    }

    public void stop() throws IOException {
        ShadowLocalSocket.SERVERS.remove(this.socketName);
        this.server.close();
        disconnect();
    }

    private void serve(Socket client) {
        try {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            for (String requestLine = readLine(in); requestLine != null; requestLine = readLine(in)) {
                HashMap<String, String> headers = new HashMap<>();
                for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                    int colon = line.indexOf(':');
                    headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
                String path = requestLine.split(" ")[1];
                if (path.equals("/json/list")) {
                    byte[] body;
                    synchronized (this) {
                        body = this.pages.toString().getBytes("UTF-8");
                    }
                    // Header lines as the WebView's server writes them: no space after the colon.
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type:application/json; charset=UTF-8\r\nContent-Length:"
                            + body.length + "\r\n\r\n").getBytes("UTF-8"));
                    out.write(body);
                } else if (path.startsWith("/devtools/page/") && "websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                    String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(
                            (headers.get("sec-websocket-key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes("UTF-8")));
                    out.write(("HTTP/1.1 101 WebSocket Protocol Handshake\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                            + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes("UTF-8"));
                    serveWebSocket(in, out);
                    return;
                } else {
                    out.write("HTTP/1.1 404 Not Found\r\nContent-Length:0\r\n\r\n".getBytes("UTF-8"));
                }
                out.flush();
            }
        } catch (Exception e) {
            // The connection was closed.
        }
    }

    private void serveWebSocket(InputStream in, OutputStream out) throws IOException, JSONException {
        while (true) {
            int first = in.read();
            int second = in.read();
            if (first < 0 || second < 0 || (first & 0x0F) == 0x8) {
                return;
            }
            long length = second & 0x7F;
            int lengthBytes = length == 126 ? 2 : length == 127 ? 8 : 0;
            if (lengthBytes > 0) {
                length = 0;
                for (int i = 0; i < lengthBytes; i++) {
                    length = (length << 8) | in.read();
                }
            }
            byte[] mask = new byte[4];
            for (int i = 0; (second & 0x80) != 0 && i < 4; i++) {
                mask[i] = (byte) in.read();
            }
            byte[] payload = new byte[(int) length];
            for (int i = 0; i < length; i++) {
                payload[i] = (byte) (in.read() ^ mask[i % 4]);
            }
            JSONObject command = new JSONObject(new String(payload, "UTF-8"));
            this.commands.add(command);
            String text = command.toString();
            System.out.println("DevTools command: " + (text.length() > 200 ? text.substring(0, 200) + "..." : text));
            if (command.getString("method").equals("Runtime.enable")) {
                JSONObject context = new JSONObject().put("id", ++this.contextCount).put("origin", "").put("name", "");
                String event = new JSONObject().put("method", "Runtime.executionContextCreated")
                        .put("params", new JSONObject().put("context", context)).toString();
                writeTextFrame(out, event.getBytes("UTF-8"));
            }
        }
    }

    private static void writeTextFrame(OutputStream out, byte[] payload) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x81);
        if (payload.length < 126) {
            frame.write(payload.length);
        } else {
            frame.write(126);
            frame.write(payload.length >>> 8);
            frame.write(payload.length);
        }
        frame.write(payload);
        out.write(frame.toByteArray());
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int value = in.read(); value != '\n'; value = in.read()) {
            if (value < 0) {
                return null;
            }
            if (value != '\r') {
                line.append((char) value);
            }
        }
        return line.toString();
    }
}

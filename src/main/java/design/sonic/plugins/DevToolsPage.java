package design.sonic.plugins;

import android.net.LocalSocket;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps one entry of the DevTools /json/list response and, once connected, sends Chrome DevTools
 * Protocol commands over a WebSocket carried on the shared local socket.
 */
public class DevToolsPage {

    public interface ContextListener {
        void onContextCreated(int id);
    }

    public interface ConnectionListener {
        void onConnected();
    }

    /**
     * Shared by every page and keyed by page id, so isConnected reflects any instance for the same
     * id, not only this one.
     */
    private static HashSet<String> connectedIds = new HashSet<>();

    private String url;

    private String webSocketUrl;

    private LocalSocket socket;

    private com.a.a.c connection;

    /**
     * Starts at 0 and is pre-incremented, so the first command sent carries id 1.
     */
    private int messageId = 0;

    private String pageId;

    private ContextListener contextListener;

    public DevToolsPage(JSONObject objectData, LocalSocket socket) throws JSONException {
        pageId = objectData.getString("id");

        this.url = objectData.getString("url");

        // Pages that already have a debugger attached omit this field; connect then fails on the
        // null URL.
        if (objectData.has("webSocketDebuggerUrl")) {
            this.webSocketUrl = objectData.getString("webSocketDebuggerUrl");
        }

        this.socket = socket;
    }

    /**
     * @param json   JSON response from the /json/list DevTools endpoint
     * @param socket peer socket created from the DevTools SocketName
     * @return JSON parsed as a list of DevToolsPage objects
     * @throws JSONException if the response cannot be parsed
     */
    public static ArrayList<DevToolsPage> parsePages(String json, LocalSocket socket) throws JSONException {
        // Every page built here shares the same LocalSocket instance.
        JSONArray input = new JSONArray(json);
        ArrayList<DevToolsPage> output = new ArrayList<>();

        for (int i = 0; i < input.length(); i++) {
            JSONObject objectData = input.getJSONObject(i);
            output.add(new DevToolsPage(objectData, socket));
        }

        return output;
    }

    private JSONObject buildCommand(String method, JSONObject params) throws JSONException {
        JSONObject commandBody = new JSONObject();

        // Each command gets a fresh id, even when it is never sent because no connection exists.
        commandBody.put("id", nextId());

        commandBody.put("method", method);

        if (params != null) {
            commandBody.put("params", params);
        }

        return commandBody;
    }

    private void sendRaw(JSONObject commandBody) {
        // Before connect has run, commands are silently dropped rather than queued.
        if (connection != null) {
            connection.a(commandBody.toString());
        }
    }

    private void sendCommand(String command, JSONObject params) throws JSONException {
        JSONObject commandBody = buildCommand(command, params);
        sendRaw(commandBody);
    }

    private int nextId() {
        // Increments before returning, so ids run 1, 2, 3 for the life of this page.
        return ++messageId;
    }

    public void enableRuntime() {
        try {
            sendCommand("Runtime.enable", null);
        } catch (Exception e) {
            Log.e("DevToolsPage", "An exception was thrown while enabling runtime events", e);
        }
    }

    /**
     * Dispatches three mouse events: MouseMove, MouseDown, and MouseUp.
     *
     * @param x Window relative x-coordinate where the click event should take place
     * @param y Window relative y-coordinate where the click event should take place
     */
    public void dispatchClick(int x, int y) {
        // Moving first puts the pointer over the target before the press, as a real click would.
        dispatchMouseEvent(x, y, "mouseMoved");
        dispatchMouseEvent(x, y, "mousePressed");
        dispatchMouseEvent(x, y, "mouseReleased");
    }

    /**
     * Simulates a mouse event.
     *
     * @param x Window relative x-coordinate where the click event should take place
     * @param y Window relative y-coordinate where the click event should take place
     * @param type Event type, e.g. "mouseReleased", "mouseMoved", "mousePressed"
     */
    public void dispatchMouseEvent(int x, int y, String type) {
        try {
            JSONObject params = new JSONObject();
            params.put("type", type);
            params.put("x", x);
            params.put("y", y);
            params.put("button", "left");
            params.put("clickCount", 1);
            sendCommand("Input.dispatchMouseEvent", params);
        } catch (JSONException e) {
            Log.e("DevToolsPage", "An exception was thrown while dispatching a mouse event", e);
        }
    }

    /**
     * The supplied script is evaluated in the target execution context.
     *
     * @param contextId execution context id to evaluate the script in
     * @param script EcmaScript source to be evaluated
     */
    public void evaluateScript(int contextId, String script) {
        try {
            JSONObject params = new JSONObject();
            params.put("expression", script);
            params.put("contextId", contextId);
            sendCommand("Runtime.evaluate", params);
        } catch (JSONException e) {
            Log.e("DevToolsPage", "An exception was thrown while evaluating the script", e);
        }
    }

    /**
     * Sends keyDown then keyUp with the same fields, so one call yields one full key stroke.
     */
    public void dispatchKeyPress(int keyCode, String key, int modifiers, String text) {
        dispatchKeyEvent(keyCode, key, modifiers, text, "keyDown");
        dispatchKeyEvent(keyCode, key, modifiers, text, "keyUp");
    }

    /**
     * Dispatches a key event to the page.
     *
     * @param keyCode Windows virtual keycode of the key
     * @param key Value sent as the event's key
     * @param modifiers The modifiers to apply to the key event
     * @param text Text for the key event, omitted when null
     * @param type Event type, e.g. "keyDown", "keyUp"
     */
    public void dispatchKeyEvent(int keyCode, String key, int modifiers, String text, String type) {
        try {
            JSONObject params = new JSONObject();
            params.put("type", type);
            params.put("windowsVirtualKeyCode", keyCode);
            params.put("key", key);
            params.put("modifiers", modifiers);

            if (text != null) {
                params.put("text", text);
            }

            sendCommand("Input.dispatchKeyEvent", params);
        } catch (JSONException e) {
            Log.e("DevToolsPage", "An exception was thrown while dispatching a key event", e);
        }
    }

    /**
     * Requires a webSocketDebuggerUrl; opens the WebSocket and reports success through the
     * listener.
     */
    public void connect(final ConnectionListener listener) {
        String uri = this.webSocketUrl.substring("ws://".length());
        com.a.a.b reader = new com.a.a.b(this.socket);

        this.connection = new com.a.a.c(reader, uri, new com.a.a.c.a() {
            @Override
            public void a() {
                // Marks the page connected before notifying, so isConnected is already true inside
                // onConnected.
                connectedIds.add(pageId);
                listener.onConnected();
            }

            @Override
            public void a(int code, String reason) {
                // Removing the id on close lets isConnected turn false again.
                if (connectedIds.contains(pageId)) {
                    connectedIds.remove(pageId);
                }
            }

            @Override
            public void a(Exception e) {}

            @Override
            public void a(String message) {
                try {
                    if (contextListener != null) {
                        String eventTag = "Runtime.executionContextCreated";
                        // The cheap substring test skips JSON parsing for the many messages that
                        // are not context events.
                        if (message.contains(eventTag)) {
                            JSONObject obj = new JSONObject(message);
                            // The tag can also appear inside other payloads, so the parsed method
                            // is checked exactly.
                            if (obj.getString("method").equals(eventTag)) {
                                JSONObject params = obj.getJSONObject("params");
                                JSONObject context = params.getJSONObject("context");
                                // Pass the id of the new context to the listener
                                contextListener.onContextCreated(context.getInt("id"));
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.e("DevToolsPage", "An exception occurred while handling the message", e);
                }
            }

            @Override
            public void a(byte[] bytes) {}
        });

        this.connection.b();
    }

    public void setContextListener(ContextListener listener) {
        this.contextListener = listener;
    }

    /**
     * Unlike dispatchKeyPress, sends only text with no key code or modifiers.
     */
    public void sendKeyPress(String text) {
        dispatchTextKeyEvent(text, "keyDown");
        dispatchTextKeyEvent(text, "keyUp");
    }

    public void dispatchTextKeyEvent(String text, String type) {
        try {
            JSONObject params = new JSONObject();
            params.put("type", type);
            params.put("text", text);

            sendCommand("Input.dispatchKeyEvent", params);
        } catch (JSONException e) {
            Log.e("DevToolsPage", "An exception was thrown while dispatching a key event", e);
        }
    }

    public String getUrl() {
        return this.url;
    }

    public boolean isConnected() {
        return connectedIds.contains(pageId);
    }
}

package design.sonic.plugins;

import static design.sonic.plugins.PluginHost.answerLastScript;
import static design.sonic.plugins.PluginHost.idle;
import static design.sonic.plugins.PluginHost.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.meltatia.webview.MeltatiaUnityActivity;

import design.sonic.plugins.stubs.DevToolsServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Mouse and key input, sent into the page through the WebView's DevTools server (its stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewInputTest {

    private static final String PAGE_URL = "file:///android_asset/browser-chrome/index.html";

    /**
     * Which pages are connected is kept for the whole process, so each test serves its own.
     */
    private static int pageCount = 0;

    private DevToolsServer server;
    private MeltatiaUnityActivity activity;
    private WebView webView;
    private android.webkit.WebView view;

    @Before
    public void startPluginAndServer() throws Exception {
        // The socket name includes this process's id, and the server is started before the
        // activity, so it is listening before any page loads.
        this.server = new DevToolsServer("webview_devtools_remote_" + android.os.Process.myPid());
        this.activity = PluginHost.startActivity();
        this.webView = new WebView("Browser", 1, 640, 480, 0);
        // Lets the main-thread work posted by the WebView constructor run, so the browser view
        // exists.
        idle();
        this.view = PluginHost.browserView(this.activity);
    }

    @After
    public void stopServer() throws Exception {
        // The server is stopped after each test, so the next test's server can take the same
        // socket name.
        this.server.stop();
    }

    private String servePage() throws Exception {
        // The counter is static, so ids continue across tests (page-1, page-2, …) and never repeat
        // an id that was already connected.
        String id = "page-" + (++pageCount);
        this.server.addPage(id, PAGE_URL);
        return id;
    }

    /**
     * Loads the served page and waits until the agent is evaluated in its context.
     */
    private void loadAndConnect() throws Exception {
        this.webView.loadUrl("viewport://chrome");
        idle();
        // Blocks until Runtime.enable and Runtime.evaluate have arrived, which means the agent has
        // been injected.
        this.server.awaitCommands(2);
    }

    /**
     * The commands that arrived after the first skip, each as "method params".
     */
    private List<String> commandsAfter(int skip, int count) throws Exception {
        List<String> commands = new ArrayList<>();
        // Waits for at least skip + count commands and then slices them: skip 2 and count 3 gives
        // commands 3 to 5. When a command has no params, optJSONObject returns null and the text
        // shows "null".
        for (JSONObject command : this.server.awaitCommands(skip + count).subList(skip, skip + count)) {
            commands.add(command.getString("method") + " " + command.optJSONObject("params"));
        }
        return commands;
    }

    private static String key(String type, String fields) {
        // fields must start with a comma, because it is appended directly after the type.
        return "Input.dispatchKeyEvent {\"type\":\"" + type + "\"" + fields + "}";
    }

    @Test
    public void firstLoadConnectsAndInjectsTheAgent() throws Exception {
        servePage();
        loadAndConnect();
        List<JSONObject> commands = this.server.awaitCommands(2);
        assertEquals("Runtime.enable", commands.get(0).getString("method"));
        // Message ids start at 1 and increase by one per command on a connection.
        assertEquals(1, commands.get(0).getInt("id"));
        JSONObject evaluate = commands.get(1);
        assertEquals("Runtime.evaluate", evaluate.getString("method"));
        assertEquals(2, evaluate.getInt("id"));
        assertEquals(1, evaluate.getJSONObject("params").getInt("contextId"));
        assertTrue(evaluate.getJSONObject("params").getString("expression").contains("window._VRDesktopBrowserAgent = {"));

        // A second web view on the same url takes the page that is not yet connected.
        WebView second = new WebView("Second", 3, 640, 480, 0);
        idle();
        String secondPage = servePage();
        second.loadUrl("viewport://chrome");
        idle();
        // Each connection sends two commands, so four in all.
        this.server.awaitCommands(4);
        // The private connection field is read by reflection; it must point at the newly served
        // page, not at the first page, which is already taken.
        DevToolsPage secondConnection = ReflectionHelpers.getField(second, "connection");
        assertEquals(secondPage, ReflectionHelpers.getField(secondConnection, "pageId"));
    }

    @Test
    public void clicksAndMovesAreSentAndCursorChangesReachUnity() throws Exception {
        servePage();
        loadAndConnect();
        // The coordinates are truncated to ints: 10.7 is sent as 10.
        this.webView.click(10.7f, 20f);
        String at = ",\"x\":10,\"y\":20,\"button\":\"left\",\"clickCount\":1}";
        assertEquals(Arrays.asList("Input.dispatchMouseEvent {\"type\":\"mouseMoved\"" + at,
                "Input.dispatchMouseEvent {\"type\":\"mousePressed\"" + at,
                "Input.dispatchMouseEvent {\"type\":\"mouseReleased\"" + at), commandsAfter(2, 3));
        List<JSONObject> commands = this.server.awaitCommands(5);
        // Click ids continue from the two connection commands: 3, 4, 5.
        assertEquals(Arrays.asList(3, 4, 5), Arrays.asList(commands.get(2).getInt("id"), commands.get(3).getInt("id"), commands.get(4).getInt("id")));

        // Of these four answers, only pointer and default are expected to reach Unity: the
        // repeated pointer is not sent again, and text is not expected.
        String[] cursors = {"\"pointer\"", "\"pointer\"", "\"text\"", "\"default\""};
        for (String cursor : cursors) {
            this.webView.moveMouse(5, 6);
            // Runs the posted cursor query, so the evaluated script can be checked and answered.
            idle();
            assertEquals("_VRDesktopBrowserAgent.getCursorType();", shadowOf(this.view).getLastEvaluatedJavascript());
            answerLastScript(this.view, cursor);
        }
        // Only the first move's command (index 5) is checked here.
        assertEquals("Input.dispatchMouseEvent {\"type\":\"mouseMoved\",\"x\":5,\"y\":6,\"button\":\"left\",\"clickCount\":1}",
                commandsAfter(5, 1).get(0));
        assertEquals(Arrays.asList("Browser.HandleCursorTypeChange(pointer)", "Browser.HandleCursorTypeChange(default)"), unityMessages());

        // The page's click test target: clicked where it stands, then the mouse leaves the page.
        WebViewBridge bridge = (WebViewBridge) shadowOf(this.view).getJavascriptInterface("_VRDesktopAndroidBridge");
        // READY and then HIT make the plugin click at 12,12 and then move to -1,-1, off the page.
        bridge.sendMessage("{\"type\":\"CLICK_TEST_TARGET_READY\"}");
        bridge.sendMessage("{\"type\":\"CLICK_TEST_TARGET_HIT\"}");
        String target = ",\"x\":12,\"y\":12,\"button\":\"left\",\"clickCount\":1}";
        assertEquals(Arrays.asList("Input.dispatchMouseEvent {\"type\":\"mouseMoved\"" + target,
                "Input.dispatchMouseEvent {\"type\":\"mousePressed\"" + target,
                "Input.dispatchMouseEvent {\"type\":\"mouseReleased\"" + target,
                "Input.dispatchMouseEvent {\"type\":\"mouseMoved\",\"x\":-1,\"y\":-1,\"button\":\"left\",\"clickCount\":1}"),
                commandsAfter(9, 4));
    }

    @Test
    public void keysAreTypedAndClipboardShortcutsWork() throws Exception {
        servePage();
        loadAndConnect();
        ClipboardManager clipboard = (ClipboardManager) this.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds "hi", so cmd+v below should type h and i.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "hi"));

        this.webView.handleKeyboardInput("a");
        this.webView.handleKeyboardInput("Enter");
        this.webView.handleKeyboardInput("shift+Tab");
        this.webView.handleKeyboardInput("cmd+v");
        // Printable keys carry only text; named keys carry a virtual key code, and Enter also
        // sends "\r". Tab's modifiers of 8 is the DevTools Shift flag. The paste appears as one
        // key pair per character, so there are 10 commands after the 2 for connection.
        assertEquals(Arrays.asList(key("keyDown", ",\"text\":\"a\""), key("keyUp", ",\"text\":\"a\""),
                key("keyDown", ",\"windowsVirtualKeyCode\":13,\"key\":\"Enter\",\"modifiers\":0,\"text\":\"\\r\""),
                key("keyUp", ",\"windowsVirtualKeyCode\":13,\"key\":\"Enter\",\"modifiers\":0,\"text\":\"\\r\""),
                key("keyDown", ",\"windowsVirtualKeyCode\":9,\"key\":\"Tab\",\"modifiers\":8"),
                key("keyUp", ",\"windowsVirtualKeyCode\":9,\"key\":\"Tab\",\"modifiers\":8"),
                key("keyDown", ",\"text\":\"h\""), key("keyUp", ",\"text\":\"h\""),
                key("keyDown", ",\"text\":\"i\""), key("keyUp", ",\"text\":\"i\"")), commandsAfter(2, 10));

        this.webView.handleKeyboardInput("cmd+c");
        idle();
        assertEquals("window.getSelection().toString();", shadowOf(this.view).getLastEvaluatedJavascript());
        // The answer is a JSON string literal; the clipboard must receive it decoded, with a real
        // newline and unescaped quotes.
        answerLastScript(this.view, "\"two\\nlines, \\\"quoted\\\"\"");
        assertEquals("two\nlines, \"quoted\"", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        this.webView.handleKeyboardInput("cmd+x");
        idle();
        DevToolsPage page = ReflectionHelpers.getField(this.webView, "connection");
        // 12 = 2 + 10 commands so far, which shows that no Backspace is sent before the
        // selection's answer arrives.
        assertEquals("nothing is deleted before the selection is copied", 12, (int) ReflectionHelpers.getField(page, "messageId"));
        answerLastScript(this.view, "\"cut\"");
        assertEquals("cut", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // After the answer, a Backspace key pair follows as commands 13 and 14.
        assertEquals(Arrays.asList(key("keyDown", ",\"windowsVirtualKeyCode\":8,\"key\":\"Backspace\",\"modifiers\":0"),
                key("keyUp", ",\"windowsVirtualKeyCode\":8,\"key\":\"Backspace\",\"modifiers\":0")), commandsAfter(12, 2));

        this.webView.handleKeyboardInput("cmd+a");
        idle();
        // The answer "object" is the reply to the agent check, which releases the queued agent
        // call.
        answerLastScript(this.view, "\"object\"");
        assertEquals("_VRDesktopBrowserAgent.handleKeyboardInput(\"cmd+a\");", shadowOf(this.view).getLastEvaluatedJavascript());

        this.view.setFocusable(true);
        this.view.requestFocus();
        // Blur should take Android focus from the view and also run a blur script in the page.
        this.webView.blur();
        idle();
        assertFalse(this.view.hasFocus());
        answerLastScript(this.view, "\"object\"");
        assertEquals("document.activeElement.blur()", shadowOf(this.view).getLastEvaluatedJavascript());
    }

    @Test
    public void inputBeforeConnectingIsDroppedAndAClosedPageDisconnects() throws Exception {
        // None of this input may send anything before a page is connected.
        this.webView.click(1, 2);
        this.webView.moveMouse(1, 2);
        this.webView.handleKeyboardInput("a");
        this.webView.handleKeyboardInput("Enter");
        idle();
        // A count of 0 returns at once with whatever has arrived, which is nothing here.
        assertEquals(Collections.emptyList(), this.server.awaitCommands(0));
        assertEquals(Collections.emptyList(), unityMessages());

        servePage();
        loadAndConnect();
        DevToolsPage page = ReflectionHelpers.getField(this.webView, "connection");
        assertTrue(page.isConnected());
        this.server.disconnect();
        // Polls for up to 500 × 10 ms, about 5 s, for the client to notice the closed connection.
        for (int i = 0; i < 500 && page.isConnected(); i++) {
            Thread.sleep(10);
        }
        assertFalse(page.isConnected());
        this.webView.click(1, 2);
        // After the disconnect the click adds nothing, so only the 2 connection commands remain.
        assertEquals(2, this.server.awaitCommands(0).size());
    }

    @Test
    public void withNoMatchingPageTheClientKeepsAskingThenGivesUp() throws Exception {
        // Only a page with a different url is served, so no page ever matches.
        this.server.addPage("other", "https://example.test/other");
        this.webView.loadUrl("viewport://chrome");
        idle();
        // Waits for up to 2000 × 10 ms, about 20 s, until 100 entries are logged under "WebView".
        for (int i = 0; i < 2000 && ShadowLog.getLogsForTag("WebView").size() < 100; i++) {
            Thread.sleep(10);
        }
        int retries = 0;
        int failures = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WebView")) {
            retries += item.msg.startsWith("Couldn't find a connected page.") ? 1 : 0;
            failures += item.msg.equals("An exception occurred while polling for an unconnected page.") ? 1 : 0;
        }
        // 99 retries plus 1 final failure make the 100 entries, and after that the connection
        // stays null.
        assertEquals(99, retries);
        assertEquals(1, failures);
        assertEquals(null, ReflectionHelpers.getField(this.webView, "connection"));
    }

    @Test
    public void httpResponsesAreReadToTheirContentLength() throws Exception {
        // Content-Length is 6 bytes: ["é"] is 5 characters, but é takes 2 bytes in UTF-8, so
        // 1+1+2+1+1 = 6. The trailing text must not be read into the body.
        byte[] response = "HTTP/1.1 404 Not Found\r\nContent-Type:text/plain\r\nContent-Length:6\r\n\r\n[\"é\"]trailing"
                .getBytes(StandardCharsets.UTF_8);
        HttpResponseReader reader = new HttpResponseReader(new ByteArrayInputStream(response));
        assertEquals("[\"é\"]", reader.getBody());
        assertEquals(404, (int) ReflectionHelpers.getField(reader, "statusCode"));

        // A space after the colon, and a character that takes two UTF-16 units and four bytes.
        response = "HTTP/1.1 200 OK\r\nContent-Length: 8\r\n\r\n[\"\uD83D\uDE00\"]trailing".getBytes(StandardCharsets.UTF_8);
        assertEquals("[\"\uD83D\uDE00\"]", new HttpResponseReader(new ByteArrayInputStream(response)).getBody());
    }
}

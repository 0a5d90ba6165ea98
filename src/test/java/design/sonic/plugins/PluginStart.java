package design.sonic.plugins;

import static design.sonic.plugins.PluginHost.idle;
import static design.sonic.plugins.PluginHost.unityMessages;
import static org.robolectric.Shadows.shadowOf;

import com.meltatia.webview.MeltatiaUnityActivity;
import com.meltatia.webview.SpeechRecognizer;

import design.sonic.plugins.stubs.DevToolsServer;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The plug-in's start: plays Unity's part, as a Unity script does, under Robolectric (the Android
 * host) with the stand-ins in stubs/, and prints every message the plug-in sends to Unity and every
 * DevTools command that reaches the page. Not a test: it asserts nothing (README: how to run it).
 */
@RunWith(RobolectricTestRunner.class)
public class PluginStart {

    /**
     * Counts how many Unity messages have already been printed, so that each one is printed once.
     */
    private int printed = 0;

    private void printUnityMessages() {
        List<String> messages = unityMessages();
        for (; this.printed < messages.size(); this.printed++) {
            System.out.println("Unity message: " + messages.get(this.printed));
        }
    }

    @Test
    public void start() throws Exception {
        // The url system property picks the page. It defaults to the browser chrome.
        String url = System.getProperty("url", "viewport://chrome");
        MeltatiaUnityActivity activity = PluginHost.startActivity();
        WebView webView = new WebView("Browser", 1, 1280, 720, 2);
        idle();
        android.webkit.WebView view = PluginHost.browserView(activity);

        // The WebView's DevTools server (its stand-in) serves the page that is about to load.
        DevToolsServer server = new DevToolsServer("webview_devtools_remote_" + android.os.Process.myPid());
        // The page is registered under the url the web view will actually load, resolved the same
        // way, so the client can match it.
        server.addPage("page-1", (String) ReflectionHelpers.callInstanceMethod(webView, "resolveViewportUrl",
                ReflectionHelpers.ClassParameter.from(String.class, url)));
        webView.loadUrl(url);
        idle();
        // The page starts, loads and finishes, as the web view's engine reports it.
        String pageUrl = shadowOf(view).getLastLoadedUrl();
        shadowOf(view).getWebViewClient().onPageStarted(view, pageUrl, null);
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        shadowOf(view).getWebViewClient().onPageFinished(view, pageUrl);
        // Two commands mean connected: Runtime.enable and then the evaluation of the agent.
        server.awaitCommands(2);
        printUnityMessages();

        webView.click(100, 200);
        for (String key : Arrays.asList("h", "i", "Enter")) {
            webView.handleKeyboardInput(key);
        }
        // Two commands to connect, three for the click and two each for h, i and Enter: 2 + 3 + 6
        // = 11.
        server.awaitCommands(11);

        SpeechRecognizer speech = new SpeechRecognizer("Speech");
        speech.requestPermission();
        idle();
        printUnityMessages();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request is null when the microphone was already granted and nothing was asked.
        if (request != null) {
            System.out.println("Permission asked of the user: " + Arrays.toString(request.requestedPermissions));
        }
        server.stop();
    }
}

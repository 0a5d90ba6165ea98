/*
 * Gives page JavaScript a log call and a sendMessage call, registered in WebView as
 * _VRDesktopAndroidBridge, and hands each message to the BridgeMessageHandler.
 */
package design.sonic.plugins;

import android.util.Log;
import android.webkit.JavascriptInterface;

public class WebViewBridge {

    String unityObjectName;
    BridgeMessageHandler handler;

    public WebViewBridge(String unityObjectName, BridgeMessageHandler handler) {
        this.unityObjectName = unityObjectName;
        this.handler = handler;
    }

    @JavascriptInterface
    public void log(String message) {
        // Page log text goes to logcat under the tag WebViewBridge.
        Log.i("WebViewBridge", message);
    }

    /**
     * Passes a message from the page to the handler.
     */
    @JavascriptInterface
    public void sendMessage(final String message) {
        handler.handleBridgeMessage(message);
    }
}

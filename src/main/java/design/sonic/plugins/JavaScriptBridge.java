/*
 * Callback that takes one command string to run as JavaScript.
 */
package design.sonic.plugins;

public interface JavaScriptBridge {
    void executeJavaScript(String command);
}

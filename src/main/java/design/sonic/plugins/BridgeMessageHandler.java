/*
 * Callback that receives one bridge message as a string.
 */
package design.sonic.plugins;

public interface BridgeMessageHandler {
    void handleBridgeMessage(String message);
}

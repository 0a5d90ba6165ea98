package com.meltatia.webview;

import android.content.pm.PackageManager;

import design.sonic.plugins.VrDesktopUnityActivity.PermissionResultListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Calls the listeners of each permission in a result with whether that permission was granted.
 */
public class PermissionResultDispatcher {

    /**
     * Listeners are kept per permission name in the order they were added, and a listener added
     * twice is called twice.
     */
    private HashMap<String, ArrayList<PermissionResultListener>> listeners = new HashMap<>();

    public void addListener(String permission, PermissionResultListener listener) {
        if (!this.listeners.containsKey(permission)) {
            this.listeners.put(permission, new ArrayList<PermissionResultListener>());
        }
        this.listeners.get(permission).add(listener);
    }

    /**
     * permissions and grantResults are parallel arrays; the request code does not narrow who is
     * called.
     */
    public void dispatchResult(int requestCode, String[] permissions, int[] grantResults) {
        // A permission with no listeners is skipped. grantResults must be at least as long as
        // permissions.
        for (int i = 0; i < permissions.length; i++) {
            ArrayList<PermissionResultListener> permissionListeners = this.listeners.get(permissions[i]);
            if (permissionListeners != null) {
                for (PermissionResultListener listener : permissionListeners) {
                    // Any result other than PERMISSION_GRANTED counts as denied.
                    listener.permissionResultReceived(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
                }
            }
        }
    }
}

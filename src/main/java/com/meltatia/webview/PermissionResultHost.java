package com.meltatia.webview;

import design.sonic.plugins.VrDesktopUnityActivity.PermissionResultListener;

/**
 * An activity that passes permission results on to listeners registered per permission.
 */
public interface PermissionResultHost {
    /**
     * Each listener hears only results for the permission it was added under.
     */
    void addPermissionResultListener(String permission, PermissionResultListener listener);
}

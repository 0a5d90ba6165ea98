package com.meltatia.webview;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

import design.sonic.plugins.VrDesktopUnityActivity.PermissionResultListener;

// Subclasses UnityPlayerActivity to override its onRequestPermissionsResults method and
// implement the PermissionResultHost interface so that it can dispatch permission results to
// PermissionResultListeners.
public class MeltatiaUnityActivity extends UnityPlayerActivity implements PermissionResultHost {

    /**
     * Holds the per-permission listeners, such as SpeechRecognizer, that receive results from
     * onRequestPermissionsResult.
     */
    PermissionResultDispatcher permissionDispatcher = new PermissionResultDispatcher();

    @Override
    public void addPermissionResultListener(String permission, PermissionResultListener listener) {
        permissionDispatcher.addListener(permission, listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Replace UnityPlayerActivity's own mUnityPlayer with a MeltatiaUnityPlayer.
        mUnityPlayer = new MeltatiaUnityPlayer(this);
        // super.onCreate already set its own player as the content view, so the replacement must
        // be set again and given focus for input.
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs after super, so Unity's own handling happens first.
        permissionDispatcher.dispatchResult(requestCode, permissions, grantResults);
    }
}

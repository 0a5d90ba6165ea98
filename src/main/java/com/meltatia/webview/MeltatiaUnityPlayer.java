package com.meltatia.webview;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

/**
 * The Unity player that MeltatiaUnityActivity puts in place of UnityPlayerActivity's own.
 */
public class MeltatiaUnityPlayer extends UnityPlayer {

    /**
     * Passes the context to Unity's player and adds nothing of its own.
     */
    public MeltatiaUnityPlayer(Context context) {
        super(context);
    }
}

package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

/**
 * Stand-in for Unity's player view, which hosts the plug-in inside the Unity engine. Only what the
 * plug-in calls is here: the player is a focusable view, the activity that created it is the
 * current activity, and messages to Unity's game objects are logged under the tag "Unity" so that
 * runs and tests can read what Unity would receive.
 */
public class UnityPlayer extends View {

    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}

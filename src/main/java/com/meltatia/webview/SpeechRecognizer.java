/*
 * Bridges Android speech recognition to a Unity scene object, reporting every outcome by
 * UnitySendMessage to the object named at construction. The constructor registers this object for
 * RECORD_AUDIO permission results with the current activity and creates the platform recognizer on
 * the UI thread. A caller can use requestPermission and wait for HandlePermissionRequestComplete,
 * then startRecognition, and optionally finish to stop listening. The inner listener answers with
 * the top hypothesis or a failure message. Every recognizer call is posted to the UI thread, since
 * the platform recognizer is driven from the main thread.
 */
package com.meltatia.webview;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import design.sonic.plugins.VrDesktopUnityActivity.PermissionResultListener;

import java.util.ArrayList;

public class SpeechRecognizer implements PermissionResultListener {

    /**
     * Assigned on the UI thread only when recognition is available; otherwise it stays null and
     * Unity receives HandleSpeechRecognitionUnavailable instead.
     */
    private android.speech.SpeechRecognizer recognizer;

    private String targetObjectName;

    public SpeechRecognizer(String targetObjectName) {

        this.targetObjectName = targetObjectName;
        ((PermissionResultHost) UnityPlayer.currentActivity).addPermissionResultListener(Manifest.permission.RECORD_AUDIO, this);
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Context appContext = getAppContext();
                if (android.speech.SpeechRecognizer.isRecognitionAvailable(appContext)) {
                    recognizer = android.speech.SpeechRecognizer.createSpeechRecognizer(appContext);
                    recognizer.setRecognitionListener(new RecognitionEventListener());
                } else {
                    UnityPlayer.UnitySendMessage(SpeechRecognizer.this.targetObjectName, "HandleSpeechRecognitionUnavailable", "");
                }
            }
        });
    }

    public boolean checkPermission() {

        return hasPermission(Manifest.permission.RECORD_AUDIO);
    }

    public void finish() {
        
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recognizer.stopListening();
            }
        });
    }

    // Sends the message "HandlePermissionRequestComplete" after the permission result is received.
    @Override
    public void permissionResultReceived(String permission, boolean granted) {

        // Unity gets the same empty message whether or not the permission was granted, so the
        // outcome has to be read back through checkPermission.
        UnityPlayer.UnitySendMessage(targetObjectName, "HandlePermissionRequestComplete", "");
    }

    public void requestPermission() {

        // When the permission is already held, the reply is sent at once with the same message the
        // dispatcher path sends, so Unity handles both paths alike.
        if (checkPermission()) {
            UnityPlayer.UnitySendMessage(targetObjectName, "HandlePermissionRequestComplete", "");
        } else {
            ActivityCompat.shouldShowRequestPermissionRationale(UnityPlayer.currentActivity, Manifest.permission.RECORD_AUDIO);
            // Uses request code 0; the answer arrives through the activity's
            // onRequestPermissionsResult and its dispatcher rather than a return value.
            ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[] {Manifest.permission.RECORD_AUDIO}, 0);
        }
    }

    public void startRecognition() {

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                // The intent carries no extras, so the recognizer's defaults apply and results
                // arrive at RecognitionEventListener.
                recognizer.startListening(intent);
            }
        });
    }

    // Helper methods:
    // --------------------------------------------------------------------------------

    private Context getAppContext() {
        return UnityPlayer.currentActivity.getApplicationContext();
    }

    private boolean hasPermission(String permission) {

        try {
            // Before Android 6.0 permissions are granted at install time, so a declared permission
            // counts as held.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return true;
            }
            Context context = getAppContext();
            int targetSdkVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.targetSdkVersion;
            // Apps targeting 6.0 or later use the runtime check; older targets on newer devices go
            // through PermissionChecker, which also consults the app-op state that the legacy mode
            // can revoke.
            if (targetSdkVersion >= Build.VERSION_CODES.M) {
                return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            }
            return PermissionChecker.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        } catch (PackageManager.NameNotFoundException exception) {
            Log.e("SD SpeechRecognizer", "An exception occurred while checking granted permissions", exception);
            return false;
        }
    }

    // Inner classes:
    // --------------------------------------------------------------------------------

    private class RecognitionEventListener implements RecognitionListener {

        @Override
        public void onBeginningOfSpeech() {}
        @Override
        public void onBufferReceived(byte[] buffer) {}
        @Override
        public void onEndOfSpeech() {}
        @Override
        public void onEvent(int eventType, Bundle params) {}
        @Override
        public void onPartialResults(Bundle partialResults) {}
        @Override
        public void onReadyForSpeech(Bundle params) {}
        @Override
        public void onRmsChanged(float rmsdB) {}

        @Override
        public void onError(int error) {
            // The error is one of the platform SpeechRecognizer ERROR_ codes; it is only logged,
            // and Unity receives an empty payload.
            Log.e("SD SpeechRecognizer", String.format("Speech recognition failed with error code %d", error));
            UnityPlayer.UnitySendMessage(targetObjectName, "HandleSpeechRecognitionFailed", "");
        }

        @Override
        public void onResults(Bundle results) {
            String topResult = extractTopResult(results);
            UnityPlayer.UnitySendMessage(targetObjectName, "HandleSpeechRecognitionFinished", topResult);
        }

        private String extractTopResult(Bundle results) {
            // The platform orders hypotheses by decreasing confidence, so index 0 is the most
            // likely transcription.
            ArrayList<String> hypotheses = results.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION);
            if (hypotheses.size() == 0) {
                // An empty list sends an empty string as the HandleSpeechRecognitionFinished
                // payload.
                return "";
            }
            return hypotheses.get(0);
        }
    }
}

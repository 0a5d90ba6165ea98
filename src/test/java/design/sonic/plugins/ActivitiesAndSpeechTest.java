package design.sonic.plugins;

import static design.sonic.plugins.PluginHost.idle;
import static design.sonic.plugins.PluginHost.unityMessages;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import com.meltatia.webview.MeltatiaUnityActivity;
import com.meltatia.webview.MeltatiaUnityPlayer;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesAndSpeechTest {

    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;

    /**
     * Records each callback as "permission=granted", so both the order and the values can be
     * compared as strings.
     */
    private static class RecordingListener implements VrDesktopUnityActivity.PermissionResultListener {
        final List<String> results = new ArrayList<>();

        @Override
        public void permissionResultReceived(String permission, boolean granted) {
            this.results.add(permission + "=" + granted);
        }
    }

    /**
     * Parallel to RESULT_GRANTS: audio is denied and the camera is granted.
     */
    private static final String[] RESULT_PERMISSIONS = {AUDIO, Manifest.permission.CAMERA};

    private static final int[] RESULT_GRANTS = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED};

    @Test
    public void vrDesktopActivityRoutesEachResultToThatPermissionsListeners() {
        VrDesktopUnityActivity activity = Robolectric.buildActivity(VrDesktopUnityActivity.class).setup().get();
        RecordingListener audio = new RecordingListener();
        RecordingListener location = new RecordingListener();
        activity.addPermissionResultListener(AUDIO, audio);
        // Location is not in the result, so this listener must not be called at all.
        activity.addPermissionResultListener(Manifest.permission.ACCESS_FINE_LOCATION, location);

        // The request code is arbitrary; the expectation is that routing depends only on
        // permission names.
        activity.onRequestPermissionsResult(3, RESULT_PERMISSIONS, RESULT_GRANTS);

        assertEquals(Collections.singletonList(AUDIO + "=false"), audio.results);
        assertEquals(Collections.emptyList(), location.results);
    }

    @Test
    public void meltatiaActivityShowsItsPlayerAndDispatchesResults() {
        MeltatiaUnityActivity activity = PluginHost.startActivity();
        assertSame(activity, UnityPlayer.currentActivity);
        // PluginHost copies the window's focused view into the shadow, so this checks that the
        // player took focus.
        assertTrue(activity.getCurrentFocus() instanceof MeltatiaUnityPlayer);
        RecordingListener camera = new RecordingListener();
        RecordingListener audio = new RecordingListener();
        activity.addPermissionResultListener(Manifest.permission.CAMERA, camera);
        activity.addPermissionResultListener(AUDIO, audio);

        // Each listener must receive only the entry for its own permission, with its own grant
        // value.
        activity.onRequestPermissionsResult(0, RESULT_PERMISSIONS, RESULT_GRANTS);

        assertEquals(Collections.singletonList(Manifest.permission.CAMERA + "=true"), camera.results);
        assertEquals(Collections.singletonList(AUDIO + "=false"), audio.results);
    }

    /**
     * Registers a service that answers the RecognitionService intent, so the package manager
     * reports that recognition is available.
     */
    private static MeltatiaUnityActivity startWithRecognitionService() {
        ComponentName service = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packageManager).addServiceIfNotPresent(service);
        shadowOf(packageManager).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        return PluginHost.startActivity();
    }

    @Test
    public void speechAsksForTheMicrophoneThenRecognizes() {
        MeltatiaUnityActivity activity = startWithRecognitionService();
        // "Speech" is the Unity object name that prefixes each expected message.
        com.meltatia.webview.SpeechRecognizer speech = new com.meltatia.webview.SpeechRecognizer("Speech");
        // Runs the main-looper work that was posted while the recognizer was constructed.
        idle();

        assertEquals(false, speech.checkPermission());
        speech.requestPermission();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {AUDIO}, request.requestedPermissions);
        // Asking for the permission sends nothing to Unity; the message waits for the result.
        assertEquals(Collections.emptyList(), unityMessages());
        // The grant is recorded in the shadow before the result is delivered, so the later
        // checkPermission sees it.
        shadowOf(activity).grantPermissions(AUDIO);
        activity.onRequestPermissionsResult(request.requestCode, new String[] {AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Collections.singletonList("Speech.HandlePermissionRequestComplete()"), unityMessages());
        assertTrue(speech.checkPermission());

        speech.startRecognition();
        idle();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Bundle results = new Bundle();
        // There are two candidates, but only the first is expected in the finished message.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("hello world", "yellow world")));
        shadowOf(recognizer).triggerOnResults(results);
        // An error after the result produces a separate failed message.
        shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        speech.finish();
        idle();

        assertEquals(Arrays.asList("Speech.HandlePermissionRequestComplete()",
                "Speech.HandleSpeechRecognitionFinished(hello world)",
                "Speech.HandleSpeechRecognitionFailed()"), unityMessages());
    }

    @Test
    public void speechAlreadyPermittedCompletesAtOnce() {
        MeltatiaUnityActivity activity = startWithRecognitionService();
        // The permission is granted before the recognizer exists, so the request should finish
        // without asking.
        shadowOf(activity).grantPermissions(AUDIO);
        com.meltatia.webview.SpeechRecognizer speech = new com.meltatia.webview.SpeechRecognizer("Speech");
        idle();

        speech.requestPermission();

        // No system permission dialog was requested.
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
        assertEquals(Collections.singletonList("Speech.HandlePermissionRequestComplete()"), unityMessages());
    }

    @Test
    public void speechWithoutARecognitionServiceIsUnavailable() {
        // No recognition service is registered here, unlike in the other speech tests.
        PluginHost.startActivity();
        new com.meltatia.webview.SpeechRecognizer("Speech");
        idle();

        assertEquals(Collections.singletonList("Speech.HandleSpeechRecognitionUnavailable()"), unityMessages());
    }
}

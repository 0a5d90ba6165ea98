package design.sonic.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.meltatia.webview.MeltatiaUnityActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the Android host's part for the tests and the start: the launcher activity as Unity
 * starts it, the main looper, and what Unity received.
 */
public class PluginHost {

    public static MeltatiaUnityActivity startActivity() {
        // setup creates, starts and resumes the activity before the test touches it.
        MeltatiaUnityActivity activity = Robolectric.buildActivity(MeltatiaUnityActivity.class).setup().get();
        // Robolectric reports as the current focus only what it is told; on a device it is the
        // player, which took focus.
        shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
        return activity;
    }

    /**
     * The web view that WebView added to the activity's window.
     */
    public static android.webkit.WebView browserView(MeltatiaUnityActivity activity) {
        // Only the direct children of the decor view are searched. Returns null if none of them is
        // a web view.
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof android.webkit.WebView) {
                return (android.webkit.WebView) child;
            }
        }
        return null;
    }

    public static void idle() {
        // Runs what is due on the main looper now. Delayed posts stay pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Answers the script that the page was last asked to evaluate.
     */
    public static void answerLastScript(android.webkit.WebView view, String value) {
        // Only the last script is answered. Earlier scripts that were not answered stay waiting.
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
    }

    /**
     * Every UnitySendMessage call so far, as "object.Method(message)".
     */
    public static List<String> unityMessages() {
        // Read from Robolectric's log under the tag Unity, so it holds every message since the log
        // was last cleared.
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }
}

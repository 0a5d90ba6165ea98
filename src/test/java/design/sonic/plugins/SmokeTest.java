package design.sonic.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.meltatia.webview.MeltatiaUnityActivity;
import com.unity3d.player.UnityPlayer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void smoke() throws Exception {
        ShadowLog.stream = System.out;
        MeltatiaUnityActivity a = Robolectric.buildActivity(MeltatiaUnityActivity.class).setup().get();
        System.out.println("focus=" + a.getCurrentFocus() + " current=" + UnityPlayer.currentActivity);
        shadowOf(a).setCurrentFocus(a.getWindow().getDecorView().findFocus());
        System.out.println("findFocus=" + a.getWindow().getDecorView().findFocus());
        WebView w = new WebView("obj", 1, 100, 100, 2);
        shadowOf(Looper.getMainLooper()).idle();
        w.loadUrl("viewport://chrome");
        shadowOf(Looper.getMainLooper()).idle();
    }
}

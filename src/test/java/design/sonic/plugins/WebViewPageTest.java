/*
 * Robolectric tests of WebView's page-side jobs, driven the way a Unity script calls it: url
 * mapping and load events, scripts that must wait for the injected agent, find-in-page, bridge
 * messages, native video playback, and drawing gates. The page's side is played by calling the web
 * view's client callbacks, answering the scripts it evaluated, and calling the bridge object.
 * recordEngineCalls puts a logging proxy in front of the view's engine to see which engine calls
 * WebView makes. Private fields are read and replaced through reflection to count draws and
 * texture updates.
 */
package design.sonic.plugins;

import static design.sonic.plugins.PluginHost.answerLastScript;
import static design.sonic.plugins.PluginHost.idle;
import static design.sonic.plugins.PluginHost.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.meltatia.webview.MeltatiaUnityActivity;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The web view's page jobs, through WebView as a Unity script calls it; the page's side is played
 * through the web view's client callbacks, its evaluated scripts and the bridge object.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewPageTest {

    private static final String AGENT = "_VRDesktopBrowserAgent";

    private MeltatiaUnityActivity activity;
    private WebView webView;
    private android.webkit.WebView view;

    @Before
    public void createWebView() throws Exception {
        this.activity = PluginHost.startActivity();
        // Created on the main thread; idle lets the posted setup add the view to the window.
        this.webView = new WebView("Browser", 1, 640, 480, 2);
        idle();
        this.view = PluginHost.browserView(this.activity);
    }

    /**
     * Records the calls that reach the web view's engine from now on.
     */
    private List<String> recordEngineCalls() throws Exception {
        // The view's engine is held in mProvider; it is swapped for a proxy over the hidden
        // WebViewProvider interface, which is loaded by name.
        final Object engine = ReflectionHelpers.getField(this.view, "mProvider");
        final List<String> calls = new ArrayList<>();
        Class<?> engineType = Class.forName("android.webkit.WebViewProvider");
        ReflectionHelpers.setField(this.view, "mProvider", Proxy.newProxyInstance(engineType.getClassLoader(),
                new Class<?>[] {engineType}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // Records calls as name[args], for example findNext[true], and then
                        // forwards them to the real engine.
                        calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                        return method.invoke(engine, args);
                    }
                }));
        return calls;
    }

    private String lastScript() {
        return shadowOf(this.view).getLastEvaluatedJavascript();
    }

    /**
     * Returns the url the view actually loaded after the plugin's mapping.
     */
    private String loadedUrl(String url) {
        this.webView.loadUrl(url);
        idle();
        return shadowOf(this.view).getLastLoadedUrl();
    }

    /**
     * Starts a page and answers the agent check, so the agent is injected.
     */
    private void startPageAndInjectAgent(String url) throws Exception {
        // Starting a page begins polling for the agent from a timer thread, so this loop idles the
        // main looper for up to 500 × 10 ms until the check appears.
        shadowOf(this.view).getWebViewClient().onPageStarted(this.view, url, null);
        String agentCheck = "typeof _VRDesktopBrowserAgent === 'undefined';";
        // The check is polled from a timer thread.
        for (int i = 0; i < 500 && !agentCheck.equals(lastScript()); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(agentCheck, lastScript());
        // Answering "true" means the agent is missing, which makes the plugin evaluate the agent
        // script; "null" answers that evaluation.
        answerLastScript(this.view, "true");
        assertTrue(lastScript().contains("window._VRDesktopBrowserAgent = {"));
        answerLastScript(this.view, "null");
    }

    @Test
    public void createLoadAndFollowThePageLifecycle() throws Exception {
        assertNotNull("the browser view is in the activity's window", this.view);
        assertEquals("file:///android_asset/browser-chrome/index.html", loadedUrl("viewport://chrome"));
        assertEquals("file:///android_asset/keyboard/index.html", loadedUrl("viewport://keyboard"));
        assertEquals("file:///android_asset/viewport-ui/index.html#/history", loadedUrl("viewport://history"));
        assertEquals("file:///android_asset/viewport-ui/static/settings.html?tab=2", loadedUrl("viewport://settings?tab=2"));
        assertEquals("https://example.test/", loadedUrl("https://example.test/"));

        String url = "https://example.test/";
        // Progress that arrives before the page starts is not expected to be reported.
        shadowOf(this.view).getWebChromeClient().onProgressChanged(this.view, 10);
        startPageAndInjectAgent(url);
        shadowOf(this.view).getWebChromeClient().onProgressChanged(this.view, 50);
        shadowOf(this.view).getWebViewClient().onPageFinished(this.view, url);
        // The first finished page is expected to enable the click test.
        assertTrue("the first page enables the click test", lastScript().contains(AGENT + ".enableClickTest();"));
        // Per the expected messages, progress 100 and the reload add nothing for Unity.
        shadowOf(this.view).getWebChromeClient().onProgressChanged(this.view, 100);
        this.webView.reload();
        idle();

        // The first message wraps JSON in Browser.HandleMessage(...), and the regex strips that
        // wrapper.
        JSONObject urlChanged = new JSONObject(unityMessages().get(0).replaceFirst("^Browser\\.HandleMessage\\((.*)\\)$", "$1"));
        assertEquals("URL_CHANGED", urlChanged.getString("type"));
        assertEquals(url, urlChanged.getJSONObject("urlAction").getString("Url"));
        // Progress 50 is reported as the fraction 0.5.
        assertEquals(Arrays.asList("Browser.HandleLoadStarted()", "Browser.HandleLoadProgressUpdate(0.5)", "Browser.HandleLoadFinished()"),
                unityMessages().subList(1, 4));
        assertEquals(4, unityMessages().size());
        assertEquals(1, shadowOf(this.view).getReloadInvocations());
    }

    @Test
    public void agentScriptsWaitForTheAgentOtherScriptsRunAtOnce() throws Exception {
        this.webView.executeJavaScript("document.title = 'x';");
        idle();
        // A script that does not use the agent is evaluated directly.
        assertEquals("document.title = 'x';", lastScript());

        this.webView.executeJavaScript(AGENT + ".first();");
        idle();
        // An agent script is held back while typeof is checked; the answer "undefined" makes the
        // check repeat.
        assertEquals("typeof " + AGENT, lastScript());
        answerLastScript(this.view, "\"undefined\"");
        assertEquals("typeof " + AGENT, lastScript());
        startPageAndInjectAgent("https://example.test/");
        // Once the agent is injected, the queued script runs.
        assertEquals(AGENT + ".first();", lastScript());

        // On the main thread the check is made at once.
        this.webView.executeJavaScript(AGENT + ".second();");
        answerLastScript(this.view, "\"object\"");
        assertEquals(AGENT + ".second();", lastScript());
    }

    @Test
    public void findSearchesStepsAndReportsWhenCountingIsDone() throws Exception {
        // First findNext on a new term starts findAllAsync; repeating it steps forward,
        // findPrevious on the same term steps back, and after clearMatches the term counts as new
        // again.
        List<String> calls = recordEngineCalls();
        this.webView.findNext("word");
        this.webView.findNext("word");
        this.webView.findPrevious("word");
        this.webView.clearFindMatches();
        this.webView.findPrevious("word");
        idle();
        assertEquals(Arrays.asList("findAllAsync[word]", "findNext[true]", "findNext[false]", "clearMatches", "findAllAsync[word]"), calls);

        android.webkit.WebView.FindListener findListener = ReflectionHelpers.getField(this.view, "mFindListener");
        // Arguments are (active match, match count, done counting); only the done result is
        // reported, as (count, active): 3,1.
        findListener.onFindResultReceived(0, 2, false);
        findListener.onFindResultReceived(1, 3, true);
        assertEquals(Arrays.asList("Browser.HandleFindFinished(3,1)"), unityMessages());
    }

    @Test
    public void pageMessagesSetTransparencyOrReachUnity() throws Exception {
        WebViewBridge bridge = (WebViewBridge) shadowOf(this.view).getJavascriptInterface("_VRDesktopAndroidBridge");
        // The view starts transparent, and the page's message switches it between white and
        // transparent.
        assertEquals(Color.TRANSPARENT, shadowOf(this.view).getBackgroundColor());
        bridge.sendMessage("{\"type\":\"PAGE_TRANSPARENCY_DETERMINED\",\"value\":false}");
        assertEquals(Color.WHITE, shadowOf(this.view).getBackgroundColor());
        bridge.sendMessage("{\"type\":\"PAGE_TRANSPARENCY_DETERMINED\",\"value\":true}");
        assertEquals(Color.TRANSPARENT, shadowOf(this.view).getBackgroundColor());

        bridge.sendMessage("{\"type\":\"TITLE_CHANGED\",\"title\":\"A page\"}");
        // Other message types are passed to Unity unchanged.
        assertEquals(Arrays.asList("Browser.HandleMessage({\"type\":\"TITLE_CHANGED\",\"title\":\"A page\"})"), unityMessages());
    }

    @Test
    public void pageVideosPlayThroughTheNativePlayer() throws Exception {
        final List<MediaPlayer> players = new ArrayList<>();
        // Collects each MediaPlayer as it is created, so the test can reach the player that
        // VideoPlayer builds.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
        // Gives the url a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://example.test/movie.mp4"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        WebViewBridge bridge = (WebViewBridge) shadowOf(this.view).getJavascriptInterface("_VRDesktopAndroidBridge");
        String request = "{\"type\":\"VIDEO_PLAYBACK_REQUESTED\",\"videoId\":\"v1\",\"videoUrl\":\"https://example.test/movie.mp4\",\"muted\":true,\"loop\":false}";

        bridge.sendMessage(request);
        // The page's request only notifies Unity; no player is created until Unity answers.
        assertEquals(Arrays.asList("Browser.HandleMessage({\"type\":\"VIDEO_PLAYBACK_STARTED\"})",
                "Browser.HandleInitialVideoPlayRequest(" + request + ")"), unityMessages());

        this.webView.createVideoPlayerAndPlay(request);
        // Idle lets preparation finish, and the pending play then starts.
        idle();
        ShadowMediaPlayer player = shadowOf(players.get(0));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // muted:true in the request gives volume 0.
        assertEquals(0f, player.getLeftVolume(), 0);
        // The answer clears the agent check, so the play-state script can run.
        answerLastScript(this.view, "\"object\"");
        assertEquals(AGENT + ".videoManager.setPlayState(\"v1\", true)", lastScript());
        // The time is written the same under a locale with a decimal comma.
        Locale locale = Locale.getDefault();
        // Advances 250 ms, one update interval, under a locale with a decimal comma; the time must
        // still be written with a point.
        Locale.setDefault(Locale.GERMANY);
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        } finally {
            Locale.setDefault(locale);
        }
        answerLastScript(this.view, "\"object\"");
        assertEquals(AGENT + ".videoManager.setCurrentTime(\"v1\", 0.250000)", lastScript());

        VideoPlayerManager videos = ReflectionHelpers.getField(this.webView, "videoManager");
        Map<String, VideoPlayer> videoPlayers = ReflectionHelpers.getField(videos, "players");
        final List<String> bufferSizes = new ArrayList<>();
        // Replaces the player's private texture with one that records buffer sizes, to see that
        // WebView.resize reaches the video players.
        ReflectionHelpers.setField(videoPlayers.get("v1"), "surfaceTexture", new SurfaceTexture(2) {
            @Override
            public void setDefaultBufferSize(int width, int height) {
                bufferSizes.add(width + "x" + height);
            }
        });
        this.webView.resize(320, 200);
        assertEquals(Arrays.asList("320x200"), bufferSizes);

        bridge.sendMessage("{\"type\":\"VIDEO_CURRENT_TIME_CHANGED\",\"videoId\":\"v1\",\"value\":12.5}");
        bridge.sendMessage("{\"type\":\"VIDEO_VOLUME_CHANGED\",\"videoId\":\"v1\",\"value\":0.5}");
        bridge.sendMessage("{\"type\":\"VIDEO_MUTE_CHANGED\",\"videoId\":\"v1\",\"value\":false}");
        bridge.sendMessage("{\"type\":\"VIDEO_PAUSE_REQUESTED\",\"videoId\":\"v1\"}");
        idle();
        // 12.5 s was seeked as 12500 ms.
        assertEquals(12500, player.getCurrentPositionRaw());
        // Unmuting applies the stored volume of 0.5.
        assertEquals(0.5f, player.getLeftVolume(), 0);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        answerLastScript(this.view, "\"object\"");
        assertEquals(AGENT + ".videoManager.setPlayState(\"v1\", false)", lastScript());

        // A second request for the same id resumes the existing player instead of creating
        // another.
        bridge.sendMessage("{\"type\":\"VIDEO_PLAYBACK_REQUESTED\",\"videoId\":\"v1\",\"videoUrl\":\"https://example.test/movie.mp4\",\"muted\":false,\"loop\":false}");
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // Advancing past the 60 s duration completes playback, which is reported through
        // videoManager.complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        answerLastScript(this.view, "\"object\"");
        assertEquals(AGENT + ".videoManager.complete(\"v1\")", lastScript());
        bridge.sendMessage("{\"type\":\"VIDEO_DESTROY_REQUESTED\",\"videoId\":\"v1\"}");
        // Destroy releases the player.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());

        ShadowLog.clear();
        bridge.sendMessage("{\"type\":\"VIDEO_PAUSE_REQUESTED\",\"videoId\":\"v1\"}");
        // Requests for a destroyed id log an error under "WebView".
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("WebView").get(0).type);
    }

    @Test
    public void viewUpdatesSizeZoomAndDestroyReachTheView() throws Exception {
        final int[] browserDraws = {0};
        // Counts lockCanvas calls as browser draws; unlockCanvasAndPost does nothing.
        ReflectionHelpers.setField(this.webView, "surface", new Surface(new SurfaceTexture(1)) {
            @Override
            public Canvas lockCanvas(Rect dirty) {
                browserDraws[0]++;
                return new Canvas();
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
            }
        });
        final int[] videoFrames = {0};
        // Counts updateTexImage calls as video frames drawn.
        SurfaceTexture videoTexture = new SurfaceTexture(2) {
            @Override
            public void updateTexImage() {
                videoFrames[0]++;
            }
        };
        VideoPlayerManager videos = ReflectionHelpers.getField(this.webView, "videoManager");
        Canvas screen = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));

        this.webView.disableViewUpdates();
        this.view.draw(screen);
        videos.onFrameAvailable(videoTexture);
        // With this view's updates disabled, neither the browser nor a video frame is drawn.
        assertEquals(0, browserDraws[0] + videoFrames[0]);
        this.webView.enableViewUpdates();
        // Enabling draws once right away, before any new draw call.
        assertEquals("enabling redraws", 1, browserDraws[0]);
        this.view.draw(screen);
        videos.onFrameAvailable(videoTexture);
        assertEquals(2, browserDraws[0]);
        assertEquals(1, videoFrames[0]);

        // The global switch blocks drawing even though this view's own updates are enabled.
        WebView.globallyDisableViewUpdates();
        this.view.draw(screen);
        videos.onFrameAvailable(videoTexture);
        WebView.globallyEnableViewUpdates();
        assertEquals(2, browserDraws[0]);
        assertEquals(1, videoFrames[0]);

        List<String> calls = recordEngineCalls();
        this.webView.resize(320, 200);
        this.webView.zoomIn();
        this.webView.zoomOut();
        this.webView.destroy();
        idle();
        // The new size is expected in both the layout params and the measured height.
        assertEquals(320, this.view.getLayoutParams().width);
        assertEquals(200, this.view.getMeasuredHeight());
        assertEquals(Arrays.asList("zoomIn", "zoomOut"), filter(calls, "zoom"));
        assertTrue(shadowOf(this.view).wasDestroyCalled());
    }

    /**
     * Keeps the recorded calls whose text starts with prefix, in order.
     */
    private static List<String> filter(List<String> calls, String prefix) {
        List<String> matching = new ArrayList<>();
        for (String call : calls) {
            if (call.startsWith(prefix)) {
                matching.add(call);
            }
        }
        return matching;
    }
}

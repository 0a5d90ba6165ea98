/*
 * Renders an Android web view into a SurfaceTexture built on a texture name passed to the
 * constructor, and reports page events, find results, cursor changes and page messages to a named
 * Unity object through UnitySendMessage. The constructor reads the browser-agent.js asset, creates
 * the surface, then posts the view setup to the UI thread, where nearly all view calls are later
 * posted as well. On each page start a timer polls until the agent global is undefined in the
 * page, evaluates the agent script, then runs the scripts queued while it was missing. The first
 * loadUrl attaches a DevTools page connection in the background, and that connection carries
 * clicks, mouse moves and key presses. Drawing into the texture needs both a per-instance flag,
 * guarded by a read-write lock, and a static flag also forwarded to VideoPlayerManager.
 */
package design.sonic.plugins;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WebView extends KeyboardInputHandler implements SurfaceTexture.OnFrameAvailableListener, JavaScriptBridge, BridgeMessageHandler {
    /**
     * Key names that handleKeyboardInput and specialKeyToEvents send out as DevTools key presses,
     * each with a key code and an optional third argument; "shift+Tab" reuses the Tab key with an
     * int argument instead of text. A key listed here is dropped when no connection exists, while
     * any unlisted multi-character name goes to the clipboard shortcuts or to the page agent.
     */
    private static final HashMap<String, KeySpec> keyDefinitions = new HashMap<String, KeySpec>() {{
        put("ArrowUp", new KeySpec("ArrowUp", 38));
        put("ArrowDown", new KeySpec("ArrowDown", 40));
        put("ArrowLeft", new KeySpec("ArrowLeft", 37));
        put("ArrowRight", new KeySpec("ArrowRight", 39));
        put("Backspace", new KeySpec("Backspace", 8));
        put("Delete", new KeySpec("Delete", 46));
        put("Enter", new KeySpec("Enter", 13, "\r"));
        put("Tab", new KeySpec("Tab", 9));
        put("shift+Tab", new KeySpec("Tab", 9, 8));
    }};

    /**
     * Read once in the constructor; evaluated on each page start and again in every new execution
     * context the DevTools connection reports.
     */
    private String agentScript;
    /**
     * Assigned inside the UI-thread runnable of setupWebView, so it can still be null right after
     * the constructor returns; blur and enableViewUpdates check for that.
     */
    private TextureBrowserView browserView;
    /**
     * Set by the background task in connectToPage; each input path checks both that it is non-null
     * and that it is connected before using it.
     */
    private DevToolsPage connection;
    /**
     * Last cursor type sent to Unity; moveMouse only ever stores "default" or "pointer" here.
     */
    private String cursorType = "default";
    /**
     * Text of the running search: the same text steps through matches, other text starts a new
     * search, and clearFindMatches resets it to null.
     */
    private String lastFindText;
    /**
     * True from onPageStarted until a non-history-repeat onPageFinished; gates the progress
     * messages sent from onProgressChanged.
     */
    private boolean pageLoading = false;
    /**
     * Scripts deferred by executeWhenAgentReady while the agent is undefined; the page-start
     * callback runs them in order after the agent script, then clears the list.
     */
    private ArrayList<String> pendingScripts = new ArrayList<String>();
    /**
     * Write-locked while the surface is built and read-locked while onDraw paints it, so a draw
     * never meets a half-built surface.
     */
    private ReentrantReadWriteLock textureLock = new ReentrantReadWriteLock();
    private String unityObjectName;
    private boolean viewUpdatesEnabled = true;
    private ReentrantReadWriteLock viewUpdatesLock = new ReentrantReadWriteLock();
    private WebViewBridge bridge;
    /**
     * Makes connectToPage run only for the first loadUrl.
     */
    private boolean initialLoadStarted = false;
    /**
     * Set by CLICK_TEST_TARGET_READY and cleared by CLICK_TEST_TARGET_HIT; runClickTest keeps
     * looping only while it is true.
     */
    private boolean clickTestTargetReady = false;
    private int textureName = 0;
    /**
     * Texture buffer size and exact view layout size; both are replaced by resize.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Created only when the constructor gets a non-zero video texture name, otherwise null.
     */
    private VideoPlayerManager videoManager;
    /**
     * Starts false, so the setTransparent(true) call in setupWebView does change the background.
     */
    private boolean transparent = false;
    private SurfaceTexture surfaceTexture;
    private Surface surface;

    static {
        // Loads the native library when the class is first initialized, before any instance
        // exists.
        System.loadLibrary("native-lib");
    }

    /**
     * Reads the whole stream line by line and appends '\n' after each line, so "a\r\nb" becomes
     * "a\nb\n". On any error it logs and returns "", discarding what was read. The stream is left
     * open; readAsset closes it.
     */
    private String readStream(InputStream is) {
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            for (String line; (line = br.readLine()) != null; ) {
                sb.append(line).append('\n');
            }
            return sb.toString();
        } catch (Exception e) {
            Log.e("WebView", "An exception occurred while converting an input stream to a string: " +
                e);
        }

        return "";
    }

    /**
     * Wraps the given texture in a SurfaceTexture sized to the current view size and a Surface
     * that onDraw paints into; this object listens for new frames so onFrameAvailable can latch
     * each one.
     */
    private void initSurface(int textureName) {
        this.textureName = textureName;

        // The read lock taken in onDraw cannot be held while the surface and its texture are being
        // replaced.
        textureLock.writeLock().lock();

        surfaceTexture = new SurfaceTexture(textureName);
        surfaceTexture.setOnFrameAvailableListener(this);
        surfaceTexture.setDefaultBufferSize(this.viewWidth, this.viewHeight);
        surface = new Surface(surfaceTexture);

        textureLock.writeLock().unlock();
    }

    /**
     * Builds and configures the view inside a UI-thread runnable, since Android web views are
     * created and driven on that thread; browserView and bridge become available only once this
     * runnable has run.
     */
    private void setupWebView(final int viewportWidth, final int viewportHeight) {
        final Activity activity = UnityPlayer.currentActivity;
        final WebView webView = this;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Remote debugging exposes the view's pages over the DevTools protocol, the page
                // list that connectToPage searches.
                android.webkit.WebView.setWebContentsDebuggingEnabled(true);
                browserView = new TextureBrowserView(activity.getApplicationContext());

                DisplayMetrics displayMetrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                // Puts the view's top 10 pixels above the bottom of the display, for example at
                // 1910 on a 1920-pixel-high screen, so nearly all of it lies below the visible
                // area while its content reaches the texture through onDraw.
                browserView.setY(displayMetrics.heightPixels - 10);

                browserView.setVerticalScrollBarEnabled(true);
                browserView.setHorizontalScrollBarEnabled(true);
                browserView.setFocusable(false);
                browserView.setFocusableInTouchMode(false);
                // Has to come after browserView is assigned, because setTransparent sets the
                // background color on it.
                setTransparent(true);

                CookieManager cm = CookieManager.getInstance();
                cm.setAcceptFileSchemeCookies(true);
                // The third-party cookie setter exists only from API 21; older versions just
                // enable cookies in general.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager.getInstance().setAcceptThirdPartyCookies(browserView, true);
                } else {
                    CookieManager.getInstance().setAcceptCookie(true);
                }

                browserView.setWebViewClient(new WebViewClient() {
                    private boolean clickTestPending = true;

                    // True when the new URL, with its fragment removed, equals the history entry
                    // just before the current one; for example "a.html#x" before and "a.html#y"
                    // now both reduce to "a.html". With no earlier entry (index 0) it returns
                    // false.
                    private boolean isBackForwardNavigation(String newUrl) {
                        boolean sameAsPrevious = false;
                        WebBackForwardList history = browserView.copyBackForwardList();
                        int index = history.getCurrentIndex();

                        if (index > 0) {
                            --index;
                            String lastUrl = history.getItemAtIndex(index).getUrl();
                            String lastUrlStripped = lastUrl.split("#")[0];
                            String newUrlStripped = newUrl.split("#")[0];

                            sameAsPrevious = lastUrlStripped.equals(newUrlStripped);
                        }

                        return sameAsPrevious;
                    }

                    public void onPageFinished(android.webkit.WebView view, String url) {
                        try {
                            // For such a URL, loading is not marked finished and Unity is not
                            // told.
                            if (!isBackForwardNavigation(url)) {
                                pageLoading = false;
                                UnityPlayer.UnitySendMessage(unityObjectName, "HandleLoadFinished",
                                    "");

                                // Only the first finished page of this client starts the test; the
                                // injected script retries every 100 ms until the agent exists,
                                // then calls enableClickTest.
                                if (clickTestPending) {
                                    clickTestPending = false;
                                    browserView.evaluateJavascript("function enableTestWhenReady() {if (typeof _VRDesktopBrowserAgent === 'undefined') {setTimeout(enableTestWhenReady, 100);} else {_VRDesktopBrowserAgent.enableClickTest();}}enableTestWhenReady();",
                                        null);
                                }
                            }
                        } catch (Exception e) {
                            Log.e("WebView", "An exception occurred while reading the JavaScript file.", e);
                        }
                    }

                    public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
                        try {
                            // Video players belong to the previous page, so they are cleared at
                            // each page start.
                            if (videoManager != null) {
                                videoManager.clear();
                            }

                            browserView.evaluateJavascript("_VRDesktopBrowserAgent = null;", null);

                            // Polls every 10 ms from time zero on a timer thread; each tick posts
                            // the check to the UI thread, because evaluateJavascript is called
                            // there.
                            final Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                // Checks already on their way may answer "true" too; the agent is evaluated once.
                                private boolean agentEvaluated = false;

                                @Override
                                public void run() {
                                    runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            browserView.evaluateJavascript("typeof _VRDesktopBrowserAgent === 'undefined';",
                                                new ValueCallback<String>() {
                                                    @Override
                                                    public void onReceiveValue(String isUndefined) {
                                                        // A boolean result arrives as its JSON text, so
                                                        // undefined shows up as "true"; the timer is
                                                        // cancelled as soon as the agent is evaluated.
                                                        if (isUndefined.equals("true") && !agentEvaluated) {
                                                            agentEvaluated = true;
                                                            timer.cancel();

                                                            browserView.evaluateJavascript(agentScript,
                                                                new ValueCallback<String>() {
                                                                    @Override
                                                                    public void onReceiveValue(String s) {
                                                                        // Execute pending JavaScript once the agent is available.
                                                                        for (String script : pendingScripts) {
                                                                            browserView.evaluateJavascript(script, null);
                                                                        }

                                                                        pendingScripts.clear();
                                                                    }
                                                                });
                                                        }
                                                    }
                                                });
                                        }
                                    });
                                }
                            }, 0L, 10);

                            // Sends
                            // {"type":"URL_CHANGED","urlAction":{"Type":"LOAD","Url":url,"Title":""}}
                            // through the bridge. Unless the URL itself contains one of the
                            // message names tested in handleBridgeMessage, it falls to that
                            // method's last branch and reaches Unity as HandleMessage.
                            JSONObject urlAction = new JSONObject();
                            urlAction.put("Type", "LOAD");
                            urlAction.put("Url", url);
                            urlAction.put("Title", "");

                            JSONObject message = new JSONObject();
                            message.put("urlAction", urlAction);
                            message.put("type", "URL_CHANGED");
                            bridge.sendMessage(message.toString());

                            // From here on, onProgressChanged forwards progress to Unity.
                            pageLoading = true;
                            UnityPlayer.UnitySendMessage(unityObjectName, "HandleLoadStarted", "");
                        } catch (Exception e) {
                            Log.e("WebView", "An exception occurred during page start", e);
                        }
                    }

                    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
                        loadUrl(url);
                        return true;
                    }
                });

                browserView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public Bitmap getDefaultVideoPoster() {
                        // A new bitmap starts fully transparent, so pages that show the default
                        // poster get a blank 10 by 10 image.
                        return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
                    }

                    @Override
                    public void onProgressChanged(android.webkit.WebView view, int newProgress) {
                        if (pageLoading) {
                            // Maps percent to a fraction, for example 45 to "0.45".
                            final String message = String.valueOf(newProgress / 100.0);
                            UnityPlayer.UnitySendMessage(unityObjectName, "HandleLoadProgressUpdate", message);
                        }
                    }
                });

                browserView.setFindListener(new android.webkit.WebView.FindListener() {
                    @Override
                    public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches,
                            boolean isDoneCounting) {
                        onFindResult(activeMatchOrdinal, numberOfMatches, isDoneCounting);
                    }
                });

                browserView.getSettings().setJavaScriptEnabled(true);
                browserView.getSettings().setDomStorageEnabled(true);
                // Reports a desktop Chrome-on-macOS user agent instead of the Android default.
                browserView.getSettings().setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X " +
                    "10_13_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36");
                browserView.setInitialScale(100);
                // The page reaches this object as _VRDesktopAndroidBridge; its sendMessage calls
                // go to handleBridgeMessage on this instance.
                bridge = new WebViewBridge(unityObjectName, webView);
                browserView.addJavascriptInterface(bridge, "_VRDesktopAndroidBridge");

                Rect frame = new Rect(0, 0, viewportWidth, viewportHeight);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(frame.width(), frame.height());
                params.setMargins(frame.left, frame.top, 0, 0);
                browserView.setLayoutParams(params);

                // Measured with EXACTLY so the view takes the texture size whatever its parent
                // allows; resize repeats these steps.
                int wSpec = View.MeasureSpec.makeMeasureSpec(viewportWidth, View.MeasureSpec.EXACTLY);
                int hSpec = View.MeasureSpec.makeMeasureSpec(viewportHeight, View.MeasureSpec.EXACTLY);
                browserView.measure(wSpec, hSpec);

                // The activity must have a focused view at this point, or getCurrentFocus returns
                // null and this throws.
                ViewGroup rootView = (ViewGroup)UnityPlayer.currentActivity.getCurrentFocus().getRootView();
                rootView.addView(browserView);
            }
        });
    }

    /**
     * Ignores interim counts and sends "count,active" once counting is done; 5 matches with the
     * third one active gives "5,2", since the active ordinal counts from zero.
     */
    private void onFindResult(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
        if (isDoneCounting) {
            String message = String.format("%d,%d", numberOfMatches, activeMatchOrdinal);
            UnityPlayer.UnitySendMessage(unityObjectName, "HandleFindFinished", message);
        }
    }

    private void runOnMainThread(Runnable runnable) {
        UnityPlayer.currentActivity.runOnUiThread(runnable);
    }

    /**
     * The typeof result is a JSON string literal, so undefined arrives as "\"undefined\"" with its
     * quotes. In that case the script waits in pendingScripts until the next page start injects
     * the agent; otherwise it runs at once.
     */
    private void executeWhenAgentReady(final String script) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Defer JavaScript execution until the browser agent is available.
                browserView.evaluateJavascript("typeof _VRDesktopBrowserAgent",
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String v) {
                            if (v.equals("\"undefined\"")) {
                                pendingScripts.add(script);
                            } else {
                                browserView.evaluateJavascript(script, null);
                            }
                        }
                    });
            }
        });
    }

    /**
     * Repeating the last text moves forward when next is true and backward when it is false; new
     * text starts findAllAsync, and results come back through the find listener to onFindResult.
     * lastFindText changes on the calling thread, before the posted search runs.
     */
    private void find(final String text, final boolean next) {
        if (lastFindText != null && lastFindText.equals(text)) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    browserView.findNext(next);
                }
            });
        } else {
            lastFindText = text;
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    browserView.findAllAsync(text);
                }
            });
        }
    }

    /**
     * Only a change of value touches the view; false gives a white background.
     */
    private void setTransparent(boolean transparent) {
        if (this.transparent != transparent) {
            this.transparent = transparent;
            browserView.setBackgroundColor(transparent ? Color.TRANSPARENT : Color.WHITE);
        }
    }

    // afterCopy, when given, runs once the selection is on the clipboard.
    private void copySelection(final Runnable afterCopy) {
        // Reads the page selection on the UI thread; the JSON result "\"hello\"" is decoded to
        // hello before it is copied.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                browserView.evaluateJavascript("window.getSelection().toString();", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String v) {
                        String selectedText;
                        try {
                            // The result is a JSON string literal.
                            selectedText = (String) new JSONTokener(v).nextValue();
                        } catch (JSONException | ClassCastException e) {
                            // A failed evaluation answers null; nothing is copied.
                            Log.e("WebView", "An exception occurred while reading the selection", e);
                            return;
                        }
                        ClipboardManager clipboard = (ClipboardManager)WebView.this.getContext()
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                        // The clip is labeled "selected text"; afterCopy runs only after this
                        // succeeds, so a failed read never triggers it.
                        clipboard.setPrimaryClip(ClipData.newPlainText("selected text", selectedText));
                        if (afterCopy != null) {
                            afterCopy.run();
                        }
                    }
                });
            }
        });
    }

    /**
     * Keys from the table go out as DevTools key presses, three clipboard shortcuts are handled
     * here, and any other name is passed to the agent. JSONObject.quote turns the key into a
     * JavaScript string literal, so "cmd+a" becomes
     * _VRDesktopBrowserAgent.handleKeyboardInput("cmd+a");, which executeJavaScript holds back
     * until the agent exists.
     */
    private void specialKeyToEvents(String key) {
        if (keyDefinitions.containsKey(key)) {
            // Dispatch the key using the DevTools API if possible.
            if (this.connection != null && this.connection.isConnected()) {
                KeySpec keySpec = keyDefinitions.get(key);
                this.connection.dispatchKeyPress(keySpec.getKeyCode(), keySpec.getKey(), keySpec.getModifiers(),
                    keySpec.getText());
            }
        } else {
            // An unknown key. Handle clipboard shortcuts that need custom handling.
            switch (key) {
                case "cmd+c":
                    copySelection(null);
                    break;
                case "cmd+v":
                    paste();
                    break;
                case "cmd+x":
                    cut();
                    break;
                default:
                    // Pass everything else to the browser's keyboard agent.
                    executeJavaScript("_VRDesktopBrowserAgent.handleKeyboardInput(" + JSONObject.quote(key) + ");");
                    break;
            }
        }
    }

    private void cut() {
        // The selection is deleted only after it has been read and copied.
        copySelection(new Runnable() {
            @Override
            public void run() {
                // Backspace deletes the selection only when the DevTools connection is up;
                // otherwise the text is copied but stays on the page.
                specialKeyToEvents("Backspace");
            }
        });
    }

    /**
     * Runs on an AsyncTask thread: it connects a DevToolsClient, then searches its pages for one
     * whose URL equals pageUrl and that is not yet connected. When one is found, it becomes
     * connection, the agent is evaluated in each new context, and the runtime is enabled once the
     * connection opens.
     */
    private void connectToPage(final String pageUrl) {
        new AsyncTask<Void, Void, Void>() {
             private void findPage(DevToolsClient client, int attempt) {
                 try {
                     for (DevToolsPage p : client.listPages()) {
                         if (pageUrl.equals(p.getUrl()) && !p.isConnected()) {
                             connection = p;
                             break;
                         }
                     }

                     if (connection == null) {
                         // Poll again while attempts remain.
                         if (attempt > 1) {
                             Log.d("WebView", String.format("Couldn't find a connected page. Trying again " +
                                 "with %s attempts remaining", attempt));
                             Thread.sleep(100);
                             findPage(client, attempt - 1);
                             return;
                         }

                         throw new Exception("No unconnected page found.");
                     }

                     // Set before connecting, so contexts reported once enableRuntime is called
                     // are already handled.
                     connection.setContextListener(new DevToolsPage.ContextListener() {
                         @Override
                         public void onContextCreated(int contextId) {
                             connection.evaluateScript(contextId, agentScript);
                         }
                     });

                     connection.connect(new DevToolsPage.ConnectionListener() {
                         @Override
                         public void onConnected() {
                             connection.enableRuntime();
                         }
                     });
                 } catch (Exception e) {
                     Log.e("WebView", "An exception occurred while polling for an unconnected page.", e);
                 }
             }

            @Override
            protected Void doInBackground(Void... params) {
                DevToolsClient client = new DevToolsClient();

                try {
                    client.connect();
                    findPage(client, 100);
                } catch (Exception e) {
                    Log.e("WebView", "An error occurred while connecting to a page", e);
                }

                return null;
            }
        }.execute();
    }

    /**
     * open throws IOException for a missing asset, which reaches the constructor; readStream
     * itself never throws, so the close after it is always reached.
     */
    private String readAsset(String assetFileName) throws IOException {
        final InputStream inputStream = UnityPlayer.currentActivity.getApplicationContext().getAssets().
                open(assetFileName);
        String text = readStream(inputStream);
        inputStream.close();
        return text;
    }

    // Clicks the test target and, while it is ready, zooms in and out with view updates paused, then repeats.
    private void runClickTest() {
        // Clicks page coordinates (12, 12) through DevTools; without a connection nothing happens.
        click(12, 12);

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                // When the target is not ready at the 200 ms mark, the loop ends until the next
                // CLICK_TEST_TARGET_READY starts it again.
                if (clickTestTargetReady) {
                    // Writes the per-instance flag directly instead of calling disableViewUpdates,
                    // so the video manager keeps updating.
                    viewUpdatesLock.writeLock().lock();
                    viewUpdatesEnabled = false;
                    viewUpdatesLock.writeLock().unlock();

                    // Zoom in at 0 ms, zoom out at 100 ms, and re-enable drawing then run the next
                    // round at 200 ms, each from its own Timer.
                    zoomIn();
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            zoomOut();
                        }
                    }, 100);

                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            viewUpdatesLock.writeLock().lock();
                            viewUpdatesEnabled = true;
                            viewUpdatesLock.writeLock().unlock();
                            runClickTest();
                        }
                    }, 200);
                }
            }
        }, 200);
    }

    private String resolveViewportUrl(String url) {
        String resolvedUrl = url;

        boolean isViewportUrl = url.length() > 11 ? url.substring(0, 11).equals("viewport://") : false;
        if (isViewportUrl) {
            String key = url.substring(11);
            if (key.equals("chrome")) {
                resolvedUrl = "file:///android_asset/browser-chrome/index.html";
            } else if (key.equals("keyboard")) {
                resolvedUrl = "file:///android_asset/keyboard/index.html";
            } else if (key.equals("history")) {
                String baseUrl = "file:///android_asset/viewport-ui";
                resolvedUrl = String.format("%s/index.html#/%s", baseUrl, key);
            } else {
                String query = "";

                // Carry a query string over to the static page URL.
                if (key.contains("?")) {
                    String[] parts = key.split("\\?");
                    key = parts[0];
                    query = String.format("?%s", parts[1]);
                }
                String baseUrl = "file:///android_asset/viewport-ui";
                resolvedUrl = String.format("%s/static/%s.html%s", baseUrl, key, query);
            }
        }

        return resolvedUrl;
    }

    /**
     * Shared by every instance and read in onDraw without a lock; volatile makes a change from one
     * thread visible to the drawing thread.
     */
    private static volatile boolean globalViewUpdatesEnabled = true;
    /**
     * Also switches off video updates in VideoPlayerManager; each instance's own flag is left as
     * it was.
     */
    public static void globallyDisableViewUpdates() {
        globalViewUpdatesEnabled = false;
        VideoPlayerManager.globallyDisableViewUpdates();
    }

    public static void globallyEnableViewUpdates() {
        globalViewUpdatesEnabled = true;
        VideoPlayerManager.globallyEnableViewUpdates();
    }

    /**
     * Web view whose onDraw ignores the canvas it is given and paints the page into the shared
     * Surface, so the texture shows what the view would draw.
     */
    private class TextureBrowserView extends android.webkit.WebView {
        public TextureBrowserView(Context context) {
            super(context);
        }

        public void redraw() {
            // The canvas argument is unused, so passing null still pushes a frame to the texture;
            // enableViewUpdates calls this from whatever thread it runs on.
            onDraw(null);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Drawing needs the global flag, an existing surface and the per-instance flag; the
            // last is copied under the read lock so the lock is not held while painting.
            if (globalViewUpdatesEnabled && surface != null) {
                viewUpdatesLock.readLock().lock();
                boolean needsRedraw = viewUpdatesEnabled;
                viewUpdatesLock.readLock().unlock();

                if (needsRedraw) {
                    Canvas surfaceCanvas = null;
                    try {
                        textureLock.readLock().lock();
                        // A null dirty rect locks the whole surface.
                        surfaceCanvas = surface.lockCanvas(null);

                        // Draw the page into the shared texture's canvas.
                        surfaceCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        // Shifts by the scroll offset so the visible part lands at the origin;
                        // with scrollY 300, page row 300 is drawn at row 0 of the texture.
                        surfaceCanvas.translate(-getScrollX(), -getScrollY());
                        super.onDraw(surfaceCanvas);
                    } catch (Exception e) {
                        // Drawing errors are ignored.
                    } finally {
                        // Released even after an error, so later draws can lock the surface again.
                        if (surfaceCanvas != null) {
                            surface.unlockCanvasAndPost(surfaceCanvas);
                        }
                        textureLock.readLock().unlock();
                    }
                }
            }
        }
    }

    /**
     * Reads the agent script first, so a missing asset throws before any surface or view exists.
     * The surface is built before setupWebView posts its runnable, and enableViewUpdates redraws
     * only if that runnable has already run. A videoTextureName of 0 means no video manager.
     */
    public WebView(String unityObjectName, int textureName, int viewportWidth, int viewportHeight,
                   int videoTextureName) throws IOException {
        this.unityObjectName = unityObjectName;
        viewWidth = viewportWidth;
        viewHeight = viewportHeight;

        agentScript = readAsset("browser-agent.js");

        // Initialize the surfaces before initializing the rest of the WebView.
        initSurface(textureName);
        setupWebView(viewWidth, viewHeight);

        enableViewUpdates();

        if (videoTextureName != 0) {
            videoManager = new VideoPlayerManager(videoTextureName, viewportWidth, viewportHeight,
                this, unityObjectName);
        }
    }

    public void blur() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (browserView != null) {
                    browserView.clearFocus();
                    // Blur the active DOM element as well.
                    executeWhenAgentReady("document.activeElement.blur()");
                }
            }
        });
    }

    public void clearFindMatches() {
        // Clearing the text makes the next find start a new search instead of stepping.
        lastFindText = null;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                browserView.clearMatches();
            }
        });
    }

    public void click(float x, float y) {
        if (this.connection != null && this.connection.isConnected()) {
            // Coordinates are cast to int, which truncates toward zero, so 12.9 becomes 12.
            connection.dispatchClick((int)x, (int)y);
        }
    }

    public void createVideoPlayerAndPlay(String paramsString) {
        // Needs a video manager, which exists only when the constructor was given a non-zero video
        // texture name.
        videoManager.createVideoPlayerAndPlay(paramsString);
    }

    public void destroy() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The view is destroyed later on the UI thread, while the video manager is
                // destroyed right away on the calling thread.
                browserView.destroy();
            }
        });
        if (videoManager != null) {
            videoManager.destroy();
        }
    }

    /**
     * onDraw stops painting, so the texture keeps showing its last frame; the video manager is
     * paused in the same way.
     */
    public void disableViewUpdates() {
        viewUpdatesLock.writeLock().lock();
        viewUpdatesEnabled = false;
        viewUpdatesLock.writeLock().unlock();

        if (videoManager != null) {
            videoManager.disableViewUpdates();
        }
    }

    public void enableViewUpdates() {
        viewUpdatesLock.writeLock().lock();
        viewUpdatesEnabled = true;
        viewUpdatesLock.writeLock().unlock();

        if (browserView != null) {
            // Redraws at once so the texture catches up without waiting for the page to
            // invalidate.
            browserView.redraw();
        }

        if (videoManager != null) {
            videoManager.enableViewUpdates();
        }
    }

    public void executeJavaScript(final String script) {
        // Routing is by substring: any script that names the agent waits for it, and all others
        // run at once on the UI thread.
        if (script.contains("_VRDesktopBrowserAgent")) {
            executeWhenAgentReady(script);
        } else {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    browserView.evaluateJavascript(script, null);
                }
            });
        }
    }

    public void findNext(String text) {
        find(text, true);
    }

    public void findPrevious(String text) {
        find(text, false);
    }


    /**
     * Picks a branch by substring tests in the order written, so a message containing several type
     * names takes the earliest matching branch. Page messages arrive here from the bridge, and
     * onPageStarted also sends URL_CHANGED this way. Parse errors, missing keys and video calls
     * made without a video manager all throw and are logged by the catch below.
     */
    public void handleBridgeMessage(String message) {
        try {
            if (message.contains("VIDEO_PLAYBACK_REQUESTED")) {
                JSONObject json = new JSONObject(message);
                String videoId = json.getString("videoId");
                String videoUrl = json.getString("videoUrl");
                // Unity is told playback started before the video manager is asked to play.
                UnityPlayer.UnitySendMessage(unityObjectName, "HandleMessage", "{\"type\":\"VIDEO_PLAYBACK_STARTED\"}");
                videoManager.play(videoId, videoUrl, message);
            } else if (message.contains("VIDEO_DESTROY_REQUESTED")) {
                JSONObject json = new JSONObject(message);
                String videoId = json.getString("videoId");
                videoManager.destroy(videoId);
            } else if (message.contains("VIDEO_PAUSE_REQUESTED")) {
                JSONObject json = new JSONObject(message);
                String videoId = json.getString("videoId");
                videoManager.pause(videoId);
            } else if (message.contains("VIDEO_CURRENT_TIME_CHANGED")) {
                JSONObject json = new JSONObject(message);
                String videoId = json.getString("videoId");
                double value = json.getDouble("value");
                // The JSON double is narrowed to float for the video manager.
                videoManager.setCurrentTime(videoId, (float) value);
            } else if (message.contains("VIDEO_VOLUME_CHANGED")) {
                JSONObject json = new JSONObject(message);
                String videoId = json.getString("videoId");
                double value = json.getDouble("value");
                videoManager.setVolume(videoId, (float) value);
            } else if (message.contains("VIDEO_MUTE_CHANGED")) {
                JSONObject json = new JSONObject(message);
                String videoId = json.getString("videoId");
                boolean value = json.getBoolean("value");
                videoManager.setMuted(videoId, value);
            } else if (message.contains("PAGE_TRANSPARENCY_DETERMINED")) {
                JSONObject json = new JSONObject(message);
                boolean value = json.getBoolean("value");
                setTransparent(value);
            } else if (message.contains("CLICK_TEST_TARGET_READY")) {
                clickTestTargetReady = true;
                runClickTest();
            } else if (message.contains("CLICK_TEST_TARGET_HIT")) {
                // Move the mouse off the page.
                clickTestTargetReady = false;
                // (-1, -1) is outside the page; the move also refreshes the reported cursor type.
                moveMouse(-1, -1);
            } else {
                // Any other message goes to Unity unchanged.
                UnityPlayer.UnitySendMessage(unityObjectName, "HandleMessage", message);
            }
        } catch (Exception e) {
            Log.e("WebView", "Exception occurred", e);
        }
    }

    public void handleKeyboardInput(String keyName) {
        // Names longer than one character are named keys or shortcuts; a single character, or an
        // empty string, is sent as a raw key press when connected.
        if (keyName.length() > 1) {
            specialKeyToEvents(keyName);
        } else {
            if (this.connection != null && this.connection.isConnected()) {
                this.connection.sendKeyPress(keyName);
            }
        }
    }

    protected void handlePaste(String content) {
        if (this.connection != null && this.connection.isConnected()) {
            // Types the content one UTF-16 char at a time as separate DevTools key presses;
            // without a connection nothing is pasted.
            for (char character : content.toCharArray()) {
                this.connection.sendKeyPress(Character.toString(character));
            }
        }
    }

    public void loadUrl(final String url) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                browserView.loadUrl(resolveViewportUrl(url));
                if (!initialLoadStarted) {
                    initialLoadStarted = true;
                    // Connect to the page on the first load.
                    connectToPage(browserView.getUrl());
                }
            }
        });
    }

    public void moveMouse(float x, float y) {
        if (this.connection != null && this.connection.isConnected()) {
            this.connection.dispatchMouseEvent((int)x, (int)y, "mouseMoved");

            // Update the cursor type, if needed.
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    browserView.evaluateJavascript("_VRDesktopBrowserAgent.getCursorType();", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String newCursorType) {
                            // The result is JSON text, so "\"pointer\"" becomes pointer; a value
                            // other than default or pointer, such as text, is stored as default,
                            // and Unity hears only of real changes.
                            if (newCursorType.charAt(0) == '\"') {
                                newCursorType = newCursorType.substring(1, newCursorType.length() - 1);
                            }

                            if (!newCursorType.equals("default") && !newCursorType.equals("pointer")) {
                                newCursorType = "default";
                            }

                            if (!cursorType.equals(newCursorType)) {
                                cursorType = newCursorType;
                                UnityPlayer.UnitySendMessage(unityObjectName, "HandleCursorTypeChange", cursorType);
                            }
                        }
                    });
                }
            });
        }
    }

    public void onFrameAvailable(SurfaceTexture texture) {
        // SurfaceTexture requires the GL context that owns the texture to be current on the
        // calling thread.
        surfaceTexture.updateTexImage();
    }

    public void reload() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                browserView.reload();
            }
        });
    }

    public void resize(int width, int height) {
        viewWidth = width;
        viewHeight = height;

        // The buffer size changes at once on the calling thread; the layout runnable reads the
        // fields when it runs, so after several quick resizes the latest size wins.
        surfaceTexture.setDefaultBufferSize(viewWidth, viewHeight);
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Resize the browser to the texture size.
                Rect frame = new Rect(0, 0, viewWidth, viewHeight);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(frame.width(), frame.height());
                params.setMargins(frame.left, frame.top, 0, 0);
                browserView.setLayoutParams(params);

                int wSpec = View.MeasureSpec.makeMeasureSpec(viewWidth, View.MeasureSpec.EXACTLY);
                int hSpec = View.MeasureSpec.makeMeasureSpec(viewHeight, View.MeasureSpec.EXACTLY);
                browserView.measure(wSpec, hSpec);
            }
        });

        if (videoManager != null) {
            videoManager.resize(width, height);
        }
    }

    public void zoomIn() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Zoom steps are applied on the UI thread; runClickTest pairs one zoomIn with one
                // zoomOut.
                browserView.zoomIn();
            }
        });
    }

    public void zoomOut() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                browserView.zoomOut();
            }
        });
    }
}

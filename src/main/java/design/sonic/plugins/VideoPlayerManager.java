/*
 * Runs a set of video players, keyed by video id, that all draw into one shared GL texture, and
 * reports their events back to a browser page as JavaScript calls. Each player gets its own
 * SurfaceTexture on the shared texture name. New frames are copied into the texture in
 * onFrameAvailable only while both the static and the per-instance update flags are on. A play
 * request for an id with no player goes to a Unity object as a message. The id last passed to play
 * or pause is the one redrawn when updates are turned back on.
 */
package design.sonic.plugins;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayerManager implements SurfaceTexture.OnFrameAvailableListener, VideoPlayer.PlayerEventListener {
    /**
     * Shared by every manager; onFrameAvailable needs both this and viewUpdatesEnabled to be true
     * before it updates the texture.
     */
    private static volatile boolean viewUpdatesGloballyEnabled = true;
    /**
     * Set by play and pause and cleared only by clear; it may name an id that has no player, which
     * redrawActivePlayer then skips.
     */
    private String activeVideoId;
    private HashMap<String, VideoPlayer> players = new HashMap<>();
    private JavaScriptBridge browserBridge;
    private String unityObjectName;
    private int textureName;
    private int textureWidth;
    private int textureHeight;
    private volatile boolean viewUpdatesEnabled = true;
    /**
     * Only the write lock is used, around flag changes; onFrameAvailable reads the volatile flag
     * without locking.
     */
    private ReentrantReadWriteLock viewLock = new ReentrantReadWriteLock();

    public VideoPlayerManager(int textureName, int textureWidth, int textureHeight, JavaScriptBridge browserBridge, String unityObjectName) {
        this.textureName = textureName;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        this.browserBridge = browserBridge;
        this.unityObjectName = unityObjectName;
    }

    /**
     * Turns an unknown id into a checked exception, so every per-id public method makes its caller
     * handle a missing player.
     */
    private VideoPlayer getPlayer(String videoId) throws Exception {
        VideoPlayer player = this.players.get(videoId);
        if(player == null) {
            throw new Exception(String.format("No videoPlayer instance for the videoId %s", videoId));
        }
        return player;
    }

    private void redrawActivePlayer() {
        if(this.activeVideoId != null) {
            VideoPlayer player = this.players.get(this.activeVideoId);
            if(player != null) {
                player.forceDraw();
            }
        }
    }

    public static void globallyDisableViewUpdates() {
        VideoPlayerManager.viewUpdatesGloballyEnabled = false;
    }

    public static void globallyEnableViewUpdates() {
        VideoPlayerManager.viewUpdatesGloballyEnabled = true;
    }

    public void clear() {
        for(VideoPlayer player : this.players.values()) {
            player.destroy();
        }
        this.players.clear();
        this.activeVideoId = null;
    }

    public void createVideoPlayerAndPlay(String paramsString) {
        try {
            // Clear the shared texture to black before the video starts
            SurfaceTexture initialSharedSurface = new SurfaceTexture(this.textureName);
            Surface placeholderSurface = new Surface(initialSharedSurface);
            Canvas c = placeholderSurface.lockCanvas(null);
            c.drawColor(Color.BLACK);
            placeholderSurface.unlockCanvasAndPost(c);
            // updateTexImage copies the black frame into the texture before the temporary surface
            // and texture are released.
            initialSharedSurface.updateTexImage();
            placeholderSurface.release();
            initialSharedSurface.release();

            // A missing key or a non-boolean flag throws JSONException, caught below, so no player
            // is created, although the texture has already been cleared.
            JSONObject params = new JSONObject(paramsString);
            String videoId = params.getString("videoId");
            String videoUrl = params.getString("videoUrl");
            boolean muted = params.getBoolean("muted");
            boolean loop = params.getBoolean("loop");

            // A second SurfaceTexture on the same texture name feeds the new player; with the
            // manager as its listener, its frames obey the view update flags.
            SurfaceTexture surfaceTexture = new SurfaceTexture(this.textureName);
            surfaceTexture.setOnFrameAvailableListener(this);
            surfaceTexture.setDefaultBufferSize(this.textureWidth, this.textureHeight);

            VideoPlayer player = new VideoPlayer(surfaceTexture);
            player.setMuted(muted);
            player.setLooping(loop);
            player.setClient(this);

            // Reusing a videoId destroys the earlier player it replaces.
            VideoPlayer earlierPlayer = this.players.put(videoId, player);
            if(earlierPlayer != null) {
                earlierPlayer.destroy();
            }
            // Playback starts only after the player is in the map, so later calls by this id find
            // it.
            player.play(videoId, videoUrl);
        } catch(JSONException ex) {
            Log.e("VideoPlayerManager", "An  exception occurred while creating the VideoPlayer", ex);
        }
    }

    /**
     * Unlike clear, this leaves activeVideoId set.
     */
    public void destroy() {
        for(VideoPlayer player : this.players.values()) {
            player.destroy();
        }
        this.players.clear();
    }

    /**
     * getPlayer throws before the map is touched if the id is unknown.
     */
    public void destroy(String videoId) throws Exception {
        VideoPlayer player = this.getPlayer(videoId);
        player.destroy();
        this.players.remove(videoId);
    }

    public void disableViewUpdates() {
        this.viewLock.writeLock().lock();
        this.viewUpdatesEnabled = false;
        this.viewLock.writeLock().unlock();
    }

    public void enableViewUpdates() {
        this.viewLock.writeLock().lock();
        this.viewUpdatesEnabled = true;
        this.viewLock.writeLock().unlock();

        // Redrawing the active player puts its current frame into the texture again after updates
        // were off.
        this.redrawActivePlayer();
    }

    @Override
    public void onCurrentTimeChanged(String videoId, float currentTime) {
        // Locale.ROOT keeps a dot as the decimal separator in %f, so 1.5 becomes 1.500000 and the
        // JavaScript parses; JSONObject.quote turns the id into a string literal.
        this.browserBridge.executeJavaScript(String.format(Locale.ROOT,
                "_VRDesktopBrowserAgent.videoManager.setCurrentTime(%s, %f)",
                JSONObject.quote(videoId),
                currentTime
        ));
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // When updateTexImage is skipped, the texture keeps showing the last frame it received.
        if(VideoPlayerManager.viewUpdatesGloballyEnabled && this.viewUpdatesEnabled) {
            surfaceTexture.updateTexImage();
        }
    }

    @Override
    public void onPlayStateChanged(String videoId, boolean isPlaying) {
        this.browserBridge.executeJavaScript(String.format(
                "_VRDesktopBrowserAgent.videoManager.setPlayState(%s, %s)",
                JSONObject.quote(videoId),
                isPlaying ? "true" : "false"
        ));
    }

    @Override
    public void onVideoCompleted(String videoId) {
        this.browserBridge.executeJavaScript(String.format(
                "_VRDesktopBrowserAgent.videoManager.complete(%s)",
                JSONObject.quote(videoId)
        ));
    }

    public void pause(String videoId) throws Exception {
        VideoPlayer player = this.getPlayer(videoId);
        player.pause();
        // Pausing also makes this id the active one for later redraws.
        this.activeVideoId = videoId;
    }

    public void play(String videoId, String videoUrl, String playArgs) {
        this.activeVideoId = videoId;
        VideoPlayer player = this.players.get(videoId);
        if(player == null) {
            // With no player for this id, the raw playArgs go to the Unity object's
            // HandleInitialVideoPlayRequest; activeVideoId is set in both branches.
            UnityPlayer.UnitySendMessage(this.unityObjectName, "HandleInitialVideoPlayRequest", playArgs);
        } else {
            player.play(videoId, videoUrl);
        }
    }

    /**
     * The stored size becomes the default buffer size for players created later; existing players
     * are resized directly.
     */
    public void resize(int width, int height) {
        this.textureWidth = width;
        this.textureHeight = height;
        for(VideoPlayer player : this.players.values()) {
            player.resize(width, height);
        }
    }

    public void setCurrentTime(String videoId, float currentTime) throws Exception {
        VideoPlayer player = this.getPlayer(videoId);
        player.setCurrentTime(currentTime);
    }

    public void setMuted(String videoId, boolean isMuted) throws Exception {
        VideoPlayer player = this.getPlayer(videoId);
        player.setMuted(isMuted);
    }

    public void setVolume(String videoId, float volume) throws Exception {
        VideoPlayer player = this.getPlayer(videoId);
        player.setVolume(volume);
    }
}

/*
 * Plays one video into the SurfaceTexture passed to the constructor by wrapping it in a Surface
 * that the MediaPlayer renders into. The first play call opens the source and prepares it
 * asynchronously, and playWhenPrepared carries the request until onPrepared can start it; pause
 * clears that flag, so a pause that arrives during preparation cancels the start. setPlaying is
 * the single place where play state changes: it starts or stops a main-looper timer that reports
 * the position every 250 ms, and it notifies the client. The stored volume and mute state are
 * combined in applyVolume, and destroy stops the timer before it releases the player, the Surface
 * and the texture.
 */
package design.sonic.plugins;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

/**
 * Plays one page video natively into the SurfaceTexture it is given, and tells its client when
 * the play state changes, the current time while playing, and completion.
 */
public class VideoPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /**
     * Every callback carries the id from the first play call, which is null if play was never
     * called; times are in seconds.
     */
    public interface PlayerEventListener {
        void onCurrentTimeChanged(String videoId, float currentTime);

        void onPlayStateChanged(String videoId, boolean isPlaying);

        void onVideoCompleted(String videoId);
    }

    /**
     * How often the current time is reported while playing, in milliseconds.
     */
    private static final int TIME_UPDATE_INTERVAL = 250;

    private MediaPlayer mediaPlayer = new MediaPlayer();
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private PlayerEventListener client;
    private String videoId;
    /**
     * Set only in onPrepared; seeking and resuming are ignored until then.
     */
    private boolean prepared = false;
    /**
     * Set by play and cleared by pause, so only the latest of the two decides whether onPrepared
     * starts playback.
     */
    private boolean playWhenPrepared = false;
    private boolean muted = false;
    private float volume = 1;
    /**
     * Bound to the main looper, so timeUpdate and setPlaying's scheduling run on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Reports the position in seconds (1234 ms gives 1.234) and then reschedules itself, so it
     * repeats until removeCallbacks cancels it.
     */
    private Runnable timeUpdate = new Runnable() {
        @Override
        public void run() {
            if (client != null) {
                client.onCurrentTimeChanged(videoId, mediaPlayer.getCurrentPosition() / 1000f);
            }
            handler.postDelayed(this, TIME_UPDATE_INTERVAL);
        }
    };

    public VideoPlayer(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
        this.surface = new Surface(surfaceTexture);
        this.mediaPlayer.setSurface(this.surface);
        this.mediaPlayer.setOnPreparedListener(this);
        this.mediaPlayer.setOnCompletionListener(this);
    }

    private void applyVolume() {
        // Mute forces 0 but leaves the stored volume unchanged: with volume 0.5, muting gives 0
        // and unmuting gives 0.5 again.
        float level = this.muted ? 0 : this.volume;
        this.mediaPlayer.setVolume(level, level);
    }

    private void setPlaying(boolean isPlaying) {
        // Any pending update is removed first, so repeated starts never leave two timers running.
        this.handler.removeCallbacks(this.timeUpdate);
        if (isPlaying) {
            this.handler.postDelayed(this.timeUpdate, TIME_UPDATE_INTERVAL);
        }
        if (this.client != null) {
            this.client.onPlayStateChanged(this.videoId, isPlaying);
        }
    }

    public void destroy() {
        // The timer is cancelled before release, so it cannot query a player that has been
        // released.
        this.handler.removeCallbacks(this.timeUpdate);
        this.mediaPlayer.release();
        this.surface.release();
        this.surfaceTexture.release();
    }

    /**
     * Draws the latest frame into the texture even while frame updates are gated off.
     */
    public void forceDraw() {
        this.surfaceTexture.updateTexImage();
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // Time updates stop and "not playing" is reported before completion is reported.
        setPlaying(false);
        if (this.client != null) {
            this.client.onVideoCompleted(this.videoId);
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        this.prepared = true;
        // Starts now only if play was called and not followed by pause while preparation was
        // running.
        if (this.playWhenPrepared) {
            this.mediaPlayer.start();
            setPlaying(true);
        }
    }

    public void pause() {
        this.playWhenPrepared = false;
        // Before preparation this only clears the pending start.
        if (this.prepared && this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.pause();
            setPlaying(false);
        }
    }

    /**
     * The first call sets the source and prepares it asynchronously; later calls resume.
     */
    public void play(String videoId, String videoUrl) {
        this.playWhenPrepared = true;
        // A null id marks the first call; later calls ignore their arguments and only resume.
        if (this.videoId == null) {
            this.videoId = videoId;
            try {
                this.mediaPlayer.setDataSource(videoUrl);
                this.mediaPlayer.prepareAsync();
            } catch (Exception e) {
                // The failure is only logged; the client is not told.
                Log.e("VideoPlayer", "An exception occurred while opening the video " + videoUrl, e);
            }
        } else if (this.prepared && !this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.start();
            setPlaying(true);
        }
    }

    public void resize(int width, int height) {
        this.surfaceTexture.setDefaultBufferSize(width, height);
    }

    public void setClient(PlayerEventListener client) {
        this.client = client;
    }

    public void setCurrentTime(float currentTime) {
        if (this.prepared) {
            // Seconds become whole milliseconds by truncation: 12.5 becomes 12500.
            this.mediaPlayer.seekTo((int) (currentTime * 1000));
        }
    }

    public void setLooping(boolean looping) {
        this.mediaPlayer.setLooping(looping);
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        applyVolume();
    }

    public void setVolume(float volume) {
        this.volume = volume;
        applyVolume();
    }
}

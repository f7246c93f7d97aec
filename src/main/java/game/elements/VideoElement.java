/*
 * Plays a video through a media player whose frames feed a GL texture, and exposes it as a scene
 * element with render and game-step priorities. The constructor links the player, this element and
 * the texture, and installs an error listener that marks the element as failed and makes it leave.
 * start and pause keep their own trackPlaying flag, separate from the player's state, and touch
 * the player only once it is prepared. The completion listener clears that flag and forwards to a
 * caller-supplied listener. The loadVideo overloads pass through to the player's loadMedia,
 * defaulting to no download, and log failures instead of throwing.
 */
package game.elements;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import app.BaseApplication;
import app.CoreApplication;

import display.gl.GLVideoTexture;

import game.GameStepObject;
import game.RenderableObject;

import java.util.Locale;

import media.DownloadManager;
import media.MediaManager;

public class VideoElement extends SceneElement implements
        RenderableObject,
        GameStepObject
{
    /**
     * Both priorities default to -1 until set.
     */
    private int renderPrio = -1;
    private int gameStepPrio = -1;
    /**
     * Set to true only by the player's error listener and never reset here.
     */
    private boolean error = false;
    /**
     * Requested playback state, which can differ from the player's own isPlaying, for example
     * after start on an unprepared player.
     */
    private boolean trackPlaying = false;

    private final GLVideoTexture videoTexture;
    private final media.MediaPlayer mediaPlayer;

    media.MediaPlayer.SelfRunnable preStartCallback = null;

    public VideoElement() {
        super();
        // The GL element is not attached yet at this point, so the name reaches only the element,
        // not the texture.
        setName("video");

        mediaPlayer = new media.MediaPlayer();
        mediaPlayer.setVideoElement( this );
        videoTexture = new GLVideoTexture();
        videoTexture.setMediaPlayer(mediaPlayer);
        setGlElement(videoTexture);

        this.setAlpha(1);

        MediaPlayer.OnErrorListener mpErrorListener = (mp, what, extra) -> {
            // Reports against whichever element the player currently points to, which the
            // constructor sets to this one.
            VideoElement playerVid = mediaPlayer.getVideoElement();
            String err = String.format(
                    Locale.ENGLISH, "VideoElement(%s).mediaPlayer.OnErrorListener() path=%s what=%d extra=%d",
                    playerVid.getName(),
                    mediaPlayer.getFilePath(),
                    what, extra
            );
            CoreApplication.logMsg(err, true);
            playerVid.error = true;
            // After logging the failing path and codes, the element is made to leave with an
            // argument of 2.0.
            playerVid.elementLeave(2.0);

            return false;
        };
        mediaPlayer.setOnErrorListener( mpErrorListener );
    }

    @Override
    public int getRenderPrio() {
        return renderPrio;
    }

    @Override
    public void setRenderPrio(int renderPrio) {
        this.renderPrio = renderPrio;
    }

    @Override
    public int getGameStepPrio() {
        return gameStepPrio;
    }

    @Override
    public void setGameStepPrio(int gameStepPrio) {
        this.gameStepPrio = gameStepPrio;
    }

    @Override
    public void setName(String s) {
        super.setName(s);
        // Keeps the texture's name in step with the element's once the texture is attached.
        if( getGlElement() != null )
            getGlElement().setName(s);
    }

    private void resetPlayer() {
    }

    @Override
    public void onRemove() {
        super.onRemove();
        // Checks the player itself, but pause returns early when trackPlaying is already false.
        if( mediaPlayer.isPlaying() ) {
            String filePath = mediaPlayer.getFilePath();
            CoreApplication.logMsg(String.format(
                    Locale.ENGLISH, "VideoElement.onRemove() pause() filename=%s",
                    filePath==null ? "null" : filePath));
            pause();
        }
    }

    public GLVideoTexture getVideoTexture() {
        return videoTexture;
    }

    public media.MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public boolean isError() {
        return error;
    }

    public boolean isPlaying() {
        return trackPlaying;
    }

    private void setPlaying(boolean state) {
        trackPlaying = state;
    }
    protected void setPreStartCallback( media.MediaPlayer.SelfRunnable callback ) {
        // Binds the callback to this element's player before storing it, so it acts on the right
        // player when posted.
        callback.setThisPlayer( mediaPlayer );
        this.preStartCallback = callback;
    }

    /**
     * only playback
     */
    public void start() {
        // Repeated starts are ignored; the flag is set before the preparation check, so a start on
        // an unprepared player still counts as playing.
        if( isPlaying() )
            return;
        setPlaying(true);

        if( getMediaPlayer().isPrepared() ) {
            try {
                if( preStartCallback != null ) {
                    // Posting queues the callback on the main thread; when start is called from
                    // the main thread it runs after this method returns, so it can run after
                    // playback has begun.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(preStartCallback);
                }
            }
            catch( Exception err ) {
                BaseApplication.logMsg("VideoElement.start() preStartCallback ("+mediaPlayer.getFilePath()+") "+err.getMessage());
            }
            // Reinstalls the internal completion listener on every start so the flag is cleared
            // when playback ends.
            getMediaPlayer().setOnCompletionListener( videoCompletion );
            getMediaPlayer().start();
        }
        else {
            startWhenNotPrepared();
        }
    }
    public void startWhenNotPrepared() {
    }
    /**
     * pause only
     */
    public void pause() {
        if( !isPlaying() )
            return;
        setPlaying(false);

        // The flag is cleared even when the player is unprepared, so a later start goes through
        // again.
        if( getMediaPlayer().isPrepared() ) {
            if( getMediaPlayer().isPlaying() ) {
                getMediaPlayer().pause();
            }
        }
    }

    private MediaPlayer.OnCompletionListener videoCompletion = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            {
                String filePath = mediaPlayer.getFilePath();
                CoreApplication.logMsg(String.format(
                        Locale.ENGLISH, "VideoElement.videoCompletion.onCompletion() filename=%s",
                        filePath==null ? "null" : filePath));
            }

            // The flag is cleared before the external listener runs, so that listener can call
            // start again.
            setPlaying(false);

            if( playerCompletion != null )
                playerCompletion.onCompletion(mp);
        }
    };
    private MediaPlayer.OnCompletionListener playerCompletion = null;

    /**
     * Replaces any previously set listener; null stops forwarding.
     */
    public void setOnCompletionListener( MediaPlayer.OnCompletionListener callback ) {
        playerCompletion = callback;
    }

    public void loadVideo(
            MediaManager.Media mediaMedia,
            media.MediaPlayer.SelfRunnable onPrepared
    )
    {
        try {
            mediaPlayer.loadMedia(
                    mediaMedia,
                    onPrepared,
                    DownloadManager.DownloadType.NO_DOWNLOAD
            );
        }
        catch( Exception err ) {
            String serr = String.format("VideoElement.loadVideo(%s) path=%s err=%s", mediaMedia.name(),mediaMedia.getPath(), err.getMessage());
            CoreApplication.logMsg(serr, true);
        }
    }

    public void loadVideo( String filePath )  {
        loadVideo( filePath, DownloadManager.DownloadType.NO_DOWNLOAD );
    }

    void loadVideo(
            String filePath,
            DownloadManager.DownloadType downloadType
    ) {
        // Sets the media as soon as it loads, with no prepared or not-downloaded callbacks.
        this.loadVideo( filePath, downloadType, true, null, null );
    }

    protected void loadVideo(
            String filePath,
            DownloadManager.DownloadType downloadType,
            boolean setAfterLoad,
            media.MediaPlayer.SelfRunnable onPrepared,
            media.MediaPlayer.SelfRunnable notDownloaded
    ) {
        try {
            // Any exception from the player is logged with the path and swallowed, so callers get
            // no failure signal from this call.
            mediaPlayer.loadMedia(
                    filePath,
                    downloadType,
                    setAfterLoad,
                    onPrepared,
                    notDownloaded
            );
        }
        catch( Exception err ) {
            String serr = String.format("VideoElement.loadVideo(%s) err=%s", (filePath==null ? "null" : filePath), err.getMessage());
            CoreApplication.logMsg(serr, true);
        }
    }
}

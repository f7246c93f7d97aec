/*
 * Extends the platform media player with loading from a folder on external storage or from app
 * assets, optional download of missing files, a per-media volume multiplier and pitch control at
 * start. Loading goes through setDataSourceFromFile, which sets the source and prepares
 * synchronously; when the file is absent, loadMedia may hand a retry callback to the download
 * manager. The prepared listener marks the player prepared and posts a stored SelfRunnable bound
 * to this player. The loaded, prepared and downloading flags go through synchronized accessors,
 * and reset clears the first two.
 */
package media;

import android.media.PlaybackParams;
import android.media.VolumeShaper;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import app.BaseApplication;
import app.CoreApplication;

import game.BaseGame;
import game.elements.VideoElement;

import java.io.File;
import java.util.Locale;

public class MediaPlayer extends android.media.MediaPlayer {
    private float pitchRatio = 0f;               // 0=Normal, < 0 = Low, > 0  = High
    private float speedRatio = 0f;               // 0=Normal, < 0 = Slow, > 0 = Fast
    /**
     * Path relative to the storage folder, or the asset path; also used in log messages from the
     * listeners.
     */
    private String filePath = null;
    private boolean loaded = false;
    private boolean error = false;
    private boolean prepared = false;
    private VideoElement videoElement = null;
    private SelfRunnable postPreparedCallback = null;
    private boolean downloading = false;
    private float myVolume = 1f;            // multiplier from media
    /**
     * Average of the last left and right volumes passed to setVolume, before the multiplier is
     * applied.
     */
    private float currentVolume = 1f;
    /**
     * Last shaper made through createVolumeShaper; getVolume reads its volume in place of the
     * computed one.
     */
    private VolumeShaper shaper = null;

    public MediaPlayer() {
        super();
        setOnPreparedListener(new OnPreparedListener());
        OnErrorListener mpErrorListener = (mp, what, extra) -> {
            // called when a MediaPlayer encounters an asynchronous error.
            String err = String.format(Locale.ENGLISH, "MediaPlayer().OnErrorListener() path=%s what=%d extra=%d"
                    , ((MediaPlayer)mp).getFilePath(), what, extra);
            CoreApplication.logMsg(err, true);
            // Stays set until the next successful onPrepared clears it; reset does not clear it.
            error = true;
            //*** WARNING: if false, then OnCompletionListener.onCompletion() is called
            return false;
        };
        setOnErrorListener(mpErrorListener);
    }
    MediaPlayer(MediaManager.Media media, SelfRunnable onPrepared) {
        this(media, onPrepared, DownloadManager.DownloadType.NO_DOWNLOAD);
    }
    MediaPlayer(MediaManager.Media media, SelfRunnable onPrepared, DownloadManager.DownloadType downloadType) {
        this();
        loadMedia(media, onPrepared, downloadType);
    }

    /**
     * Assets are handed to the media manager with the callback registered first; other media go
     * through the path overload with prepareAfterLoad set and no notDownloaded callback. The media
     * volume becomes the multiplier in both branches.
     */
    public void loadMedia(MediaManager.Media media, SelfRunnable onPrepared, DownloadManager.DownloadType downloadType) {
        if(media.isAsset()) {
            filePath = media.getPath();
            if(onPrepared != null)
                setPostPreparedCallback(onPrepared);
            setMyVolume(media.getVolume());
            BaseGame.mediaManager().loadAssetMedia(this, media);
        } else {
            filePath = media.getPath();
            setMyVolume(media.getVolume());
            loadMedia(filePath, downloadType, true, onPrepared, null);
        }
    }

    public void setPitchRatio(float pitchRatio) {
        this.pitchRatio = pitchRatio;
    }
    public void setSpeedRatio(float speedRatio) {
        this.speedRatio = speedRatio;
    }

    public String getFilePath() {
        return filePath;
    }
    public synchronized boolean isLoaded() {
        return loaded;
    }
    private synchronized void setLoaded(boolean loaded_) {
        loaded = loaded_;
    }
    public boolean isError() { return error; }
    public synchronized boolean isPrepared() { return prepared; }
    private synchronized void setPrepared(boolean prepared) { this.prepared = prepared; }
    public VideoElement getVideoElement() {
        return videoElement;
    }
    public void setVideoElement(VideoElement videoElement) {
        this.videoElement = videoElement;
    }
    /**
     * Binds the callback to this player so it can reach the player through getThisPlayer when it
     * runs.
     */
    private void setPostPreparedCallback(SelfRunnable postPreparedCallback_) {
        postPreparedCallback_.setThisPlayer(this);
        postPreparedCallback = postPreparedCallback_;
    }

    /**
     * Clears the flags so isLoaded and isPrepared match the player's state after reset, including
     * the reset done when a load fails.
     */
    @Override
    public void reset() {
        super.reset();
        setLoaded(false);
        setPrepared(false);
    }

    /**
     * For "music/a.mp3" this gives the external storage root, then the fixed folder, then
     * "/music/a.mp3"; File.toString drops the folder's trailing slash, so the parts are joined by
     * single slashes.
     */
    private String getCompletePath(String filePath) {
        File root = Environment.getExternalStorageDirectory();
        File dir = new File(root.getAbsolutePath() + "/neonproject/");
        return dir +"/"+ filePath;
    }
    private boolean sourceFileExists(String completeFilePath) {
        File file = new File(completeFilePath);
        return file.exists();
    }
    private boolean setDataSourceFromFile(String filePath) {
        String completeFilePath = getCompletePath(filePath);
        // Returns true when the file exists and was loaded. A file that setDataSource or prepare
        // rejects gives false, as a missing one does, so callers download it or give up.
        if(sourceFileExists(completeFilePath)) {
            try {
                Uri uri = Uri.parse(completeFilePath);
                setDataSource(BaseApplication.instance().getBaseContext(), uri);
                // Loaded is set before prepare(); reset() clears it again when prepare fails.
                setLoaded(true);
                prepare();
            } catch (Exception e) {
                BaseApplication.logMsg("MediaPlayer.setDataSourceFromFile(" + completeFilePath + ") " + e.getMessage());
                reset();
                return false;
            }
            return true;
        }
        return false;
    }
    public synchronized boolean isDownloading() { return downloading; }
    private synchronized void setDownloading(boolean downloading) { this.downloading = downloading; }

    /**
     * Runnable that carries the player it belongs to; only callbacks passed through
     * setPostPreparedCallback get the player set here.
     */
    public abstract static class SelfRunnable implements Runnable {
        private MediaPlayer thisPlayer = null;
        public SelfRunnable() {
        }
        public MediaPlayer getThisPlayer() {
            return thisPlayer;
        }
        public void setThisPlayer(MediaPlayer thisPlayer) {
            this.thisPlayer = thisPlayer;
        }
    }

    /** called when the media file is ready for playback.
     * */
    public class OnPreparedListener implements android.media.MediaPlayer.OnPreparedListener {
        public OnPreparedListener() {
        }
        @Override
        public void onPrepared(android.media.MediaPlayer mp) {
            BaseApplication.logMsg(String.format(Locale.ENGLISH
                    , "MediaPlayer.OnPreparedListener.onPrepared() length=%d name=%s"
                    , mp.getDuration(), ((MediaPlayer)mp).getFilePath()));
            // Marks readiness before the callback is posted, so the callback sees isPrepared true.
            setPrepared(true);
            if(error) error = false;
            try {
                if(postPreparedCallback != null) {
                    // Posts to the looper of the thread running onPrepared rather than calling the
                    // callback inline.
                    new Handler().post(postPreparedCallback);
                }
            } catch (Exception e) {
                BaseApplication.logMsg("MediaPlayer.OnPreparedListener.onPrepared(" + filePath + ") " + e.getMessage());
            }
        }
    }

    public float getMyVolume() {
        return myVolume;
    }
    /**
     * With currentVolume 0.75 and volume 0.5, both channels are set to 0.375; any earlier left and
     * right difference is replaced by their average.
     */
    public void setMyVolume(float volume) {
        myVolume = volume;
        // reapply the current volume so the new multiplier takes effect
        setVolume(currentVolume, currentVolume);
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        // Example: setVolume(0.5, 1.0) with myVolume 0.8 stores 0.75 and sets the channels to 0.4
        // and 0.8.
        currentVolume = (leftVolume + rightVolume) / 2f;
        super.setVolume(leftVolume * myVolume, rightVolume * myVolume);
    }

    public VolumeShaper getShaper() {
        return shaper;
    }

    /**
     * Without a shaper, currentVolume 0.75 and myVolume 0.8 give 0.6; below API level O the shaper
     * is never consulted.
     */
    public float getVolume() {
        float volume = currentVolume * myVolume;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // an active VolumeShaper determines the effective volume
                if(shaper != null)
                    volume = shaper.getVolume();
            } catch (Exception e) {
                BaseApplication.logMsg("MediaPlayer.getVolume() " + e.getMessage());
            }
        }
        return volume;
    }

    @Override
    public VolumeShaper createVolumeShaper(VolumeShaper.Configuration configuration) {
        // Stores the shaper so getVolume can report its volume.
        return shaper = super.createVolumeShaper(configuration);
    }

    /**
     * The callback is bound before loading so a prepare triggered by the load can post it.
     * prepareAfterLoad only matters in the download callback, where it decides whether the file is
     * loaded again.
     */
    public void loadMedia(String filePath, DownloadManager.DownloadType downloadType, boolean prepareAfterLoad
            , SelfRunnable onPrepared, SelfRunnable notDownloaded) {
        this.filePath = filePath;
        if(onPrepared != null)
            setPostPreparedCallback(onPrepared);
        // When the local file loads and prepares, nothing more is done; otherwise downloadType
        // decides whether a fetch may start.
        if(setDataSourceFromFile(filePath))
            ;
        else {
            boolean canDownload;
            // WIFI allows a download only while WiFi is connected, INTERNET always allows one, and
            // NO_DOWNLOAD or any other value never does.
            switch (downloadType) {
                case WIFI:
                    canDownload = BaseApplication.getWifiConnector().isWifiConnected();
                    break;
                case INTERNET:
                    canDownload = true;
                    break;
                case NO_DOWNLOAD:
                default:
                    canDownload = false;
                    break;
            }
            // The downloading flag keeps a second fetch from starting on this player while one is
            // pending; a call in that state falls through to the notDownloaded branch.
            if (canDownload && !isDownloading()) {
                setDownloading(true);
                //not downloaded yet
                Runnable postDownloadCallback = () -> {
                    try {
                        // When prepareAfterLoad is false the file is not loaded here, so
                        // loadFailed stays false and only the existence check below decides.
                        boolean loadFailed = prepareAfterLoad && !setDataSourceFromFile(filePath);
                        // The file is checked again after the download. notDownloaded runs if the
                        // file is still absent or could not be loaded.
                        String completeFilePath = getCompletePath(filePath);
                        if (loadFailed || !sourceFileExists(completeFilePath)) {
                            if (notDownloaded != null)
                                new Handler().post(notDownloaded);
                        }
                    } catch (Exception e) {
                        BaseApplication.logMsg("MediaPlayer.loadMedia() setPostExecuteCallback new Runnable() " +
                                filePath + "; " + e.getMessage());
                    }
                    // Runs after the try block, so the flag is cleared even when loading throws.
                    setDownloading(false);
                };
                // The retry callback is handed to the download manager together with the relative
                // path.
                BaseGame.downloadManager().connectDownloadVisualizer(filePath, postDownloadCallback);
            } else if(notDownloaded != null) {
                // Reached when no download is allowed or one is already running for this player.
                try {
                    // run on UI thread
                    new Handler(Looper.getMainLooper()).post(notDownloaded);
                } catch (Exception e) {
                    BaseApplication.logMsg("MediaPlayer.loadMedia() " + filePath + "; " + e.getMessage());
                }
            }
        }
    }

    @Override
    public void start() throws IllegalStateException {
        // With both ratios at 0 playback starts unchanged, and below API level M the ratios are
        // ignored.
        if (pitchRatio == 0f && speedRatio == 0f) super.start();  // normal
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Each pitch unit moves the pitch by 20 percent: a pitchRatio of 1 gives 1.2, and a
            // pitchRatio of -1 gives 0.8.
            float pitch = 1f + (pitchRatio * .2f);
            float speed = 1f + (speedRatio * 0f);  // speedRatio currently has no effect
            // setting playback params with a non-zero speed starts playback
            PlaybackParams p = getPlaybackParams();
            p.setPitch(pitch);
            p.setSpeed(speed);
            setPlaybackParams(p);
        } else super.start();   // playback params not available
    }
}

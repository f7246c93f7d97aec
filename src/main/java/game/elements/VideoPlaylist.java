package game.elements;

import media.DownloadManager;
import media.MediaPlayer;

/**
 * Video element that plays a list of files one after another, starting over after the last one,
 * and seeks forward or back by a number of milliseconds.
 */
public class VideoPlaylist extends VideoElement {

    private String[] playlist = new String[0];
    private int current = -1;       // index of the loaded file, -1 until the first start
    private DownloadManager.DownloadType downloadType = DownloadManager.DownloadType.NO_DOWNLOAD;

    private final MediaPlayer.SelfRunnable onVideoPrepared = new MediaPlayer.SelfRunnable() {
        @Override
        public void run() {
            MediaPlayer mp = getThisPlayer();
            if (!mp.isPrepared()) {
                return;
            }
            getVideoTexture().expandSourceTextureToFitTarget(mp.getVideoWidth(), mp.getVideoHeight(), getSize().x, getSize().y);
            getVideoTexture().setSourceTextureRatio(1, 1);
            // reset() before each file dropped the player's surface
            getVideoTexture().mediaPlayerResetSurface();
            initRendering();
            // A player loaded by path has a media volume of 0; the volume the caller set with
            // setVolume is applied unscaled.
            mp.setMyVolume(1f);
            if (isPlaying() && !mp.isPlaying()) {
                // Asked to play before the file was ready: start again through VideoElement.start,
                // which installs the completion listener that moves on to the next file.
                pause();
                start();
            }
        }
    };

    public VideoPlaylist() {
        setName("video-playlist");
        setOnCompletionListener(mp -> {
            // Playback starts only after the next file is prepared, through onVideoPrepared.
            loadNext();
            start();
        });
    }

    public void setPlaylist(String[] playlist) {
        this.playlist = playlist;
        // The new list starts from its first file at the next start. A file that is already loaded
        // keeps playing.
        current = -1;
    }

    public void setDownloadType(DownloadManager.DownloadType downloadType) {
        this.downloadType = downloadType;
    }

    @Override
    public void start() {
        // the first file is loaded on the first start, once the download type is known
        if (current < 0) {
            loadNext();
        }
        super.start();
    }

    public void fastForward(int ms) {
        MediaPlayer mp = getMediaPlayer();
        if (mp.isPrepared()) {
            // Clamped to the duration, so seeking past the end stops at the end.
            mp.seekTo(Math.min(mp.getCurrentPosition() + ms, mp.getDuration()));
        }
    }

    public void fastRewind(int ms) {
        MediaPlayer mp = getMediaPlayer();
        if (mp.isPrepared()) {
            // Clamped at 0, so rewinding past the start stops at the start.
            mp.seekTo(Math.max(mp.getCurrentPosition() - ms, 0));
        }
    }

    private void loadNext() {
        // The playlist must not be empty, because % 0 throws ArithmeticException. With 3 files,
        // current goes -1 → 0 and 2 → 0.
        current = (current + 1) % playlist.length;
        // Reset before each file, and onVideoPrepared attaches the surface again.
        getMediaPlayer().reset();
        loadVideo(playlist[current], downloadType, true, onVideoPrepared, null);
    }
}

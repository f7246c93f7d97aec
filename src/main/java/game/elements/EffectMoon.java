/*
 * Plays one full-scene background video per instance, made by the three factories below. restart
 * fades the element in, loads the video if the player is not yet prepared, and starts playback.
 * onVideoPrepared sizes the texture to the game area, mutes the video and turns looping off, and
 * restarts playback if start came before the video was ready. The completion listener set in the
 * constructor fades the element out. gameStepDone then removes it from rendering and clears the
 * game's elementMoon slot, while notDownloaded ends a run whose file cannot be fetched.
 */
package game.elements;

import game.BaseGame;
import game.GameHelper;

import media.DownloadManager;
import media.MediaManager;
import media.MediaPlayer;

/**
 * Background effect of the sun, the moon or Jupiter: a video over the whole scene that fades in,
 * plays once and fades out, then frees GameController.elementMoon so that ProcessEffects can make
 * the next one. SpriteFactory keeps the sun and the moon and reuses them.
 */
public class EffectMoon extends VideoElement {

    // Jupiter instead of the sun or moon for the next effect; set by SeattleGameController
    public static boolean videoJupiter = false;

    private static final String VIDEO_SUN = "data/Neon Solar Spots.mp4";
    private static final String VIDEO_MOON = "data/Neon Moon Phases.mp4";
    /**
     * One interval shared by the fade-in in restart and the fade-out started by the completion
     * listener.
     */
    private static final double FADE_INTERVAL = 5;

    private final String filePath;      // null for Jupiter, an asset

    /**
     * Runs when a load finishes, but returns without touching the texture or player if the player
     * did not become prepared.
     */
    private final MediaPlayer.SelfRunnable onVideoPrepared = new MediaPlayer.SelfRunnable() {
        @Override
        public void run() {
            MediaPlayer mp = getThisPlayer();
            if (!mp.isPrepared()) {
                return;
            }
            // The texture is sized from the video's own dimensions against the game area, and its
            // geometry is set before initRendering is called.
            getVideoTexture().expandSourceTextureToFitTarget(mp.getVideoWidth(), mp.getVideoHeight(), GameHelper.GAME_WIDTH, GameHelper.GAME_HEIGHT);
            getVideoTexture().setSourceTextureRatio(1, 1);
            initRendering();
            // a silent background, as the Jupiter video's media volume 0 says
            mp.setVolume(0, 0);
            // With looping off, playback reaches its end, so the constructor's completion listener
            // can start the fade-out.
            mp.setLooping(false);
            if (isPlaying() && !mp.isPlaying()) {
                // Asked to play before the video was ready: start again through VideoElement.start,
                // which installs the completion listener that ends the effect.
                pause();
                start();
            }
        }
    };

    // the file is missing and cannot be downloaded now: the effect ends at once
    private final MediaPlayer.SelfRunnable notDownloaded = new MediaPlayer.SelfRunnable() {
        @Override
        public void run() {
            elementLeave(0);
        }
    };

    private EffectMoon(String name, String filePath) {
        setName(name);
        this.filePath = filePath;
        getPosition().set(500, GameHelper.GAME_HEIGHT / 2);
        getSize().set(GameHelper.GAME_WIDTH, GameHelper.GAME_HEIGHT);
        // Set once per instance, so a reused sun or moon keeps ending with the same fade-out on
        // every restart.
        setOnCompletionListener(mp -> elementLeave(FADE_INTERVAL));
    }

    public static EffectMoon createJupiter() {
        return new EffectMoon("jupiter", null);
    }

    public static EffectMoon createSun() {
        return new EffectMoon("sun", VIDEO_SUN);
    }

    public static EffectMoon createMoon() {
        return new EffectMoon("moon", VIDEO_MOON);
    }

    /**
     * Rewinds the video of a reused sun or moon.
     */
    public void restartVideo() {
        // Only a prepared player is rewound; an unprepared one is loaded from the start by restart
        // anyway.
        if (getMediaPlayer().isPrepared()) {
            getMediaPlayer().seekTo(0);
        }
    }

    /**
     * Enters the scene again with fresh fades and plays the video; loads it first if it is not
     * ready (a new effect, or a file that was missing last time).
     */
    public void restart() {
        // Resets the alpha to zero so a reused effect, left at whatever alpha its last run ended
        // with, fades in from transparent.
        setFadeAlpha(0);
        elementEnter(FADE_INTERVAL);
        // loaded after entering, so a notDownloaded posted by the load ends this run
        if (!getMediaPlayer().isPrepared()) {
            // Jupiter loads from bundled media with no download step, so it has no notDownloaded
            // path.
            if (filePath == null) {
                loadVideo(MediaManager.Media.VID_JUPITER, onVideoPrepared);
            } else {
                loadVideo(filePath, DownloadManager.DownloadType.WIFI, true, onVideoPrepared, notDownloaded);
            }
        }
        // Called even while a load is still pending; onVideoPrepared sees isPlaying and restarts
        // playback once the video is ready.
        start();
    }

    @Override
    public void gameStepDone() {
        // leaves the scene (VideoElement.onRemove pauses the video) and the rendering list
        super.gameStepDone();
        BaseGame.game().removeRenderingElement(this);
        BaseGame.game().elementMoon = null;
    }
}

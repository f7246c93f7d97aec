/*
 * Plays the game's audio through three routes: short effects loaded from assets into a SoundPool,
 * two fixed tones from a ToneGenerator, and longer tracks held in this package's MediaPlayer
 * objects. Those players cover background music, background noise and per-sound players with fade
 * curves. init() must run first; it creates the tone generator and SoundPool, then builds the
 * music and noise players for the running game, whose callbacks pick the first track and start it
 * if the play flags are already set. Music rotates: each track plays without looping, and its
 * completion listener selects the next prepared track and plays it, while noise loops.
 * updateMusicOrNoise() turns game state into the two play flags, and play, pause and stop route
 * each Media constant to its player, tone or pool.
 */
package media;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.media.VolumeShaper;
import android.os.Build;
import android.util.SparseArray;

import app.BaseApplication;
import app.CoreApplication;

import game.BaseGame;
import game.elements.ProgressVisualizer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

import static app.CoreApplication.logMsg;
import static game.BaseGame.SHOW_DEBUG_INFO_VIS;
import static game.BaseGame.scene;

/**
 * Handles audio stuff. It's just a wrapper around {@link MediaPlayer}. It contains sounds played by {@link SoundPool}
 * and {@link ToneGenerator}.
 */

public class MediaManager {

    private static final float def = 0.43f;
    /**
     * Millisecond timestamps for the log lines of playWithFading, pause and stop; being static,
     * one instance serves every MediaManager.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);

    /**
     * Pool of reusable sound banks: getSoundBank takes from the head and returnSoundBank adds
     * reset banks at the tail.
     */
    private final Queue<MediaManagerSoundBank> mediaManagerSoundBanks = new LinkedList<>();

    /**
     * Every sound the manager knows. The constructor arguments are a number the constructor does
     * not keep, a display name for logs and toString, an asset flag, an autoload flag, a playback
     * volume from 0 to 1, and a file path. Only entries with a non-empty path, asset true and
     * autoload true get a SoundPool id at init; the rest go through MediaPlayer objects or the
     * special cases in play. Several entries share a file or a display name, so a name in the log
     * does not always identify one constant.
     */
    public enum Media {
        /**
         * Fallback for the random helpers such as playBeep; its empty path keeps it out of the
         * SoundPool, so playing it only logs an unknown sound.
         */
        NONE(0, "", false, true, 0.43f, ""),
        /**
         * BG_MUSIC and BG_NOISE name no file; play, pause, stop and isPlaying map them to
         * whichever player is currently in musicPlayer or noisePlayer.
         */
        BG_MUSIC(1, "BG_MUSIC", false, true, 0.43f, ""),
        BG_NOISE(2, "BG_NOISE", false, true, 0.43f, ""),
        //pacman
        FX_BEER(3, "FX_BEER", true, true, 0.43f, "pacman_orig/pacman_eatghost.wav"),
        FX_BEER_OUT(4, "FX_BEER_OUT", true, true, 0.43f, "startrek/scrsearch.mp3"),
        FX_DEATH(5, "FX_DEATH", true, true, 0.43f, "pacman_orig/pacman_death.wav"),
        FX_FRUIT(6, "FX_FRUIT", true, true, 0.43f, "pacman_orig/pacman_eatfruit.wav"),
        FX_START(7, "FX_START", true, true, 0.43f, "pacman_orig/pacman_ringtone.mp3"),
        FX_GAMEOVER(8, "FX_GAMEOVER", true, true, 0.43f, "pacman_orig/pacman_ringtone.mp3"),
        /**
         * Handled by the ToneGenerator in play and stop rather than by a file.
         */
        FX_TONE1(9, "FX_TONE1", false, true, 0.43f, ""),
        FX_TONE2(10, "FX_TONE2", false, true, 0.43f, ""),
        FX_BEEP1(11, "FX_BEEP1", true, true, 0.23f, "startrek/computerbeep_24.mp3"),
        FX_BEEP2(12, "FX_BEEP2", true, true, 0.23f, "startrek/computerbeep_29.mp3"),
        FX_BEEP3(13, "FX_BEEP3", true, true, 0.23f, "startrek/computerbeep_68.mp3"),
        FX_BEEP4(14, "FX_BEEP4", true, true, 0.23f, "startrek/input_ok_1_clean.mp3"),
        FX_BEEP5(15, "FX_BEEP5", true, true, 0.23f, "startrek/input_ok_2_clean.mp3"),
        FX_BEEP6(16, "FX_BEEP6", true, true, 0.23f, "startrek/scrshow.mp3"),
        //effects
        FX_AMBULANCE1(17, "FX_AMBULANCE1", true, true, 0.43f, "effects/ambulance-1.mp3"),
        FX_AMBULANCE2(18, "FX_AMBULANCE2", true, true, 0.43f, "effects/ambulance-1.mp3"),
        FX_AMBULANCE3(19, "FX_AMBULANCE3", true, true, 0.43f, "effects/ambulance-1.mp3"),
        FX_POLICE1(20, "FX_POLICE", true, true, 0.43f, "effects/police-stop-1.mp3"),
        FX_POLICE2(21, "FX_POLICE", true, true, 0.43f, "effects/police-stop-2.mp3"),
        FX_POLICE3(22, "FX_POLICE", true, true, 0.43f, "effects/police-stop-3.mp3"),

        FX_CARLEFT1(23, "FX_CARLEFT1", true, true, 0.43f, "effects/car-leave1.mp3"),
        FX_CARLEFT2(24, "FX_CARLEFT2", true, true, 0.43f, "effects/car-leave2.mp3"),
        FX_CARLEFT3(25, "FX_CARLEFT3", true, true, 0.43f, "effects/car-leave3.mp3"),

        FX_GLASS1(26, "FX_GLASS1", true, true, 0.43f, "effects/glass1.mp3"),
        FX_GLASS2(27, "FX_GLASS2", true, true, 0.43f, "effects/glass2.mp3"),
        FX_GLASS3(28, "FX_GLASS3", true, true, 0.43f, "effects/glass3.mp3"),
        FX_GLASS4(29, "FX_GLASS4", true, true, 0.43f, "effects/glass4.mp3"),
        FX_GLASS5(30, "FX_GLASS5", true, true, 0.43f, "effects/glass5.mp3"),
        FX_MEDIKIT(31, "FX_MEDIKIT", true, true, 0.5f, "effects/medikit.wav"),
        FX_COCKTAIL(32, "FX_COCKTAIL", true, true, 1.0f, "effects/cocktail_1.mp3"),
        FX_DOLAR(33, "FX_DOLAR", true, true, 1.0f, "effects/powerup_1.mp3"),
        //Supaplex
        FX_ALERT1(34, "FX_ALERT1", true, true, 0.7f, "startrek/alert19.mp3"),
        FX_INFOTRON(35, "FX_INFOTRON", true, true, 0.7f, "supaplex/infotron.wav"),
        FX_SUPAPLEX1(36, "FX_SUPAPLEX1", true, true, 1.0f, "supaplex/base.wav"),
        FX_SUPAPLEX2(37, "FX_SUPAPLEX2", true, true, 1.0f, "supaplex/bug.wav"),
        FX_SUPAPLEX3(38, "FX_SUPAPLEX3", true, true, 1.0f, "supaplex/explosion.wav"),
        FX_SUPAPLEX4(39, "FX_SUPAPLEX4", true, true, 1.0f, "supaplex/push.wav"),
        FX_SUPAPLEX5(40, "FX_SUPAPLEX5", true, true, 1.0f, "supaplex/zonk.wav"),
        /**
         * Group entries with no file: getSoundPoolId swaps each for a numbered variant before
         * reading the SoundPool id, at random for police, car and glass, and always the first
         * variant for the ambulance.
         */
        FX_AMBULANCE(41, "FX_AMBULANCE", false, true, 0.7f, ""),
        FX_POLICE(42, "FX_POLICE", false, true, 0.7f, ""),
        FX_CARLEFT(43, "FX_CARLEFT", false, true, 0.5f, ""),
        FX_GLASS(44, "FX_GLASS", false, true, 0.5f, ""),
        //effect explode
        FX_EXPLODE_1(45, "FX_EXPLODE_1", true, false, 1.0f, "effects/explode_muffled.mp3"),
        FX_EXPLODE_2(46, "FX_EXPLODE_2", true, false, 1.0f, "effects/explode_missile.mp3"),
        FX_EXPLODE_3(47, "FX_EXPLODE_3", true, false, 1.0f, "effects/explode_unfa.mp3"),
        FX_EXPLODE_4(48, "FX_EXPLODE_4", true, false, 0.5f, "effects/explode_gran.mp3"),
        FX_EXPLODE_5(49, "FX_EXPLODE_5", true, false, 1.0f, "effects/explode_miks.mp3"),
        //effect explode
        FX_BLAST_1_SHIVA(50, "FX_BLAST_1_SHIVA", true, false, 1.0f, "effects/explode_shiva.mp3"),

        //freesound - shot effects & riffs
        FX_LASER_ALIEN1(60, "FX_LASER_ALIEN1", true, true, 0.5f, "freesound/laser-alien-1.mp3"),
        FX_LASER_ALIEN2(61, "FX_LASER_ALIEN2", true, true, 0.3f, "freesound/laser-alien-2.mp3"),

        /**
         * Entries with asset false, like this one, never enter the SoundPool, unlike the
         * single-shot S variants next to them.
         */
        FX_LASER_BURST1(62, "FX_LASER_BURST1", false, true, 0.3f, "freesound/laser-burst-1.mp3"),
        FX_LASER_BURST1S(63, "FX_LASER_BURST1S", true, true, 0.3f, "freesound/laser-burst-1-single.mp3"),
        FX_LASER_BURST2(64, "FX_LASER_BURST2", false, true, 0.8f, "freesound/laser-burst-1.mp3"),
        FX_LASER_BURST2S(65, "FX_LASER_BURST2S", true, true, 0.8f, "freesound/laser-burst-1-single.mp3"),
        FX_PLASMA_BURST1(66, "FX_PLASMA_BURST1", false, true, 0.6f, "freesound/plasma-gen-burst.mp3"),
        FX_PLASMA_BURST1S(67, "FX_PLASMA_BURST1S", true, true, 0.6f, "freesound/laser-shot-3-bolt.mp3"),
        FX_PLASMA_BURST2(68, "FX_PLASMA_BURST2", false, true, 0.8f, "freesound/laser-burst-2-marklaser.mp3"),
        FX_PLASMA_BURST2S(69, "FX_PLASMA_BURST2S", true, true, 0.8f, "freesound/laser-burst-2-marklaser-single.mp3"),

        FX_LASER_SHOT1(70, "FX_LASER_SHOT1", true, true, 0.7f, "freesound/laser-shot-1.mp3"),
        FX_LASER_SHOT2(71, "FX_LASER_SHOT2", true, true, 0.7f, "freesound/laser-shot-2.mp3"),
        FX_LASER_SHOT3(72, "FX_LASER_SHOT3", true, true, 0.7f, "freesound/plasma-gen-burst-single.mp3"),
        FX_LASER_SHOT4(73, "FX_LASER_SHOT4", true, true, 0.7f, "freesound/laser-shot-4.mp3"),
        FX_LASER_SHOT5(74, "FX_LASER_SHOT5", true, true, 0.7f, "freesound/laser-shot-5.mp3"),
        FX_LASER_SHOT6(75, "FX_LASER_SHOT6", true, true, 0.7f, "freesound/laser-shot-6.mp3"),

        FX_PLASMA1(76, "FX_PLASMA1", true, true, 1.00f, "freesound/plasma-edo-sci-fi.mp3"),
        FX_PLASMA2(77, "FX_PLASMA2", true, true, 1.00f, "freesound/impact/hit-02.mp3"),
        FX_POWERDOWN(78, "FX_POWERDOWN", true, true, 0.60f, "freesound/sergenious-laser2.mp3"),

        FX_BONUS1(77, "FX_BONUS1", true, true, 0.60f, "freesound/menu-select-00.wav"),
        FX_BONUS2(78, "FX_BONUS2", true, true, 0.60f, "freesound/impact-cymbal.mp3"),
        FX_BONUS3(79, "FX_BONUS3", true, true, 0.60f, "freesound/impact-cymbal.mp3"),
        FX_BONUS4(80, "FX_BONUS4", true, true, 0.60f, "freesound/impact-cymbal.mp3"),
        FX_BONUS5(81, "FX_BONUS5", true, true, 0.60f, "freesound/impact-cymbal.mp3"),
        FX_BUBBLE1(90, "FX_BUBBLE1", true, true, 0.50f, "freesound/javierserrat_bubble.wav"),
        FX_CREATURE_DINO1(130, "FX_CREATURE_DINO1", true, true, 0.20f, "freesound/creature/dinosaur-05.mp3"),
        FX_CREATURE_DINO2(131, "FX_CREATURE_DINO2", true, true, 0.20f, "freesound/creature/dinosaur-08.mp3"),
        FX_CREATURE_DINO3(132, "FX_CREATURE_DINO3", true, true, 0.20f, "freesound/creature/dinosaur-12.mp3"),
        FX_CREATURE_DINO4(133, "FX_CREATURE_DINO4", true, true, 0.20f, "freesound/creature/dinosaur-14.mp3"),
        FX_CREATURE_DINO5(134, "FX_CREATURE_DINO5", true, true, 0.20f, "freesound/creature/dinosaur-18.mp3"),
        FX_CREATURE_DINO6(135, "FX_CREATURE_DINO6", true, true, 0.20f, "freesound/creature/dinosaur-19.mp3"),

        FX_CREATURE_SPLT1(136, "FX_CREATURE_SPLT1", true, true, 0.20f, "freesound/creature/splat-01.mp3"),
        FX_CREATURE_SPLT2(137, "FX_CREATURE_SPLT2", true, true, 0.20f, "freesound/creature/splat-02.mp3"),
        FX_CREATURE_SPLT3(138, "FX_CREATURE_SPLT3", true, true, 0.20f, "freesound/creature/splat-07.mp3"),
        FX_CREATURE_SPLT4(139, "FX_CREATURE_SPLT4", true, true, 0.20f, "freesound/creature/splat-13.mp3"),
        FX_CREATURE_SPLT5(140, "FX_CREATURE_SPLT5", true, true, 0.20f, "freesound/creature/splat-15.mp3"),
        FX_CREATURE_SPLT6(141, "FX_CREATURE_SPLT6", true, true, 0.20f, "freesound/creature/splat-19.mp3"),
        FX_CREATURE_SPLT7(142, "FX_CREATURE_SPLT7", true, true, 0.20f, "freesound/creature/splat-20.mp3"),

        FX_SEATTLE_HIT1(150, "FX_SEATTLE_HIT1", true, true, 0.70f, "freesound/impact/hit-01.mp3"),
        FX_SEATTLE_HIT2(151, "FX_SEATTLE_HIT2", true, true, 0.70f, "freesound/impact/hit-02.mp3"),
        FX_SEATTLE_HIT3(152, "FX_SEATTLE_HIT3", true, true, 0.70f, "freesound/impact/hit-03.mp3"),
        FX_SEATTLE_HIT4(153, "FX_SEATTLE_HIT4", true, true, 0.70f, "freesound/impact/hit-04.mp3"),
        FX_SEATTLE_HIT5(76, "FX_SEATTLE_HIT5", true, true, 0.60f, "freesound/speedenza-whoosh-laser-zap.mp3"),

        //music
        BG_MUSIC_NEON1(50, "BG_MUSIC_NEON1", false, true, 0.333f, "music-test/project-neo-with-edita-130-bpm.mp3"),
        BG_MUSIC_NEON2(51, "BG_MUSIC_NEON2", false, true, 0.333f, "music-test/project-neo-with-edita-130-bpm-01.mp3"),
        BG_MUSIC_PSYTRANCE(52, "BG_MUSIC_PSYTRANCE", false, true, 0.377f, "music-test/Dj Ondrej Psyla - Blue Forest (Promo 2015).mp3"),

        BG_MUSIC_SEATTLE1(80, "BG_MUSIC_SEATTLE1", false, true, 0.33f, "music/loop-nothing-can-stop-progress-02.mp3"),
        BG_MUSIC_SEATTLE2(81, "BG_MUSIC_SEATTLE2", false, true, 0.33f, "music/loop-nothing-can-stop-progress-03.mp3"),
        BG_MUSIC_SEATTLE3(82, "BG_MUSIC_SEATTLE3", false, true, 0.21f, "music/loop-nothing-can-stop-progress-05.mp3"),
        BG_MUSIC_SEATTLE4(83, "BG_MUSIC_SEATTLE4", false, true, 0.21f, "music/loop-nothing-can-stop-progress-06.mp3"),
        BG_MUSIC_SEATTLE5(84, "BG_MUSIC_SEATTLE5", false, true, 0.21f, "music/loop-nothing-can-stop-progress-07.mp3"),
        BG_MUSIC_SEATTLE6(85, "BG_MUSIC_SEATTLE6", false, true, 0.21f, "music/loop-nothing-can-stop-progress-08.mp3"),
        BG_MUSIC_SEATTLE7(86, "BG_MUSIC_SEATTLE7", false, true, 0.21f, "music/loop-nothing-can-stop-progress-11.mp3"),
        BG_MUSIC_SEATTLE8(87, "BG_MUSIC_SEATTLE8", false, true, 0.21f, "music/loop-nothing-can-stop-progress-12.mp3"),
        BG_MUSIC_SEATTLE9(87, "BG_MUSIC_SEATTLE8", false, true, 0.21f, "music/loop-nothing-can-stop-progress-01.mp3"),

        BG_MUSIC_BERLIN1(88, "BG_MUSIC_BERLIN1", false, true, 0.88f, "music/berlin-project-bg-classic.mp3"),
        BG_MUSIC_BERLIN2(89, "BG_MUSIC_BERLIN2", false, true, 0.44f, "music/berlin-project-bg-electronic.mp3"),

        /**
         * These traffic entries are SoundPool assets. When BaseGame.isBerlin() holds,
         * addMediaToMap also gives each one its own MediaPlayer, which playWithFading, pause and
         * stop use instead of the pool.
         */
        FX_TRAFFIC_TUKTUK(91, "FX_TRAFFIC_TUKTUK", true, true, 0.50f, "berlin/transport-07020182-TUKTUK.mp3"),
        FX_TRAFFIC_KAEFER(92, "FX_TRAFFIC_KAEFER", true, true, 0.60f, "berlin/transport-07043005-KAEFER.mp3"),
        FX_TRAFFIC_KNECHT(93, "FX_TRAFFIC_JEZDEC", true, true, 0.30f, "berlin/transport-07039299-KNECHT.mp3"),
        FX_TRAFFIC_WAGEN(94, "FX_TRAFFIC_POVOZ", true, true, 0.30f, "berlin/transport-07039274-WAGEN.mp3"),
        FX_TRAFFIC_WAGEN2(95, "FX_TRAFFIC_POVOZ2", true, true, 0.30f, "berlin/transport-07039257-WAGEN2.mp3"),
        FX_TRAFFIC_TATRA(96, "FX_TRAFFIC_TATRA", true, true, 0.50f, "berlin/transport-Tatra T2 148.mp3"),
        FX_TRAFFIC_ZEPPELIN1(97, "FX_TRAFF_ZEPPELIN1", true, true, 1.00f, "berlin/transport-07035129-ZEPPELIN.mp3"),
        FX_TRAFFIC_ZEPPELIN2(98, "FX_TRAFF_ZEPPELIN2", true, true, 0.50f, "berlin/transport-07035084-ZEPPELIN.mp3"),

        BG_NOISE1(100, "BG_NOISE1", false, true, 1.0f, "startrek-test/tng_engine_1.mp3"),
        BG_NOISE2(101, "BG_NOISE2", false, true, 0.5f, "startrek-test/tos_lab_2.mp3"),
        BG_NOISE3(102, "BG_NOISE3", false, true, 1.0f, "startrek-test/tos_lab_4.mp3"),
        BG_NOISE4(103, "BG_NOISE4", false, true, 1.0f, "startrek-test/tos_ship_hum_2.mp3"),
        BG_NOISE5(104, "BG_NOISE5", false, true, 1.0f, "freesound/ambience-space-0.mp3"),
        BG_NOISE6(105, "BG_NOISE6", false, true, 1.0f, "startrek-test/tos_lab_9.mp3"),
        BG_NOISE7(106, "BG_NOISE7", false, true, 1.0f, "startrek-test/tos_atavacron.mp3"),

        //video
        VID_EXPLODE1(200, "VID_EXPLODE1", true, false, 0.3f, "video/explode1.mp4"),
        VID_JUPITER(201, "VID_JUPITER", true, false, 0f, "video/Neon Jupiter177.mp4"),

        VID_BERLIN_STEAM1(210, "VID_STEAM1", true, false, 0f, "berlin/vapours-bottom-05.mp4");


        private final String name;
        private final boolean asset;
        private final float volume;
        private final String path;
        private final boolean autoload;
        /**
         * SoundPool sample id, written only by loadSoundPoolAsset; -1 means not loaded or failed
         * to open. It is a field of the enum constant, so every MediaManager shares it.
         */
        private int soundId = -1;

        /**
         * The id argument is not stored; this class tells constants apart only by identity.
         */
        Media(int id, String name, boolean asset, boolean autoload, float volume, String path) {
            this.name = name;
            this.asset = asset;
            this.autoload = autoload;
            this.volume = volume;
            this.path = path;
        }

        public String getPath() {
            return path;
        }

        public boolean isAsset() {
            return asset;
        }

        public float getVolume() {
            return volume;
        }

        @Override
        public String toString() {
            return name + "(" + path + ")";
        }
    }

    /**
     * Debug overlay for one player in mediaMap. Each frame it draws itself twice: first at 90x90
     * showing volume, in one color while the player is playing and another while it is not; then,
     * only while playing, at 70x70 showing the playback position.
     */
    private static class MediaVolumeProgressVisualizer extends ProgressVisualizer {

        private final MediaPlayer player;

        MediaVolumeProgressVisualizer(MediaPlayer player) {
            this.player = player;

            // Progress is measured against a total of 1, matching the 0 to 1 ratios that render()
            // sets.
            setTotalValue(1.0f);
            setProgress(0.0f);
            setAlpha(1.0f);
            setStep(10.0f);
            setHauptFarbe(0xFF444444);
        }

        @Override
        public void render() {
            int farbeVal = 0b10000000_00000000_11111111_00000000;
            int farbeValR = 0b11111111_11111111_00000000_00000000;
            setHauptFarbe(player.isPlaying() ? farbeVal : farbeValR);
            // Current volume as a share of the player's getMyVolume value, capped at 1; a volume
            // of 0.3 against 0.6 shows as 0.5, halfway through a fade.
            float vol = player.getVolume() / player.getMyVolume();
            if (vol > 1) vol = 1;
            setProgress(vol);

            // The first pass sets size, color and progress, then redraws; the second pass
            // overwrites all three, so every frame must set them again before drawing.
            getSize().set(90, 90);
            updateGraphic();
            super.render();

            int farbePos = 0b11111111_00000000_00000000_11111111;
            if (player.isPlaying()) {
                setHauptFarbe(farbePos);
                // Position as a fraction of length; 15000 ms into a 60000 ms clip gives 0.25.
                setProgress(player.getCurrentPosition() / (float) player.getDuration());
                getSize().set(70, 70);
                updateGraphic();
                super.render();
            }
        }
    }

    /**
     * When false, changeNoise returns at once and noisePlayer keeps its value.
     */
    private boolean enableNoise = true;

    /**
     * Runs once; later calls only log. loadSoundPoolAssets must come before loadSoundsFromStorage
     * because it also creates musicCompletionListener, which play(BG_MUSIC) attaches when a music
     * player's callback starts the first track.
     */
    public void init() {
        if (initialized) {
            logMsg("MediaManager.init() sounds already loaded", true);
            return;
        }
        initialized = true;
        logMsg("MediaManager.init() loading sounds", true);

        // Volume 100 is the top of ToneGenerator's 0 to 100 scale.
        toneGen1 = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);

        loadSoundPoolAssets();
        loadSoundsFromStorage();
    }

    /**
     * Built in loadSoundPoolAssets and null until init has run.
     */
    private android.media.MediaPlayer.OnCompletionListener musicCompletionListener = null;
    /**
     * The player that play(BG_MUSIC) acts on; it is an entry of musicPlayerShortPrepared or
     * musicPlayerLongplay, and changeMusic replaces it.
     */
    private MediaPlayer musicPlayer = null;
    /**
     * Every music player for the running game, keyed by slot number; the load callback copies the
     * prepared ones into musicPlayerShortPrepared, which keeps key order for the rotation.
     */
    private final SparseArray<MediaPlayer> musicPlayerShort = new SparseArray<>();
    private final SparseArray<MediaPlayer> musicPlayerShortPrepared = new SparseArray<>();
    /**
     * Player that changeMusic tries first when BaseGame.isNeon() holds and no track is chosen; it
     * is created with the no-argument constructor.
     */
    private MediaPlayer musicPlayerLongplay = null;
    /**
     * Selected at random from noisePlayers by changeNoise; play(BG_NOISE) loops it.
     */
    private MediaPlayer noisePlayer = null;
    /**
     * Last value from setMusicVolume, applied again each time play starts the music player, since
     * changeMusic may have switched to a player that was never given it.
     */
    private float musicVolume = 1.0f;
    private final List<MediaPlayer> noisePlayers = new ArrayList<>();
    /**
     * Per-sound players for the traffic effects, filled by addMediaToMap and used by
     * playWithFading, pause and stop.
     */
    private final Map<Media, MediaPlayer> mediaMap = new HashMap<>();
    private final Map<Media, MediaVolumeProgressVisualizer> mediaVisualisersMap = new HashMap<>();
    /**
     * Latest SoundPool stream id per constant played through the pool, keyed by the constant given
     * to play even when getSoundPoolId picked a variant; pause reads it and stop removes it.
     */
    private final Map<Media, Integer> soundPoolStreams = new HashMap<>();

    private ToneGenerator toneGen1;
    private SoundPool soundPool;

    private boolean initialized = false;
    private final AssetManager assetManager;

    public MediaManager() {
        assetManager = BaseApplication.instance().getAssets();
    }

    /**
     * Hands out a pooled bank if one is free, or else a new one; new banks join the pool only once
     * they are passed to returnSoundBank.
     */
    public synchronized MediaManagerSoundBank getSoundBank() {
        if (!mediaManagerSoundBanks.isEmpty()) {
            return mediaManagerSoundBanks.poll();
        } else {
            return new MediaManagerSoundBank();
        }
    }

    /**
     * Resets the bank before pooling so the next getSoundBank caller gets it cleared; returning
     * the same bank twice would queue it twice.
     */
    public synchronized void returnSoundBank(MediaManagerSoundBank mediaManagerSoundBank) {
        mediaManagerSoundBank.reset();
        mediaManagerSoundBanks.add(mediaManagerSoundBank);
    }

    /**
     * Wanted state, set by updateMusicOrNoise; the load callbacks read it to start a track that
     * becomes ready after the flag was set.
     */
    private boolean playingMusic = false;
    private boolean playingNoise = false;

    /**
     * Builds the music and noise players for whichever games BaseGame reports. The three checks
     * are independent, so each one that holds adds its players. Each music player gets onLoadMusic
     * as its callback and each noise player gets onLoadNoise.
     */
    private void loadSoundsFromStorage() {

        // Refreshes the prepared list on every call, but selects and starts music only while
        // musicPlayer is still null, so later calls just make the rotation longer.
        MediaPlayer.SelfRunnable onLoadMusic = new MediaPlayer.SelfRunnable() {
            @Override
            public void run() {
                MediaPlayer player = getThisPlayer();
                logMsg(String.format(Locale.ENGLISH, "MediaManager.loadSoundsFromStorage().onLoadMusic name=%s", player.getFilePath()));

                changeMusicPrepareArray();
                if (musicPlayer == null) {
                    changeMusic();
                    logMsg(String.format(Locale.ENGLISH, "MediaManager.loadSoundsFromStorage().onLoadMusic first change -> name=%s", musicPlayer == null ? "null" : musicPlayer.getFilePath()));
                    if (playingMusic) {
                        play(Media.BG_MUSIC);
                    }
                }
            }
        };
        // Only a call that finds noisePlayer null selects noise; changeNoise then chooses among
        // all players prepared by that time.
        MediaPlayer.SelfRunnable onLoadNoise = new MediaPlayer.SelfRunnable() {
            @Override
            public void run() {
                if (noisePlayer == null) {
                    MediaPlayer player = getThisPlayer();
                    logMsg(String.format(Locale.ENGLISH, "MediaManager.loadSoundsFromStorage().onLoadNoise name=%s", player.getFilePath()));

                    changeNoise();
                    logMsg(String.format(Locale.ENGLISH, "MediaManager.loadSoundsFromStorage().onLoadNoise first change -> name=%s", noisePlayer == null ? "null" : noisePlayer.getFilePath()));
                    if (playingNoise) {
                        play(Media.BG_NOISE);
                    }
                }
            }
        };

        if (BaseGame.isNeon()) {
            musicPlayerShort.append(0, new MediaPlayer(Media.BG_MUSIC_NEON1, onLoadMusic, DownloadManager.DownloadType.INTERNET));
            musicPlayerShort.append(0, new MediaPlayer(Media.BG_MUSIC_NEON2, onLoadMusic, DownloadManager.DownloadType.WIFI));
            musicPlayerLongplay = new MediaPlayer();

            noisePlayers.add(new MediaPlayer(Media.BG_MUSIC_PSYTRANCE, onLoadNoise, DownloadManager.DownloadType.WIFI));
        }
        if (BaseGame.isSeattle()) {
            musicPlayerShort.append(1, new MediaPlayer(Media.BG_MUSIC_SEATTLE1, onLoadMusic, DownloadManager.DownloadType.WIFI));
            musicPlayerShort.append(2, new MediaPlayer(Media.BG_MUSIC_SEATTLE2, onLoadMusic, DownloadManager.DownloadType.WIFI));
            musicPlayerShort.append(3, new MediaPlayer(Media.BG_MUSIC_SEATTLE3, onLoadMusic, DownloadManager.DownloadType.WIFI));
            musicPlayerShort.append(4, new MediaPlayer(Media.BG_MUSIC_SEATTLE4, onLoadMusic, DownloadManager.DownloadType.WIFI));
            musicPlayerShort.append(5, new MediaPlayer(Media.BG_MUSIC_SEATTLE5, onLoadMusic, DownloadManager.DownloadType.WIFI));
            musicPlayerShort.append(6, new MediaPlayer(Media.BG_MUSIC_SEATTLE6, onLoadMusic, DownloadManager.DownloadType.WIFI));
            musicPlayerShort.append(7, new MediaPlayer(Media.BG_MUSIC_SEATTLE7, onLoadMusic, DownloadManager.DownloadType.WIFI));
            musicPlayerShort.append(8, new MediaPlayer(Media.BG_MUSIC_SEATTLE8, onLoadMusic, DownloadManager.DownloadType.WIFI));
            musicPlayerShort.append(9, new MediaPlayer(Media.BG_MUSIC_SEATTLE9, onLoadMusic, DownloadManager.DownloadType.WIFI));

            musicPlayerLongplay = new MediaPlayer();

            noisePlayers.add(new MediaPlayer(Media.BG_MUSIC_PSYTRANCE, onLoadNoise, DownloadManager.DownloadType.WIFI));

            // Seeds the bank pool with one bank, so the first getSoundBank call reuses it rather
            // than allocating.
            mediaManagerSoundBanks.add(new MediaManagerSoundBank());
        }
        if (BaseGame.isBerlin()) {
            musicPlayerShort.append(1, new MediaPlayer(Media.BG_MUSIC_BERLIN2, onLoadMusic, DownloadManager.DownloadType.WIFI));
            musicPlayerLongplay = new MediaPlayer();

            noisePlayers.add(new MediaPlayer(Media.BG_MUSIC_BERLIN1, onLoadNoise, DownloadManager.DownloadType.WIFI));

            // Each traffic effect gets its own player, with no callback, and its own debug
            // visualizer.
            addMediaToMap(Media.FX_TRAFFIC_ZEPPELIN1);
            addMediaToMap(Media.FX_TRAFFIC_ZEPPELIN2);
            addMediaToMap(Media.FX_TRAFFIC_TUKTUK);
            addMediaToMap(Media.FX_TRAFFIC_KAEFER);
            addMediaToMap(Media.FX_TRAFFIC_KNECHT);
            addMediaToMap(Media.FX_TRAFFIC_WAGEN);
            addMediaToMap(Media.FX_TRAFFIC_WAGEN2);
            addMediaToMap(Media.FX_TRAFFIC_TATRA);
        }
    }

    /**
     * Visualizers are spaced 100 apart along x in insertion order. The size is read after the put,
     * so the first sits at 150,200 and the second at 250,200. Adding the same Media again replaces
     * both of its entries.
     */
    private void addMediaToMap(MediaManager.Media media) {
        MediaPlayer player = new MediaPlayer(media, null, DownloadManager.DownloadType.WIFI);
        mediaMap.put(media, player);

        MediaVolumeProgressVisualizer pv = new MediaVolumeProgressVisualizer(player);
        pv.getPosition().set(50 + (mediaMap.size() * 100), 200);
        mediaVisualisersMap.put(media, pv);
    }

    private void loadSoundPoolAssets() {
        // At most 13 streams sound at once; the last argument is the sample-rate conversion
        // quality.
        soundPool = new SoundPool(13, AudioManager.STREAM_MUSIC, 0);
        // Load status is only logged, and nothing waits for loading to finish.
        soundPool.setOnLoadCompleteListener((soundPool, sampleId, status) -> CoreApplication.logMsg("MediaManager.onLoadComplete() called with: soundPool = [" + soundPool + "], sampleId = [" + sampleId + "], status = [" + status + "]"));

        for (Media sound : Media.values()) {
            // FX_BEEP1 qualifies here, while FX_EXPLODE_1 (autoload false) and BG_NOISE1 (not an
            // asset) do not.
            if (!sound.path.isEmpty() && sound.isAsset() && sound.autoload) {
                loadSoundPoolAsset(sound);
            }
        }

        // When the current track ends, the rotation moves on; changeMusic clears this listener on
        // the player it leaves, so only the current track triggers it.
        musicCompletionListener = mediaPlayer -> {
            MediaPlayer player = (MediaPlayer) mediaPlayer;
            logMsg(String.format(Locale.ENGLISH, "MediaManager.musicCompletionListener.onCompleted() name=%s", player.getFilePath()));

            musicCompleted();
        };
    }

    /**
     * Loads one asset with priority 1. On IOException the id stays -1, which getSoundPoolId
     * returns and which play and pause report as an unknown sound.
     */
    private void loadSoundPoolAsset(Media sound) {
        String fileName = sound.path;
        int id = -1;
        try {
            AssetFileDescriptor afd = assetManager.openFd(fileName);
            id = soundPool.load(afd, 1);
            afd.close();
        } catch (IOException e) {
            logMsg(String.format(Locale.ENGLISH, "MediaManager.loadSoundPoolAsset() finename=%s err=%s", fileName, e.getMessage()));
        }
        sound.soundId = id;
    }

    /**
     * Feeds an asset into a player by descriptor, start offset and length, because the file lies
     * inside the packed assets rather than as a file of its own. It then prepares synchronously
     * and logs the duration. An IOException from opening, setting the source or preparing is only
     * logged, and the player is not prepared.
     */
    void loadAssetMedia(MediaPlayer player, Media media) {
        try {
            AssetManager assetManager = BaseApplication.instance().getAssets();
            AssetFileDescriptor afd = assetManager.openFd(media.getPath());
            long bigOffset = afd.getStartOffset();
            long bigLength = afd.getLength();
            player.setDataSource(afd.getFileDescriptor(), bigOffset, bigLength);
            afd.close();

            player.prepare();

            int duration = player.getDuration();
            logMsg(String.format(Locale.ENGLISH, "MediaManager.loadAssetMedia(%s) prepared, length=%d", media.getPath(), duration));
        } catch (IOException e) {
            e.printStackTrace();

            logMsg("MediaManager.loadAssetMedia() error: " + e.getMessage());
        }
    }

    /**
     * Selects noisePlayer at random among prepared players in two passes: the first counts them,
     * and the second walks to the select-th prepared one, so unprepared entries are never chosen.
     * With none prepared, noisePlayer keeps its old value.
     */
    public void changeNoise() {
        if (!enableNoise) {
            return;
        }

        int count = 0;
        for (MediaPlayer media : noisePlayers) {
            if (media == null || !media.isPrepared()) {
                continue;
            }
            count++;
        }

        if (count > 0) {
            int select = CoreApplication.rand.nextInt(count);
            int	i=0;
            for (MediaPlayer media : noisePlayers) {
                if (media == null || !media.isPrepared()) {
                    continue;
                }
                if (i == select) {
                    noisePlayer = media;
                    break;
                }
                i++;
            }

            if (noisePlayer != null && noisePlayer.isPrepared()) {
                // Tracks longer than 300000 ms jump to a random point between 10% and 90% of their
                // length; coef 0.5 on a 600000 ms track seeks to 300000.
                if ((BaseGame.isNeon() || BaseGame.isSeattle() || BaseGame.isBerlin()) && noisePlayer.getDuration() > 300000) {
                    float coef = (float) Math.random() * 0.8f + 0.1f;
                    noisePlayer.seekTo((int) (noisePlayer.getDuration() * coef));
                }
                logMsg(String.format(Locale.ENGLISH, "MediaManager.changeNoise() select=%d length=%d %s", select, noisePlayer.getDuration(), noisePlayer.getFilePath()));
            }
        }
    }

    /**
     * Copies each newly prepared player into musicPlayerShortPrepared under the same key; keys
     * already present are left alone, so repeat calls add only new players.
     */
    private void changeMusicPrepareArray() {
        for (int i = 0; i < musicPlayerShort.size(); i++) {
            MediaPlayer player = musicPlayerShort.valueAt(i);
            if (player.isPrepared()) {
                int key = musicPlayerShort.keyAt(i);
                if (musicPlayerShortPrepared.get(key) == null) {
                    musicPlayerShortPrepared.append(key, player);
                }
            }
        }
    }

    /**
     * Selects the next musicPlayer but does not start it; callers do that through play(BG_MUSIC).
     * When BaseGame.isNeon() holds and no track is current, the long-play player wins if it is
     * prepared. Otherwise the step moves to the entry after the current one in
     * musicPlayerShortPrepared, wrapping round. The player it leaves loses its completion listener
     * and is paused, so it cannot trigger another change.
     */
    private void changeMusic() {
        logMsg(String.format(Locale.ENGLISH, "MediaManager.changeMusic() start "));
        MediaPlayer oldMusicPlayer = musicPlayer;

        String musicName = musicPlayer != null ? musicPlayer.getFilePath() : "-";
        logMsg(String.format(Locale.ENGLISH, "MediaManager.changeMusic() old musicPlayer=%s", musicName));

        if ((BaseGame.isNeon()) && musicPlayer == null) {
            if (musicPlayerLongplay != null && musicPlayerLongplay.isPrepared()) {
                logMsg(String.format(Locale.ENGLISH, "MediaManager.changeMusic() 2 "));
                musicPlayer = musicPlayerLongplay;

                // Random start between 10% and 90% of the track, as in changeNoise.
                float coef = (float) Math.random() * 0.8f + 0.1f;
                musicPlayer.seekTo((int) (musicPlayer.getDuration() * coef));

                musicName = "longplay";
            }
        }


        if (musicPlayer == null || musicPlayer != musicPlayerLongplay) {
            logMsg(String.format(Locale.ENGLISH, "MediaManager.changeMusic() 3 "));
            int index = 0;
            if (musicPlayer != null) {
                logMsg(String.format(Locale.ENGLISH, "MediaManager.changeMusic() 4 "));
                // indexOfValue gives -1 for a player not in the list, so the step yields 0. With
                // nine prepared tracks and the current one at position 8, (8+1)%9 = 0.
                index = (musicPlayerShortPrepared.indexOfValue(musicPlayer) + 1) % musicPlayerShortPrepared.size();
                // When BaseGame.isSeattle() holds, a wrap skips position 0: from 8 of 9 the step
                // gives 0 and this moves it to 1. The first prepared track therefore plays only
                // when the rotation starts from null.
                if (BaseGame.isSeattle() && index == 0) {
                    logMsg(String.format(Locale.ENGLISH, "MediaManager.changeMusic() 5 "));
                    index = (index + 1) % musicPlayerShortPrepared.size();
                }
            }

            // When musicPlayer is null and nothing is prepared, index 0 is not below size 0, so
            // musicPlayer stays null and the method returns below.
            if (index < musicPlayerShortPrepared.size()) {
                musicPlayer = musicPlayerShortPrepared.valueAt(index);
            }
            musicName = musicPlayer != null ? musicPlayer.getFilePath() : "-";
        }
        logMsg(String.format(Locale.ENGLISH, "MediaManager.changeMusic() new musicPlayer=%s", musicName));

        if (musicPlayer == null) {
            return;
        }
        if (!musicPlayer.isPrepared()) {
            return;
        }
        if (musicPlayer != oldMusicPlayer && oldMusicPlayer != null && oldMusicPlayer.isPrepared()) {
            oldMusicPlayer.setOnCompletionListener(null);
            if (oldMusicPlayer.isPlaying()) {
                oldMusicPlayer.pause();
            }
        }
        logMsg(String.format(Locale.ENGLISH, "MediaManager.changeMusic() length=%d name=%s", musicPlayer.getDuration(), musicName));
        // Music never loops, so its completion listener fires and moves the rotation on.
        musicPlayer.setLooping(false);
    }

    /**
     * Rewinds the finished player so it starts from the beginning when the rotation comes back to
     * it, then switches tracks and plays. Any exception is only logged.
     */
    private void musicCompleted() {
        try {
            if (musicPlayer != null) {
                musicPlayer.seekTo(0);
            }
            changeMusic();
            play(Media.BG_MUSIC);
        } catch (Exception ee) {
            if (musicPlayer == null) {
                logMsg("MediaManager.changeMusic() musicPlayer==null");
            } else {
                logMsg(String.format(Locale.ENGLISH, "MediaManager.changeMusic() length=%d path=%s err=%s", musicPlayer.getDuration(), musicPlayer.getFilePath(), ee.getMessage()));
            }
        }
    }

    /**
     * Routes by constant: tones go to the ToneGenerator, BG_MUSIC and BG_NOISE to the current
     * music or noise player, and every other constant to the SoundPool.
     */
    public void play(Media sound) {
        switch (sound) {
            case FX_TONE1:
                // The second argument of startTone is the duration in milliseconds: 77 here, 50
                // below.
                toneGen1.startTone(93, 77);
                break;
            case FX_TONE2:
                toneGen1.startTone(44, 50);
                break;

            case BG_MUSIC:
            case BG_NOISE:
                MediaPlayer player = (sound == Media.BG_MUSIC) ? musicPlayer : noisePlayer;
                if (player != null) {
                    // Noise loops and music does not; music relies on its completion listener to
                    // move on.
                    player.setLooping(sound == Media.BG_NOISE);
                    // When BaseGame.isNeon() holds, noise tracks of up to 300000 ms restart from 0
                    // on each play, while longer ones keep the random position that changeNoise
                    // set.
                    if (sound == Media.BG_NOISE && BaseGame.isNeon() && player.getDuration() <= 300000) {
                        player.seekTo(0);
                    }
                    if (player.isError()) {
                        player.stop();
                        logMsg(String.format(Locale.ENGLISH, "MediaManager.play(%s) isError; length=%.2f name=%s", sound.name, player.getDuration() / 1000.0f, player.getFilePath()));
                    } else if (player.isPrepared() && !player.isPlaying()) {
                        logMsg(String.format(Locale.ENGLISH, "MediaManager.play(%s) length=%.2f name=%s", sound.name, player.getDuration() / 1000.0f, player.getFilePath()));
                        // The listener and stored volume are set on every start because
                        // changeMusic clears the listener on each player it leaves.
                        if (player == musicPlayer) {
                            player.setOnCompletionListener(musicCompletionListener);
                            player.setVolume(musicVolume, musicVolume);
                        }
                        player.start();
                    } else {
                        logMsg(String.format(Locale.ENGLISH, "MediaManager.play(%s) not play name=%s", sound.name, player.getFilePath()));
                    }
                    logMsg(String.format(Locale.ENGLISH, "MediaManager.play(%s) after start name=%s", sound.name, player.getFilePath()));
                } else {
                    logMsg(String.format(Locale.ENGLISH, "MediaManager.play(%s) player==null", sound.name));
                }
                break;

            default:
                int soundPoolId = getSoundPoolId(sound);
                if (soundPoolId >= 0) {
                    // Equal left and right volume from the entry, priority 0, no loop, rate 1. The
                    // stream id is kept so pause and stop can reach this play; a later play of the
                    // same constant overwrites it.
                    soundPoolStreams.put(sound, soundPool.play(soundPoolId, sound.volume, sound.volume, 0, 0, 1));
                } else {
                    logMsg(String.format(Locale.ENGLISH, "MediaManager.play(%s) unknown sound", sound.name));
                }
                break;
        }
    }

    /**
     * Plays a mapped player for at most maxPlayTime ms under a fade-in and fade-out curve. It does
     * nothing unless the player is in mediaMap, prepared and not playing. From API 26 on, the
     * curve is applied through a VolumeShaper; older versions start at a random offset at the
     * entry's volume. Exceptions are only logged.
     */
    public void playWithFading(MediaManager.Media sound, int maxPlayTime) {
        try {
            MediaPlayer player = mediaMap.get(sound);
            if (player != null && player.isPrepared() && !player.isPlaying()) {
                int startAt = 0;
                int diff = player.getDuration() - maxPlayTime;
                // A random start is drawn only when the clip is more than 5000 ms longer than the
                // play time, and it stays at least 3000 ms short of that margin. Duration 60000
                // and maxPlayTime 20000 give diff 40000 and a start from 0 to 36999. Only the
                // pre-API-26 branch uses it.
                if (diff > 5000) {
                    startAt = CoreApplication.rand.nextInt(diff - 3000);
                }

                // Play window in ms, never longer than the clip.
                float time = Math.min(maxPlayTime, player.getDuration());
                float[] times;
                float[] volumes;
                float fadeInMS = 3000f;
                float fadeOutMS = 4000f;

                // Curve points are fractions of the window. With time 10000 and volume 0.5, times
                // are 0, 0.21, 0.3, 0.6, 0.72, 1 and volumes are 0, 0.45, 0.5, 0.5, 0.45, 0.
                // Windows of 7000 ms or less, too short for both fades, get a single ramp from
                // volume 1 down to 0.
                if (time > fadeInMS + fadeOutMS) {
                    times = new float[]{0.0f, (0.7f * fadeInMS) / time, fadeInMS / time, (time - fadeOutMS) / time, (time - (0.7f * fadeOutMS)) / time, 1.0f};
                    volumes = new float[]{0.0f, sound.getVolume() * 0.9f, sound.getVolume(), sound.getVolume(), sound.getVolume() * 0.9f, 0.0f};
                } else {
                    times = new float[]{0.0f, 1.0f};
                    volumes = new float[]{1f, 0.0f};
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    VolumeShaper.Configuration config = new VolumeShaper.Configuration.Builder()
                            .setDuration((int) time)
                            .setCurve(times, volumes)
                            .setInterpolatorType(VolumeShaper.Configuration.INTERPOLATOR_TYPE_CUBIC).build();

                    logMsg(String.format(Locale.ENGLISH, "%s MediaManager.playWithFading() %s {%s}", dateFormat.format(new Date()), sound.name, config.toString()), true);

                    // Seeks to maxPlayTime minus the window, which is 0 whenever the clip is at
                    // least maxPlayTime long.
                    player.seekTo(maxPlayTime - (int) time);
                    player.start();
                    // The shaper is created after start and applied at once; its duration equals
                    // the window, so the volume reaches 0 at the window's end.
                    VolumeShaper shaper = player.createVolumeShaper(config);
                    shaper.apply(VolumeShaper.Operation.PLAY);

                    // In debug mode the player's visualizer joins the scene; pause removes it.
                    if (SHOW_DEBUG_INFO_VIS) {
                        MediaVolumeProgressVisualizer pv = mediaVisualisersMap.get(sound);
                        if (pv != null) {
                            pv.initRendering();
                            scene().addElement(pv);
                        }
                    }
                } else {
                    // No fade before API 26: the entry volume goes to setMyVolume and the clip
                    // starts at startAt.
                    player.setMyVolume(sound.volume);
                    player.seekTo(startAt);
                    player.start();
                }
            }
        } catch (Exception er) {
            String msg = String.format(Locale.ENGLISH, "MediaManager.playWithFading() %s err=%s", sound.name, er.getMessage());
            logMsg(msg, true);
        }
    }

    /**
     * Pauses the current music or noise player, a mapped traffic player, or the pool stream last
     * started for the constant.
     */
    public void pause(Media sound) {
        MediaPlayer player = null;

        switch (sound) {
            case BG_MUSIC:
            case BG_NOISE:
                player = (sound == Media.BG_MUSIC) ? musicPlayer : noisePlayer;
                // Music and noise are paused here, so the shared block below finds them not
                // playing and only removes any debug visualizer.
                if (player != null && player.isPrepared() && player.isPlaying()) {
                    logMsg(String.format(Locale.ENGLISH, "MediaManager.pause(%s) %.2f/%.2fs name=%s", sound.name, player.getCurrentPosition() / 1000.0f, player.getDuration() / 1000.0f, player.getFilePath()));
                    player.pause();
                }
                break;
            case FX_TRAFFIC_ZEPPELIN1:
            case FX_TRAFFIC_ZEPPELIN2:
            case FX_TRAFFIC_TUKTUK:
            case FX_TRAFFIC_KAEFER:
            case FX_TRAFFIC_KNECHT:
            case FX_TRAFFIC_WAGEN:
            case FX_TRAFFIC_WAGEN2:
            case FX_TRAFFIC_TATRA:
                player = mediaMap.get(sound);
                break;
        }

        // Any sound that is not background music, noise or a mapped traffic sound falls back to
        // the SoundPool. The SoundPool pause and stop calls use the stream id stored by the last
        // play of that sound.
        if (player == null) {
            int soundPoolId = getSoundPoolId(sound);
            if (soundPoolId >= 0) {
                Integer streamId = soundPoolStreams.get(sound);
                if (streamId != null) {
                    soundPool.pause(streamId);
                }
            } else {
                logMsg(String.format(Locale.ENGLISH, "MediaManager.pause(%s) unknown sound", sound.name));
            }
        } else {
            // Removes the visualizer that playWithFading added in debug mode.
            if (SHOW_DEBUG_INFO_VIS) {
                MediaVolumeProgressVisualizer pv = mediaVisualisersMap.get(sound);
                if (pv != null) {
                    scene().removeElement(pv);
                }
            }

            if (player.isPrepared() && player.isPlaying()) {
                float duration = player.getDuration() / 1000.0f;
                logMsg(String.format(Locale.ENGLISH, "%s MediaManager.pause(%s) posi/dura=%.1f/%.1fs name=%s", dateFormat.format(new Date()), sound.name, player.getVolume(), player.getCurrentPosition() / 1000.0f, duration, player.getFilePath()));
                player.pause();
            }
        }
    }

    /**
     * Same routing as pause, plus the tones. For pool sounds the stream id is removed, so a second
     * stop without a new play finds nothing to stop.
     */
    public void stop(Media sound) {
        MediaPlayer player = null;

        switch (sound) {
            case FX_TONE1:
            case FX_TONE2:
                // stopTone ends whatever tone is sounding, whichever of the two constants started
                // it.
                toneGen1.stopTone();
                break;
            case BG_MUSIC:
            case BG_NOISE:
                player = (sound == Media.BG_MUSIC) ? musicPlayer : noisePlayer;
                break;
            case FX_TRAFFIC_ZEPPELIN1:
            case FX_TRAFFIC_ZEPPELIN2:
            case FX_TRAFFIC_TUKTUK:
            case FX_TRAFFIC_KAEFER:
            case FX_TRAFFIC_KNECHT:
            case FX_TRAFFIC_WAGEN:
            case FX_TRAFFIC_WAGEN2:
            case FX_TRAFFIC_TATRA:
                player = mediaMap.get(sound);
                break;
        }

        if (player == null) {
            int soundPoolId = getSoundPoolId(sound);
            if (soundPoolId >= 0) {
                Integer streamId = soundPoolStreams.remove(sound);
                if (streamId != null) {
                    soundPool.stop(streamId);
                }
            } else {
                logMsg(String.format(Locale.ENGLISH, "MediaManager.stop(%s) unknown sound", sound.name));
            }
        } else {
            // A player that is not prepared or not playing is left as it is.
            if (player.isPrepared() && player.isPlaying()) {
                logMsg(String.format(Locale.ENGLISH, "%s MediaManager.stop(%s) length=%.2f name=%s", dateFormat.format(new Date()), sound.name, player.getDuration() / 1000.0f, player.getFilePath()));
                player.stop();
            }
        }
    }

    /**
     * Only BG_MUSIC and BG_NOISE are checked; every other constant returns false, even a pool
     * sound that is still sounding.
     */
    public boolean isPlaying(Media sound) {
        switch (sound) {
            case BG_MUSIC:
            case BG_NOISE:
                MediaPlayer player = (sound == Media.BG_MUSIC) ? musicPlayer : noisePlayer;
                if (player != null && player.isPlaying()) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Swaps group constants for a concrete variant before reading its id: FX_POLICE and FX_CARLEFT
     * pick one of three uniformly, FX_GLASS one of five, and FX_AMBULANCE always the first. Other
     * constants return their own soundId. The swap changes only the local variable, so callers
     * still key soundPoolStreams by the group constant.
     */
    private int getSoundPoolId(Media sound) {
        switch (sound) {
            case FX_POLICE:
                int ix = CoreApplication.rand.nextInt(3);
                switch (ix) {
                    case 0:
                        sound = Media.FX_POLICE1;
                        break;
                    case 1:
                        sound = Media.FX_POLICE2;
                        break;
                    case 2:
                        sound = Media.FX_POLICE3;
                        break;
                }
                break;
            case FX_AMBULANCE:
                sound = Media.FX_AMBULANCE1;
                break;
            case FX_CARLEFT:
                ix = CoreApplication.rand.nextInt(3);
                switch (ix) {
                    case 0:
                        sound = Media.FX_CARLEFT1;
                        break;
                    case 1:
                        sound = Media.FX_CARLEFT2;
                        break;
                    case 2:
                        sound = Media.FX_CARLEFT3;
                        break;
                }
                break;
            case FX_GLASS:
                ix = CoreApplication.rand.nextInt(5);
                switch (ix) {
                    case 0:
                        sound = Media.FX_GLASS1;
                        break;
                    case 1:
                        sound = Media.FX_GLASS2;
                        break;
                    case 2:
                        sound = Media.FX_GLASS3;
                        break;
                    case 3:
                        sound = Media.FX_GLASS4;
                        break;
                    case 4:
                        sound = Media.FX_GLASS5;
                        break;
                }
                break;
        }

        return sound.soundId;
    }

    /**
     * Stored for later play calls, and applied at once to the current music player if there is
     * one.
     */
    public void setMusicVolume(float volume) {
        musicVolume = volume;
        if (musicPlayer != null) {
            musicPlayer.setVolume(volume, volume);
        }
    }

    /**
     * True when the long-play player is prepared but is not the current music.
     */
    private boolean isLongMusicUnused() {
        return (musicPlayer != musicPlayerLongplay && musicPlayerLongplay.isPrepared());
    }

    /**
     * Switches to the long-play player when it is ready and unused. It pauses the current track
     * and clears musicPlayer so changeMusic takes its null-start path, then reapplies the play
     * flags from game state. changeMusic takes the long-play player only when BaseGame.isNeon()
     * holds; otherwise the rotation restarts at its first prepared track.
     */
    public void updateMusicLongplay() {
        logMsg("MediaManager.updateMusicLongplay()");
        if (isLongMusicUnused()) {
            logMsg("MediaManager.updateMusicLongplay() pause(MediaManager.Sound.BG_MUSIC);");
            pause(Media.BG_MUSIC);
            musicPlayer = null;
            changeMusic();
        }

        updateMusicOrNoise();
    }

    /**
     * One of six beeps, picked uniformly.
     */
    public void playBeep() {
        playBeep(CoreApplication.rand.nextInt(6));
    }

    /**
     * Maps 0 to 5 onto FX_BEEP1 to FX_BEEP6; any other value leaves NONE, which play only logs.
     * Playback goes through the instance returned by BaseGame.mediaManager().
     */
    private void playBeep(int i) {
        Media sound = Media.NONE;
        switch (i) {
            case 0:
                sound = Media.FX_BEEP1;
                break;
            case 1:
                sound = Media.FX_BEEP2;
                break;
            case 2:
                sound = Media.FX_BEEP3;
                break;
            case 3:
                sound = Media.FX_BEEP4;
                break;
            case 4:
                sound = Media.FX_BEEP5;
                break;
            case 5:
                sound = Media.FX_BEEP6;
                break;
        }

        BaseGame.mediaManager().play(sound);
    }

    /**
     * One of six creature sounds, picked uniformly.
     */
    public void playDino() {
        playDino(CoreApplication.rand.nextInt(6));
    }

    /**
     * Maps 0 to 5 onto the six DINO entries, leaving NONE otherwise, and plays through
     * BaseGame.mediaManager().
     */
    private void playDino(int i) {
        Media sound = Media.NONE;
        switch (i) {
            case 0:
                sound = Media.FX_CREATURE_DINO1;
                break;
            case 1:
                sound = Media.FX_CREATURE_DINO2;
                break;
            case 2:
                sound = Media.FX_CREATURE_DINO3;
                break;
            case 3:
                sound = Media.FX_CREATURE_DINO4;
                break;
            case 4:
                sound = Media.FX_CREATURE_DINO5;
                break;
            case 5:
                sound = Media.FX_CREATURE_DINO6;
                break;
        }

        BaseGame.mediaManager().play(sound);
    }

    /**
     * One of seven splat sounds, picked uniformly.
     */
    public void playSplt() {
        playSplt(CoreApplication.rand.nextInt(7));
    }

    /**
     * Maps 0 to 6 onto the seven SPLT entries, leaving NONE otherwise, and plays through
     * BaseGame.mediaManager().
     */
    private void playSplt(int i) {
        Media sound = Media.NONE;
        switch (i) {
            case 0:
                sound = Media.FX_CREATURE_SPLT1;
                break;
            case 1:
                sound = Media.FX_CREATURE_SPLT2;
                break;
            case 2:
                sound = Media.FX_CREATURE_SPLT3;
                break;
            case 3:
                sound = Media.FX_CREATURE_SPLT4;
                break;
            case 4:
                sound = Media.FX_CREATURE_SPLT5;
                break;
            case 5:
                sound = Media.FX_CREATURE_SPLT6;
                break;
            case 6:
                sound = Media.FX_CREATURE_SPLT7;
                break;
        }

        BaseGame.mediaManager().play(sound);
    }

    /**
     * One of four hit sounds, picked uniformly.
     */
    public void playHit() {
        playHit(CoreApplication.rand.nextInt(4));
    }

    /**
     * Maps 0 to 3 onto HIT1 to HIT4, leaving NONE otherwise, and plays through
     * BaseGame.mediaManager().
     */
    private void playHit(int i) {
        Media sound = Media.NONE;
        switch (i) {
            case 0:
                sound = Media.FX_SEATTLE_HIT1;
                break;
            case 1:
                sound = Media.FX_SEATTLE_HIT2;
                break;
            case 2:
                sound = Media.FX_SEATTLE_HIT3;
                break;
            case 3:
                sound = Media.FX_SEATTLE_HIT4;
                break;
        }

        BaseGame.mediaManager().play(sound);
    }

    /**
     * Acts only when a flag changes. It pauses both current players first and then plays the
     * active ones again, so changing only noise also pauses and resumes music, which continues
     * from where it was paused.
     */
    public void updateMusicOrNoise(boolean music, boolean noise) {
        if (playingMusic != music || playingNoise != noise) {
            if (playingMusic) {
                pause(Media.BG_MUSIC);
            }
            if (playingNoise) {
                pause(Media.BG_NOISE);
            }
            playingMusic = music;
            playingNoise = noise;

            if (playingMusic) {
                play(Media.BG_MUSIC);
            }
            if (playingNoise) {
                play(Media.BG_NOISE);
            }
        }
    }

    /**
     * Music plays only while the game is active and the activity is not stopped. Noise plays when
     * the game is neither active nor stopped, or whenever the settings fragment is active. Active
     * with settings closed gives music on and noise off; opening settings turns noise on as well.
     */
    public void updateMusicOrNoise() {
        boolean music = BaseGame.state().isGameActive() && !BaseGame.state().isStoppedActivityOnStop();

        boolean activeOrStopped = BaseGame.state().isGameActive() || BaseGame.state().isStoppedActivityOnStop();
        boolean noise = !(activeOrStopped && !BaseGame.state().isSettingsFragmentActive());

        updateMusicOrNoise(music, noise);
    }
}

/*
 * Static registry for the game-wide objects: controller, scene, state, download manager, media
 * manager and a polygon helper, plus global feature flags. The setters fill the slots, and the
 * getters return null until they have been called. setState also hands the state to CoreGame, so
 * both classes refer to one object. helper() and activity() take CoreGame's values and cast them
 * to the server and activity subclasses.
 */
package game;

import app.BaseActivity;
import app.BaseApplication;

import game.geometry.PolygonHelper;

import media.DownloadManager;
import media.MediaManager;

public class BaseGame extends CoreGame {

    public static final boolean optimizeForPresentation = true;
    public static final boolean logGraphMover = false;

    public static final boolean polygonVisualisationEnabled = false;

    public static boolean polygonDrawModeAllowed = false;
    /**
     * Package-private reader for the mutable polygonDrawModeAllowed flag.
     */
    static boolean isPolygonDrawModeAllowed() {
        return polygonDrawModeAllowed;
    }

    public static boolean ENABLE_MOON = true;

    public static float SCENE_POLY_DELAY_MULTIPLE = 1;
    public static boolean SHOW_PROJECTION_BACKGROUND = false;
    public static int GAME_LEVEL = 0;

    private static boolean initialized = false;

    private static GameController game = null;
    private static GameScene scene = null;
    private static BaseGameState state = null;
    private static DownloadManager downloadManager = null;
    private static MediaManager mediaManager = null;

    /**
     * Created once when the class loads and never replaced. BaseGameState also synchronizes on it
     * to guard its polygon draw mode flag.
     */
    private final static PolygonHelper polygonHelper = new PolygonHelper();

    /**
     * Delegates to state(), so it throws NullPointerException if called before setState.
     */
    public static boolean isPolygonDrawModeEnabled() {
        return state().isPolygonDrawModeEnabled();
    }

    public static boolean isInitialized() {
        return initialized;
    }
    public static void setInitialized(boolean initialized) { BaseGame.initialized = initialized; }

    public static GameController game() {
        return game;
    }
    public static void setGame(GameController game) {
        BaseGame.game = game;
    }

    public static GameScene scene() {
        return scene;
    }
    public static void setScene(GameScene scene) {
        BaseGame.scene = scene;
    }

    public static BaseGameState state() {
        return state;
    }

    /**
     * Passes the state to CoreGame first, so the base class and this class hold the same object.
     */
    public static void setState(BaseGameState state) {
        CoreGame.setState(state);
        BaseGame.state = state;
    }

    public static DownloadManager downloadManager() { return downloadManager; }
    public static void setDownloadManager(DownloadManager downloadManager) { BaseGame.downloadManager = downloadManager; }

    public static MediaManager mediaManager() { return mediaManager; }
    public static void setMediaManager(MediaManager mediaManager) { BaseGame.mediaManager = mediaManager; }

    public static PolygonHelper polygonHelper() { return polygonHelper; }

    /**
     * Throws ClassCastException if CoreGame's helper is not a ServerGameHelper.
     */
    public static ServerGameHelper helper() {
        return (ServerGameHelper) CoreGame.helper();
    }

    public static BaseActivity activity() {
        return (BaseActivity) CoreGame.activity();
    }

    public static void repaintControlView() {
        // Uses the same application monitor as BaseGameState.iterate when it recolors banners, so
        // a repaint never runs at the same time as a banner update.
        synchronized (BaseApplication.instance()) {
            BaseActivity activity = activity();
            if (activity != null) {
                activity.repaintControlView();
            }
        }
    }

    /**
     * True only when an activity exists and the game is not running. state() must already be set
     * whenever an activity is present.
     */
    public static boolean canConnectToGame() {
        boolean canConnect = false;
        if(BaseGame.activity() != null) {
            if (!BaseGame.state().isGameRunning()) {
                canConnect = true;
            }
        }
        return canConnect;
    }

}

/*
 * Keeps the app-wide game context in static fields: the current GameState, GameHelper, game type,
 * application type, simple-control flag and the current CoreActivity. Controller reads the game
 * type through isNeon, isSeattle and isBerlin to choose its button layout. Activity changes go
 * through setActivity and resetCoreActivity, which both lock the application instance.
 */
package game;

import app.CoreActivity;
import app.CoreApplication;

import network.ControlHandler;

public class CoreGame {

    public static boolean SHOW_DEBUG_INFO = false;
    public static boolean SHOW_DEBUG_INFO_VIS = false;
    public static int PLAYER_LIVES = 3;
    public static boolean SHOW_TARGET_VIS = false;

    private static GameState state = null;
    private static CoreActivity activity;
    private static ControlHandler.ApplicationType applicationType;
    private static GameHelper helper = null;
    private static GameState.GameType gameType = GameState.GameType.NONE;
    private static boolean simpleControl = false;

    public static GameState state() {
        return state;
    }

    public static void setState(GameState state) {
        CoreGame.state = state;
    }

    public static void setApplicationType(ControlHandler.ApplicationType applicationType) {
        CoreGame.applicationType = applicationType;
    }

    public static ControlHandler.ApplicationType getApplicationType() {
        return applicationType;
    }

    public static GameHelper helper() {
        return helper;
    }

    public static void setHelper(GameHelper helper) {
        CoreGame.helper = helper;
    }

    public static GameState.GameType getGameType() {
        return gameType;
    }

    public static void setGameType(GameState.GameType gameType) {
        CoreGame.gameType = gameType;
    }

    public static boolean isNeon() {
        return gameType == GameState.GameType.NEON;
    }

    public static boolean isSeattle() {
        return gameType == GameState.GameType.SEATTLE;
    }

    public static boolean isBerlin() {
        return gameType == GameState.GameType.BERLIN;
    }

    /**
     * Depends only on the application type, not on gameType.
     */
    public static boolean isControl() {
        return applicationType == ControlHandler.ApplicationType.NEON_CONTROL;
    }

    public static boolean isSimpleControl() {
        return simpleControl;
    }

    public static void setSimpleControl(boolean simpleControl) {
        CoreGame.simpleControl = simpleControl;
    }

    public static String getString(int id) {
        // Uses the current activity when there is one and falls back to the application; reading
        // the field once into a local keeps a concurrent reset from nulling it between the check
        // and the call.
        CoreActivity activityLocal = activity();
        if (activityLocal == null) {
            return CoreApplication.instance().getString(id);
        } else {
            return activityLocal.getString(id);
        }
    }

    public static CoreActivity activity() {
        return activity;
    }

    public static void setActivity(CoreActivity activity) {
        // Setting a different activity finishes the one held before; setting the same one does
        // nothing.
        synchronized (CoreApplication.instance()) {
            if (CoreGame.activity != activity) {
                if (CoreGame.activity != null) {
                    CoreGame.activity.finish();
                }
                CoreGame.activity = activity;
            }
        }
    }

    public static void resetCoreActivity(CoreActivity activity) {
        synchronized (CoreApplication.instance()) {
            // Clears the field only when it still holds this activity, so an older activity cannot
            // clear one that has replaced it.
            if (CoreGame.activity == activity) {
                CoreGame.activity = null;
            }
        }
    }

    public static void activityUpdateUI() {
        // Copied to a local for the same reason as in getString.
        CoreActivity activityLocal = activity;
        if (activityLocal != null)
            activityLocal.updateUI();
    }

}

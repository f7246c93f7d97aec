/*
 * Runs the game's lifecycle as transitions between SELECTION, POLYGON, GAME_RUNNING, GAME_PAUSED
 * and GAME_OVER, and resets scene, controller, players, layout and music through BaseGame's static
 * accessors on each one. Activity callbacks map onto pausing: the state remembers whether the
 * activity caused a pause, so a resume only unpauses those games. Each call of iterate() blinks
 * the visible banners, detects long presses, builds the game-over countdown ring and returns to
 * selection after the game-over timeout. Touches arrive through touchGameMenu, which records press
 * times and unpauses or restarts depending on the state. A single local player entry can be added
 * to or removed from the player list.
 */
package game;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

import app.BaseActivity;
import app.BaseApplication;
import app.CoreApplication;

import cz.broukpytlik.neonbase.R;

import game.elements.Banner;
import game.elements.ProgressVisualizer;
import game.elements.player.Player;
import game.geometry.PolygonHelper;

import network.ControlHandler;

public class BaseGameState extends PlayerGameState {

    /**
     * 90000 ms, i.e. 90 s after game over before iterate returns to selection. The countdown
     * ring's total is 5000 ms less, 85000.
     */
    private static final int RESTART_GAMEOVER_TIMEOUT = 90000;

    /**
     * Set only when a pause came from activityPause. activityResume unpauses only in that case, so
     * a pause the user chose survives a resume.
     */
    private boolean pausedByActivityOnPause = false;
    /**
     * True between activityStop and the next activityResume.
     */
    private boolean stoppedActivityOnStop = false;
    private boolean settingsFragmentActive = false;

    /**
     * The exit message flag and the time it was shown. iterate hides the message 8000 ms after
     * exitGameMessageTime.
     */
    boolean showExitGameMessage = false;
    long exitGameMessageTime = 0;
    private boolean showGameOverMessage = false;
    private boolean showGamePausedMessage = false;

    Banner exitBanner = new Banner();
    private Banner gameOverBanner = new Banner();
    private Banner gamePausedBanner = new Banner();
    /**
     * Created lazily in iterate once a restart is allowed. Removed from the scene and nulled when
     * the game-over message is hidden.
     */
    private ProgressVisualizer gameOverProgress = null;

    private boolean localPlayer = false;
    /**
     * Kept while the local player is toggled off and on, so re-enabling reuses the same entry.
     */
    private ServerPlayerInfo localPlayerInfo = null;

    private boolean polygonDrawModeEnabled = false;

    /**
     * Milliseconds of the last ACTION_DOWN. A value of 0 (or the initial -1) means no press is
     * held.
     */
    long touchTime = -1L;

    /**
     * Sets SELECTION first, then clears banners and players, resets scene and controller, reloads
     * textures and rebuilds the layout. Unlike startGame it does not call initPlayers.
     */
    public void startDemo() {
        CoreApplication.logMsg("BaseGameState.startDemo()");

        setState(GameState.State.SELECTION);
        BaseGame.mediaManager().updateMusicOrNoise();
        clearBanners();
        resetPlayers();
        BaseGame.scene().reset();
        BaseGame.game().reset();
        BaseGame.game().initTextures();
        BaseGame.activity().resetController();

        BaseGame.activity().mainLayout();
    }

    void togglePauseGame() {
        togglePauseGame(false);
    }

    /**
     * Only RUNNING and PAUSED change state; in any other state only the music is refreshed. After
     * pausing, the paused banner shows with its second line at alpha 0, and activityStop later
     * makes that line visible. Example: in RUNNING, players are informed PAUSED, banners are
     * cleared, then the paused banner is added.
     */
    public void togglePauseGame(boolean fromActivityOnPause) {
        CoreApplication.logMsg("pauseGame()");
        if (getState() == GameState.State.GAME_RUNNING) {
            setState(GameState.State.GAME_PAUSED);
            BaseGame.game().informPlayers(ControlHandler.PlayerState.PAUSED);
            clearBanners();
        } else if (getState() == GameState.State.GAME_PAUSED){
            pausedByActivityOnPause = false;
            setState(GameState.State.GAME_RUNNING);
            BaseGame.game().informPlayers(ControlHandler.PlayerState.PLAYING);
            clearBanners();
        }
        BaseGame.mediaManager().updateMusicOrNoise();
        if(getState() == GameState.State.GAME_PAUSED){
            switchGamePausedMessage(true);
            gamePausedBanner.setBanner2Alpha(0);
            if (fromActivityOnPause) {
                pausedByActivityOnPause = true;
            }
        }
    }

    public void startPolygon() {
        CoreApplication.logMsg("BaseGameState.startPolygon()");
        setState(GameState.State.POLYGON);
        BaseGame.mediaManager().updateMusicOrNoise();
        clearBanners();
        resetPlayers();
        BaseGame.activity().mainLayout();
    }

    /**
     * Keeps the current player list, since resetPlayers is not called. After the scene and
     * controller reset it calls initPlayers before initTextures and starts long-play music.
     */
    void startGame() {
        CoreApplication.logMsg("BaseGameState.startGame()");
        setState(GameState.State.GAME_RUNNING);
        BaseGame.mediaManager().updateMusicLongplay();
        clearBanners();
        BaseGame.scene().reset();
        BaseGame.game().reset();
        BaseGame.game().initPlayers();
        BaseGame.game().initTextures();
        BaseGame.activity().resetController();
        BaseGame.activity().mainLayout();
    }

    /**
     * Drops back to selection and plays a tone. iterate calls it once the game-over timeout
     * expires.
     */
    void restartGame() {
        CoreApplication.logMsg("BaseGameState.restartGame()");
        startDemo();
        BaseApplication.playTone(44, 77);
    }

    /**
     * Banners are cleared before the base gameOver runs. The game-over banner then appears with
     * its second line hidden until showGameOverRestart allows a restart. The noise changes before
     * the music is refreshed.
     */
    @Override
    void gameOver() {
        CoreApplication.logMsg("BaseGameState.gameOver()");
        clearBanners();
        super.gameOver();
        setState(GameState.State.GAME_OVER);
        switchGameOverMessage(true);
        BaseGame.activity().mainLayout();
        BaseGame.mediaManager().changeNoise();
        BaseGame.mediaManager().updateMusicOrNoise();
    }

    /**
     * In SELECTION, togglePauseGame changes no state and only refreshes the music. In GAME_PAUSED
     * it unpauses only if the activity caused the pause.
     */
    public void activityResume() {
        CoreApplication.logMsg("BaseGameState.activityResume()");
        if (getState() == GameState.State.GAME_PAUSED && pausedByActivityOnPause ||
                getState() == GameState.State.SELECTION) {
            togglePauseGame();
        }
        stoppedActivityOnStop = false;
        BaseGame.mediaManager().updateMusicOrNoise();
    }

    /**
     * Any state other than GAME_PAUSED goes through togglePauseGame(true). Only RUNNING actually
     * pauses, and only then is pausedByActivityOnPause set.
     */
    public void activityPause() {
        if(getState() != GameState.State.GAME_PAUSED) {
            CoreApplication.logMsg("BaseGameState.activityPause()");
            togglePauseGame(true);
        }
    }

    /**
     * Clearing the flag means a later resume leaves the game paused. The now-visible second banner
     * line then asks for a touch to continue.
     */
    public void activityStop() {
        CoreApplication.logMsg("BaseGameState.activityStop()");
        if (pausedByActivityOnPause) {
            pausedByActivityOnPause = false;
            gamePausedBanner.setBanner2Alpha(1);
        }
        stoppedActivityOnStop = true;
        BaseGame.mediaManager().updateMusicOrNoise();
    }

    // returning the nearest player relativ to position
    public Player getNearestPlayer(PointF position) {
        double mindist = 0;
        Player minPlayer = null;
        for (ServerPlayerInfo playerInfo : getPlayerList()) {
            if (playerInfo != null && playerInfo.isAlive() && playerInfo.isPlaying()) {
                Player player = playerInfo.getPlayer();
                if (player != null && player.isActive()) {
                    float dx = position.x - player.getPosition().x;
                    float dy = position.y - player.getPosition().y;
                    double dist = Math.sqrt(dx * dx + dy * dy);
                    if (mindist == 0 || dist < mindist) {
                        minPlayer = player;
                        mindist = dist;
                    }
                }
            }
        }
        return minPlayer;
    }

    public boolean isStoppedActivityOnStop() {
        return stoppedActivityOnStop;
    }

    public void setSettingsFragmentActive(boolean settingsFragmentActive) {
        this.settingsFragmentActive = settingsFragmentActive;
    }

    public boolean isSettingsFragmentActive() {
        return settingsFragmentActive;
    }

    boolean getShowExitGameMessage() {
        return showExitGameMessage;
    }

    public void setShowExitGameMessage(boolean showExitGameMessage) {
        this.showExitGameMessage = showExitGameMessage;
    }

    /**
     * Zeroing touchTime stops a held press from later opening the exit message. Zeroing the
     * game-over time disables gameOverSwitchToSelectionByTimeout.
     */
    private void clearBanners() {
        switchExitGameMessage(false);
        switchGameOverMessage(false);
        switchGamePausedMessage(false);

        touchTime = 0L;
        setTimeGameOver(0);
    }

    public void switchExitGameMessage(boolean show) {
    }

    /**
     * Acts only on a change of visibility. Hiding also removes the countdown ring from the scene
     * and nulls it, so iterate can build a new one.
     */
    private void switchGameOverMessage(boolean show) {
        if(showGameOverMessage && !show) {
            gameOverBanner.remove();
            BaseGame.scene().removeElement(gameOverProgress);
            gameOverProgress = null;
        }
        if(!showGameOverMessage && show) {
            gameOverBanner.add(CoreGame.getString(R.string.game_gameover),
                               CoreGame.getString(R.string.game_touch_to_restart));
            gameOverBanner.setBanner2Alpha(0);
        }
        showGameOverMessage = show;
    }


    /**
     * Adds or removes the paused banner only when visibility changes, so repeated calls do not add
     * it twice.
     */
    private void switchGamePausedMessage(boolean show) {
        if(showGamePausedMessage && !show) {
            gamePausedBanner.remove();
        }
        if(!showGamePausedMessage && show) {
            gamePausedBanner.add(CoreGame.getString(R.string.game_game_paused),
                                 CoreGame.getString(R.string.game_touch_to_continue));
        }
        showGamePausedMessage = show;
    }

    /**
     * Needs a nonzero game-over time. Example: 90001 ms after game over returns true, 90000 does
     * not.
     */
    private boolean gameOverSwitchToSelectionByTimeout() {
        return isGameOver() && getTimeGameOver() != 0 &&
            timeSinceGameOver() > RESTART_GAMEOVER_TIMEOUT;
    }

    /**
     * True only when the local player is enabled and is the only player.
     */
    public boolean isSinglePlayer() {
        if(localPlayer && getPlayers().size() == 1)
            return true;
        return false;
    }

    /**
     * The lock covers the check and the flag update. Adding or removing happens only on a real
     * change, so repeated calls with the same value do not add the player twice. The score view
     * refreshes outside the lock.
     */
    public void setLocalPlayer(boolean localPlayer) {
        synchronized(this) {
            if(localPlayer && !this.localPlayer) {
                enableLocalPlayer();
            } else if(!localPlayer && this.localPlayer) {
                disableLocalPlayer();
            }
            this.localPlayer = localPlayer;
        }
        BaseActivity.updateScoreView();
    }

    public boolean isLocalPlayer() {
        return localPlayer;
    }

    public ServerPlayerInfo getLocalPlayerInfo() {
        return localPlayerInfo;
    }

    void toggleLocalPlayer() {
        setLocalPlayer(!isLocalPlayer());
    }

    /**
     * Reuses an existing entry and lowers its playerNumber by one (not below 0) before re-adding
     * it. Otherwise it creates a new entry when the list has room.
     */
    private void enableLocalPlayer() {
        // at most 8 players
        if(getPlayers().size() >= MAX_PLAYERS)
            return;
        if(localPlayerInfo == null) {
            if(canAddPlayerInfo()) {
                localPlayerInfo = createPlayerInfo();
            }
        } else {
            if(localPlayerInfo.playerNumber > 0)
                localPlayerInfo.playerNumber--;
        }
        addPlayer(localPlayerInfo);
    }

    private void disableLocalPlayer() {
        if(localPlayerInfo != null)
            removePlayer(localPlayerInfo);
    }

    /**
     * Locks the player list while reading its size.
     */
    public boolean canAddPlayerInfo()
    {
        synchronized (BaseGame.state().getPlayers()) {
            return (BaseGame.state().getPlayers().size() < MAX_PLAYERS);
        }
    }

    public ServerPlayerInfo createPlayerInfo() {
        return new ServerPlayerInfo();
    }

    @Override
    public void addPlayer(PlayerInfo playerInfo) {
        super.addPlayer(playerInfo);
        BaseActivity.updateScoreView();
    }

    @Override
    public int changePlayerColor(PlayerInfo playerInfo) {
        int color = super.changePlayerColor(playerInfo);
        BaseActivity.updateScoreView();
        return color;
    }

    /**
     * With the local player disabled, the entry is dropped, so the next enable creates a fresh
     * one. With it enabled, the entry is reset, its color stepped back by one unless it is 0, and
     * it is re-added through enableLocalPlayer.
     */
    @Override
    public void resetPlayers() {
        BaseApplication.resetRemoteDevices();
        // local player disabled -> no local player
        if(!localPlayer)
            localPlayerInfo = null;

        super.resetPlayers();
        if(localPlayer) {
            // initially reset local player info
            if(localPlayerInfo != null) {
                localPlayerInfo.resetInfo();
                if(localPlayerInfo.getPlayerColor() > 0)
                    localPlayerInfo.setPlayerColor(localPlayerInfo.getPlayerColor() - 1);
            }
            enableLocalPlayer();
        }
        BaseActivity.updateScoreView();
    }

    /**
     * The guard stops a second game over. Each player in the list is marked GAMEOVER and dead, and
     * remote players' controllers are told, before gameOver runs.
     */
    void callGameOver() {
        if (!isGameOver()) {
            for (PlayerInfo pInfo : getPlayerList()) {
                pInfo.setState(ControlHandler.PlayerState.GAMEOVER);
                pInfo.setAlive(false);
                if(pInfo.getRemote() != null)
                    BaseApplication.getControlHandler().playerDie(pInfo.getRemote());
            }
            gameOver();
        }
    }

    /**
     * Reads the flag under the polygon helper lock that togglePolygonMode also takes.
     */
    boolean isPolygonDrawModeEnabled() {
        synchronized (BaseGame.polygonHelper()) {
            return (polygonDrawModeEnabled);
        }
    }

    /**
     * On enabling, resets the helper's command to NOTHING and clears polygonVertexMove, so no
     * earlier edit carries over.
     */
    synchronized void togglePolygonMode() {
        synchronized (BaseGame.polygonHelper()) {
            polygonDrawModeEnabled = !polygonDrawModeEnabled;
            if(polygonDrawModeEnabled) {
                BaseGame.polygonHelper().setCommand(PolygonHelper.Command.NOTHING);
                BaseGame.polygonHelper().polygonVertexMove = false;
            }
            BaseGame.activity().requestMainLayout();
        }
    }

    /**
     * Blink color comes from whole elapsed seconds: odd uses 0xFF40FF00 and even uses 0xFFFFFF00.
     * Example: 3.5 s gives sec 3, so the first color.
     */
    public void iterate() {
        if(exitBanner.isVisible()) {
            synchronized (BaseApplication.instance()) {
                long sec = (System.currentTimeMillis() - exitBanner.getShowTime()) / 1000;
                int color = (sec % 2 == 1 ? 0xFF40FF00 : 0xFFFFFF00);
                exitBanner.setColor(color);
            }
        }
        // Hides the exit message 8000 ms after it appeared and resets the press time.
        if(showExitGameMessage && System.currentTimeMillis() - exitGameMessageTime > 8000) {
            touchTime = 0L;
            switchExitGameMessage(false);
        }
        if(gameOverBanner.isVisible()) {
            synchronized (BaseApplication.instance()) {
                if (showGameOverRestart())
                    gameOverBanner.setBanner2Alpha(1);
                long sec = (System.currentTimeMillis() - gameOverBanner.getShowTime()) / 1000;
                int color = (sec % 2 == 1 ? 0xFF40FF00 : 0xFFFFFF00);
                gameOverBanner.setColor(color);
            }
        }
        if(gamePausedBanner.isVisible()) {
            synchronized (BaseApplication.instance()) {
                long sec = (System.currentTimeMillis() - gamePausedBanner.getShowTime()) / 1000;
                int color = (sec % 2 == 1 ? 0xFF40FF00 : 0xFFFFFF00);
                gamePausedBanner.setColor(color);
            }
        }
        if(getState() == GameState.State.GAME_OVER) {
            if (showGameOverRestart() && gameOverProgress == null) {
                gameOverProgress = new GameOverProgressVisualizer();
                // Placed at x 500 and half the game height, sized to 80% of the smaller game
                // dimension.
                gameOverProgress.getPosition().set(500.0f, GameHelper.GAME_HEIGHT / 2);
                final float size = Math.min(GameHelper.GAME_WIDTH, GameHelper.GAME_HEIGHT) * 0.8f;
                gameOverProgress.getSize().set(size, size);
                gameOverProgress.setTotalValue(RESTART_GAMEOVER_TIMEOUT - 5000);
                gameOverProgress.setProgress(gameOverProgress.getTotalValue());
                // Alpha is 0.27 × 2.3 = 0.621, or 0.27 × 1.23 = 0.3321 when isSeattle or isBerlin
                // is true.
                gameOverProgress.setAlpha(0.27f * (!BaseGame.isSeattle() && !BaseGame.isBerlin() ? 2.3f : 1.23f));
                gameOverProgress.setStep(2);
                gameOverProgress.setFlipX(true);
                gameOverProgress.initRendering();
                BaseGame.scene().addElement(gameOverProgress);
            }
            if(gameOverSwitchToSelectionByTimeout())
                restartGame();
        }
        // Long press: in a running game, a press held over 1333 ms opens the exit message once.
        if(getState() == GameState.State.GAME_RUNNING &&
                touchTime > 0 && !showExitGameMessage && System.currentTimeMillis() - touchTime > 1333) {
            switchExitGameMessage(true);
            exitGameMessageTime = System.currentTimeMillis();
        }
    }

    void touchControlView() {
    }

    void touchExitMessage(PointF scenePoint) {
        togglePauseGame();
    }

    public long getTouchTime() {
        return touchTime;
    }

    public void setTouchTime(long touchTime) {
        this.touchTime = touchTime;
    }

    /**
     * Converts display coordinates to scene coordinates through the renderer before handling the
     * touch.
     */
    void touchGameView(MotionEvent event) {
        PointF scenePoint = BaseGame.scene().getRenderer().displayToScene(event.getX(), event.getY());
        touchGameMenu(scenePoint, event.getAction());
    }

    /**
     * On press, a running game pauses only while the exit message shows. A paused game resumes
     * only for touches with y above 10% of GAME_HEIGHT. Game over returns to selection only once a
     * restart is allowed. Release clears touchTime, which ends the long-press check.
     */
    void touchGameMenu(PointF scenePoint, int action) {
        if(action == MotionEvent.ACTION_DOWN) {
            touchTime = System.currentTimeMillis();
            if(getState() == GameState.State.GAME_RUNNING) {
                if(showExitGameMessage)
                    touchExitMessage(scenePoint);
            } else if(getState() == GameState.State.GAME_PAUSED) {
                if(scenePoint.y > GameHelper.GAME_HEIGHT * 0.1f)
                    togglePauseGame();
            } else if(getState() == GameState.State.GAME_OVER) {
                if (BaseGame.state().showGameOverRestart())
                    startDemo();
            }
        }
        if(action == MotionEvent.ACTION_UP) {
            touchTime = 0;
        }
    }

    void scoreViewPrintBanners(Canvas cvs, ScoreView view) {
    }

    private class GameOverProgressVisualizer extends ProgressVisualizer {

        /**
         * Main color is 0xFF0000FF when isNeon is true.
         */
        GameOverProgressVisualizer() {
            if(BaseGame.isNeon())
                setHauptFarbe(0xFF0000FF);
        }

        @Override
        public void render() {
            // Progress is the remaining time. Example: 30000 ms after game over gives 60000 of the
            // 85000 total.
            setProgress(RESTART_GAMEOVER_TIMEOUT - timeSinceGameOver());

            // update graphic and render
            updateGraphic();
            super.render();
        }
    }

}

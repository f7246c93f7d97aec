package game.elements.player;

import app.BaseActivity;
import app.BaseApplication;

import game.BaseGame;
import game.PlayerInfo;
import game.RemoteDevice;
import game.elements.LivingElement;
import game.elements.Sprite;

/**
 * A player in the scene: a sprite steered through its PlayerInfo's controller, which also keeps
 * its lives and score. Losing the last life makes it die; once its leave fade is over its game
 * ends (GameController.GameOver).
 */
public abstract class Player extends Sprite implements LivingElement {

    private final PlayerInfo playerInfo;
    private final RemoteDevice remote;      // null for the local player
    private float controllerDirection = 0;

    // false once the last life is lost; input, movement and hits stop then
    public boolean playerAlive = true;
    public int playerColor = 0;
    protected boolean visible = true;

    public Player(PlayerInfo pinfo, RemoteDevice rd) {
        playerInfo = pinfo;
        remote = rd;
        setName("player");
    }

    public PlayerInfo getPlayerInfo() {
        return playerInfo;
    }

    /** The player's controller input changed. */
    public abstract void controllerChanged();

    protected void setControllerDirection(float degrees) {
        controllerDirection = degrees;
    }

    /**
     * A target for the enemies: alive and in play, neither fading out to respawn nor gone.
     */
    public boolean isActive() {
        // A player fading out to respawn is in neither state, so enemies do not target it.
        return playerAlive && (getElementState() == State.ENTERING || getElementState() == State.OPERATING);
    }

    /**
     * Takes one life: with lives left the player reincarnates, otherwise it dies.
     */
    public void lostLife() {
        // The check comes after PlayerInfo.lostLife, so it sees the lives left without this one.
        getPlayerInfo().lostLife();
        if (getPlayerInfo().getLives() > 0) {
            reincarnate();
        } else {
            // PlayerInfo.lostLife keeps alive set; clearing it keeps the dying player out of
            // getNearestPlayer and out of further lostLife calls (SeattleGameState.zabitPlayery)
            getPlayerInfo().setAlive(false);
            die();
        }
        // the remote shows the lives left
        sendScore();
    }

    /**
     * The local player has no remote, so only the score view is updated.
     */
    protected void sendScore() {
        if (remote != null) {
            BaseApplication.getControlHandler().txPlayerInfo(remote);
        }
        BaseActivity.updateScoreView();
    }

    @Override
    public void die() {
        // Only marks the player as dead. Its game ends later, in gameStepDone.
        playerAlive = false;
    }

    @Override
    public void gameStepDone() {
        // The leave fade after die() is over, so the sinking has been seen: the player's game
        // ends now. GameOver removes it from the scene and, once every player is out, ends the
        // round.
        if (!playerAlive) {
            // The remote is told before GameOver removes the player.
            if (remote != null) {
                BaseApplication.getControlHandler().playerDie(remote);
            }
            BaseGame.game().GameOver(this);
        }
        super.gameStepDone();
    }
}

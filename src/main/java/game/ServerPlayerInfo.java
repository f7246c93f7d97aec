/*
 * Holds server-side player info. init makes sure a Controller exists, sets player number and
 * colour to 0, and resets playing state, lives, score and wobble. Controller changes are passed on
 * to the linked Player, if one is set. Health is sent to the remote side for non-local players.
 */
package game;

import app.CoreApplication;

import game.elements.player.Player;

public class ServerPlayerInfo extends PlayerInfo {

	private Player player = null;

	public Player getPlayer() {
		return player;
	}

	public void setPlayer(Player player) {
		this.player = player;
	}

	@Override
	public void init() {
		super.init();
		if (getController()==null) {
			Controller controller = new Controller();
			setController(controller);
		}
		playerNumber=0;
		setPlayerColor(0);
		resetInfo();
	}

	public void resetInfo() {
		setPlaying(true);
		setLives(BaseGame.PLAYER_LIVES);
		setAlive(true);
		setScore(0);
		setWobbly(0f);
	}

	@Override
	public void setHealth(float health) {
		super.setHealth(health);
	    // The value is stored first in every case; it is sent only when the player is not local
	    // and a remote is set.
	    if (!isLocal() && getRemote() != null)
	      CoreApplication.getControlHandler().txPlayerHealth(getRemote(), health);
    }

	@Override
	public void controllerChanged() {
		if (player!=null) player.controllerChanged();
	}
	
}

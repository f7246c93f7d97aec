/*
 * Holds one player's data: number, color and icon, lives, score, health, size, controller and the
 * remote device, where null marks a local player. The connection state sits alongside it, and
 * entering READY starts a clock that getTimeGameReady reads. The project checks take their answer
 * from CoreGame on the server app and from the remote device's reported type on a client. The
 * state predicates group the ControlHandler states into ready, running, active and game over.
 */
package game;

import android.graphics.Bitmap;

import app.CoreApplication;

import network.ControlHandler;

public abstract class PlayerInfo {
	
	/**
	 * 0 means no color assigned; PlayerGameState hands out colors 1..8.
	 */
	private int playerColor=0;
	private Bitmap playerIcon=null;
	public int playerNumber=0;
	private boolean alive=false;
	private int lives=0;
	private boolean playing=true;
	private int score=0;
	private float wobbly=0;
	private float playerSize=0;
	private float health=0;
	private long timeGameReady=0;
	private Controller controller=null;
	private RemoteDevice remote=null; // null=local player
	private ControlHandler.PlayerState state=ControlHandler.PlayerState.DISCONNECTED;
	
	public PlayerInfo() {
		// Runs from the constructor, so a subclass override executes before that subclass's own
		// field initializers.
		init();
	}
	
	public int getPlayerColor() { return playerColor; }
	public synchronized void setPlayerColor(int playerColor) {
		// Leaving early on an unchanged color avoids creating the icon again. Only Seattle or
		// Berlin projects get a new icon; others keep the current one.
		if ( this.playerColor==playerColor ) return;
		this.playerColor=playerColor;

		GameHelper helper=CoreGame.helper();
		// Without a helper the color is still stored, but the icon is not updated.
		if ( helper!=null ) {
			if ( isSeattle() ) {
				Bitmap playerIcon=helper.createPlayerIcon(playerColor);
				setPlayerIcon(playerIcon);
			}
			if ( isBerlin() ) {
				Bitmap playerIcon=helper.createPlayerIcon(playerColor);
				setPlayerIcon(playerIcon);
			}
		}
		else
			CoreApplication.logMsg("helper null");
	}
	Bitmap getPlayerIcon() { return playerIcon; }
	void setPlayerIcon(Bitmap playerIcon) { this.playerIcon=playerIcon; }
	
	
	public abstract void controllerChanged();

	/**
	 * On the server app the answer comes from CoreGame. On a client it comes from the remote
	 * device, and a local client player gets false.
	 */
	public boolean isNeon() {
		if (CoreApplication.instance().isServerApp())
			return CoreGame.isNeon();
		if (getRemote()!=null)
			return getRemote().isNeonProject();
		return false;
	}

	public boolean isSeattle() {
		if (CoreApplication.instance().isServerApp())
			return CoreGame.isSeattle();
		if (getRemote()!=null)
			return getRemote().isSeattleProject();
		return false;
	}

	public boolean isBerlin() {
		if (CoreApplication.instance().isServerApp())
			return CoreGame.isBerlin();
		if (getRemote()!=null)
			return getRemote().isBerlinProject();
		return false;
	}

	public int getPlayerColorValue() {
		return CoreGame.helper().getPacmanColor(playerColor, 1, 0);
	}

	public int getBubbleColor() {
		return getPlayerColorValue();
	}

	public void setAlive(boolean alive) { this.alive=alive; }
	public boolean isAlive() { return alive; }
	public int getLives() { return lives; }
	public void setLives(int lives) {
		this.lives=lives;
		// Only this setter clears alive at zero; lostLife() just decrements and leaves alive
		// unchanged.
		if ( lives==0 ) alive=false; // no lives left
	}
	public boolean isPlaying() { return playing; }
	public void setPlaying(boolean playing) { this.playing=playing; }
	public int getScore() { return score; }
	public void setScore(int score) { this.score=score; }
	public void addScore(int score) { this.score+=score; }
	public float getWobbly() { return wobbly; }
	public void setWobbly(float wobbly) { this.wobbly=wobbly; }
	public float getPlayerSize() { return playerSize; }
	public void setPlayerSize(float playerSize) { this.playerSize=playerSize;  }
	public void init() {  }
	public void lostLife() {
		lives--;
	}
	public float getHealth() { return health; }
	public void setHealth(float health) { this.health=health; }
	
	// seconds since the player became ready, 0 if not ready
	public float getTimeGameReady() {
		// Example: READY entered 2500 ms ago gives 2.5 seconds.
		return getState()==ControlHandler.PlayerState.READY?(System.currentTimeMillis()-timeGameReady)/1000f:0;
	}
	
	public Controller getController() {
		return controller;
	}
	
	public void setController(Controller controller) {
		this.controller = controller;
	}

	public RemoteDevice getRemote() {
		return remote;
	}
	public void setRemote(RemoteDevice remote) {
		this.remote = remote;
	}
	public boolean isLocal() {
		return remote==null;
	}
	public ControlHandler.PlayerState getState() { return state; }
	public void setState(ControlHandler.PlayerState state) {
		this.state=state;
		// Any other state clears the timestamp, so re-entering READY restarts the clock.
		if ( state==ControlHandler.PlayerState.READY )
			timeGameReady=System.currentTimeMillis();
		else 
			timeGameReady=0;
	}

	public boolean isGameConnected() {
		// Covers READY plus the running states; isGameRunning() is the same set without READY.
		return state==ControlHandler.PlayerState.READY || state==ControlHandler.PlayerState.PLAYING || state==ControlHandler.PlayerState.GAMEOVER || state==ControlHandler.PlayerState.PAUSED;
	}
	public boolean isGameReady() {
		return state==ControlHandler.PlayerState.READY;
	}
	public boolean isGameRunning() {
		return state==ControlHandler.PlayerState.PLAYING || state==ControlHandler.PlayerState.GAMEOVER || state==ControlHandler.PlayerState.PAUSED;
	}
	public boolean isGamePlaying() {
		return state==ControlHandler.PlayerState.PLAYING;
	}
	public boolean isGamePaused() { return state==ControlHandler.PlayerState.PAUSED; }
	public boolean isGameActive() {
		// GAMEOVER is excluded, unlike in isGameRunning().
		return isGamePlaying() || isGamePaused();
	}
	public boolean isGameOver() {
		return state==ControlHandler.PlayerState.GAMEOVER;
	}
}

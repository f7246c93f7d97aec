/*
 * Tracks the players of a game in slots numbered 1 to 8, keyed both by player number and by color
 * number so that each player holds exactly one of each. Every change to these maps happens under
 * the lock of the players map. A separate list of server players decides when the game is over. A
 * shared TreeSet hands out the connected players ranked by score. The game-over timestamp then
 * drives the timed display of the game-over screen, the restart offer and the return to the demo.
 */
package game;

import android.util.SparseArray;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import network.ControlHandler;

public class PlayerGameState extends GameState {
	
	public static final int MAX_PLAYERS=8;
	public static final int PLAYER_COLORS=MAX_PLAYERS;

	
	// register sorting on playerScore at the TreeSet sortedPlayers
	private static final Set<PlayerInfo> sortedPlayers = new TreeSet<PlayerInfo>(
		(PlayerInfo p1, PlayerInfo p2) -> {
			// Returning 0 only for the same object lets the TreeSet hold a player just once. A
			// higher score sorts first, e.g. 30 before 10. A tie puts the lower player number
			// first, e.g. numbers 2 and 5 both at 20 give 2, 5.
			if (p1.equals(p2)) return 0;
			int i1=p1.getScore();
			int i2=p2.getScore();
			
			if (i1>i2) return -1;
			if (i1<i2) return 1;
			
			// break tie
			if (p1.playerNumber>p2.playerNumber) return 1;
			return -1;
		}
	);	
	/**
	 * Server players whose game-over states are checked by playerGameOver(); resetPlayers()
	 * empties it together with the two maps.
	 */
	private final List<ServerPlayerInfo> playerList=new LinkedList<ServerPlayerInfo>();
	/**
	 * Keyed by player number 1..8, while playerColors is keyed by color number 1..8; addPlayer,
	 * removePlayer and changePlayerColor keep both in step.
	 */
	private final SparseArray<PlayerInfo> players=new SparseArray<>();
	private final SparseArray<PlayerInfo> playerColors=new SparseArray<>();
	/**
	 * Both timeouts are in milliseconds and are measured from timeGameOver.
	 */
	static final int SHOW_GAMEOVER_TIMEOUT=5000; // ms after game over until the restart is shown
	static final int CAN_SELECTION_AFTER_GAMEOVER_TIMEOUT=5000;
	private long timeGameOver=0;
	
	public List<ServerPlayerInfo> getPlayerList() { return playerList; }
	public void addPlayerToList(ServerPlayerInfo playerInfo) { playerList.add(playerInfo); }
	public void resetPlayers() {
		synchronized (players) {
			players.clear();
			playerColors.clear();
			playerList.clear();
		}
	}
	
	public SparseArray<PlayerInfo> getPlayers() { return players; }
	public int getNextFreePlayerNumber(int currentNumber) {
		// find the next free player number after currentNumber, wrapping in range 1..8
		synchronized (players) {
			// A return of 0 means no free number. Otherwise the search wraps past 8 to 1: from 7
			// with 8 taken and 1 free, it tries 8 and then returns 1.
			if ( players.size()>=MAX_PLAYERS ) return 0; // all player numbers taken
			for ( int attemptsLeft=MAX_PLAYERS; attemptsLeft>0; attemptsLeft-- ) {
				currentNumber++;
				if ( currentNumber>MAX_PLAYERS ) currentNumber=1;
				PlayerInfo playerInfo=players.get(currentNumber);
				if ( playerInfo==null) return currentNumber;
			}
		}
		return currentNumber;
	}
	public int getNextFreePlayerColor(int currentColor) {
		synchronized (players) {
			// Same wrapping search as for player numbers, over colors 1..8, with 0 meaning every
			// color is in use.
			if ( playerColors.size()>=PLAYER_COLORS ) return 0; // all colors taken
			for ( int attemptsLeft=PLAYER_COLORS; attemptsLeft>0; attemptsLeft-- ) {
				currentColor++;
				if ( currentColor>PLAYER_COLORS ) currentColor=1;
				PlayerInfo playerInfo=playerColors.get(currentColor); // next free player color
				if ( playerInfo==null) return currentColor;
			}
		}
		return currentColor;
	}
	public int changePlayerColor(PlayerInfo playerInfo) {
		synchronized (players) {
			// The nested call takes the same players lock again, which Java monitors allow.
			int newColor=getNextFreePlayerColor(playerInfo.getPlayerColor());
			if ( newColor>0 ) {
				// The old color entry is removed so that color becomes free again; when no color
				// is free, the player keeps the current one and 0 is returned.
				playerColors.remove(playerInfo.getPlayerColor());
				playerInfo.setPlayerColor(newColor);
				playerColors.put(newColor, playerInfo);
				return newColor;
			}
			return 0;
		}
	}
	
	public Set<PlayerInfo> getSortedPlayers() { 
		// The static set is rebuilt on every call and the same object is returned, so a later call
		// replaces what an earlier caller holds.
		sortedPlayers.clear();
		synchronized (players) {
			for ( int i=1; i<=MAX_PLAYERS; i++) {
				PlayerInfo playerInfo=players.get(i);
				if ( playerInfo==null ) continue;
				boolean connected=false; 
				// A player without a remote device is local and always counts as connected.
				if ( playerInfo.getRemote()==null )
					connected=true;
				else if ( playerInfo.getRemote().isConnected() )
					connected=true;
				if ( connected )
					sortedPlayers.add(playerInfo); 
			}
		}
		return sortedPlayers; 
	}
	
	public void requestStartSelection() {
		// The demo starts only once the game has been over for more than 10000 ms; earlier
		// requests do nothing.
		if ( isGameOver() && timeSinceGameOver()>10000 ) {
			BaseGame.state().startDemo();
		}
	}
	
	public void requestStartGame() {
		SparseArray<PlayerInfo> players=BaseGame.state().getPlayers();
		if ( players.size()>0 )
			if ( players.size()>=1 )
				BaseGame.state().startGame();
			else {
				int key=players.keyAt(0);
				PlayerInfo player=players.get(key);
				if ( player.isLocal() )
					BaseGame.state().startGame();
			}
	}

	public void removePlayer(PlayerInfo playerInfo) {
		synchronized (players) {
			players.remove(playerInfo.playerNumber);
			playerColors.remove(playerInfo.getPlayerColor());
		}
	}
	
	public void addPlayer(PlayerInfo playerInfo) {
		synchronized (players) {
			// Searching starts after the player's current number and color, so a fresh player with
			// 0 and 0 gets the lowest free slot of each, e.g. 1 and 1.
			playerInfo.playerNumber=getNextFreePlayerNumber(playerInfo.playerNumber);
			playerInfo.setPlayerColor(getNextFreePlayerColor(playerInfo.getPlayerColor()));
			players.put(playerInfo.playerNumber, playerInfo);
			playerColors.put(playerInfo.getPlayerColor(), playerInfo);
		}
	}

	public void playerGameOver(PlayerInfo playerInfo) {
		playerInfo.setState(ControlHandler.PlayerState.GAMEOVER);
		
		// the game is over once every player in the list is game over
		playerInfo.setAlive(false);
		// The check runs only while the game is not yet over, so later calls do not move the
		// recorded end time. An empty player list also counts as all players being game over.
		if ( !isGameOver() ) {
			boolean gameover=true;
			for ( PlayerInfo pi : playerList )
				if ( !pi.isGameOver() ) gameover=false;
			if ( gameover ) gameOver();
		}
	}
	
	void gameOver() {
		timeGameOver=System.currentTimeMillis(); // remember when the game ended
	}

	public long getTimeGameOver() { return timeGameOver; }
	public void setTimeGameOver(long timeGameOver) { this.timeGameOver=timeGameOver; }
	
	int timeSinceGameOver() {
		// Reports 0 until an end time has been recorded.
		return timeGameOver==0?0:(int)(System.currentTimeMillis()-timeGameOver);
	}
	public boolean showGameOver() { 
		return isGameOver() && timeGameOver!=0;
	}
	public boolean showGameOverRestart() {
		// The restart is offered only after SHOW_GAMEOVER_TIMEOUT, 5000 ms past the recorded end.
		return isGameOver() && timeGameOver!=0 && timeSinceGameOver()>SHOW_GAMEOVER_TIMEOUT;
	}
}

/*
 * Handles controller messages on the game-server side and answers them through the send methods it
 * inherits from ControlHandler. Button bits, colour changes and start or restart requests act on
 * the shared game from BaseGame.state(). The game-state handshake runs in two steps: a QUERY only
 * reports a status, while a REQUEST may attach a ServerPlayerInfo to the remote and add it to the
 * game. After most changes the player's current values go back to the remote as a JSON PLAYER_INFO
 * message.
 */
package network;

import app.BaseActivity;
import app.CoreApplication;

import game.BaseGame;
import game.GameController;
import game.PlayerInfo;
import game.RemoteDevice;
import game.ServerPlayerInfo;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ControlServerHandler extends ControlHandler
{
	public GameController gameController = null;

	public void setGameController(GameController gamecontroller)
	{
		this.gameController = gamecontroller;
	}


	@Override
	public void rxControllerButtons(RemoteDevice remote, int bits)
	{
		// Input is dropped when there is no game state, no running game or no player on the
		// remote. The new bits are compared with the stored ones, so controllerChanged fires only
		// on a real change; a repeat of the same bits does nothing.
		ServerPlayerInfo player = (ServerPlayerInfo)remote.getPlayer();
		if (BaseGame.state() == null || !BaseGame.state().isGameRunning() || player == null)
			return;

		int oldbits = player.getController().getBits();
		if (bits != oldbits)
		{
			player.getController().setButtonsFromBits(bits);
			player.controllerChanged();
		}
	}

	@Override
	public void rxPlayerColor(RemoteDevice remote)
	{
		if (remote == null)
			return;

		ServerPlayerInfo player = (ServerPlayerInfo)remote.getPlayer();
		if (player == null)
			return;

		// Only a positive result from changePlayerColor refreshes the score and control views and
		// resends the player info. Any other result leaves the views and the remote as they were.
		int playercolor = BaseGame.state().changePlayerColor(player);
		if (playercolor > 0)
		{
			BaseActivity.updateScoreView();
			BaseGame.repaintControlView();
			txPlayerInfo(remote);
		}
	}

	@Override
	public void rxGameState(RemoteDevice remote, GameState clientstate)
	{
		if (remote == null)
			return;

		// A QUERY reports status without joining. A remote with no player is first sent
		// DISCONNECTED. A connected remote then gets READY before the game runs, and PLAYING or
		// GAMEOVER during it, depending on whether its player is alive.
		if (clientstate == GameState.QUERY)
		{
			PlayerState playerstate = PlayerState.DISCONNECTED;
			if (remote.getPlayer() == null)
				super.txPlayerState(remote, playerstate);

			if (remote.isConnected())
			{
				if (BaseGame.state().isGameRunning())
				{
					if (remote.getPlayer().isAlive())
						playerstate = PlayerState.PLAYING;
					else
						playerstate = PlayerState.GAMEOVER;
				}
				else
					playerstate = PlayerState.READY;
			}

			txPlayerState(remote, playerstate);
			txPlayerInfo(remote);
		}
		else if (clientstate == GameState.REQUEST)
		{
			// canConnectToGame decides whether the remote may join. An existing player is reused;
			// otherwise a new one is created only while the state can add players. With no player
			// at all, the remote is set back to disconnected. Remote and player are linked both
			// ways before being added to the game.
			if (!remote.isConnected())
			{
				boolean connected = BaseGame.canConnectToGame();
				remote.setConnected(connected);

				ServerPlayerInfo player = (ServerPlayerInfo)remote.getPlayer();
				if (player == null && BaseGame.state().canAddPlayerInfo())
					player = BaseGame.state().createPlayerInfo();

				if (player != null)
				{
					player.setRemote(remote);
					remote.setPlayer(player);

					if (remote.isConnected())
					{
						if (player.playerNumber > 0)
							player.playerNumber--;
						if (player.getPlayerColor() > 0)
							player.setPlayerColor(player.getPlayerColor() - 1);

						BaseGame.state().addPlayer(player);
					}
				}
				else
					remote.setConnected(false);
			}

			// Unlike QUERY, this reply tells a running but inactive game apart as PAUSED. REJECTED
			// is sent only when the remote ended up not connected.
			PlayerState playerstate = PlayerState.REJECTED;
			if (remote.isConnected())
			{
				if (BaseGame.state().isGameRunning())
				{
					if (remote.getPlayer().isAlive())
					{
						if (BaseGame.state().isGameActive())
							playerstate = PlayerState.PLAYING;
						else
							playerstate = PlayerState.PAUSED;
					}
					else
						playerstate = PlayerState.GAMEOVER;
				}
				else
					playerstate = PlayerState.READY;
			}

			txPlayerState(remote, playerstate);
			txPlayerInfo(remote);
		}
		else if (clientstate == GameState.DISCONNECTED)
		{
			if (remote.isConnected())
				remote.setConnected(false);
		}
	}


	public void txPlayerInfo(RemoteDevice remote)
	{
		PlayerInfo player = remote.getPlayer();
		// Nothing is sent for a remote without a player. A JSONException is logged and no message
		// goes out.
		if (player == null)
			return;
		JSONObject json = new JSONObject();
		try
		{
			json.put("score", player.getScore());
			json.put("no", player.playerNumber);
			json.put("color", player.getPlayerColor());
			json.put("lives", player.getLives());
			json.put("wobbly", player.getWobbly());
			json.put("size", player.getPlayerSize());

			sendMessage(remote, Command.PLAYER_INFO, json);
		}
		catch (JSONException exc)
		{
			CoreApplication.logMsg(String.format(Locale.ENGLISH, "ControlServerHandler.txPlayerInfo() error='%s'", exc.getMessage()), true);
		}
	}

	public void txCollision(RemoteDevice remote, int type)
	{
		sendMessage(remote, Command.COLLISION, type);
	}

	@Override
	public void rxDisconnect(RemoteDevice remote)
	{
		// The remote is told DISCONNECTED before disconnectPlayer runs. That method acts only
		// outside a running or finished game, so during play the player stays in the game state.
		txPlayerState(remote, PlayerState.DISCONNECTED);
		disconnectPlayer(remote);
		BaseGame.repaintControlView();
	}

	@Override
	public void rxGameStart(RemoteDevice remote)
	{
		// A start request is honoured only while the game is in selection.
		if (BaseGame.state().isGameSelection())
		{
			BaseGame.state().requestStartGame();
			BaseGame.repaintControlView();
		}
	}

	@Override
	public void rxGameRestart(RemoteDevice remote)
	{
		BaseGame.state().requestStartSelection();
	}

	@Override
	public void disconnectPlayer(RemoteDevice remote)
	{
		// A player is removed and the remote disconnected only while the game is neither running
		// nor over; otherwise this call changes nothing.
		if (!BaseGame.state().isGameRunning() && !BaseGame.state().isGameOver())
		{
			ServerPlayerInfo remoteplayer = (ServerPlayerInfo)remote.getPlayer();
			BaseGame.state().removePlayer(remoteplayer);
			txPlayerState(remote, PlayerState.DISCONNECTED);
			CoreApplication.playTone(94, 179);
			remote.setConnected(false);
		}
	}


	public void playerDie(RemoteDevice remote)
	{
		// The latest score and lives go out before the GAMEOVER state.
		txPlayerInfo(remote);
		txPlayerState(remote, PlayerState.GAMEOVER);
	}
}

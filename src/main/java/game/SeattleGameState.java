/*
 * Game state whose exit menu holds three square banners besides the base exit banner. Showing the
 * menu adds them and hiding it removes them. Touches are hit-tested against the banners in turn
 * and fall through to pause toggling. Pausing also pauses or resumes the controller's videos, and
 * game over is forwarded to the controller after the base handling.
 */
package game;

import android.graphics.Canvas;
import android.graphics.PointF;

import app.BaseActivity;
import app.CoreApplication;

import cz.broukpytlik.seattleproject.R;

import game.elements.Banner;
import game.elements.Creature;
import game.elements.player.Player;

public class SeattleGameState extends BaseGameState
{
	private final Banner squareBanner2 = new Banner();
	private final Banner squareBanner3 = new Banner();
	private final Banner squareBanner4 = new Banner();

	@Override
	public void switchExitGameMessage(boolean set)
	{
		// Banners change only on a real transition of the flag, so repeated calls with the same
		// value add or remove nothing.
		if ( showExitGameMessage && !set )
		{
			exitBanner.remove();
			squareBanner2.remove();
			squareBanner3.remove();
			squareBanner4.remove();
		}

		if ( !showExitGameMessage && set )
		{
			exitGameMessageTime = System.currentTimeMillis();
			exitBanner.add(CoreGame.getString(R.string.game_menu), CoreGame.getString(R.string.game_touch_to_pause));
			squareBanner2.addSquareBanner("Testing\nKill Matrix\n:-)", false, true, 0x80008000);
			squareBanner3.addSquareBanner("Testing\n"+CoreGame.getString(R.string.game_gameover_action)+"\n:-(", true, false, 0x80800000);
			squareBanner4.addSquareBanner("Testing\nMínus jeden život\n:-/", false, false, 0x80000080);
		}

		this.setShowExitGameMessage(set);
		BaseActivity.updateScoreView();
	}

	@Override
	void touchExitMessage(PointF touchPoint)
	{
		// The hit tests run in order and only the first match acts; a touch outside all three
		// banners toggles pause.
		if ( squareBanner2.contains(touchPoint.x, touchPoint.y) )
		{
			killMatrix();
			SeattleSpriteFactory.prepareNextMatrixType();

			touchTime = 0;
			switchExitGameMessage(false);
		}
		else if ( squareBanner3.contains(touchPoint.x, touchPoint.y) )
		{
			callGameOver();
		}
		else if ( squareBanner4.contains(touchPoint.x, touchPoint.y) )
		{
			zabitPlayery();

			touchTime = 0;
			switchExitGameMessage(false);
		}
		else
		{
			togglePauseGame();
		}

	}

	@Override
	void scoreViewPrintBanners(Canvas cnv, ScoreView scoreView)
	{
		scoreView.printBanner(cnv, squareBanner2);
		scoreView.printBanner(cnv, squareBanner3);
		scoreView.printBanner(cnv, squareBanner4);
	}
	
	void killMatrix()
	{
		SeattleGameController game = SeattleGame.game();
		if(game.getCreatureMatrix() != null)
		{
			// Creatures in the ALIVE or NONE state are told to leave; creatures in other states
			// are left alone.
			for (Creature creature : game.getCreatureMatrix().getCreatures())
			{
				if (creature.getState() == Creature.State.ALIVE)
				{
					creature.leave();
				}
				if (creature.getState() == Creature.State.NONE)
				{
					creature.leave();
				}
			}
		}
	}

	private void zabitPlayery()
	{
		// Each player still alive loses one life.
		for (ServerPlayerInfo pi : getPlayerList())
		{
			if (pi.isAlive())
			{
				Player player = pi.getPlayer();
				player.lostLife();
			}
		}
	}

	@Override
	public ServerPlayerInfo createPlayerInfo()
	{
		return new SeattlePlayerInfo();
	}

	@Override
	public void togglePauseGame(boolean stoppedByOS)
	{
		CoreApplication.logMsg("pauseGame()");
		// An OS stop always pauses the videos; otherwise videos pause when the game is running and
		// resume when it is not, before the base toggle runs.
		if(stoppedByOS)
			SeattleGame.game().pauseVideos();
		else if(getState() == GameState.State.GAME_RUNNING)
			SeattleGame.game().pauseVideos();
		else
			SeattleGame.game().resumeVideos();
		super.togglePauseGame(stoppedByOS);
	}

	@Override
	void gameOver()
	{
		super.gameOver();
		SeattleGame.game().gameOver();
	}
}

/*
 * Configures the application as the Seattle project: app name, game title, config directory,
 * listening port and launcher info. During loading it also builds the game's static objects in
 * SeattleGame. initGameVariables reports each stage to the loader before running that stage.
 */
package app;

import cz.broukpytlik.seattleproject.R;

import game.BaseGame;
import game.GameScene;
import game.GameState;
import game.SeattleGame;
import game.SeattleGameController;
import game.SeattleGameState;
import game.SeattleServerGameHelper;

import java.util.Locale;

import network.ControlHandler;
import network.WifiConnector;

public class SeattleApplication extends BaseApplication
{
	@Override
	public String getAppName() {
		return getString(R.string.app_name_seattle);
	}
	@Override
	public String getGameTitle() {
		return getString(R.string.game_title_seattle);
	}
	@Override
	public String getConfigDirectory() {
		return "seattleproject";
	}
	@Override
	public int listeningPort() {
		return WifiConnector.SEATTLE_SERVER_PORT;
	}

	@Override
	public CoreAppInfo getAppInfo() {
		return new CoreAppInfo(LoaderActivity.class, SeattleActivity.class,getResources().getString(R.string.app_name_seattle),R.drawable.corona_icon_pi);
	}

	@Override
	public void initGameVariables(LoaderActivity loader) {
		try {
			BaseGame.setGameType(GameState.GameType.SEATTLE);
			SeattleGame.setApplicationType(ControlHandler.ApplicationType.SEATTLE_PROJECT);

			// The helper must be installed before SeattleGame.helper() is called on the following
			// lines.
			SeattleServerGameHelper gameHelper = new SeattleServerGameHelper();
			SeattleGame.setHelper(gameHelper);

			SeattleGame.helper().setBackgroundResourceId(R.drawable.seattle_background);

			// Progress is set before each step, so when a step throws, the catch logs the name of
			// the stage that failed and the later steps are skipped.
			loader.setProgress(LoaderActivity.Progress.LOAD_TEXTURES);
			gameHelper.loadBitmaps(getBaseContext());

			loader.setProgress(LoaderActivity.Progress.GAME_SCENE);
			SeattleGame.setScene(new GameScene());

			loader.setProgress(LoaderActivity.Progress.GAME_CONTROLLER);
			SeattleGame.setGame(new SeattleGameController());

			loader.setProgress(LoaderActivity.Progress.GAME_STATE);
			SeattleGame.setState(new SeattleGameState());
		}
		catch (Exception e) {
			String logString = String.format(Locale.ENGLISH, "SeattleApplication.initGameVariables() loader state=%s err=%s", loader.getProgress().getName(), e.getMessage());
			CoreApplication.logMsg(logString, true);
		}
	}
}

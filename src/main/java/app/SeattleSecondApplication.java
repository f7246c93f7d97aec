/*
 * Variant of SeattleApplication with its own name, game title, entry activity and launcher icon.
 * It keeps the same config directory "seattleproject" and the same server port, so both variants
 * share them.
 */
package app;

import cz.broukpytlik.core.R;

import network.WifiConnector;

public class SeattleSecondApplication extends SeattleApplication
{
	@Override
	public String getAppName() {
		return getString(R.string.app_name_seattle_second);
	}
	@Override
	public String getGameTitle() {
		return getString(R.string.game_title_seattle_second);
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
		// The icon comes from the seattleproject resource class, while the strings come from the
		// imported core R.
		return new CoreAppInfo(LoaderActivity.class, SeattleSecondActivity.class,getResources().getString(R.string.app_name_seattle_second),cz.broukpytlik.seattleproject.R.drawable.corona_icon_g);
	}
}

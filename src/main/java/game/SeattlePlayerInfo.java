/*
 * Player info type with no extra state, returned by createPlayerInfo.
 */
package game;

public class SeattlePlayerInfo extends ServerPlayerInfo
{
	SeattlePlayerInfo()
	{

	}
}

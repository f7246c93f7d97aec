/*
 * Holds the controller, state and helper in static fields typed as the Seattle subclasses; each
 * setter also registers the object with BaseGame, so base and typed accessors return the same
 * instance.
 */
package game;

public class SeattleGame extends BaseGame
{
	private static SeattleGameController controller = null;
	private static SeattleGameState state = null;
	private static SeattleServerGameHelper helper = null;

	public static SeattleGameController game() { return controller; }
	public static void setGame(SeattleGameController game) { BaseGame.setGame(game); controller = game; }
	public static SeattleGameState state() { return state; }
	public static void setState(SeattleGameState state) { BaseGame.setState(state); SeattleGame.state = state; }
	public static SeattleServerGameHelper helper() { return helper; }
	public static void setHelper(SeattleServerGameHelper helper) { BaseGame.setHelper(helper); SeattleGame.helper = helper; }
}

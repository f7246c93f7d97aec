/*
 * Game element whose per-frame step only runs the base Element step with the same time delta.
 */
package game.screen;

import game.elements.Element;

public class GameScreen extends Element
{

	@Override
	public void gameStep(double dt)
	{
		super.gameStep(dt);
	}
	
}

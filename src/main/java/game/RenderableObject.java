/*
 * Contract for objects that render themselves and carry an integer render priority.
 */
package game;

public interface RenderableObject {
	
	void render();
	void setRenderPrio(int prio);
	int getRenderPrio();
}

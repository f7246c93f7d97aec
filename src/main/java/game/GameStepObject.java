/*
 * Contract for objects advanced each step by time_step, carrying an integer priority.
 */
package game;

public interface GameStepObject {
	
    void gameStep(double time_step);

    void setGameStepPrio(int prio);
    int  getGameStepPrio();
}

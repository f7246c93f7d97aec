/*
 * Lifecycle contract for things that can die, stop their actions and come back.
 */
package game.elements;

public interface LivingElement {

    void die();
    void stopActions();
    void reincarnate();
}

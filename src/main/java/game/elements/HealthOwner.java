/*
 * Callbacks for an owner that takes shots and is told after its health has been reduced.
 */
package game.elements;

public interface HealthOwner {

    void damage(DamageElement shot);
    void healthDamaged(DamageElement shot);
}

/*
 * Contract for objects whose health can be set, reset, reduced or damaged by a shot.
 */
package game.elements;

public interface HealthElement {

    void setHealth(float health);
    void resetHealth();
    float removeHealth(float value);
    void damage(DamageElement shot);
}

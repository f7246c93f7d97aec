/*
 * Lets an element fire a typed shot with a relative damage value.
 */
package game.elements;

public interface ShootingElement
{
    DamageElement fire(float relDamage, Shot.Type type);
}

/*
 * Declares elements that carry a damage amount that callers read and consume.
 */
package game.elements;

public interface DamageElement
{
	float getDamage();
	
	void useDamage( float use );
}

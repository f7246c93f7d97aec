/*
 * Declares the class in the game package, with no fields or methods.
 */
package game;

public class EffectHorizStripes {

}

package game.elements;

/**
 * A pick-up that a Computer can eat (Computer.eat); the Seattle game's pick-up is BonusFood.
 */
public class Food extends Sprite {
}

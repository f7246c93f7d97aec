package game.graphics;

/**
 * Contract for a colour category exposing only its name string.
 */
public interface IColorCategory {
	String getName();
}

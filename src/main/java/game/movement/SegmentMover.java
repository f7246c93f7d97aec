/*
 * Declares a member-less class in the movement package.
 */
package game.movement;

public class SegmentMover {
}

/*
 * Holds two triangle vertices, named left and right, without further behaviour.
 */
package game.geometry;

class TriangleLine {

	TriangleVertex left;
	TriangleVertex right;

	TriangleLine(TriangleVertex left, TriangleVertex right) {
		this.left = left;
		this.right = right;
	}

}

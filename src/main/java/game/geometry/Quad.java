package game.geometry;

/**
 * Quad from the triangulation, vertices kept in constructor order: v1, v2 on one strip line and
 * v3, v4 on the next, so (v1,v2,v3) and (v2,v3,v4) cover it as a triangle strip.
 */
class Quad {

	TriangleVertex v1, v2, v3, v4;

	/**
	 * Order is the caller's: v1, v2 must share one strip line, or the two strip triangles cross.
	 */
	Quad(TriangleVertex v1, TriangleVertex v2, TriangleVertex v3, TriangleVertex v4) {
		this.v1 = v1;
		this.v2 = v2;
		this.v3 = v3;
		this.v4 = v4;
	}
}

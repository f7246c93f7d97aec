package game.geometry;

/**
 * Triangle from the triangulation, vertices kept in constructor order.
 */
class Triangle {

	TriangleVertex v1, v2, v3;

	/**
	 * No winding or degeneracy check; the triangle keeps whatever order the caller passes.
	 */
	Triangle(TriangleVertex v1, TriangleVertex v2, TriangleVertex v3) {
		this.v1 = v1;
		this.v2 = v2;
		this.v3 = v3;
	}
}

package game.geometry;

/**
 * How two circles lie against each other; Calculate.calculateCircleIntersections reports it.
 */
public class CircleCircleIntersection {

	public enum Type {
		COINCIDENT,				// same centre, same radius
		CONCENTRIC_CONTAINED,	// same centre, different radii
		ECCENTRIC_CONTAINED,	// one inside the other, centres apart
		INTERNALLY_TANGENT,		// one inside the other, touching in one point
		OVERLAPPING,			// crossing in two points
		EXTERNALLY_TANGENT,		// side by side, touching in one point
		SEPARATE				// side by side, apart
	}

	/**
	 * Type of two circles with radii r0, r1 whose centres are d apart.
	 */
	static Type classify(double d, double r0, double r1) {
		// Each test assumes the earlier ones failed, so the order matters. Comparisons are exact:
		// d=5, r0=3, r1=2 is EXTERNALLY_TANGENT, but d=5.0000001 is SEPARATE.
		if (d == 0)
			return r0 == r1 ? Type.COINCIDENT : Type.CONCENTRIC_CONTAINED;
		if (d > r0 + r1)
			return Type.SEPARATE;
		if (d == r0 + r1)
			return Type.EXTERNALLY_TANGENT;
		if (d > Math.abs(r0 - r1))
			return Type.OVERLAPPING;
		if (d == Math.abs(r0 - r1))
			return Type.INTERNALLY_TANGENT;
		return Type.ECCENTRIC_CONTAINED;
	}
}

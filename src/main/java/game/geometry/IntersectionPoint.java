package game.geometry;

/**
 * A crossing of two lines. The lines are kept in Vertex's own u and v (null for an operand that is
 * not a PolygonLine); equality stays identity, since these points are used as map keys.
 */
public class IntersectionPoint extends Vertex {

	/** parameter along u (0 at u.a, 1 at u.b) */
	public double uFactor;
	/** parameter along v (0 at v.a, 1 at v.b) */
	public double vFactor;

	/**
	 * uFactor and vFactor stay 0 until the caller sets them.
	 */
	public IntersectionPoint(double x, double y, PolygonLine u, PolygonLine v) {
		super(x, y);
		this.u = u;
		this.v = v;
	}

	/** the other of the two crossing lines, null when line is neither of them */
	public PolygonLine otherLine(PolygonLine line) {
		// If u and v are the same line, this test wins and that same line is returned.
		if (line == u) return v;
		if (line == v) return u;
		return null;
	}
}

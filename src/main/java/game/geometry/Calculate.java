package game.geometry;

import android.graphics.PointF;

/**
 * Static helpers for distances, angles and circle crossings used across the game.
 */
public class Calculate {

	// ============== Distances ===============
	public static double distance(double dx, double dy) {
		return Math.sqrt(dx * dx + dy * dy);
	}

	public static float distance(float dx, float dy) {
		// The squares are computed in float before widening, so the result has float precision.
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/** NaN coordinates give NaN, which callers rely on for a not yet known position. */
	public static double distance(PointF a, PointF b) {
		// The cast picks the double overload. The subtraction itself still happens in float.
		return distance((double) (b.x - a.x), (double) (b.y - a.y));
	}

	public static double distance(Vertex a, Vertex b) {
		return distance(b.x - a.x, b.y - a.y);
	}

	/** Manhattan distance, the length of a path along the axes only. */
	public static double orthoDistance(Vertex a, Vertex b) {
		// Example: from (0,0) to (3,4) this gives 7, where distance gives 5.
		return Math.abs(b.x - a.x) + Math.abs(b.y - a.y);
	}

	// ============== Angles ===============
	/**
	 * Wraps an angle in degrees to -180..180; the modulo also handles inputs of several turns.
	 */
	public static float normalizeAngle(float degrees) {
		// Java's % keeps the sign of the dividend: -450 gives -90, 540 gives 180 and 190 gives
		// -170. Both 180 and -180 are returned unchanged.
		float angle = degrees % 360;
		if (angle > 180)
			angle -= 360;
		else if (angle < -180)
			angle += 360;
		return angle;
	}

	public static boolean isEqual(double a, double b, double tolerance) {
		// The comparison is inclusive, so a difference equal to the tolerance counts as equal.
		return Math.abs(a - b) <= tolerance;
	}

	// ============== Circles ===============
	/**
	 * Classifies two circles and, when they cross or touch, writes a crossing point into out. With d
	 * the centre distance, true picks the point at m + h*(dy,-dx)/d (clockwise of the centre line
	 * in y-up axes), false the one at m - h*(dy,-dx)/d. For any other result out is left unchanged.
	 */
	public static CircleCircleIntersection.Type calculateCircleIntersections(double x0, double y0, double r0,
			double x1, double y1, double r1, boolean side, PointF out) {
		double dx = x1 - x0;
		double dy = y1 - y0;
		double d = distance(dx, dy);
		CircleCircleIntersection.Type type = CircleCircleIntersection.classify(d, r0, r1);
		// Needs d > 0. For concentric circles a, mx and my would be NaN or infinite.
		if (type == CircleCircleIntersection.Type.OVERLAPPING
				|| type == CircleCircleIntersection.Type.INTERNALLY_TANGENT
				|| type == CircleCircleIntersection.Type.EXTERNALLY_TANGENT) {
			// a is the distance from centre 0 to the chord's midpoint m, h half the chord length
			double a = (r0 * r0 - r1 * r1 + d * d) / (2 * d);
			// max(0, …) keeps rounding in the tangent cases from turning h into NaN. There h is 0
			// and both sides give the same point.
			double h = Math.sqrt(Math.max(0, r0 * r0 - a * a));
			double mx = x0 + a * dx / d;
			double my = y0 + a * dy / d;
			double s = side ? h / d : -h / d;
			// Example: circles at (0,0) and (8,0), both with r 5, give d 8, a 4, h 3 and m (4,0).
			// With side true, s = 3/8 and out = (4,-3).
			out.set((float) (mx + s * dy), (float) (my - s * dx));
		}
		return type;
	}
}

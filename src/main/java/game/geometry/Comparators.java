package game.geometry;

import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Orderings of vertices, triangle parts and parameter entries used by the triangulation and the
 * path search.
 */
public class Comparators {

	/** x ascending, then y; 0 only for equal coordinates (Vertex.compareTo adds the index) */
	public static final Comparator<Vertex> comparePointByX = new Comparator<Vertex>() {
		// Double.compare puts NaN after every number and -0.0 before 0.0.
		@Override public int compare(Vertex a, Vertex b) {
			int r = Double.compare(a.x, b.x);
			return r != 0 ? r : Double.compare(a.y, b.y);
		}
	};

	/** by index of the polygon line, so left and right points of one line pair up */
	static final Comparator<TriangleVertex> compareTriangleVertexByLine = new Comparator<TriangleVertex>() {
		@Override public int compare(TriangleVertex a, TriangleVertex b) {
			// Integer.compare, not subtraction, so large indices cannot overflow into the wrong
			// sign.
			return Integer.compare(a.line.index, b.line.index);
		}
	};

	/**
	 * by y of the left end, then of the right end: lines of one strip do not cross between its
	 * ends, so this stacks them and consecutive pairs bound the filled pieces
	 */
	static final Comparator<TriangleLine> compareTriangleLineByVertexY = new Comparator<TriangleLine>() {
		@Override public int compare(TriangleLine a, TriangleLine b) {
			int r = Double.compare(a.left.y, b.left.y);
			return r != 0 ? r : Double.compare(a.right.y, b.right.y);
		}
	};

	/** by the key, the parameter along a line, so split pieces run from line.a to line.b */
	public static final Comparator<Map.Entry<Double, Vertex>> compareVertexByDistance = new Comparator<Map.Entry<Double, Vertex>>() {
		@Override public int compare(Map.Entry<Double, Vertex> a, Map.Entry<Double, Vertex> b) {
			// Example: keys 0.25 and 0.75 put the piece nearer line.a first.
			return Double.compare(a.getKey(), b.getKey());
		}
	};

	/**
	 * Orders vertices by their value in base, for the open set of the shortest path search. Two
	 * different vertices never compare equal (equal values fall back to the order in which the
	 * vertices were first seen), so a TreeMap keyed by it keeps them all; a vertex missing from base
	 * sorts last.
	 */
	public static class VertexByDoubleComparator implements Comparator<Vertex> {

		private final HashMap<Vertex, Double> base;
		/**
		 * Keyed by identity, so two distinct vertex objects always get distinct ranks, whatever
		 * Vertex.equals says.
		 */
		private final IdentityHashMap<Vertex, Integer> seen = new IdentityHashMap<Vertex, Integer>();

		public VertexByDoubleComparator(HashMap<Vertex, Double> base) {
			this.base = base;
		}

		@Override public int compare(Vertex a, Vertex b) {
			// A vertex compares equal only to itself, so TreeMap lookup and remove find exactly
			// that object.
			if (a == b) return 0;
			int r = Double.compare(value(a), value(b));
			// A vertex's value in base must not change while it is in a TreeMap ordered by this,
			// or lookups and removes miss it.
			return r != 0 ? r : Integer.compare(order(a), order(b));
		}

		private double value(Vertex v) {
			Double d = base.get(v);
			return d != null ? d : Double.POSITIVE_INFINITY;
		}

		private int order(Vertex v) {
			Integer n = seen.get(v);
			if (n == null) {
				// Ranks run 0, 1, 2 in first-seen order. The map grows with every distinct vertex
				// compared and is never cleared.
				n = seen.size();
				seen.put(v, n);
			}
			return n;
		}
	}
}

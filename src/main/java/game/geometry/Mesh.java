package game.geometry;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Closed ring of points in list order, for point-in-polygon tests and scan-line fills. The list is
 * kept by reference, so points moved in place are followed.
 */
public class Mesh {

	private ArrayList<Vertex> points;

	public Mesh(ArrayList<Vertex> points) {
		this.points = points;
	}

	/**
	 * Even-odd rule: counts edges crossed by a ray from the point towards +x. Fewer than three
	 * points enclose nothing.
	 */
	public boolean contains(double x, double y) {
		if (points.size() < 3)
			return false;
		boolean inside = false;
		Vertex last = points.get(points.size() - 1);
		for (Vertex point : points) {
			// half-open test, so a ray through a vertex counts its two edges once together
			if ((point.y > y) != (last.y > y)) {
				// The test above ensures point.y != last.y, so this never divides by zero.
				// Example: edge (0,0)-(2,4) at y=1 gives crossX 0.5.
				double crossX = point.x + (y - point.y) * (last.x - point.x) / (last.y - point.y);
				if (x < crossX)
					inside = !inside;
			}
			last = point;
		}
		return inside;
	}

	/**
	 * Crossings of the edges with the line x = coord (vertical, giving y values) or y = coord
	 * (giving x values), sorted ascending, so each consecutive pair is one span inside.
	 */
	public ArrayList<Double> getAxisIntersections(int coord, boolean vertical) {
		ArrayList<Double> result = new ArrayList<Double>();
		// With fewer than three points the result is empty, so a fill draws nothing.
		if (points.size() < 3)
			return result;
		Vertex last = points.get(points.size() - 1);
		for (Vertex point : points) {
			// p: the coordinate the scan line fixes, q: the one reported
			double p0 = vertical ? last.x : last.y, p1 = vertical ? point.x : point.y;
			double q0 = vertical ? last.y : last.x, q1 = vertical ? point.y : point.x;
			// half-open test as in contains, so a vertex on the scan line is not counted twice
			if ((p0 > coord) != (p1 > coord))
				result.add(q0 + (coord - p0) * (q1 - q0) / (p1 - p0));
			last = point;
		}
		// Sorted ascending, so (0,1), (2,3) and so on are the inside spans.
		Collections.sort(result);
		return result;
	}

	public RectF getBoundingBox() {
		if (points.isEmpty())
			return new RectF();
		Vertex first = points.get(0);
		// Starts at the first point rather than an empty RectF, which would wrongly include the
		// origin.
		RectF box = new RectF((float) first.x, (float) first.y, (float) first.x, (float) first.y);
		for (Vertex point : points)
			box.union((float) point.x, (float) point.y);
		return box;
	}
}

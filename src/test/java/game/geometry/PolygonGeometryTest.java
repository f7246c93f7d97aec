package game.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.graphics.PointF;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PolygonGeometryTest {

    /** A U open at the top: a notch 100 wide and 200 deep cut into a 300 x 300 square. */
    private static final String U_SHAPE = "100;100;400;100;400;400;300;400;300;200;200;200;200;400;100;400";

    @Test
    public void triangulationCoversThePolygonAndAgreesWithContains() {
        Polygon polygon = new Polygon(U_SHAPE, "none", 0);
        Triangulation triangulation = polygon.getTriangulation();
        // The list holds three corners per triangle, so it is read in steps of three.
        ArrayList<Vertex> corners = triangulation.getTriangleArray();

        double covered = 0;
        for (int i = 0; i < corners.size(); i += 3) {
            // Half the absolute cross product is the triangle's area whichever way it winds.
            covered += Math.abs(Triangulation.getCrossProduct(corners.get(i), corners.get(i + 1), corners.get(i + 2))) / 2;
        }
        double area = Math.abs(Triangulation.polygonArea(triangulation.getPolygonLines()));
        assertEquals(300 * 300 - 100 * 200, area, 1e-6);
        assertEquals(area, covered, 1e-6);

        // The inside points lie in the left arm, the right arm, the solid bar and near a corner.
        // The outside points lie in the notch (250,399 just inside its open edge) and beyond the
        // square.
        double[][] inside = { { 150, 300 }, { 350, 350 }, { 250, 150 }, { 120, 110 } };
        double[][] outside = { { 250, 300 }, { 250, 399 }, { 50, 50 }, { 450, 250 }, { 250, 450 } };
        for (double[] p : inside) {
            assertEquals("inside " + p[0] + "," + p[1], true, polygon.contains(p[0], p[1]));
            assertEquals("covered " + p[0] + "," + p[1], true, inTriangles(corners, p[0], p[1]));
        }
        for (double[] p : outside) {
            assertEquals("outside " + p[0] + "," + p[1], false, polygon.contains(p[0], p[1]));
            assertEquals("not covered " + p[0] + "," + p[1], false, inTriangles(corners, p[0], p[1]));
        }
        // fewer than three points enclose nothing (the editor's polygon while it is being drawn)
        assertEquals(false, new Polygon("100;100;400;100", "none", 0).contains(200, 100));
    }

    @Test
    public void scanLinesCrossTheOutlineInInsideSpans() {
        Mesh mesh = new Mesh(new Polygon(U_SHAPE, "none", 0).getPoints());
        // y = 300 runs through both arms: two spans, the notch between them
        assertEquals(list(100, 200, 300, 400), mesh.getAxisIntersections(300, false));
        // x = 250 runs through the notch: only the bottom bar
        assertEquals(list(100, 200), mesh.getAxisIntersections(250, true));
        // a scan line through a vertex where the outline goes on counts that vertex once
        Mesh diamond = new Mesh(new Polygon("0;100;100;0;200;100;100;200", "none", 0).getPoints());
        // The line y = 100 meets the diamond only at its side vertices 0,100 and 200,100, and each
        // counts once.
        assertEquals(list(0, 200), diamond.getAxisIntersections(100, false));
        // With true the line is x = 100, which meets the vertices 100,0 and 100,200.
        assertEquals(list(0, 200), diamond.getAxisIntersections(100, true));
    }

    @Test
    public void normalizeAngleWrapsAnyNumberOfTurnsToPlusMinus180() {
        // 725 = 2 * 360 + 5.
        assertEquals(5f, Calculate.normalizeAngle(725f), 1e-4);
        assertEquals(-5f, Calculate.normalizeAngle(-725f), 1e-4);
        assertEquals(-170f, Calculate.normalizeAngle(190f), 1e-4);
        // -190 + 1080 = 890, and 890 - 720 = 170.
        assertEquals(170f, Calculate.normalizeAngle(-190f + 3 * 360), 1e-4);
        // 540 lands on the boundary, so either +180 or -180 is accepted.
        assertEquals(180f, Math.abs(Calculate.normalizeAngle(540f)), 1e-4);
        assertEquals(-90f, Calculate.normalizeAngle(-90f), 1e-4);
    }

    /** The knee of a hexapod leg, as HexapodMoverLeg.updateTexturePlacement looks for it. */
    @Test
    public void circleIntersectionsAsTheHexapodKneeUsesThem() {
        // crossing circles: the point lies on both, and the side flag picks one of the mirror pair
        PointF left = new PointF(), right = new PointF();
        assertSame(CircleCircleIntersection.Type.OVERLAPPING,
                Calculate.calculateCircleIntersections(0, 0, 5, 8, 0, 5, true, left));
        assertSame(CircleCircleIntersection.Type.OVERLAPPING,
                Calculate.calculateCircleIntersections(0, 0, 5, 8, 0, 5, false, right));
        // Radii 5 and centres 8 apart meet at x = 4 and y = ±3, the 3-4-5 triangle.
        assertEquals(4, left.x, 1e-4);
        assertEquals(3, Math.abs(left.y), 1e-4);
        assertEquals(left.x, right.x, 1e-4);
        assertEquals(-left.y, right.y, 1e-4);

        // separate circles: the leg retries with both radii 0.55 of the centre distance
        PointF knee = new PointF(-1, -1);
        double d = 10;
        assertSame(CircleCircleIntersection.Type.SEPARATE,
                Calculate.calculateCircleIntersections(0, 0, 2, d, 0, 3, true, knee));
        assertEquals(new PointF(-1, -1), knee);
        assertSame(CircleCircleIntersection.Type.OVERLAPPING,
                Calculate.calculateCircleIntersections(0, 0, 0.55 * d, d, 0, 0.55 * d, true, knee));
        assertOnCircle(knee, 0, 0, 0.55 * d);
        assertOnCircle(knee, d, 0, 0.55 * d);

        // one circle inside the other: the leg retries with both radii their mean
        double kneeSize = 10, len12 = 2;
        d = 3;
        // Radius 10 minus radius 2 is 8, which exceeds the centre distance 3, so the small circle
        // lies inside the large one.
        assertSame(CircleCircleIntersection.Type.ECCENTRIC_CONTAINED,
                Calculate.calculateCircleIntersections(0, 0, kneeSize, d, 0, len12, false, knee));
        // The mean is 6; two radii of 6 with centres 3 apart cross.
        double mean = (kneeSize + len12) / 2;
        assertSame(CircleCircleIntersection.Type.OVERLAPPING,
                Calculate.calculateCircleIntersections(0, 0, mean, d, 0, mean, false, knee));
        assertOnCircle(knee, 0, 0, mean);
        assertOnCircle(knee, d, 0, mean);
        // A nonzero y shows the knee is off the line through the centres.
        assertNotEquals(0, knee.y, 1e-3);
    }

    private static void assertOnCircle(PointF p, double cx, double cy, double r) {
        assertEquals(r, Math.hypot(p.x - cx, p.y - cy), 1e-3);
    }

    private static boolean inTriangles(ArrayList<Vertex> corners, double x, double y) {
        Vertex p = new Vertex(x, y);
        for (int i = 0; i < corners.size(); i += 3) {
            double d1 = Triangulation.getCrossProduct(p, corners.get(i), corners.get(i + 1));
            double d2 = Triangulation.getCrossProduct(p, corners.get(i + 1), corners.get(i + 2));
            double d3 = Triangulation.getCrossProduct(p, corners.get(i + 2), corners.get(i));
            // The point counts as covered unless the signs are mixed; a zero means it lies on an
            // edge and still counts.
            boolean neg = d1 < 0 || d2 < 0 || d3 < 0, pos = d1 > 0 || d2 > 0 || d3 > 0;
            if (!(neg && pos)) {
                return true;
            }
        }
        return false;
    }

    private static ArrayList<Double> list(double... values) {
        ArrayList<Double> result = new ArrayList<>();
        for (double v : values) {
            result.add(v);
        }
        return result;
    }
}

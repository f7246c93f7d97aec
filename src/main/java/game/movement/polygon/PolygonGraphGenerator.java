package game.movement.polygon;

import game.GameHelper;
import game.geometry.Calculate;
import game.geometry.Comparators;
import game.geometry.IntersectionPoint;
import game.geometry.Mesh;
import game.geometry.Polygon;
import game.geometry.PolygonLine;
import game.geometry.Triangulation;
import game.geometry.Vertex;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 *
 * @see GraphGenerator
 */
public class PolygonGraphGenerator extends GraphGenerator {

    private final ArrayList<PolygonLine> polygonEdges;

    /**
     * All the edges of polygon
     */
    private ArrayList<PolygonLine> splittedEdges;

    /**
     * Orthonogal grid
     */
    private ArrayList<PolygonLine> orthoGridLines;

    private ArrayList<PolygonLine> rectangleEdges;

    private ArrayList<Vertex> startEndNodes;

    private ArrayList<PolygonLine> edgesToRemove;

    private ArrayList<PolygonLine> edgesToAdd;

    private ArrayList<Vertex> lineArray;

    private final Mesh mesh;

    private HashMap<PolygonLine, ArrayList< Map.Entry< Double, Vertex>>> intersections;
    private ArrayList<PolygonLine> disconnectedLines;

    /**
     * Takes the triangulation's input edges and input vertices; the edge list is split in place
     * later, so this list is mutated by init().
     */
    public PolygonGraphGenerator(Polygon polygon) {
        polygonEdges = polygon.getTriangulation().getInLines();
        mesh = new Mesh(polygon.getTriangulation().getInVertices());
        init();
    }

    /**
     * Generate the orthogonal grid
     */
    private void init() {
        intersections = new HashMap<>();
        splittedEdges = new ArrayList<>();
        orthoGridLines = new ArrayList<>();

        rectangleEdges = new ArrayList<>();
        edgesToAdd = new ArrayList<>();
        edgesToRemove = new ArrayList<>();
        startEndNodes = new ArrayList<>();
        disconnectedLines = new ArrayList<>();

        lineArray = new ArrayList<>();

        // Must run before lineArray is filled: it replaces polygon edges with split pieces and
        // fills orthoGridLines, and lineArray is built from those results.
        createGridOnConcaveVertices();

        // lineArray holds pairs, so index 2k and 2k+1 always form one line; polygon edges come
        // first, grid lines after.
        lineArray.clear();
        for (PolygonLine line : polygonEdges) {
            lineArray.add(line.a);
            lineArray.add(line.b);
        }

        for (PolygonLine line : orthoGridLines) {
            lineArray.add(line.a);
            lineArray.add(line.b);
        }
    }

    @Override
    public boolean testInside(Vertex v) {
        return mesh.contains(v.x, v.y);
    }

    /**
     * Array of points representing edges - every two vertices are a line
     *
     * @return lineArray
     */
    @Override
    public ArrayList<Vertex> getLineArray() {
        return lineArray;
    }

    /**
     * Array reused to keep the intersection factors
     */
    private double[] bezier = new double[2];

    /**
     * Return the point of intersection of the line to orthogonal line
     *
     * @param L1 line1
     * @param L2 orthoLine
     * @param src start of the path
     *
     * @return the intersection point
     */
    private IntersectionPoint lineIntersectionWithOrthoLine(PolygonLine L1, PolygonLine L2, Vertex src) {
        // bezier[0] is the parameter along L1 (the polygon edge) and bezier[1] along L2 (the
        // orthogonal line); a false result means no single crossing point, for example parallel
        // lines.
        if (!Triangulation.calculateLineIntersectionBezier(L1, L2, bezier)) {
            return null;
        }

        double u = bezier[0];
        double v = bezier[1];

        // The crossing must lie on the polygon edge itself; only the orthogonal line gets the
        // endpoint tolerance below.
        if (u < 0 || u > 1) {
            return null;
        }

        IntersectionPoint intersectionPoint = Triangulation.calculateIntersection(L1, L2);

        if (intersectionPoint != null) {
            // orthogonal line test
            if (v < 0 || v > 1) {
                double distanceA = Calculate.distance(L2.a, intersectionPoint);
                double distanceB = Calculate.distance(L2.b, intersectionPoint);

                boolean intersectionA = distanceA <= 0.001;
                boolean intersectionB = distanceB <= 0.001;

                if ((!intersectionA) && (!intersectionB)) {
                    return null;
                }

                if (v < 0) {
                    v = 0;
                    intersectionPoint.x = L2.a.x;
                    intersectionPoint.y = L2.a.y;
                }
                if (v > 1) {
                    v = 1;
                    intersectionPoint.x = L2.b.x;
                    intersectionPoint.y = L2.b.y;
                }
            }

            intersectionPoint.uFactor = u;
            intersectionPoint.vFactor = v;
        }

        return intersectionPoint;
    }

    /**
     * Split edges of the polygon with orthogonal line going through vertex
     *
     * @param edges array of lines constituting polygon
     * @param orthoLine horizontal or vertical line going through vertex
     * @param src start of the path
     */
    private void createPolygonWithOrthoIntersectionEdges(ArrayList<PolygonLine> edges, PolygonLine orthoLine, Vertex src) {
        for (PolygonLine line : edges) {
            // Edges that share an endpoint object with the orthogonal line are skipped, so a grid
            // line is never split at its own source vertex. The test compares references, not
            // coordinates.
            if (line.a == orthoLine.a || line.a == orthoLine.b || line.b == orthoLine.a || line.b == orthoLine.b) {
                continue;
            }

            IntersectionPoint intersectionPoint = lineIntersectionWithOrthoLine(line, orthoLine, src);

            if (intersectionPoint == null) {
                continue;
            }

            // The same IntersectionPoint object is recorded on both lines, keyed by its parameter
            // on each, so later splits of both lines share one vertex object.
            ArrayList<Entry<Double, Vertex>> line1Intersection = intersections.get(line);
            if (line1Intersection == null) {
                line1Intersection = new ArrayList<>();
                intersections.put(line, line1Intersection);
            }

            Entry<Double, Vertex> entry1 = new AbstractMap.SimpleEntry<>(intersectionPoint.uFactor, intersectionPoint);
            line1Intersection.add(entry1);

            ArrayList<Entry<Double, Vertex>> line2Intersection = intersections.get(orthoLine);
            if (line2Intersection == null) {
                line2Intersection = new ArrayList<>();
                intersections.put(orthoLine, line2Intersection);
            }

            Entry<Double, Vertex> entry2 = new AbstractMap.SimpleEntry<>(intersectionPoint.vFactor, intersectionPoint);
            line2Intersection.add(entry2);
        }
    }

    /**
     * Merge edges and intersected orthogonal lines prepared in function 'createPolygonWithOrthoIntersectionEdges'.
     *
     * @param edges polygon edges
     * @param orthoEdges rectangle edges or orthogonal grid
     * @param includeWhenContains rectangle vertices (start, end)
     * @param excludeWhenNotContains vertices the orthogonal lines go through
     */
    private void mergeEdgesAndOrthoLines(ArrayList<PolygonLine> edges, ArrayList<PolygonLine> orthoEdges, ArrayList<Vertex> includeWhenContains, ArrayList<Vertex> excludeWhenNotContains) {

        // These scratch lists are shared fields. They are emptied on entry and again between the
        // ortho pass and the edge pass, so no result carries over between calls.
        edgesToAdd.clear();
        edgesToRemove.clear();
        disconnectedLines.clear();
        for (PolygonLine line : orthoEdges) {
            ArrayList<Entry<Double, Vertex>> crossings = intersections.get(line);

            // An orthogonal line with no crossings is kept whole only if its midpoint is inside
            // the mesh, or if it touches a start or end vertex.
            if (crossings == null) {
                // split line correction test - 0.5 of length
                // keep rectangle lines if inside polygon
                Vertex middle = line.getRelativePoint(0.5);
                if (!mesh.contains(middle.x, middle.y)) {
                    if (includeWhenContains != null && (includeWhenContains.contains(line.a) || includeWhenContains.contains(line.b))) {
                        continue;
                    }
                    edgesToRemove.add(line);
                }
                continue;
            }

            edgesToRemove.add(line);
            boolean firstContain;

            Vertex first = line.a;
            // A null exclude list means every endpoint counts as a grid vertex, so every piece
            // between consecutive crossings becomes a candidate.
            if (excludeWhenNotContains == null || excludeWhenNotContains.contains(first)) {
                firstContain = true;
            } else {
                firstContain = false;
            }

            // Crossings are walked from line.a to line.b, so each piece runs from the previous
            // point to the next one.
            Collections.sort(crossings, Comparators.compareVertexByDistance);

            int index = 0;

            for (Entry<Double, Vertex> entry : crossings) {
                Vertex point = entry.getValue();

                boolean secondContain;
                if (excludeWhenNotContains == null || excludeWhenNotContains.contains(point)) {
                    secondContain = true;
                } else {
                    secondContain = false;
                }

                // A piece is emitted only if one of its ends is a grid source vertex. Pieces are
                // kept if their midpoint is inside the mesh, or if they touch a rectangle start or
                // end vertex.
                if (firstContain || secondContain) {
                    PolygonLine splitted = new PolygonLine(first, point);
                    splitted.name = line.name + "splt" + index++;

                    Vertex middle = splitted.getRelativePoint(0.5);

                    if (mesh.contains(middle.x, middle.y)) {
                        edgesToAdd.add(splitted);
                    } else if (includeWhenContains != null && (includeWhenContains.contains(splitted.a) || includeWhenContains.contains(splitted.b))) {
                        edgesToAdd.add(splitted);
                    }
                } else {
                    // When a piece is dropped at a crossing, the polygon edge it crossed is
                    // remembered. When a second crossing with the same edge is dropped, that
                    // crossing is removed from the edge's list, so the edge is not split there.
                    if (point instanceof IntersectionPoint) {
                        IntersectionPoint intersection = (IntersectionPoint) point;
                        PolygonLine otherLine = intersection.otherLine(line);

                        if (!disconnectedLines.contains(otherLine)) {
                            disconnectedLines.add(otherLine);
                        } else {
                            ArrayList<Entry<Double, Vertex>> otherCrossings = intersections.get(otherLine);

                            if (otherCrossings != null) {
                                for (Entry<Double, Vertex> otherEntry : otherCrossings) {
                                    if (intersection.equals(otherEntry.getValue())) {
                                        otherCrossings.remove(otherEntry);
                                        break;
                                    }
                                }
                            }

                        }
                    }
                }

                first = point;
                firstContain = secondContain;
            }

            // The last piece runs from the final crossing to line.b and uses the same inclusion
            // rules as the pieces inside the loop.
            boolean secondContain;
            Vertex point = line.b;
            if (excludeWhenNotContains == null || excludeWhenNotContains.contains(point)) {
                secondContain = true;
            } else {
                secondContain = false;
            }

            if (firstContain || secondContain) {
                PolygonLine splitted = new PolygonLine(first, point);
                splitted.name = line.name + "splt" + index++;

                Vertex middle = splitted.getRelativePoint(0.5);

                if (mesh.contains(middle.x, middle.y)) {
                    edgesToAdd.add(splitted);
                } else if (includeWhenContains != null && (includeWhenContains.contains(splitted.a) || includeWhenContains.contains(splitted.b))) {
                    edgesToAdd.add(splitted);
                }

            }

        }

        // Removal happens before adding. New pieces are distinct objects, so removeAll cannot drop
        // them.
        orthoEdges.removeAll(edgesToRemove);
        orthoEdges.addAll(edgesToAdd);

        edgesToRemove.clear();
        edgesToAdd.clear();

        // cut polygon edges... 
        for (PolygonLine line : edges) {
            ArrayList<Entry<Double, Vertex>> crossings = intersections.get(line);

            // An empty list is possible after crossings are removed above; such an edge stays
            // unsplit.
            if (crossings == null || crossings.isEmpty()) {
                continue;
            }

            edgesToRemove.add(line);

            Vertex first = line.a;
            int index = 0;

            Collections.sort(crossings, Comparators.compareVertexByDistance);
            for (Entry<Double, Vertex> entry : crossings) {
                Vertex point = entry.getValue();

                PolygonLine splitted = new PolygonLine(first, point);
                splitted.name = line.name + "splt" + index++;
                edgesToAdd.add(splitted);

                first = point;
            }

            PolygonLine splitted = new PolygonLine(first, line.b);
            splitted.name = line.name + "splt" + index++;
            edgesToAdd.add(splitted);

        }

        edges.removeAll(edgesToRemove);
        edges.addAll(edgesToAdd);
    }

    /**
     * Return the vertex or intersection point of rectangle and orhtogonal line
     *
     * @param x x of possible vertex
     * @param y y of possible vertex
     * @param src start of the path
     * @param dst end of the path
     * @param name name of rectangle vertex
     *
     * @return return the vertex (src, dst) or x, y
     */
    private Vertex getRectVertex(double x, double y, Vertex src, Vertex dst, String name) {
        // Exact coordinate match returns the src or dst object itself, so rectangle corners equal
        // to the endpoints share identity with startEndNodes.
        if (x == src.x && y == src.y) {
            return src;
        }
        if (x == dst.x && y == dst.y) {
            return dst;
        }

        Vertex v = new Vertex(x, y);
        v.name = name;
        return v;
    }

    /**
     * check if vertex are inside and add edge from v1 to v2 + from edge to vertices of polygon
     * @param v1 vertex within rectangle
     * @param v2 vertex within rectangle
     * @param x1 x of possible intersection of upside or bottom of rectangle
     * @param y1 y of possible intersection of left or right of rectangle
     * @param x2 x of possible intersection of upside or bottom of rectangle
     * @param y2 y of possible intersection of left or right of rectangle
     */
    private void prepareOrthogonalEdges(Vertex v1, Vertex v2, double x1, double y1, double x2, double y2) {
        // Inside corners also get a ray outward to the world bound (x from 0 to 1000, or y from 0
        // to GAME_HEIGHT) so that it can reach the polygon edges.
        boolean v1inside = mesh.contains(v1.x, v1.y);
        boolean v2inside = mesh.contains(v2.x, v2.y);

        rectangleEdges.add(new PolygonLine(v1, v2));

        if (v1inside) {
            Vertex w1 = new Vertex(x1, y1);
            rectangleEdges.add(new PolygonLine(w1, v1));
        }

        if (v2inside) {
            Vertex w2 = new Vertex(x2, y2);
            rectangleEdges.add(new PolygonLine(v2, w2));
        }

    }

    /**
     * Prepare rectangle around path from src to dst.
     *
     * @param src start of the path
     * @param dst end of the path
     */
    private void prepareRectangle(Vertex src, Vertex dst) {
        rectangleEdges.clear();

        double xmin = Math.min(src.x, dst.x);
        double ymin = Math.min(src.y, dst.y);
        double xmax = Math.max(src.x, dst.x);
        double ymax = Math.max(src.y, dst.y);

        // A degenerate rectangle, where src and dst share an x or a y, produces only the side that
        // has nonzero length, and no duplicate opposite side.
        boolean xdiff = xmin != xmax;
        boolean ydiff = ymin != ymax;

        Vertex vertexLT = getRectVertex(xmin, ymin, src, dst, "LT");
        Vertex vertexRT = getRectVertex(xmax, ymin, src, dst, "RT");
        Vertex vertexLB = getRectVertex(xmin, ymax, src, dst, "LB");
        Vertex vertexRB = getRectVertex(xmax, ymax, src, dst, "RB");

        if (xdiff) {
            prepareOrthogonalEdges(vertexLT, vertexRT, 0.0, ymin, GameHelper.GAME_WIDTH, ymin);
            if (ydiff) {
                prepareOrthogonalEdges(vertexLB, vertexRB, 0.0, ymax, GameHelper.GAME_WIDTH, ymax);
            }
        }

        if (ydiff) {
            prepareOrthogonalEdges(vertexLT, vertexLB, xmin, 0.0, xmin, GameHelper.GAME_HEIGHT);
            if (xdiff) {
                prepareOrthogonalEdges(vertexRT, vertexRB, xmax, 0.0, xmax, GameHelper.GAME_HEIGHT);
            }
        }

        int index = 0;
        for (PolygonLine line : rectangleEdges) {
            line.name = "Rect" + index++;
        }
    }

    /**
     * Generate orthogonal grid and splited edges of polygon
     */
    private void createGridOnConcaveVertices() {

        boolean ccw;
        ArrayList<Vertex> innerOrthoGridVertical = new ArrayList<>();
        ArrayList<Vertex> innerOrthoGridHorizontal = new ArrayList<>();
        //find vertices that have incoming line and outgoing line of different direction

        {
            // A negative signed area marks the orientation as ccw. Only vertices whose turn sign
            // matches ccw (concave turns) are considered below.
            double polygonArea = Triangulation.polygonArea(polygonEdges);
            ccw = polygonArea < 0;
            // Starting with the last edge makes the first vertex's incoming edge wrap around the
            // polygon.
            PolygonLine prev = polygonEdges.get(polygonEdges.size() - 1); //last input line

            for (PolygonLine line : polygonEdges) {
                Vertex v0 = prev.a;
                Vertex v1 = line.a;
                Vertex v2 = line.b;

                double cross = Triangulation.getCrossProduct(v0, v1, v2);
                boolean positive = cross > 0;

                if (ccw != positive) {
                    prev = line;
                    continue;
                }

                double line0x = v1.x - v0.x;
                double line0y = v1.y - v0.y;
                double line1x = v2.x - v1.x;
                double line1y = v2.y - v1.y;

                // A vertical grid line is added where the x direction reverses, and a horizontal
                // one where the y direction reverses. For example, moving +x then -x at v1 adds a
                // vertical line through v1.
                boolean signChangeAtX = (line0x < 0.0 && line1x > 0.0)
                        || (line0x > 0.0 && line1x < 0.0);
                boolean signChangeAtY = (line0y < 0.0 && line1y > 0.0)
                        || (line0y > 0.0 && line1y < 0.0);

                if (signChangeAtX) {
                    innerOrthoGridVertical.add(v1);
                }
                if (signChangeAtY) {
                    innerOrthoGridHorizontal.add(v1);
                }

                prev = line;
            }
        }

        splittedEdges.addAll(polygonEdges);

        int index = 0;
        for (PolygonLine line : splittedEdges) {
            line.name = "Poly" + index++;
        }

        //divide horizontal lines and vertical lines
        //for each vertical line of them, loop over all polygon lines and get the intersection points
        ArrayList<PolygonLine> horizontalGridLines = new ArrayList<>();
        // Each grid vertex gets two half-lines, toward 0 and toward 1000 (or GAME_HEIGHT), each
        // ending at the vertex object itself, so the skip test in
        // createPolygonWithOrthoIntersectionEdges applies.
        for (Vertex vertex : innerOrthoGridHorizontal) {
            Vertex v0 = new Vertex(0, vertex.y);
            Vertex v1 = new Vertex(GameHelper.GAME_WIDTH, vertex.y);
            horizontalGridLines.add(new PolygonLine(v0, vertex));
            horizontalGridLines.add(new PolygonLine(vertex, v1));
        }

        // intersections is cleared before each pass because each merge reads every entry for the
        // lines it is given.
        intersections.clear();
        index = 0;
        for (PolygonLine line : horizontalGridLines) {

            line.name = "Horz" + index++;
        }

        { //Intersect ortho lines with splited edges
            for (PolygonLine orthoEdge : horizontalGridLines) {
                createPolygonWithOrthoIntersectionEdges(splittedEdges, orthoEdge, null);
            }

            if (!intersections.isEmpty()) {
                mergeEdgesAndOrthoLines(splittedEdges, horizontalGridLines, null, innerOrthoGridHorizontal);
            }
        }

        orthoGridLines.clear();
        // This is an alias: the vertical lines are built directly in orthoGridLines, and the
        // horizontal lines are appended at the end.
        ArrayList<PolygonLine> verticalGridLines = orthoGridLines;
        // fill
        for (Vertex vertex : innerOrthoGridVertical) {
            Vertex v0 = new Vertex(vertex.x, 0);
            Vertex v1 = new Vertex(vertex.x, GameHelper.GAME_HEIGHT);
            verticalGridLines.add(new PolygonLine(v0, vertex));
            verticalGridLines.add(new PolygonLine(vertex, v1));
        }

        intersections.clear();
        index = 0;
        for (PolygonLine line : verticalGridLines) {
            line.name = "Vert" + index++;
        }

        { //Intersect ortho lines with splited edges

            for (PolygonLine orthoEdge : verticalGridLines) {
                createPolygonWithOrthoIntersectionEdges(splittedEdges, orthoEdge, null);
            }
            if (!intersections.isEmpty()) {
                mergeEdgesAndOrthoLines(splittedEdges, verticalGridLines, null, innerOrthoGridVertical);
            }

        }

        { // Merge horizontal grid lines with vertical grid lines

            // Grid lines are crossed with each other last, after both sets have already been cut
            // against the polygon edges.
            intersections.clear();
            for (PolygonLine verticalEdge : verticalGridLines) {
                createPolygonWithOrthoIntersectionEdges(horizontalGridLines, verticalEdge, null);
            }
            if (!intersections.isEmpty()) {
                mergeEdgesAndOrthoLines(horizontalGridLines, verticalGridLines, null, null);
            }
        }

        verticalGridLines.addAll(horizontalGridLines);

    }

    @Override
    public void prepareGraph(ArrayList<PolygonLine> edges, Vertex src, Vertex dst) {
        /* prepare graph edges:
         * - start and and points are edges
         * - their line are in graph
         * - polygon edges must split because of multiple intersections with the same line
         * - first prepare rectangle around start and end point
         */
        edges.clear();
        // The cached split edges are copied into the caller's list, so changes made below do not
        // alter the stored grid, apart from the names of shared line objects.
        edges.addAll(splittedEdges);
        edges.addAll(orthoGridLines);

        // logic:
        // - prepare enclosed rectangle around start and end.
        // - rectangle constitute orthogonal grid

        // start and end points are kept in 'startEndNodes'
        startEndNodes.clear();
        startEndNodes.add(src);
        startEndNodes.add(dst);

        prepareRectangle(src, dst);
        intersections.clear();

        for (PolygonLine rectangleEdge : rectangleEdges) {
            createPolygonWithOrthoIntersectionEdges(edges, rectangleEdge, src);
        }

        // If the rectangle crosses nothing, all other edges are dropped and only the rectangle
        // edges remain.
        if (intersections.isEmpty()) {
            edges.clear();
        } else {
            mergeEdgesAndOrthoLines(edges, rectangleEdges, startEndNodes, null);
        }

        edges.addAll(rectangleEdges);

        ArrayList<Vertex> startVertices = new ArrayList<>();
        ArrayList<Vertex> neighbourVertices = new ArrayList<>();

        // STEP 1: interchange start point

        for (PolygonLine line : edges) {
            // Edges touching src within a 0.001 orthogonal distance are removed. Their far ends
            // are reconnected directly to the src object, which merges close copies of the start
            // into one vertex.
            boolean nearA = Calculate.orthoDistance(src, line.a) < 0.001;
            boolean nearB = Calculate.orthoDistance(src, line.b) < 0.001;

            if (nearA && nearB) {
                startVertices.add(line.a);
                startVertices.add(line.b);
            } else if (nearA) {
                startVertices.add(line.a);
                neighbourVertices.add(line.b);
            } else if (nearB) {
                startVertices.add(line.b);
                neighbourVertices.add(line.a);
            }
        }

        ArrayList<PolygonLine> startEdgesToRemove = new ArrayList<>();
        // find edges to delete that touch a start vertex
        for (PolygonLine line : edges) {
            boolean aStart = startVertices.contains(line.a);
            boolean bStart = startVertices.contains(line.b);

            if (aStart || bStart) {
                startEdgesToRemove.add(line);
            }
        }

        edges.removeAll(startEdgesToRemove);

        // remove start vertex from neighbours
        if (neighbourVertices.contains(src)) {
            neighbourVertices.remove(src);
        }
        // If dst lies at src, dst is linked to src directly so it stays reachable.
        if (startVertices.contains(dst)) {
            neighbourVertices.add(dst);
        }

        // add new edges from src to neighbours
        for (Vertex neighbour : neighbourVertices) {
            PolygonLine edge = new PolygonLine(src, neighbour);
            edges.add(edge);
        }

    }

}

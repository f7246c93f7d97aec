/*
 * Represents a polygon edge between two vertices. Its length and ortho distance are computed once
 * at construction, so moving an endpoint later does not update them. Binding registers the line in
 * each endpoint's u and v slots, ordered by the index of the neighbouring vertex.
 */
package game.geometry;

public class PolygonLine extends Vector {

    public String name = "";
    int index = -1;

    private double length;
    private double orthoLength;

    public PolygonLine(Vertex a, Vertex b) {
        super(a, b);
        length = Calculate.distance(a, b);
        orthoLength = Calculate.orthoDistance(a, b);
    }

    public PolygonLine(Vertex a, Vertex b, boolean bind) {
        this(a, b);
        if (bind) {
            bindToVertex(a);
            bindToVertex(b);
        }
    }

    public double getLength() {
        return length;
    }

    public double getOrthoLength() {
        return orthoLength;
    }

    /**
     * Interpolates linearly from a to b: ratio 0 gives a, 1 gives b and 0.5 gives the midpoint.
     * Values outside 0..1 extrapolate.
     */
    public Vertex getRelativePoint(double ratio) {
        return new Vertex(a.x + (b.x - a.x) * ratio, a.y + (b.y - a.y) * ratio);
    }

    /**
     * The first bound line goes into u. For a second line, if this vertex's index exceeds that of
     * its neighbour on the u line, the new line goes into v. Otherwise u moves to v and the new
     * line takes u. For example, vertex 0 with its u line to vertex 1 gets the new line in u.
     */
    private void bindToVertex(Vertex vertex) {
        if (vertex.u == null)
            vertex.u = this;
        else {
            PolygonLine otherLine = vertex.u;
            Vertex otherVertex;
            if (vertex == otherLine.a)
                otherVertex = otherLine.b;
            else
                otherVertex = otherLine.a;
            if (vertex.index > otherVertex.index)
                vertex.v = this;
            else {
                vertex.v = vertex.u;
                vertex.u = this;
            }
        }
    }

}

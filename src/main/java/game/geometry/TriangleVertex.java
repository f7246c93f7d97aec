/*
 * Copies a vertex's coordinates while keeping the source vertex and an associated polygon line.
 */
package game.geometry;

class TriangleVertex extends Vertex {

	Vertex vertex;
	PolygonLine line;

	TriangleVertex(Vertex vertex, PolygonLine line) {
        super(vertex.x, vertex.y);
		this.vertex = vertex;
		this.line = line;
    }
}

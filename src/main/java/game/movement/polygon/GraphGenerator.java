/*
 * Abstract base for graph builders: subclasses prepare a graph from polygon lines and two
 * vertices, then expose a vertex list.
 */
package game.movement.polygon;

import game.geometry.PolygonLine;
import game.geometry.Vertex;

import java.util.ArrayList;

public abstract class GraphGenerator {
    
    public boolean testInside(Vertex v) {
        return false;
    }
    public abstract void prepareGraph(ArrayList<PolygonLine> lines, Vertex a, Vertex b);
    
    public abstract ArrayList<Vertex> getLineArray();

    
}

/*
 * Computes shortest routes over an undirected weighted graph built from polygon lines, and the
 * first step to take from a start vertex toward an end vertex. calculate resets all state and
 * turns each line into two weighted adjacency entries. It then runs a Dijkstra search outward from
 * the end vertex until the start is settled. Each settled neighbour of the start gives one
 * candidate direction, and those within 0.001 of the best total distance are kept, with their
 * vertex lists and edge pairs exposed through the getters. The search works on closedNodes,
 * predecessorMap and the open maps as shared instance state, and each calculate call replaces the
 * previous results.
 */
package game.movement.polygon;

import app.CoreApplication;

import game.geometry.Calculate;
import game.geometry.Comparators;
import game.geometry.PolygonLine;
import game.geometry.Vertex;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;

class AlgorithmShortestPath {
    /**
     * Settled vertices mapped to their final distance from the search origin.
     */
    private HashMap<Vertex, Double> closedNodes;
    private ArrayList<PolygonLine> edges;
    private Vertex endNode;
    private Double minimalDistance;
    private HashMap<Vertex, Double> openNodes;
    private Comparators.VertexByDoubleComparator openNodesComparator;
    /**
     * Same open vertices as openNodes, ordered by a comparator built over openNodes; firstEntry is
     * the next vertex to settle.
     */
    private TreeMap<Vertex, Double> openSorted;
    /**
     * Each reached vertex mapped to the settled vertex it was last relaxed from; the search origin
     * has no entry.
     */
    private HashMap<Vertex, Vertex> predecessorMap;
    private Vertex startNode;
    /**
     * Adjacency list: each vertex maps to (edge weight, neighbour) pairs, with every line entered
     * from both of its ends.
     */
    private HashMap<Vertex, ArrayList<AbstractMap.SimpleEntry<Double, Vertex>>> successorMap;
    /**
     * Flat list of vertex pairs, two entries per path segment, covering all kept directions.
     */
    private ArrayList<Vertex> targetPathsEdges;
    private HashMap<Vertex, ArrayList<Vertex>> targetPathsInDirection;
    private ArrayList<Vertex> targetVertices;
    private HashMap<Vertex, Vertex> temporaryDirectionVertex;
    private HashMap<Vertex, Double> temporaryDistanceInDirection;
    private HashMap<Vertex, ArrayList<Vertex>> temporaryPathInDirection;

    AlgorithmShortestPath() {
        init();
    }

    /**
     * Defaults to orthogonal lengths, which also applies the diagonal penalty.
     */
    void calculate(ArrayList<PolygonLine> edges, Vertex startNode, Vertex endNode) {
        calculate(edges, startNode, endNode, true);
    }

    /**
     * Results are read afterwards through the getters; init first discards everything left from a
     * previous call.
     */
    void calculate(ArrayList<PolygonLine> edges, Vertex startNode, Vertex endNode, boolean useOrthoDistance) {
        init();
        this.edges = edges;
        this.startNode = startNode;
        this.endNode = endNode;
        prepareGraph(useOrthoDistance);

        calculatePathAllDirections();
    }

    ArrayList<Vertex> getTargetVertices() {
        return this.targetVertices;
    }

    ArrayList<Vertex> getTargetPathsEdges() {
        return this.targetPathsEdges;
    }

    // Vertex => target vertex of the path, ArrayList<Vertex> = Path.
    HashMap<Vertex, ArrayList<Vertex>> getTargetPathsInDirection() {
        return this.targetPathsInDirection;
    }

    Double getMinimalDistance() {
        return this.minimalDistance;
    }

    /**
     * Replaces every collection; the TreeMap is created over a comparator that holds openNodes, so
     * the three are built together.
     */
    private void init() {
        this.targetVertices = new ArrayList<>();
        this.targetPathsEdges = new ArrayList<>();
        this.targetPathsInDirection = new HashMap<>();

        this.successorMap = new HashMap<>();
        this.predecessorMap = new HashMap<>();
        this.closedNodes = new HashMap<>();

        this.minimalDistance = null;
        this.temporaryDistanceInDirection = new HashMap<>();
        this.temporaryDirectionVertex = new HashMap<>();
        this.temporaryPathInDirection = new HashMap<>();


        this.openNodes = new HashMap<>();
        this.openNodesComparator = new Comparators.VertexByDoubleComparator(this.openNodes);
        this.openSorted = new TreeMap<>(this.openNodesComparator);
    }

    /**
     * Clears the result and search collections in place but still replaces the open maps, since
     * the comparator is bound to the openNodes instance.
     */
    private void reset() {
        this.targetVertices.clear();
        this.targetPathsEdges.clear();
        this.targetPathsInDirection.clear();

        this.successorMap.clear();
        this.predecessorMap.clear();
        this.closedNodes.clear();

        this.minimalDistance = null;
        this.temporaryDistanceInDirection.clear();
        this.temporaryDirectionVertex.clear();
        this.temporaryPathInDirection.clear();


        this.openNodes = new HashMap<>();
        this.openNodesComparator = new Comparators.VertexByDoubleComparator(this.openNodes);
        this.openSorted = new TreeMap<>(this.openNodesComparator);
    }

    private void prepareGraph(boolean useOrthoDistance) {
        double distance;

        for (PolygonLine line : this.edges) {
            if (useOrthoDistance) {
                distance = line.getOrthoLength();
            } else {
                distance = line.getLength();
            }
            
            // diagonal lines get a penalty in orthogonal mode
            if (useOrthoDistance) {
                // E.g. in orthogonal mode a line from (0,0) to (3,4) costs getOrthoLength() + 1,
                // while one from (0,0) to (0,5) costs just its length.
                if (line.a.x != line.b.x && line.a.y != line.b.y) {
                    distance = distance + 1;
                }
            }

            // Duplicate lines are not merged: each one adds another entry, and the search keeps
            // whichever relaxation is cheaper.
            ArrayList<AbstractMap.SimpleEntry<Double, Vertex>> nodeList = this.successorMap.get(line.a);
            if (nodeList == null) {
                nodeList = new ArrayList<>();
                this.successorMap.put(line.a, nodeList);
            }
            AbstractMap.SimpleEntry<Double, Vertex> neighbourNode = new AbstractMap.SimpleEntry<>(distance, line.b);
            nodeList.add(neighbourNode);

            nodeList = this.successorMap.get(line.b);
            if (nodeList == null) {
                nodeList = new ArrayList<>();
                this.successorMap.put(line.b, nodeList);
            }
            neighbourNode = new AbstractMap.SimpleEntry<>(distance, line.a);
            nodeList.add(neighbourNode);
        }
    }

    private void calculatePathAllDirections() {
        // Searches from the end vertex at distance 0 and stops once the start vertex is settled,
        // so every vertex closer to the end than the start already has its final distance.
        this.calculateShortestPath(this.endNode, 0d, this.startNode);

        ArrayList<AbstractMap.SimpleEntry<Double, Vertex>> nodes = this.successorMap.get(this.startNode);

        this.minimalDistance = null;

        if (nodes != null) {
            for (Map.Entry<Double, Vertex> vertexEntry : nodes) {
                Vertex directionVertex = vertexEntry.getValue();
                // Only neighbours settled before the search stopped count; e.g. a neighbour
                // settled at 7 over an edge of weight 2 gives a direction distance of 9.
                if (closedNodes.containsKey(directionVertex)) {
                    Double distance = closedNodes.get(directionVertex) + vertexEntry.getKey();
                    this.temporaryDistanceInDirection.put(directionVertex, distance);

                    // A path is stored for every settled neighbour, so a neighbour that ties
                    // the minimum keeps its path below.
                    this.temporaryPathInDirection.put(directionVertex, getForwardPath(directionVertex));
                    // Keeps the smaller value; on a tie the earlier minimum stays.
                    if (this.minimalDistance != null && (distance == null || !(this.minimalDistance > distance))) {

                    } else {   // null or any node closer than all before
                        this.minimalDistance = distance; // shortest path in any direction
                    }
                }
            }
        } else { // wrong startnode - no neighbours
            CoreApplication.logMsg("AlgorithmShortestPath.calculatePathAllDirections() startNodeVertices == null", true);
        }
        this.temporaryDirectionVertex.clear();
        double delta;
        Vertex directionNode;
        for (Map.Entry<Vertex, Double> entry : this.temporaryDistanceInDirection.entrySet()) {
            Vertex directionVertex = entry.getKey();
            Double distance = entry.getValue();

            if (this.minimalDistance != null) {
                delta = Math.abs(distance - this.minimalDistance);
            } else {
                delta = 0d;
            }
            directionNode = null; // direction-include in result if found.

            // E.g. with a minimum of 10.0, a direction at 10.0005 is kept and one at 10.01 is
            // dropped.
            if (this.minimalDistance != null && delta <= 0.001d) // delta due to rounding errors
            {
                // The stored path runs from the end vertex to the direction neighbour; appending
                // the start makes it end at the start.
                ArrayList<Vertex> path = this.temporaryPathInDirection.get(directionVertex);
                if (path == null) {
                    path = new ArrayList<>();
                }
                path.add(startNode); // add current node for end

                // Walks back from the tail, removing vertices within 0.001 of the start (which
                // removes the appended start); the first farther vertex becomes the direction
                // node.
                ListIterator<Vertex> itListPath = path.listIterator(path.size());
                while (itListPath.hasPrevious()) {
                    Vertex prev = itListPath.previous();

                    if (Calculate.orthoDistance(this.startNode, prev) > 0.001d) // delta due to rounding errors
                    {
                        directionNode = prev;
                        break;
                    } else {
                        itListPath.remove();
                    }
                }
                // The start is appended once more so the path ends exactly at it after coincident
                // vertices were dropped.
                path.add(startNode); // add end

                // If every vertex coincided with the start, the path is just the start and no
                // direction is recorded, though its empty edge list is still added.
                if (directionNode != null) {
                    this.targetVertices.add(directionNode);
                    this.targetPathsInDirection.put(directionNode, path);
                }
                this.targetPathsEdges.addAll(this.getEdgesOfPath(path));
            }
        }
    }

    /**
     * Returns its argument unchanged.
     */
    private Double kopyDoubleForBreak(Double value) {
        return value;
    }

    /**
     * Alternative search: one Dijkstra run per neighbour of the start, each beginning at that
     * neighbour with the edge weight as its initial distance and stopping at the end vertex.
     */
    private void calculateAllDirections() {
        ArrayList<AbstractMap.SimpleEntry<Double, Vertex>> nodes = this.successorMap.get(this.startNode);

        this.minimalDistance = null;
        this.targetVertices.clear();
        this.targetPathsEdges.clear();
        this.targetPathsInDirection.clear();
        this.temporaryDistanceInDirection = new HashMap<>();
        this.temporaryPathInDirection = new HashMap<>();

        if (nodes != null) {
            for (Map.Entry<Double, Vertex> vertexEntry : nodes) {
                // The start is pre-settled at 0 so no run can route back through it; the open maps
                // are cleared, not replaced, so the comparator stays bound to openNodes.
                this.closedNodes.clear();
                this.closedNodes.put(this.startNode, 0d); //start

                this.openNodes.clear();
                this.openSorted.clear();
                this.predecessorMap.clear();

                Vertex directionVertex = vertexEntry.getValue();
                Double distance = vertexEntry.getKey();
                calculateShortestPath(directionVertex, distance, this.endNode);

                if (closedNodes.containsKey(directionVertex)) {
                    // Null when the end vertex could not be reached from this neighbour without
                    // passing the start.
                    distance = this.closedNodes.get(this.endNode);

                    if (distance != null) {
                        this.temporaryDistanceInDirection.put(directionVertex, distance);
                        // getReversePath lists the end vertex first and this neighbour last.
                        this.temporaryPathInDirection.put(directionVertex, getReversePath(this.endNode));

                        if (this.minimalDistance != null && !(this.minimalDistance > distance)) {

                        } else {   // null or any node closer than all before
                            this.minimalDistance = distance; // shortest path in any direction
                        }
                    }
                }
            }
        } else { // wrong startnode - no neighbours
            CoreApplication.logMsg("AlgorithmShortestPath.calculateAllDirections() startNodeVertices == null", true);
        }
        this.temporaryDirectionVertex.clear();
        double delta;
        Vertex directionNode;
        for (Map.Entry<Vertex, Double> entry : this.temporaryDistanceInDirection.entrySet()) {
            Vertex directionVertex = entry.getKey();
            Double distance = entry.getValue();

            if (this.minimalDistance != null) {
                delta = Math.abs(distance - this.minimalDistance);
            } else {
                delta = 0d;
            }
            directionNode = null; // direction-include in result if found.

            if (this.minimalDistance != null && delta <= 0.001d) // delta due to rounding errors
            {
                ArrayList<Vertex> path = this.temporaryPathInDirection.get(directionVertex);
                if (path == null) {
                    path = new ArrayList<>();
                }

                // Unlike calculatePathAllDirections, the start is not appended before the scan, so
                // the first tail vertex checked is the neighbour itself.
                ListIterator<Vertex> itListPath = path.listIterator(path.size());
                while (itListPath.hasPrevious()) {
                    Vertex prev = itListPath.previous();

                    if (Calculate.orthoDistance(this.startNode, prev) > 0.001d) // delta due to rounding errors
                    {
                        directionNode = prev;
                        break;
                    } else {
                        itListPath.remove();
                    }
                }
                path.add(startNode); // add end

                if (directionNode != null) {
                    this.targetVertices.add(directionNode);
                    this.targetPathsInDirection.put(directionNode, path);
                }
                this.targetPathsEdges.addAll(this.getEdgesOfPath(path));
            }
        }
    }

    /**
     * Dijkstra search from the parameter startNode with the given initial distance; it stops once
     * endNode is settled or the open set is empty, leaving closedNodes and predecessorMap filled
     * for path recovery.
     */
    private void calculateShortestPath(Vertex startNode, Double distance, Vertex endNode) {
        this.openNodes.put(startNode, distance);
        this.openSorted.put(startNode, distance);

        while (this.openSorted.size() > 0) {
            // firstEntry is the open vertex with the smallest distance under the comparator.
            Map.Entry<Vertex, Double> entry = this.openSorted.firstEntry();

            Double distNext = entry.getValue();
            Vertex key = entry.getKey();

            closedNodes.put(key, distNext);

            // rebuild the sorted set if the key could not be removed from it
            int sizeBefore = this.openSorted.size();
            // Removal from openSorted comes before removal from openNodes because openSorted's
            // comparator is built over openNodes.
            this.openSorted.remove(key);
            this.openNodes.remove(key);
            int sizeAfter = this.openSorted.size();
            if (sizeBefore == sizeAfter) {
                this.openSorted.clear();
                this.openSorted.putAll(this.openNodes);
            }

            // Reference comparison: only the endNode object itself ends the search early, not an
            // equal copy.
            if (key == endNode) {
                break;
            }

            ArrayList<AbstractMap.SimpleEntry<Double, Vertex>> neighbours = successorMap.get(key);
            if (neighbours != null) {
                for (AbstractMap.SimpleEntry<Double, Vertex> neighbour : neighbours) {
                    Vertex node = neighbour.getValue();

                    if (closedNodes.get(node) != null) {
                        continue;
                    }

                    Double newDistance = distNext + neighbour.getKey();
                    Double prevDistance = this.openSorted.get(node);

                    // Skips when the known distance is not larger, so on ties the first
                    // predecessor found is kept.
                    if (prevDistance != null && !(prevDistance > newDistance)) {
                        continue;
                    }

                    // The old entry leaves both maps before the new distance goes into openNodes,
                    // so openSorted never has to find a key whose value in openNodes has changed.
                    this.openSorted.remove(node);
                    this.openNodes.remove(node);
                    openNodes.put(node, newDistance);
                    this.openSorted.put(node, newDistance);
                    predecessorMap.put(node, key);
                }
            }
        }
    }

    /**
     * True when at least one kept direction produced a direction node; a path made only of the
     * start does not count.
     */
    boolean isReachable() {
        return targetVertices.size() > 0;
    }

    // follows the predecessors back to the search origin and returns the path starting there
    private ArrayList<Vertex> getForwardPath(Vertex node) {
        ArrayList<Vertex> path = new ArrayList<>();
        Vertex current = node;

        // The walk ends at the search origin, which gets no predecessor because it is settled
        // before any relaxation; e.g. predecessors B→A and C→B give [A, B, C] for C.
        while (current != null) {
            path.add(current);
            current = this.predecessorMap.get(current);
        }
        Collections.reverse(path);
        return path;
    }
    
    /**
     * Same walk as getForwardPath without the reversal, so the list starts at node and ends at the
     * search origin.
     */
    private ArrayList<Vertex> getReversePath(Vertex node) {
        ArrayList<Vertex> path = new ArrayList<>();
        Vertex current = node;

        while (current != null) {
            path.add(current);
            current = this.predecessorMap.get(current);
        }
        return path;
    }

    /**
     * Turns consecutive vertices into pairs: [A, B, C] gives [A, B, B, C]; a path of zero or one
     * vertex gives an empty list.
     */
    ArrayList<Vertex> getEdgesOfPath(ArrayList<Vertex> path) {
        ArrayList<Vertex> result = new ArrayList<>();

        Vertex prev = null;
        for (Vertex v : path) {
            if (prev != null) {
                result.add(prev);
                result.add(v);
            }
            prev = v;
        }

        return result;
    }

}

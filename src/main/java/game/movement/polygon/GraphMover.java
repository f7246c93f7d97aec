/*
 * Steers one element across a polygon by choosing a heading and a time interval each time a new
 * direction is requested. callDestinationMove takes the lock on BaseGame.polygonHelper() and runs
 * destinationMove, which either asks findPathWithAlgorithm for a fresh shortest path or keeps
 * consuming the path stored by an earlier call. The mode flags, the stored path and the distance
 * counters persist between calls until reset() clears them, so successive calls form one journey.
 * When no path vertex is available it falls back to a single axis-aligned step toward the target
 * and records an L-shaped path for the debug view.
 */
package game.movement.polygon;

import android.graphics.PointF;

import app.BaseApplication;
import app.CoreApplication;

import game.BaseGame;
import game.geometry.Calculate;
import game.geometry.Polygon;
import game.geometry.PolygonLine;
import game.geometry.Vertex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

/**
 * Overwrites the inherited direction and interval on every destinationMove call; callers read them
 * through getDirection and getInterval.
 */
public class GraphMover extends MoveHelper
{
    /** generirane povezave */
    private ArrayList<PolygonLine> edges;

    /** dijkstra algoritem */
    private AlgorithmShortestPath dijkstra;

    /** tabela za risanje linij najkrajse poti v debug nacinu */
    private ArrayList<Vertex> lineArray;
    /**
     * Holds vertices in consecutive pairs, each pair one segment; the rectangle fallback adds src
     * to corner and corner to dst.
     */
    private ArrayList<Vertex> shortestPathArray;

    /** seznam vseh vozlisc za izbiro smeri */
    private ArrayList<Vertex> shortestPathDirectionVertices;

    /** ciljno vozlisce za algoritem najkrajse poti */
    private PointF shortestPathTargetVertex = null;

    public PointF getShortestPathTargetPoint()
    {
        // Holds the vertex chosen in the last successful programmed step; findPathWithAlgorithm
        // sets it back to null before each search, so it is null after a search that yields no
        // target.
        return shortestPathTargetVertex;
    }

    /** zaznana je zankasta pot */
    private boolean cycleMovementDetected = false;

    /** program gibanja ki ga je algoritem doloci */
    private boolean programmedMovement = false;

    /**
     * seznam krogov.
     * v katerem se je objekt ze premikal.
     */
    private Queue<Vertex> lastPositions = new LinkedList<Vertex>();
    /**
     * Position seen at the previous cycle check; the distance from it to the new src is added to
     * travelledDistance.
     */
    private Vertex lastVertex = null;

    /**
     * preprogramirana pot gibanja
     */
    private ArrayList<Vertex> programmedPath = null;

    /**
     * izmerjena razdalja do cilja
     */
    private double targetDistance = 0;
    /**
     * travelledDistance sums the steps taken since targetDistance was measured; going past twice
     * targetDistance counts as a cycle.
     */
    private double travelledDistance = 0;
    
    /**
     * Counts destinationMove calls and appears only in log lines.
     */
    private int iteration = 0;
    private int pathColor = 0;
    private Polygon polygon;
    private GraphGenerator graph;
    /**
     * Passed unchanged to dijkstra.calculate; the two-argument constructor sets it to true.
     */
    private boolean orthogonal;

    /**
     * Constructor for GraphMover.
     *
     * @param  polygon  poligon
     * @param  graph    generator grafa poti
     */
    public GraphMover(Polygon polygon, GraphGenerator graph, boolean orthogonal)
    {
        this.polygon = polygon;
        this.graph = graph;
        this.orthogonal = orthogonal;

        // Creates the collections so they exist before the first search.
        init();
    }

    public GraphMover(Polygon polygon, GraphGenerator graph)
    {
        this(polygon, graph, true);
    }
    
    public void callDestinationMove(android.graphics.PointF src, android.graphics.PointF dst)
    {
        synchronized (BaseGame.polygonHelper())
        {
            destinationMove(src, dst);
        }
    }

    /**
     * Returns the lineArray.
     *
     * @return  ArrayList<Vertex>
     */
    public ArrayList<Vertex> getLineArray()
    {
        return lineArray;
    }

    /**
     * Returns the shortestPathArray.
     *
     * @return  ArrayList<Vertex>
     */
    public ArrayList<Vertex> getShortestPathArray()
    {
        return shortestPathArray;
    }

    /**
     * Inicializira.
     */
    private void init()
    {
        edges = new ArrayList<PolygonLine>();
        dijkstra = new AlgorithmShortestPath();

        lineArray = new ArrayList<Vertex>();
        shortestPathArray = new ArrayList<Vertex>();

        shortestPathDirectionVertices = new ArrayList<Vertex>();
    }

    /**
     * ponastavi parametre
     */
    public void reset()
    {
        // Clears both modes so the next destinationMove call starts with a fresh search.
        cycleMovementDetected = false;
        programmedMovement = false;
        
        programmedPath = null;

        lastPositions.clear();
        lastVertex = null;

        // Zeroing targetDistance makes the next reachable search measure the journey again and
        // restart travelledDistance and lastVertex.
        targetDistance = 0;
        travelledDistance = 0;
    }

    /**
     * Vizualizira algoritem.
     */
    private void visualizeGraphAlgorithm()
    {
        lineArray.clear();

        // vizualizacija grafa za razvijalca
        for (PolygonLine line : edges)
        {
            lineArray.add(line.a);
            lineArray.add(line.b);
        }

        shortestPathArray.clear();

        // vizualizacija algoritmoa za razvijalca
        if (dijkstra.isReachable() && (dijkstra.getTargetPathsEdges().size() > 0))
        {
            shortestPathArray = dijkstra.getTargetPathsEdges();
        }
    }

    /**
     * Logging.
     *
     * @param   text  opis dejanja
     *
     * @return  obogatena vsebina loga
     */
    private String logGraphMover(String text)
    {
        // Locale.ENGLISH keeps number formatting independent of the device; null text gives an
        // empty suffix, otherwise text plus a space. parent.getName() is read here, so setParent
        // must have run before anything logs.
        return String.format(Locale.ENGLISH, "GraphMover[%s]: iteration=%d; %s",
                parent.getName(),
                iteration,
                (text == null) ? "" : text + " ");
    }

    /**
     * Z dijkstra algoritmom pridobi pot.
     *
     * @param  src  začetna točka
     * @param  dst  ciljna točka
     */
    private void findPathWithAlgorithm(Vertex src, Vertex dst)
    {
        // Fills edges for this src and dst pair before the inside checks and the search.
        graph.prepareGraph(edges, src, dst);

        boolean srcOut = !graph.testInside(src);
        boolean dstOut = !graph.testInside(dst);

        // Only logs when an endpoint lies outside; the search still runs. With both outside the
        // message reads "src&dst not inside ".
        if (srcOut || dstOut)
        {
            StringBuilder msg = new StringBuilder();

            if (srcOut)
            {
                msg.append("src");
            }

            if (srcOut && dstOut)
            {
                msg.append("&");
            }

            if (dstOut)
            {
                msg.append("dst");
            }

            if (srcOut || dstOut)
            {
                msg.append(" not inside ");
            }

            BaseApplication.logMsg(String.format(logGraphMover("dijkstra.calculate") + "%ssrc=[%.0f, %.0f] dst=[%.0f, %.0f]",
                    msg.toString(),
                    src.x,
                    src.y,
                    dst.x,
                    dst.y), true);
        }

        dijkstra.calculate(edges, src, dst, orthogonal);

        Vertex targetVertex = null;

        // Cleared first so a search with no target leaves no stale point behind.
        shortestPathTargetVertex = null;


        shortestPathDirectionVertices.clear();

        if (dijkstra.isReachable())
        {
            if (dijkstra.getTargetVertices().size() > 0)
            {
                shortestPathDirectionVertices = dijkstra.getTargetVertices();
            }

            // Picks uniformly among the direction vertices, so repeated searches from the same
            // point can take different routes.
            int random = CoreApplication.rand.nextInt(shortestPathDirectionVertices.size());

            targetVertex = shortestPathDirectionVertices.get(random);

            // The path is consumed later from its end, one vertex per call; its last element is
            // dropped here before use.
            programmedPath = dijkstra.getTargetPathsInDirection().get(targetVertex);
            
            // odstrani zadnje vozlisce poti
            if (programmedPath.size() > 0)
            {
                programmedPath.remove(programmedPath.size() - 1);
            }
            
            if (programmedPath.size() > 0)
            {
                programmedMovement = true;
            }
            else
            {
                BaseApplication.logMsg(logGraphMover("path empty!"), true);
            }

            // preracunaj razdaljo od src do dst tocke
            if (this.targetDistance == 0)
            {
                this.targetDistance = dijkstra.getMinimalDistance();
                this.travelledDistance = 0;
                this.lastVertex = src;
            }
        }

        // Cycle checks run only when the search gave no usable path, that is when the chosen path
        // was empty after trimming.
        if (!programmedMovement && dijkstra.isReachable())
        {
            if ((this.targetDistance != 0) && (this.lastPositions.size() > 0))
            {
                this.travelledDistance += Calculate.distance(this.lastVertex, src);

                // Example: targetDistance 300 and steps adding up to 610 exceed 600, so a cycle is
                // flagged.
                if (this.travelledDistance > (this.targetDistance * 2))
                {
                    BaseApplication.logMsg(String.format(
                            logGraphMover("cycle movement detected (distance);") +
                                    "polygon[%d]; travelled=%.0f > targetDistance=%.0f",
                            this.polygon.id,
                            this.travelledDistance,
                            this.targetDistance), true);

                    cycleMovementDetected = true;
                }

            }

            // Returning to any of the last five recorded positions, closer than 0.001 by
            // Calculate.orthoDistance, also counts as a cycle.
            if (this.lastPositions.size() > 0)
            {
                Iterator<Vertex> lastPositionIt = this.lastPositions.iterator();

                Vertex vertex;
                while (lastPositionIt.hasNext())
                {
                    vertex = lastPositionIt.next();

                    if (Calculate.orthoDistance(vertex, src) < 0.001)
                    {
                        BaseApplication.logMsg(String.format(
                                logGraphMover("cycle movement detected (last places);") +
                                        "polygon[%d]; travelled=%.0f, targetDistance=%.0f",
                                this.polygon.id,
                                this.travelledDistance,
                                this.targetDistance), true);

                        cycleMovementDetected = true;

                        break;
                    }
                }

                if (cycleMovementDetected)
                {
                    // The iterator continues after the match, so only positions recorded after it
                    // are logged, numbered from 0.
                    int c = 0;

                    // izpise preostale pozicije za najdenim ujemanjem
                    while (lastPositionIt.hasNext())
                    {
                        vertex = lastPositionIt.next();

                        String format = logGraphMover(null) + "lastPositions[%d] = [%.0f, %.0f]";

                        BaseApplication.logMsg(String.format(format, c, vertex.x, vertex.y), true);

                        c++;
                    }
                }
            }

            this.lastVertex = src;
            this.lastPositions.add(src);

            // hrani le zadnjih 5 pozicij
            if (this.lastPositions.size() > 5)
            {
                // Adding then polling keeps the queue at five entries by dropping the oldest.
                this.lastPositions.poll();
            }

            if (cycleMovementDetected)
            {    // pojdi po programirani poti
                // default pot
                this.programmedPath = dijkstra.getTargetPathsInDirection().get(targetVertex);

                // odstrani zadnje vozlisce poti
                if (this.programmedPath.size() > 0)
                {
                    this.programmedPath.remove(this.programmedPath.size() - 1);
                }

                // konec programirane poti
                if (this.programmedPath.size() == 0)
                {
                    programmedMovement = false;
                    cycleMovementDetected = false;
                }
            }
        }
    }

    /**
     * Ob iskanju nove smeri se premakne proti novi točki.
     *
     * @param  srcF  začetna točka
     * @param  dstF  ciljna točka
     */
    private void destinationMove(PointF srcF, PointF dstF)
    {
        // Copies the points into named Vertex objects for the graph code.
        Vertex src = new Vertex(srcF.x, srcF.y);
        Vertex dst = new Vertex(dstF.x, dstF.y);

        src.name = "SRC";
        dst.name = "DST";

        iteration++;

        Vertex targetVertex = null;
        boolean targetProgrammed = false;
        
        // uporabi dijkstra algoritem, ce se ne programiramo gibanja
        if (!cycleMovementDetected && !programmedMovement)
        {
            // A new search happens only while no stored path is being followed; otherwise the
            // stored path continues even if dst has changed.
            findPathWithAlgorithm(src, dst);
        }
        
        // uporabi programirano pot
        if (cycleMovementDetected || programmedMovement)
        {
        	// pridobi vertex
        	targetVertex = null;        	
            shortestPathArray.clear();
        	// Pops from the end; a vertex within 1.0 of src is skipped unless it is the last one
        	// left, so the element does not aim at its own spot but the final vertex is always
        	// used.
        	while (targetVertex == null && this.programmedPath.size() > 0)
        	{
        		targetVertex = this.programmedPath.remove(this.programmedPath.size() - 1);
        		
        		// preskoci vozlisce na trenutni poziciji, razen zadnjega
        		if (Calculate.distance(src, targetVertex) < 1.0 && this.programmedPath.size() > 0)
        		{
        			targetVertex = null;
        		}
        	}

        	// konec programirane poti
            if (targetVertex != null)
            {
	            // Taking the final vertex ends programmed mode so the next call searches again.
	            if (this.programmedPath.size() == 0)
	            {
	                programmedMovement = false;
	                cycleMovementDetected = false;
	            }            	
            }
            else
            {
				BaseApplication.logMsg(String.format(
						Locale.ENGLISH,
						"GraphMover[%s]: iteration=%d; targetVertex = null! src=[%.0f, %.0f] dst=[%.0f, %.0f]",
						 parent.getName(),
						 iteration,
						 src.x,
						 src.y,
						 dst.x,
						 dst.y),
						 true);
            }
        }

        

        if (targetVertex != null)
        {
            targetProgrammed = true;

            double dx = targetVertex.x - src.x;
            double dy = targetVertex.y - src.y;

            // Heading in degrees from atan2, between -180 and 180: dx=10, dy=10 gives 45, dx=-10,
            // dy=0 gives 180.
            double theta = Math.atan2(dy, dx);

            this.direction = (float)(180 * theta / Math.PI);

            this.shortestPathTargetVertex =
                    new PointF((float)targetVertex.x, (float)targetVertex.y);

            // za kratke oddaljenosti
            if (dijkstra.getMinimalDistance() < 200)
            {
                this.interval = 1.33 + (CoreApplication.rand.nextDouble() * 0.77);
            }
            else
            {
                this.interval = 2.77 + (CoreApplication.rand.nextDouble() * 1.77);
            }
            
            // Debug path color: one value in cycle mode, another for a normal programmed step.
            this.pathColor = this.cycleMovementDetected ? 0xFF4040FF : 0xC0FFFF80;
        }

        if (!targetProgrammed)
        {
        	// neznana pot; uporabi preprosto pravokotno gibanje
            BaseApplication.logMsg(String.format(
                            Locale.ENGLISH,
                            "GraphMover[%s]: iteration=%d; path not found (using rectangle motion); polygon[%d]",
                            parent.getName(),
                            iteration,
                            polygon.id),
                    true);
        	
            // If the graph was reachable but no vertex came out, the search is rerun through
            // dijkstraPathError and its results are copied for drawing.
            boolean glitchMove = dijkstra.isReachable();

            if (glitchMove)
            {
                dijkstraPathError(src, dst);

                if (dijkstra.getTargetVertices().size() > 0)
                {
                    shortestPathDirectionVertices = dijkstra.getTargetVertices();
                }

                if (dijkstra.getTargetPathsEdges().size() > 0)
                {
                    shortestPathArray = dijkstra.getTargetPathsEdges();
                }
            }

            if (dijkstra.getTargetVertices().size() > 0)
            {
                shortestPathDirectionVertices = dijkstra.getTargetVertices();
            }

            double dx = Math.abs(dst.x - src.x);
            double dy = Math.abs(dst.y - src.y);

            // os gibanja izbrana z verjetnostjo sorazmerno z razdaljo po tej osi
            boolean directionXAxis = CoreApplication.rand.nextFloat() * (dx + dy) > dy;

            // vektor v katero smer se premakni
            if (directionXAxis)
            {
                this.direction = (src.x < dst.x) ? 0 : 180;
            }
            else
            {
                this.direction = (src.y < dst.y) ? 90 : 270;
            }

            // za kratke oddaljenosti
            if ((dx + dy) < 200)
            {
                this.interval = 0.13 + (CoreApplication.rand.nextDouble() * 0.17);
            }
            else
            {
                this.interval = 0.11 + (CoreApplication.rand.nextDouble() * 0.17);
            }

            // Corner of the L: moving along X first reaches (dst.x, src.y).
            Vertex midPoint = (directionXAxis) ? new Vertex(dst.x, src.y) : new Vertex(src.x, dst.y);

            this.shortestPathArray.add(src);
            this.shortestPathArray.add(midPoint);
            
            this.shortestPathArray.add(midPoint);
            this.shortestPathArray.add(dst);
            
            this.pathColor = 0xC000FFFF;
        }
    }

    /**
     * dijkstra 2 vozlišči.
     */
    private void dijkstraPathError(Vertex src, Vertex dst)
    {
        CoreApplication.logMsg("PolygonMover: dijkstra path 2 vertices?", true);

        // The rerun may store a new programmed path, which the next destinationMove call follows.
        findPathWithAlgorithm(src, dst);
    }
    
    public int getPathColor()
    {
    	return pathColor;
    }
}

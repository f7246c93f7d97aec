package game.geometry;

import android.graphics.PointF;

import app.CoreApplication;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Triangulation is obtaining array of drawable items (triangle and quad) from polygon
 */
public class Triangulation
{
  /**
   * Source polygon
   */
  private Polygon polygon;

  private ArrayList<PolygonLine> polygonLines = new ArrayList<PolygonLine>();
  /**
   * Triangles from trianguelation process

   */
  ArrayList<Triangle> triangles = new ArrayList<Triangle>();

  /**
   * Quads from triangulation process
   */
  ArrayList<Quad> quads = new ArrayList<Quad>();

  /**
   * Array with alternate references  to vertex for all vertices of triangles and quads
   */
  private ArrayList<Vertex> triangleArray = new ArrayList<Vertex>();

  /**
   * Array of vertices used by insidePolygon
   */
  private ArrayList<Vertex> inVerticesGenerated = new ArrayList<Vertex>();

  /**
   * Vertices of some created polygon inside base polygon
   */
  ArrayList<Vertex> inVertices = new ArrayList<Vertex>();

  /**
   * Sorted array of vertices used for triangulation
   */
  private ArrayList<Vertex> vertices = new ArrayList<Vertex>();

  /**
   * Lines of some created polygon inside base polygon
   */
  private ArrayList<PolygonLine> inLines = new ArrayList<PolygonLine>();

  Triangulation(Polygon polygon)
  {
    this.polygon=polygon;
    triangulate();
  }


  ArrayList<PolygonLine> getPolygonLines()
  {
    return polygonLines;
  }


  public ArrayList<Triangle> getTriangles()
  {
    return triangles;
  }

  public ArrayList<Quad> getQuads()
  {
    return quads;
  }

  public ArrayList<Vertex> getTriangleArray()
  {
    return triangleArray;
  }

  public ArrayList<Vertex> getInVertices()
  {
    return inVertices;
  }

  private static double det2d( double a, double b, double c, double d )
  {
    return a * d - b * c;
  }

  /**
   * Compute intersection of two lines as two bezier factor values
   */
  public static boolean calculateLineIntersectionBezier( Vector L1, Vector L2, double[] bezier )
  {
    double s0x = L1.a.x - L2.a.x;
    double s0y = L1.a.y - L2.a.y;
    double s1x = L1.a.x - L1.b.x;
    double s1y = L1.a.y - L1.b.y;
    double s2x = L2.a.x - L2.b.x;
    double s2y = L2.a.y - L2.b.y;
    double detU = det2d( s0x, s2x, s0y, s2y );
    double detV = det2d( s1x, s0x, s1y, s0y );
    double detUV = det2d( s1x, s2x, s1y, s2y );
    // A zero determinant means parallel or collinear segments, so no single crossing exists and
    // bezier is left untouched.
    if ( detUV == 0 )
    {
      return false;
    }
    else
    {
      // u is the parameter along L1 (0 at L1.a, 1 at L1.b) and v along L2; both lie in [0,1] only
      // when the segments themselves cross.
      bezier[0] = detU / detUV;
      bezier[1] = -detV / detUV;
      return true;
    }
  }

  /**
   * Compute interesection between lines
   *
   * @return null if sections are parallels otherwise point of intersection
   */
  public static IntersectionPoint lineIntersection( Vector L1, Vector L2 )
  {

    return lineIntersection( L1, L2, true, true );
  }

  /**
   * Calculate intersection between lines
   *
   * @param insideLine1 true if intersectionpoint must be in L1
   * @param insideLine2 true if intersectionpoint must be in L2
   */
  public static IntersectionPoint lineIntersection( Vector L1, Vector L2, boolean insideLine1, boolean insideLine2 )
  {

    double[] bezier = new double[2];
    if ( !calculateLineIntersectionBezier( L1, L2, bezier ) )
    {
      return null;
    }
    double u = bezier[0];
    double v = bezier[1];
    // Endpoints count as inside: u exactly 0 or 1 still yields a point.
    if ( insideLine1 && ( u < 0 || u > 1 ) )
    {
      return null;
    }
    if ( insideLine2 && ( v < 0 || v > 1 ) )
    {
      return null;
    }
    IntersectionPoint point = calculateIntersection( L1, L2 );
    if ( point != null )
    {
      point.uFactor = u;
      point.vFactor = v;
    }
    return point;
  }

  public static IntersectionPoint calculateIntersection( Vector V1, Vector V2 )
  {
    // Each line is written in determinant form; the crossing comes from Cramer's rule, so Pp is
    // zero exactly when the lines are parallel.
    double L1 = det2d( V1.a.x, V1.a.y, V1.b.x, V1.b.y );
    double L1x = det2d( V1.a.x, 1, V1.b.x, 1 );
    double L1y = det2d( V1.a.y, 1, V1.b.y, 1 );
    double L2 = det2d( V2.a.x, V2.a.y, V2.b.x, V2.b.y );
    double L2x = det2d( V2.a.x, 1, V2.b.x, 1 );
    double L2y = det2d( V2.a.y, 1, V2.b.y, 1 );
    double Px = det2d( L1, L1x, L2, L2x );
    double Py = det2d( L1, L1y, L2, L2y );
    double Pp = det2d( L1x, L1y, L2x, L2y );
    if ( Pp == 0 )
    {
      return null;
    }
    else
    {
      double x = Px / Pp;
      double y = Py / Pp;
      PolygonLine L1p = null;
      PolygonLine L2p = null;
      if ( V1 instanceof PolygonLine )
      {
        L1p = (PolygonLine) V1;
      }
      if ( V2 instanceof PolygonLine )
      {
        L2p = (PolygonLine) V2;
      }
      // Only PolygonLine operands are passed on to the point; a plain Vector gives null for that
      // side.
      return new IntersectionPoint( x, y, L1p, L2p );
    }
  }

  private synchronized void triangulate()
  {

    vertices.clear();
    polygonLines.clear();
    triangles.clear();
    quads.clear();

    // Fewer than three points cannot enclose an area, so every result list stays empty.
    if ( polygon.getPoints().size() < 3 )
    {
      return;
    }

    // copy original vertices because triangulation change structure for them
    for ( Vertex point : polygon.getPoints() )
    {
      Vertex vertex = new Vertex( point.x, point.y );
      vertices.add( vertex );
    }

    // Starting from the last vertex closes the outline: the first line runs from the last point
    // back to the first.
    Vertex last = vertices.get( vertices.size() - 1 );

    // construct polygon lines
    for ( Vertex vertex : vertices )
    {
      PolygonLine line = new PolygonLine( last, vertex, true );
      polygonLines.add( line );
      last = vertex;
    }
    int index = 0;
    for ( PolygonLine line : polygonLines )
    {
      line.index = index++;
    }
    // compute intersections between polygon lines
    for ( PolygonLine L1 : polygonLines )
    {
      for ( PolygonLine L2 : polygonLines )
      {
        // Each unordered pair is tested once; lines sharing an endpoint are skipped because they
        // always meet at that shared vertex.
        if ( L1 != L2 && L1.index <= L2.index )
        {
          // nechci generovat průsečíky u linek vedoucích ze stejného vrcholu
          if ( L1.a != L2.a && L1.a != L2.b && L1.b != L2.a && L1.b != L2.b )
          {
            IntersectionPoint intersectionPoint = lineIntersection( L1, L2 );
            if ( intersectionPoint == null )
            {
              // intersectionPoint not exists
              continue;
            }
            // Self-crossings of the outline become extra vertices, so the sweep below also stops
            // at them.
            vertices.add( intersectionPoint );

          }
        }
      }
    }

    // The sweep relies on this order; index is reassigned afterwards so index comparisons follow
    // sweep position.
    Collections.sort( vertices );

    // fill index values after sort to corespond corrent position
    index = 0;
    for ( Vertex vertex : vertices )
    {
      vertex.index = index++;
    }

    last = null;
    ArrayList<Vertex> leftVertices = new ArrayList<Vertex>();
    for ( Vertex vertex : vertices )
    {
      // A vertical helper line through the vertex; each outline line that spans this position is
      // cut by it.
      PolygonLine vertical = new PolygonLine( vertex, new Vertex( vertex.x, vertex.y + 1 ) );
      if ( last == null )
      {
        for ( PolygonLine line : polygonLines )
        {
          if ( line.a == vertex ) // hledám pro vrchol jedinou linku která z něj vychází (protože vrchol nese reference
          {
            // na dvě
            if ( !leftVertices.contains( vertex ) )
            {
              leftVertices.add( vertex );
            }
          }
        }
        last = vertex;
        continue;
      }
      ArrayList<Vertex> rightVertices = new ArrayList<Vertex>();
      for ( PolygonLine line : polygonLines )
      {
        // líně musí protínat horizontální čáru procházející vrcholem
        if ( line.a.index < vertex.index && line.b.index < vertex.index
            || line.a.index > vertex.index && line.b.index > vertex.index )
        {
          continue;
        }
        if ( vertex.u == line || vertex.v == line )
        {
          // není třeba dělit linku pokud na ní leží bod. Stačí jen přidat bod do množiny pravích vrcholů
          if ( !rightVertices.contains( vertex ) )
          {
            rightVertices.add( vertex );
          }
          continue;
        }
        if ( line.a == vertex || line.b == vertex )
        {
          // nemusí se dělit nic co nese vrchol. Jen jeho - pokud je v množině pravých vrcholů
          if ( !rightVertices.contains( vertex ) )
          {
            rightVertices.add( vertex );
          }
          continue;
        }
        // Both bounds are off because the helper line is only one unit long and must act as an
        // infinite line; line is known to span the vertex, so a result is expected.
        IntersectionPoint intersection = lineIntersection( line, vertical, false, false );
        intersection.v = line; // v intersection je skuteně reference na segment, tak ho tam nechám
        rightVertices.add( intersection );
      }

      ArrayList<TriangleVertex> leftPoints = new ArrayList<TriangleVertex>();
      for ( Vertex left : leftVertices )
      {
        if ( left instanceof IntersectionPoint )
        {
          leftPoints.add( new TriangleVertex( left, left.u ) );
          if ( left.u != left.v )
          {
            leftPoints.add( new TriangleVertex( left, left.v ) );
          }
          continue;
        }
        Vertex opposite;
        opposite = left.opposite( left.u );
        // An original vertex contributes a left point only for lines that continue ahead of it in
        // sweep order.
        if ( opposite != null && left.index < opposite.index )
        {
          TriangleVertex leftPoint = new TriangleVertex( left, left.u );
          leftPoints.add( leftPoint );
        }
        opposite = left.opposite( left.v );
        if ( opposite != null && left.index < opposite.index )
        {
          TriangleVertex leftPoint = new TriangleVertex( left, left.v );
          leftPoints.add( leftPoint );
        }
      }
      ArrayList<TriangleVertex> rightPoints = new ArrayList<TriangleVertex>();
      for ( Vertex right : rightVertices )
      {
        if ( right instanceof IntersectionPoint )
        {
          rightPoints.add( new TriangleVertex( right, right.u ) );
          if ( right.u != right.v )
          {
            rightPoints.add( new TriangleVertex( right, right.v ) );
          }
          continue;
        }
        Vertex opposite;
        opposite = right.opposite( right.u );
        // Mirrors the left side: only lines that arrived from earlier vertices end here.
        if ( opposite != null && right.index > opposite.index )
        {
          TriangleVertex rightPoint = new TriangleVertex( right, right.u );
          rightPoints.add( rightPoint );
        }
        opposite = right.opposite( right.v );
        if ( opposite != null && right.index > opposite.index )
        {
          TriangleVertex rightPoint = new TriangleVertex( right, right.v );
          rightPoints.add( rightPoint );
        }
      }
      // Every strip boundary line should have one point on each side; a mismatch is only logged
      // and pairing goes on with what matches.
      if ( leftPoints.size() != rightPoints.size() )
      {
        CoreApplication.logMsg( "Hjůstne máme problém. Počet intersection bodů je odlišný" );
      }

      // Sorting both sides by line lets the two iterators pair points of the same line.
      Collections.sort( leftPoints, Comparators.compareTriangleVertexByLine );
      Collections.sort( rightPoints, Comparators.compareTriangleVertexByLine );

      ArrayList<TriangleLine> triangleLines = new ArrayList<TriangleLine>();

      // pair left and right points lying on the same line
      Iterator<TriangleVertex> leftPointIt = leftPoints.iterator();
      Iterator<TriangleVertex> rightPointIt = rightPoints.iterator();

      while ( leftPointIt.hasNext() && rightPointIt.hasNext() )
      {

        TriangleVertex left = leftPointIt.next();
        TriangleVertex right = rightPointIt.next();
        if ( left.line != right.line )
        {
          CoreApplication.logMsg( "Hjůstne máme problém. Protější body seřazené podle lines nemají shodnou line" );
          continue;
        }
        TriangleLine line = new TriangleLine( left, right );
        triangleLines.add( line );
      }

      // jsou vytvořeny Triangle lines

      Collections.sort( triangleLines, Comparators.compareTriangleLineByVertexY );

      TriangleLine before = null;
      // Lines are taken in pairs after sorting by y; each pair bounds one filled region of the
      // strip, and gaps between pairs lie outside the polygon.
      for ( TriangleLine current : triangleLines )
      {
        if ( before == null )
        {
          before = current;
        }
        else
        {

          boolean commonLeft = before.left.vertex == current.left.vertex;
          boolean commonRight = before.right.vertex == current.right.vertex;

          if ( commonLeft && commonRight )
          {
            CoreApplication.logMsg( "Hjůstne máme velký problém. Dvě definující čáry mají shodné vrcholy" );
            continue;
          }
          // Two lines meeting in one vertex enclose a triangle, not a quad.
          if ( commonLeft )
          {
            triangles.add( new Triangle( before.left, before.right, current.right ) );
          }
          else if ( commonRight )
          {
            triangles.add( new Triangle( before.left, before.right, current.left ) );
          }
          else
          {
            quads.add( new Quad( before.left, before.right, current.left, current.right ) );
          }
          // Resetting means the next line starts a new pair instead of reusing this one.
          before = null;
        }
      }
      // This vertex's right points become the left edge of the next strip.
      leftVertices = rightVertices;
      last = vertex;
    }

    for ( Triangle triaq : triangles )
    {
      triangleArray.add( triaq.v1 );
      triangleArray.add( triaq.v2 );
      triangleArray.add( triaq.v3 );
    }

    // A quad is split along v2-v3 into triangles (v1,v2,v3) and (v2,v3,v4), so each quad adds six
    // entries.
    for ( Quad quad : quads )
    {
      triangleArray.add( quad.v1 );
      triangleArray.add( quad.v2 );
      triangleArray.add( quad.v3 );

      triangleArray.add( quad.v2 );
      triangleArray.add( quad.v3 );
      triangleArray.add( quad.v4 );
    }
  }

  public PointF getPointOnOutline()
  {
    if ( inLines.size() == 0 )
    {
      return null;
    }

    double length = 0;
    for ( PolygonLine line : inLines )
    {
      length += line.getLength();
    }
    // Drawing a distance uniformly along the total length weights each line by its length.
    double distance = CoreApplication.rand.nextDouble() * length;
    for ( PolygonLine line : inLines )
    {
      if ( distance <= line.getLength() )
      {
        double ratio = distance / line.getLength();
        Vertex v = line.getRelativePoint( ratio );
        return new PointF( (float) v.x, (float) v.y );
      }
      distance -= line.getLength();
    }
    // Reached only when rounding leaves distance a little over the summed length.
    Vertex v = polygonLines.get( polygonLines.size() - 1 ).b;
    return new PointF( (float) v.x, (float) v.y );

  }

  /**
   * Compute area of polygon described by lines.
   */
  public static double polygonArea( ArrayList<PolygonLine> polygonLines )
  {
    // The shoelace sum halved: the sign tells orientation, the magnitude the area. For
    // (0,0),(1,0),(0,1) it gives 0.5.
    if ( polygonLines.size() < 3 )
    {
      return 0;
    }
    double result = 0;

    for ( PolygonLine line : polygonLines )
    {
      double f = getAreaProduct( line.a, line.b );
      result += f;
    }
    return result / 2;
  }

  private static double getAreaProduct( Vertex a, Vertex b )
  {
    return a.x * b.y - b.x * a.y;
  }

  double polygonAreaBlbost()
  {
    if ( polygonLines.size() < 3 )
    {
      return 0;
    }
    double result = 0;
    PolygonLine before = polygonLines.get( polygonLines.size() - 1 );
    for ( PolygonLine line : polygonLines )
    {
      double f = getCrossProduct( before.a, line.a, line.b );
      result += f;
      before = line;
    }
    return result;
  }

  public static double getCrossProduct( Vertex a, Vertex b, Vertex c )
  {
    return ( a.x - b.x ) * ( b.y - c.y ) - ( b.x - c.x ) * ( a.y - b.y );
  }

  /**
   * Get lines that compose polygon inside base polygon
   * @return Lines in polygon if exists, empty list otherwise
   */
  public synchronized ArrayList<PolygonLine> getInLines()
  {
    return inLines;
  }

  synchronized void insidePolygon( double wide )
  {
    if ( polygonLines.size() < 3 )
    {
      return;
    }
    // Orientation picks the side the offset is pushed to, so the offset lines land on the same
    // side of every edge.
    boolean ccw = polygonArea( polygonLines ) < 0;

    // the inner point coordinate array consists of points in the order A, B, C, D, ...
    PolygonLine before = polygonLines.get( polygonLines.size() - 1 );
    if ( inVerticesGenerated.size() > 0 )
    {
      inVerticesGenerated.clear();
    }

    for ( PolygonLine line : polygonLines )
    {
      Vertex A = before.a;
      Vertex B = line.a;
      Vertex C = line.b;

      // calculate the angles of each line from the x axis
      double AB_x = B.x - A.x;
      double AB_y = B.y - A.y;
      double BC_x = C.x - B.x;
      double BC_y = C.y - B.y;

      // A quarter turn in radians, used to turn each edge direction into its normal.
      double rechteck = Math.PI / 2;

      double angleAB = Math.atan2( AB_y, AB_x );
      double angleBC = Math.atan2( BC_y, BC_x );

      // now calculate the same angles by 90 degrees toward each side
      // (if you are operating in screen coordinates you will need to reverse
      // this)
      double myAngleAB = angleAB + ( ccw ? -rechteck : rechteck );
      double myAngleBC = angleBC + ( ccw ? -rechteck : rechteck );

      // now find the coordinates for the new points using polar coordinates
      double interAB_x = Math.cos( myAngleAB ) * wide;
      double interAB_y = Math.sin( myAngleAB ) * wide;
      double interBC_x = Math.cos( myAngleBC ) * wide;
      double interBC_y = Math.sin( myAngleBC ) * wide;

      // and from there find the new point coordinates
      Vertex AB_A = new Vertex( A.x + interAB_x, A.y + interAB_y );
      Vertex AB_B = new Vertex( B.x + interAB_x, B.y + interAB_y );
      Vertex BC_B = new Vertex( B.x + interBC_x, B.y + interBC_y );
      Vertex BC_C = new Vertex( C.x + interBC_x, C.y + interBC_y );

      boolean prodA_B_C = getCrossProduct( A, B, C ) > 0;

      // At corners bending this way the two shifted edges diverge, so both ends are kept, with a
      // bisector point between when they lie more than wide apart.
      if ( ccw && prodA_B_C || !ccw && !prodA_B_C )
      {
        // why ? The angle is smaller than 180 degree and can be testes by line from point
        // inside angle. Other solution is use triangle quality from contraint triangulation
        inVerticesGenerated.add( AB_B );
        double distance = Calculate.distance( AB_B, BC_B );
        if ( distance > wide )
        {
          double ix = interAB_x + interBC_x;
          double iy = interAB_y + interBC_y;
          distance = Calculate.distance( ix, iy );
          // Keeps k finite when the two normals almost cancel.
          if ( distance < 1 )
          {
            distance++;
          }
          double k = wide / distance;
          Vertex B_inner = new Vertex( B.x + k * ix, B.y + k * iy );
          inVerticesGenerated.add( B_inner );
        }
        inVerticesGenerated.add( BC_B );

      }
      else
      {
        // At the other corners the shifted edges overlap, so their crossing replaces both; if they
        // do not cross, both ends are kept.
        PolygonLine inline1 = new PolygonLine( AB_A, AB_B );
        PolygonLine inline2 = new PolygonLine( BC_B, BC_C );
        IntersectionPoint innerVertex = lineIntersection( inline1, inline2, true, true );
        if ( innerVertex != null )
        {
          Vertex p = new Vertex( innerVertex.x, innerVertex.y );
          inVerticesGenerated.add( p );
        }
        else
        {
          inVerticesGenerated.add( AB_B );
          inVerticesGenerated.add( BC_B );

        }
      }

      before = line;
    }

    // generate new polygon lines with possible intersection
    ArrayList<PolygonLine> inLinesWithcrossings = new ArrayList<PolygonLine>();
    // Connect the offset points into a closed ring, the last point joined to the first.
    Vertex last = inVerticesGenerated.get( inVerticesGenerated.size() - 1 );
    int index = 0;
    for ( Vertex vertex : inVerticesGenerated )
    {
      PolygonLine inner = new PolygonLine( last, vertex );
      inLinesWithcrossings.add( inner );
      inner.index = index++;

      last = vertex;
    }

    HashMap<PolygonLine, ArrayList<Entry<Double, Vertex>>> intersections = new HashMap<PolygonLine, ArrayList<Entry<Double, Vertex>>>();
    // compute intersections between inside polygon lines
    for ( PolygonLine L1 : inLinesWithcrossings )
    {
      for ( PolygonLine L2 : inLinesWithcrossings )
      {
        if ( L1 != L2 && L1.index <= L2.index )
        {
          // nechci generovat průsečíky u linek vedoucích ze stejného vrcholu
          if ( L1.a != L2.a && L1.a != L2.b && L1.b != L2.a && L1.b != L2.b )
          {
            IntersectionPoint intersectionPoint = lineIntersection( L1, L2 );
            if ( intersectionPoint == null )
            {
              // intersectionPoint not exists
              continue;
            }
            ArrayList<Entry<Double, Vertex>> lineIntersections = intersections.get( L1 );
            if ( lineIntersections == null )
            {
              lineIntersections = new ArrayList<Entry<Double, Vertex>>();
              intersections.put( L1, lineIntersections );
            }
            // Each crossing is stored on both lines with its own parameter, so each line can later
            // be split in order along its length.
            Map.Entry<Double, Vertex> entry = new AbstractMap.SimpleEntry<Double, Vertex>(
                intersectionPoint.uFactor, intersectionPoint );

            lineIntersections.add( entry );

            lineIntersections = intersections.get( L2 );
            if ( lineIntersections == null )
            {
              lineIntersections = new ArrayList<Entry<Double, Vertex>>();
              intersections.put( L2, lineIntersections );
            }
            entry = new AbstractMap.SimpleEntry<Double, Vertex>(
                intersectionPoint.vFactor, intersectionPoint );

            lineIntersections.add( entry );

          }
        }
      }
    }

    // generate vertices and edges of polygon inside base polygon
    ArrayList<PolygonLine> inLinesWithCycles = new ArrayList<PolygonLine>();
    for ( PolygonLine line : inLinesWithcrossings )
    {
      ArrayList<Entry<Double, Vertex>> crossings = intersections.get( line );
      if ( crossings == null )
      {
        inLinesWithCycles.add( line );
        continue;
      }
      Vertex last2 = line.a;
      // Ordering by parameter lays the split pieces end to end from a to b.
      Collections.sort( crossings, Comparators.compareVertexByDistance );
      for ( Entry<Double, Vertex> entry : crossings )
      {
        Vertex vertex = entry.getValue();
        PolygonLine inner = new PolygonLine( last2, vertex );
        inLinesWithCycles.add( inner );
        last2 = vertex;
      }
      PolygonLine inner = new PolygonLine( last2, line.b );
      inLinesWithCycles.add( inner );
    }
    if ( inLinesWithCycles.size() < 3 )
    {
      // there is not polygon case
      return;
    }

    // generate closed cycles: build sequences of consecutive lines (a new sequence starts at every
    // intersection point), close the ones returning to their start and merge the ones that continue each other
    int indexId = 1;
    Vertex beginVertex = null;
    ArrayList<PolygonLine> sequence = null;
    HashMap<Vertex, ArrayList<PolygonLine>> sequences = new HashMap<Vertex, ArrayList<PolygonLine>>();
    ArrayList<ArrayList<PolygonLine>> inLinesCycles = new ArrayList<ArrayList<PolygonLine>>();
    for ( PolygonLine line : inLinesWithCycles )
    {

      // Every piece leaving a crossing starts a new chain; chains are later joined or closed into
      // cycles.
      boolean newSequence = line.a instanceof IntersectionPoint;
      if ( newSequence )
      {
        indexId++;
        sequence = null;
        beginVertex = null;
      }
      line.index = indexId;

      if ( sequence == null )
      {
        sequence = new ArrayList<PolygonLine>();
        sequences.put( line.a, sequence );
        beginVertex = line.a;
      }

      sequence.add( line );

      if ( beginVertex == line.b )
      {
        // sequence complete
        inLinesCycles.add( sequence );
        sequence = null;
        beginVertex = null;
        sequences.remove( line.b );
      }

      // potentially, line can close cycle
      if ( sequence != null )
      {
        ArrayList<PolygonLine> sequenceB = sequences.get( line.b );
        if ( sequenceB != null )
        {
          if ( sequence == sequenceB )
          {
            // cycle complete
            inLinesCycles.add( sequence );
            sequence = null;
            beginVertex = null;
          }
          else
          {
            // one or more lines in segment
            sequence.addAll( sequenceB );
          }
          // sequence below btained from sequenceB. will removed at iteration
          sequences.remove( line.b );
        }
      }
    }

    // Open chains are keyed by end vertex so chains can be joined end to start.
    HashMap<Vertex, ArrayList<PolygonLine>> sequencesB = new HashMap<Vertex, ArrayList<PolygonLine>>();
    for ( ArrayList<PolygonLine> lines : sequences.values() )
    {
      PolygonLine line = lines.get( lines.size() - 1 ); // last line in list
      sequencesB.put( line.b, lines );
    }
    ArrayList<Vertex> removedB = new ArrayList<Vertex>();
    // hint. we will modify values in map while iterate entry set
    for ( Entry<Vertex, ArrayList<PolygonLine>> entryB : sequencesB.entrySet() )
    {
      if ( removedB.contains( entryB.getKey() ) )
      {
        continue;
      }
      ArrayList<PolygonLine> sequenceB = entryB.getValue();
      PolygonLine firstLineInsequenceB = sequenceB.get( 0 );
      if ( firstLineInsequenceB.a == entryB.getKey() )
      {
        // sequence complete at insert last Line to sequences map
        inLinesCycles.add( sequenceB );
        continue;
      }
      Vertex vertex = entryB.getKey();
      ArrayList<PolygonLine> inserted = sequences.get( vertex );
      if ( inserted != null )
      {
        entryB.getValue().addAll( inserted );
        sequences.remove( entryB.getKey() );
        PolygonLine lastLineInInserted = inserted.get( inserted.size() - 1 );
        removedB.add( lastLineInInserted.b );
      }

    }
    // add remaining vertices to result collection
    for ( ArrayList<PolygonLine> sequenceA : sequences.values() )
    {
      inLinesCycles.add( sequenceA );
    }
    insidePolygonCycles = inLinesCycles;

    double area = polygonArea( polygonLines );
    ArrayList<PolygonLine> maxCycle = null;
    double maxarea = 0;
    for ( ArrayList<PolygonLine> cycle : inLinesCycles )
    {
      area = polygonArea( cycle );
      area = Math.abs( area );

      int inpoints = 0;
      int outpoints = 0;
      for ( PolygonLine line : cycle )
      {
        // A cycle counts as inside when at least three quarters of its start points lie within the
        // base polygon; among those the largest area wins.
        if ( polygon.contains( line.a.x, line.a.y ) )
        {
          inpoints++;
        }
        else
        {
          outpoints++;
        }
      }
      // take the largest cycle lying mostly inside the base polygon
      if ( inpoints >= outpoints * 3 && area > maxarea )
      {
        maxarea = area;
        maxCycle = cycle;
      }
    }
    // Without a qualifying cycle inLines and inVertices keep their previous contents.
    if ( maxCycle != null )
    {
      inLines = maxCycle;
      inVertices.clear();

      if ( inVertices.size() > 0 )
      {
        inVertices.clear();
      }
      for ( PolygonLine line : inLines )
      {
        inVertices.add( line.a );
      }
    }
  }

  ArrayList<ArrayList<PolygonLine>> insidePolygonCycles = null;

}

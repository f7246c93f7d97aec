/*
 * Stores a directed segment from a to b; x() and y() give its components as b minus a, which
 * crossProduct combines and distance() measures.
 */
package game.geometry;

/**
 * Vector (segment, order pair of vertices . against
 * Line (simply, to infinity)
 */
public class Vector
{
  public Vertex a;
  public Vertex b;

  Vector(Vertex a, Vertex b)
  {
    set(a,b);
  }
  
  public Vector()
  {
  }

  public void set(Vertex a, Vertex b)
  {
    this.a=a;
    this.b=b;
  }
  
  public double x()
  {
    return b.x-a.x;
  }
  
  public double y()
  {
    return b.y-a.y;
  }
  
  /**
   * Example: components (1,0) and (0,1) give 1*1-0*0 = 1.
   */
  public static double crossProduct(Vector a, Vector b)
  {
    return a.x()*b.y()-a.y()*b.x();
  }
  
  public double distance()
  {
    return Calculate.distance(a,b);
  }

}

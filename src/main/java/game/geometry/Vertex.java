package game.geometry;

import android.graphics.PointF;

/**
 * Points are ordered by x through Comparators.comparePointByX, with index breaking ties, so two
 * vertices at the same position still compare unequal when their indices differ.
 */
public class Vertex implements Comparable<Vertex> {
	public String name;
	public double x;
	public double y;
	
	PolygonLine u=null, v = null; 	// edges
	
	// vrati druhy vertex hrany, pokud je hrana jednou z hran tohoto vertexu, jinak null
    Vertex opposite(PolygonLine e) {
        // Returns null for an edge not attached to this vertex, so callers must check before
        // walking on.
        if (e != u && e != v) return null;
        return e.a == this ? e.b : e.a;
    }
    
	public Vertex(double v1, double v2) {
		x = v1; y = v2;		
	}
	public Vertex(Vertex v) {
		this(v.x, v.y);		
	}

	/**
	 * implicitni konstruktor vertexu v pocatku souradnic a tim padem nulove delky
	 */
	public Vertex() {
		this(0, 0);
	}
	
	public double distance() {
		return Calculate.distance(x, y);
	}	
	
	/**
	 * Stays -1 until assigned; toString prints the index only when it is zero or more.
	 */
	int index = -1; // index jednoznacne urcuje Vertex - dava jednoznacne razeni pri stejnych hodnotach x
	
	@Override public int compareTo(Vertex o) {
		int r = Comparators.comparePointByX.compare(this, o);		
    	// Equal coordinates and equal indices give 0, so two unindexed vertices at one point count
    	// as equal in sorted sets.
    	return r!=0 ? r : Integer.compare(this.index, o.index);
	}	
	
	// ============== Assignement operators =================
	public Vertex set(double cx, double cy) { x=cx; y=cy; return this; }
	public Vertex set(PointF pointF) { return set(pointF.x, pointF.y); }
	public Vertex set(Vertex e) { return set(e.x, e.y); }
	public Vertex set(Vector pe) { return set(pe.x(), pe.y()); }
	
	// ============== Arithmetic operators ===============
	public Vertex add(Vertex e) { x += e.x; y += e.y; return this; }
	public Vertex add(PointF pointF) { x += pointF.x; y += pointF.y; return this; }
	public Vertex sub(Vertex e) { x -= e.x; y -= e.y; return this; }
	public Vertex sub(PointF pointF) { x -= pointF.x; y -= pointF.y; return this; }
	
	// ============== Scaling operators ============ 		
	public Vertex mul(double dval) { x *= dval; y *= dval; return this; }
	/**
	 * Dividing by zero leaves the vertex unchanged instead of producing infinity or NaN.
	 */
	public Vertex div(double dval) { if(dval!=0) { x /= dval; y /= dval; } return this; }
	
	// ============== Caltulations ===============
	/** crate a vector of two points segment*/
	public void makeVector(Vertex v1, Vertex v2) {
		this.x = v2.x - v1.x;
		this.y = v2.y - v1.y;
	}
	/** vectorial product of two vectors */
	static public double crossProduct(Vertex v1, Vertex v2) {
		return v1.x * v2.y - v1.y * v2.x;
	}
	/** component-wise product of two vectors */
	public Vertex skalarProduct(Vertex v1, Vertex v2) {
		this.x = v1.x * v2.x;
		this.y = v1.y * v2.y;
		return this;
	}
	
	public PointF asPointF(){
		return new PointF((float)x, (float)y);
	}
	/******************************* DEBUG ************************************/


	@Override
	public String toString() {
		String res = "";
		boolean separ = false;
		if(this.name!=null && !this.name.isEmpty()) {
			res = "'" + this.name + "'";
			separ = true;
		}
		if(this.index>=0) {
			if(separ)  res += " ";
			res += "[" + this.index + "]";
			separ = true;
		}
		if(separ)  res += " ";
		// Coordinates print to one decimal, so nearby points can look identical here.
		return res + String.format("%.1f,%.1f", x, y);
	}


    
}

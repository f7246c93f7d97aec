/*
 * Base for movement strategies: a subclass answers callDestinationMove by setting direction in
 * degrees and interval, which callers read back, and may expose path data for drawing; the default
 * getters return null, false or 0.
 */
package game.movement.polygon;

import android.graphics.PointF;

import app.CoreApplication;

import game.elements.Element;
import game.geometry.Vertex;

import java.util.ArrayList;

public abstract class MoveHelper
{
    /**
     * Single shared instance that picks one axis-aligned heading toward dst without any graph;
     * being static, every user overwrites the same direction and interval.
     */
    public static MoveHelper rectMover = new MoveHelper()
    {
        public void callDestinationMove(PointF src, PointF dst)
        {
            float dx = Math.abs(src.x - dst.x);
            float dy = Math.abs(src.y - dst.y);

            // os gibanja izbrana z verjetnostjo sorazmerno z razdaljo po tej osi
            boolean directionXAxis = CoreApplication.rand.nextFloat() * (dx + dy) > dy;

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
                this.interval = 1.33 + (CoreApplication.rand.nextDouble() * 0.77);
            }
            else
            {
                this.interval = 2.77 + (CoreApplication.rand.nextDouble() * 1.77);
            }
        }
    };
    
    float direction = 0; // direction of movement for a collision object
    double interval = 0;

    /**
     * Element being moved; GraphMover reads its name in log lines.
     */
    Element parent = null;

    public void setParent(Element parent)
    {
        this.parent = parent;
    }

    public abstract void callDestinationMove(PointF src, PointF dst);

    public float getDirection()
    {
        return direction;
    }

    public double getInterval()
    {
        return interval;
    }

    public ArrayList<Vertex> getLineArray()
    {
        return null;
    }

    public ArrayList<Vertex> getShortestPathArray()
    {
        return null;
    }

    public PointF getShortestPathTargetPoint()
    {
        return null;
    }

    public boolean testInside(PointF p)
    {
        return false;
    }

    public void reset()
    {
    }

	public int getPathColor()
	{
		return 0;
	}
}

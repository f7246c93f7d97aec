package game.matrix;

import android.graphics.PointF;

import game.Controller;

/**
 * Base class for the path a creature matrix follows. Subclasses turn an offset into a position,
 * advance over time and decide when creatures may come back alive.
 */
abstract class MatrixMovement
{
	Controller.Button matrixDirection;
    private float speedx = 0.0f;
    private float speedy = 0.0f;
    private float angleSpeed = 0.0f;
    private float rotation = 0.0f;
    
    float xOffset = 0;
    float yOffset = 0;

    // position x,y then Rotation and Z-Order
    float[] calculatedPosition = new float[4];

    MatrixMovement(Controller.Button direction, float xspeed, float yspeed, float angleSpeed)
    {
    	matrixDirection = direction;
    	this.speedx = xspeed;
    	this.speedy = yspeed;
    	this.angleSpeed = angleSpeed;
    }

    /**
     * @return the angle of the matrix movement direction
     */
    float getMatrixDirection()
    {
    	return matrixDirection.getAngle();
    }
    float getRotation()
    {
    	return rotation;
    }

	float getSpeedx()
	{
		return speedx;
	}
	float getSpeedy()
	{
		return speedy;
	}
	float getAngleSpeed()
	{
		return angleSpeed;
	}

    /**
     * Does nothing by default. Subclasses that depend on the creature count override it.
     */
    public void setCreatureCount(int count) { }

	/**
	 * Sets the start position of the matrix in game coordinates. It is applied after construction
	 * and before the first placement.
	 */
	void setOffset(float x, float y)
	{
		xOffset = x;
		yOffset = y;
	}

	/**
	 * Get the Position corresponding to the Individual Moving algorithm
	 * @param baseMoveOffset the offset field to where the shape is located
	 * @param baseTime second input of the moving algorithm
	 * @return the calculated position values
	 */
	abstract float[] getPositionForOffset(PointF baseMoveOffset, int baseTime);

	/**
	 * When the matrix moves around some shapes might
     * leave or re-enter the playing area.
     * Here we are able to decide if we can bring more shapes back to life (alive).
	 *
	 * @return TRUE allow going alive, FALSE do not allow it
	 */
	abstract boolean canGoAlive();

    /**
     * This routine moves the matrix with the corresponding speed.
     *
     * @param deltaSimulationTime the passed time since call
     */
    abstract void moveStep(double deltaSimulationTime);
}

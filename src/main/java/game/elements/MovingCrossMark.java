/*
 * Gives a mover a cross mark it can drive. updateManipulatedPosition copies the given position
 * into the mark and stores the heading, which is added to the mark's own rotation at render time.
 * The slow factor is fixed at 1.
 */
package game.elements;

import android.graphics.PointF;

public class MovingCrossMark extends CrossMark implements ManipulatedObject {

    // ---------------------------------------------------------------------------------------------
    private float direction = 0;

    // ---------------------------------------------------------------------------------------------
    public MovingCrossMark(int type, int size, float posX, float posY) {
        super(type, size, posX, posY);
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public float getDirection() {
        return direction;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void updateManipulatedPosition(final PointF position, final float direction) {
        // Copies the coordinates into the mark's existing point instead of keeping the caller's
        // PointF.
        getPosition().set(position);
        this.direction = direction;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public float getRenderRotation() {
        // A heading of 90 with a base rotation of 15 renders at 105.
        return direction + super.getRotation();
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public float getSlowFactor() {
        return 1;
    }
}

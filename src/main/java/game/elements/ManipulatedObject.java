package game.elements;

import android.graphics.PointF;

// An object that can be moved and turned and has a slow factor
public interface ManipulatedObject {

    /**
     * Something a target mover can position and turn, slowed by its slow factor.
     */
    float getDirection();
    float getSlowFactor();
    void updateManipulatedPosition(final PointF position, final float direction);
}

/*
 * Contract for a stepped, switchable mover that reports its position change.
 */
package game.movement;

import android.graphics.PointF;

public interface ObjectMover {
    void gameStep(double delta);
    void setActive(boolean active);
    PointF getDeltaPosition();
}

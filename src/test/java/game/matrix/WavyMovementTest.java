/*
 * Checks that WavyMovement reports, as the third value from getPositionForOffset, a heading within
 * 5 degrees of its wave's direction.
 */
package game.matrix;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;

import game.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WavyMovementTest {

    @Test
    public void aCreatureOfAWaveFacesTheWayTheWaveGoes() {
        assertEquals(-90, heading(Controller.Button.DOWN), 5);
        // A leftward heading may come out as +180 or -180, so only its magnitude is compared.
        assertEquals(180, Math.abs(heading(Controller.Button.LEFT)), 5);
    }

    /** The heading after a tenth of a second of a wave that sways only a little. */
    private static float heading(Controller.Button direction) {
        WavyMovement movement = new WavyMovement(direction, 100, 1, 100, 1, 0);
        movement.setCreatureCount(1);
        PointF offset = new PointF(500, 100);
        // A first reading before the step, so the second reading follows one 0.1 step.
        movement.getPositionForOffset(offset, 0);
        movement.moveStep(0.1);
        return movement.getPositionForOffset(offset, 0)[2];
    }
}

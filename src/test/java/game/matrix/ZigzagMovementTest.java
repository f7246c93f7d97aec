/*
 * Steps a downward ZigzagMovement in ticks of 10 ms and checks the angle it reports for one
 * creature while the pattern switches between steps ahead and sideways.
 */
package game.matrix;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;

import game.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZigzagMovementTest {

    @Test
    public void aWaveGoingDownTurnsSidewaysAndBackToFaceDownAgain() {
        // steps of pattern 1: 40 ahead, 50 to the side (90), 40 ahead (0), ... at 100 a second
        ZigzagMovement movement = new ZigzagMovement(Controller.Button.DOWN, 100, 40, 100, 100, 1000, 1);
        movement.setCreatureCount(1);
        PointF offset = new PointF(500, 100);

        // At 100 a second, 0.6 s covers 60 units: the 40 ahead plus 20 into the 50 sideways.
        step(movement, 0.6);    // into the sideways step
        assertEquals(0, movement.getPositionForOffset(offset, 0)[2], 0.01);
        // 0.5 s more brings the total to 110 units, which is 20 into the following step ahead.
        step(movement, 0.5);    // into the next step ahead
        assertEquals(-90, movement.getPositionForOffset(offset, 0)[2], 0.01);
    }

    private static void step(ZigzagMovement movement, double seconds) {
        // Math.round matters because 0.6 / 0.01 evaluates to slightly under 60 in double
        // arithmetic; rounding gives 60 ticks instead of 59.
        for (int i = 0; i < Math.round(seconds / 0.01); i++) {
            movement.moveStep(0.01);
        }
    }
}

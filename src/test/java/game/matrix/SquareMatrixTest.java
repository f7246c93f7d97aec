package game.matrix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import app.AppHost;

import game.elements.Creature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SquareMatrixTest {

    @Test
    public void aWaveIsOverWhenEachCreatureIsKilledOrWasLeftFarBehind() {
        AppHost.load();     // the creatures' textures

        // creatures still waiting to come in, whose places are far from where the wave leaves
        SquareMatrix farOff = wave();
        // The leave area lies far from every place, so creatures that never came in count as left
        // behind.
        farOff.setLeaveArea(new RectF(3000, 3000, 4000, 3800));
        farOff.gameStep(0.03);
        assertTrue(farOff.isDead());

        // creatures killed count once their leave fade is over
        SquareMatrix killed = wave();
        for (Creature creature : killed.getCreatures()) {
            // Only creatures still in NONE are sent to leave.
            if (creature.getState() == Creature.State.NONE) {
                creature.leave();
            }
        }
        killed.gameStep(0.03);
        // One step of 0.03 is too short for the leave fade to finish.
        assertFalse(killed.isDead());
        // 100 steps of 0.03 is 3 s, which covers the fade.
        for (int i = 0; i < 100; i++) {
            killed.gameStep(0.03);
        }
        assertTrue(killed.isDead());
    }

    /** A fish wave of 3 x 2 (one place of each second row stays empty), none of it let in. */
    private static SquareMatrix wave() {
        SquareMatrix wave = new SquareMatrix(3, 2, Creature.Type.FISH);
        wave.initialUpdatePositions();
        // An empty enter area lets no creature in.
        wave.setEnterArea(new RectF());
        wave.setLeaveArea(new RectF(0, 0, 1000, 800));
        return wave;
    }
}

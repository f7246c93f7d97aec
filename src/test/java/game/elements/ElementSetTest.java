/*
 * Runs the demo scene and follows one alien laser shot through the scene's element set. The shot
 * is added and stepped, the set stays in z order, the shot is removed once done, and its GL ball
 * is handed back for the next shot of that type. The demo then runs through its intro countdowns,
 * and the background set is checked for any element held twice, comparing by identity.
 */
package game.elements;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.AppHost;

import display.gl.GLBall;
import display.gl.GLBase;

import game.BaseGame;
import game.SeattleGame;
import game.SeattleSpriteFactory;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ElementSetTest {

    @Test
    public void elementsAreSteppedInZOrderRemovedAtDoneAndKeptOnce() {
        AppHost.start();
        // One frame at 1280 x 720 sets up the scene before its element set is read.
        AppHost.frames(1, 1280, 720);
        ElementSet elements = BaseGame.scene().elements;

        // an alien laser as a creature fires it, going up from near the top edge
        Shot shot = SeattleSpriteFactory.createShot(Shot.Type.LASER_ALIEN_1);
        GLBase ball = shot.getGlElement();
        assertTrue(ball instanceof GLBall);
        shot.getPosition().set(500, 60);
        // A direction of -90 moves toward smaller y: after 5 frames y must be below the starting
        // 60.
        shot.setDirection(-90);
        shot.setSpeed(100);
        shot.setMoving(true);
        SeattleGame.game().addShot(shot);

        AppHost.frames(5, 1280, 720);
        assertTrue(elements.contains(shot));
        assertTrue("stepped: y=" + shot.getPosition().y, shot.getPosition().y < 60);
        synchronized (elements.getElements()) {
            // Starting from Integer.MIN_VALUE, each z order must be at least the one before, so
            // the list runs back to front.
            int z = Integer.MIN_VALUE;
            for (Element e : elements.getElements()) {
                assertTrue("back to front", e.getzOrder() >= z);
                z = e.getzOrder();
            }
        }

        // out of the scene it leaves, reaches DONE and is removed; onRemove hands its ball back
        AppHost.runUntil(() -> {
            AppHost.frames(1, 1280, 720);
            // Either condition ends the wait, because the shot may already be gone from the set by
            // the frame it would show DONE.
            return shot.getElementState() == Element.State.DONE || !elements.contains(shot);
        }, 20000);
        // One more frame lets a removal that follows DONE take place before the check.
        AppHost.frames(1, 1280, 720);
        assertFalse(elements.contains(shot));
        // assertSame compares identity: a fresh shot of the same type must get the very ball the
        // removed one held.
        assertSame(ball, SeattleSpriteFactory.createShot(Shot.Type.LASER_ALIEN_1).getGlElement());

        // the demo adds its tinted background again at every intro countdown (4 to 6.3 s): it
        // stays in its set once
        AppHost.runUntil(() -> {
            AppHost.frames(1, 1280, 720);
            return SeattleGame.game().getCreatureMatrix() != null;
        }, 30000);
        // Plays 7 s of wall-clock time, in batches of 10 frames, to pass the 4 to 6.3 s countdown
        // window.
        long end = System.currentTimeMillis() + 7000;
        while (System.currentTimeMillis() < end) {
            AppHost.frames(10, 1280, 720);
        }
        ElementSet background = BaseGame.scene().backgroundElements;
        synchronized (background.getElements()) {
            // An identity set, so only the same object met twice fails, not two objects that are
            // merely equal.
            Set<Element> seen = Collections.newSetFromMap(new IdentityHashMap<>());
            for (Element e : background.getElements()) {
                assertTrue("twice: " + e.getName(), seen.add(e));
            }
        }
    }
}

package display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.preference.PreferenceManager;
import android.view.Display;

import app.AppHost;

import game.BaseGame;
import game.GameHelper;
import game.elements.Creature;
import game.elements.Element;
import game.matrix.CreatureMatrix;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class GameGLRendererTest {

    @Test
    public void framesStepTheDemoTouchesMapToTheSceneAndAPresentationTakesOver() {
        AppHost.start();

        // the demo: after its intro video a wave of creatures comes in, and only frames move it
        AppHost.frames(1, 1280, 720);
        AppHost.runUntil(() -> {
            AppHost.frames(5, 1280, 720);
            return matrix() != null;
        }, 60000);
        // Positions are copied into new PointF objects, so later moves do not change this list.
        List<PointF> before = positions(matrix());
        AppHost.frames(15, 1280, 720);
        assertNotEquals(before, positions(matrix()));

        // the view's corners are the scene's corners, for each size the surface gets
        GameGLRenderer renderer = BaseGame.scene().getRenderer();
        // Stretched: each axis is scaled on its own, so the view's corners map to the scene's
        // corners at any surface size.
        assertPoint(0, 0, renderer.displayToScene(0, 0));
        assertPoint(GameHelper.GAME_WIDTH, GameHelper.GAME_HEIGHT, renderer.displayToScene(1280, 720));
        renderer.onSurfaceChanged(null, 800, 600);
        assertPoint(GameHelper.GAME_WIDTH, GameHelper.GAME_HEIGHT, renderer.displayToScene(800, 600));
        // (400, 300) is the centre of 800x600 and maps to the scene's centre.
        assertPoint(GameHelper.GAME_WIDTH / 2f, GameHelper.GAME_HEIGHT / 2f, renderer.displayToScene(400, 300));

        // keeping the proportions: the scene is centred between bars, a touch on a bar lies outside
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("aspect_ratio", "keep").commit();
        renderer.onSurfaceChanged(null, 1280, 720);
        // Keeping proportions, the scene fills the 720 px height, and the width left over is split
        // into two equal bars.
        float sceneWidthPx = 720f * GameHelper.GAME_WIDTH / GameHelper.GAME_HEIGHT;
        float bar = (1280 - sceneWidthPx) / 2;
        assertPoint(0, 0, renderer.displayToScene(bar, 0));
        assertPoint(GameHelper.GAME_WIDTH, GameHelper.GAME_HEIGHT, renderer.displayToScene(1280 - bar, 720));
        // Half a bar from the left edge lies inside the left bar, so it maps to a negative x.
        assertTrue(renderer.displayToScene(bar / 2, 360).x < 0);

        // a second display: the presentation's view renderer steps the game from now on, the
        // main view's renderer no longer does
        ShadowDisplayManager.addDisplay("w1920dp-h1080dp", Display.TYPE_EXTERNAL);
        AppHost.run(20);
        assertTrue(BaseGame.activity().isPresentation());
        assertNotSame(renderer, BaseGame.scene().getRenderer());
        // frames() sees the presentation's renderer and gives it a new 1920x1080 surface.
        AppHost.frames(1, 1920, 1080);
        before = positions(matrix());
        // Frames of the old main view renderer must leave the creatures where they are.
        for (int i = 0; i < 5; i++) {
            renderer.onDrawFrame(null);
            AppHost.run(33);
        }
        assertEquals(before, positions(matrix()));
        AppHost.frames(15, 1920, 1080);
        assertNotEquals(before, positions(matrix()));
    }

    private static CreatureMatrix matrix() {
        // Holds the element list's lock while iterating, since the game changes the list while
        // frames are drawn.
        synchronized (BaseGame.scene().elements.getElements()) {
            for (Element e : BaseGame.scene().elements.getElements()) {
                if (e instanceof CreatureMatrix) {
                    return (CreatureMatrix) e;
                }
            }
        }
        return null;
    }

    private static List<PointF> positions(CreatureMatrix matrix) {
        assertNotNull(matrix);
        List<PointF> result = new ArrayList<>();
        for (Creature c : matrix.getCreatures()) {
            result.add(new PointF(c.getPosition().x, c.getPosition().y));
        }
        return result;
    }

    private static void assertPoint(float x, float y, PointF p) {
        // one view pixel is about one scene unit here; the bars are rounded to whole pixels
        assertEquals(x, p.x, 1);
        assertEquals(y, p.y, 1);
    }
}

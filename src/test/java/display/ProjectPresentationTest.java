/*
 * Follows the game as it moves between the device's own view and a presentation on an external
 * display added through ShadowDisplayManager. For each added display, shownOn runs the app and
 * checks that a ProjectPresentation is showing on that display, with its surface visible and the
 * activity's game_view invisible. The first time, the scene must also switch to the activity's
 * current renderer. Three ways back to the device are tried in order: dismissing the presentation,
 * removing the display, and stopping the activity. After the first two, assertOnDevice expects
 * game_view visible again.
 */
package display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Display;
import android.view.View;

import app.AppHost;
import app.BaseActivity;

import cz.broukpytlik.neonbase.R;

import game.BaseGame;
import game.GameHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class ProjectPresentationTest {

    @Test
    public void aSecondDisplayShowsTheGameInAPresentation() {
        ActivityController<? extends Activity> controller = AppHost.start();
        BaseActivity activity = (BaseActivity) controller.get();
        GameGLRenderer deviceRenderer = BaseGame.scene().getRenderer();
        assertFalse(activity.isPresentation());

        // an external display: MediaRouter's live-video route gets it as its presentation display
        int id = ShadowDisplayManager.addDisplay("w960dp-h540dp", Display.TYPE_EXTERNAL);
        ProjectPresentation presentation = shownOn(id, activity);
        // the presentation's view has the scene's renderer now
        assertNotSame(deviceRenderer, BaseGame.scene().getRenderer());
        assertSame(BaseGame.scene().getRenderer(), activity.getGlRenderer());

        // dismissed (by the system): the device's own view shows the game again, and a touch on it
        // maps to the scene through its own surface
        presentation.dismiss();
        assertOnDevice(activity);
        // After the dismissal the device renderer gets a fresh 400x300 surface, so the corner
        // (400, 300) must map to scene x GAME_WIDTH within 0.01 through whichever renderer the
        // scene now holds.
        deviceRenderer.onSurfaceCreated(null, null);
        deviceRenderer.onSurfaceChanged(null, 400, 300);
        assertEquals(GameHelper.GAME_WIDTH, BaseGame.scene().getRenderer().displayToScene(400, 300).x, 0.01);

        // the route loses the display
        ShadowDisplayManager.removeDisplay(id);
        // Each case adds a new display and uses the id that this call returns, since the previous
        // display has been removed.
        id = ShadowDisplayManager.addDisplay("w960dp-h540dp", Display.TYPE_EXTERNAL);
        presentation = shownOn(id, activity);
        ShadowDisplayManager.removeDisplay(id);
        assertFalse(presentation.isShowing());
        assertOnDevice(activity);

        // the activity stops
        id = ShadowDisplayManager.addDisplay("w960dp-h540dp", Display.TYPE_EXTERNAL);
        presentation = shownOn(id, activity);
        // Stopping the activity must close the presentation and clear isPresentation, with no
        // further run of the app before the checks.
        controller.pause().stop();
        assertFalse(presentation.isShowing());
        assertFalse(activity.isPresentation());
    }

    private static ProjectPresentation shownOn(int displayId, BaseActivity activity) {
        AppHost.run(20);
        assertTrue(activity.isPresentation());
        ProjectPresentation presentation = (ProjectPresentation) ShadowDialog.getLatestDialog();
        assertTrue(presentation.isShowing());
        assertEquals(displayId, presentation.getDisplay().getDisplayId());
        assertEquals(View.VISIBLE, presentation.getSurfaceView().getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.game_view).getVisibility());
        return presentation;
    }

    private static void assertOnDevice(BaseActivity activity) {
        AppHost.run(20);
        assertFalse(activity.isPresentation());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.game_view).getVisibility());
    }
}

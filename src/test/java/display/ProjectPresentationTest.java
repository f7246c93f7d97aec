package display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Display;
import android.view.View;

import app.AppHost;
import app.BaseActivity;

import cz.broukpytlik.neonbase.R;

import game.BaseGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class ProjectPresentationTest {

    @Test
    public void aSecondDisplayShowsTheGameInAPresentation() {
        AppHost.load();
        AppHost.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5000);
        ActivityController<? extends Activity> controller = AppHost.startNext();
        BaseActivity activity = (BaseActivity) controller.get();
        View deviceView = activity.findViewById(R.id.game_view);
        GameGLRenderer deviceRenderer = BaseGame.scene().getRenderer();
        assertFalse(activity.isPresentation());

        // an external display: MediaRouter's live-video route gets it as its presentation display
        int id = ShadowDisplayManager.addDisplay("w960dp-h540dp", Display.TYPE_EXTERNAL);
        AppHost.run(50);
        assertTrue(activity.isPresentation());
        ProjectPresentation presentation = (ProjectPresentation) ShadowDialog.getLatestDialog();
        assertTrue(presentation.isShowing());
        assertEquals(id, presentation.getDisplay().getDisplayId());
        assertEquals(View.VISIBLE, presentation.getSurfaceView().getVisibility());
        // the presentation's view has the scene's renderer, and the device's view is hidden
        assertNotSame(deviceRenderer, BaseGame.scene().getRenderer());
        assertSame(BaseGame.scene().getRenderer(), activity.getGlRenderer());
        assertEquals(View.INVISIBLE, deviceView.getVisibility());

        // the display goes away: the device's own view shows the game again
        ShadowDisplayManager.removeDisplay(id);
        AppHost.run(50);
        assertFalse(activity.isPresentation());
        assertFalse(presentation.isShowing());
        assertEquals(View.VISIBLE, deviceView.getVisibility());

        // a presentation is dismissed when the activity stops
        id = ShadowDisplayManager.addDisplay("w960dp-h540dp", Display.TYPE_EXTERNAL);
        AppHost.run(50);
        presentation = (ProjectPresentation) ShadowDialog.getLatestDialog();
        assertTrue(presentation.isShowing());
        controller.pause().stop();
        assertFalse(presentation.isShowing());
        assertFalse(activity.isPresentation());
    }
}

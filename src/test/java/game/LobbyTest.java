/*
 * Checks the lobby's touch items end to end. Each touch goes through the control view at the
 * rectangle its UI helper laid out while drawing, and each result is read back from the shared
 * game state, the static game level or the next activity the application was asked to start. All
 * steps run in order on one started activity, so each assertion sees what the earlier touches
 * left.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Rect;
import android.provider.Settings;

import app.BaseActivity;
import app.SettingsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LobbyTest {

    @Test
    public void theLobbyItemsDoWhatTheySay() {
        BaseActivity activity = (BaseActivity) Screen.start().get();
        ControlView control = Screen.control(activity);
        GameHelper.UIHelper ui = control.getUiHelper();
        BaseGameState state = BaseGame.state();

        // "local" turns the local player on; a touch on its colour dot gives it the next colour
        Screen.tapItem(control, "local");
        assertTrue(state.isLocalPlayer());
        assertEquals(1, state.getPlayers().size());
        int colour = state.getLocalPlayerInfo().getPlayerColorValue();
        Rect local = ui.listRectMap.get("local");
        // Touches half the row's height in from the item's left edge, at its vertical centre,
        // instead of the centre that tapItem uses.
        Screen.tap(control, local.left + local.height() / 2f, local.centerY());
        assertTrue(state.isLocalPlayer());
        assertNotEquals(colour, state.getLocalPlayerInfo().getPlayerColorValue());
        Screen.tapItem(control, "local");
        assertFalse(state.isLocalPlayer());
        assertEquals(0, state.getPlayers().size());

        // the game level cycles 0, 1, 2, 0
        int level = BaseGame.GAME_LEVEL;
        // Three touches each step the level by one modulo 3 from wherever it started; from 2 the
        // checks expect 0, then 1, then 2.
        for (int i = 1; i <= 3; i++) {
            Screen.tapItem(control, "game-level");
            assertEquals((level + i) % 3, BaseGame.GAME_LEVEL);
        }

        Screen.tapItem(control, "game-settings");
        // nextStarted takes the next recorded start off the shadow application's list, so each
        // check here uses up exactly one start. The settings screen is matched by component class
        // name.
        assertEquals(SettingsHelper.SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The icon rectangles are touched without a fresh draw, using the layout from the draw
        // inside the last tapItem.
        Screen.tap(control, ui.rIconWifi.centerX(), ui.rIconWifi.centerY());
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStarted().getAction());
        Screen.tap(control, ui.rIconBlue.centerX(), ui.rIconBlue.centerY());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, nextStarted().getAction());

        // Exit first asks to confirm: the item becomes the one that saves and ends (not touched here)
        Screen.tapItem(control, "game-exit-to-confirm");
        // Redraws so listRectMap is laid out again with the item's new id before its keys are
        // checked.
        Screen.draw(control);
        assertTrue(ui.listRectMap.containsKey("game-exit"));
        assertFalse(ui.listRectMap.containsKey("game-exit-to-confirm"));
    }

    /**
     * Returns the next activity start Robolectric recorded for the application.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}

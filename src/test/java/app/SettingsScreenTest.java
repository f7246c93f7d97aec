/*
 * Goes from the running game's lobby to the settings screen and through a restart, checking that a
 * new game_height value reaches the next run. Tapping the lobby's game-settings item starts
 * SettingsActivity. Setting the height seek bar to 800 enables the restart item. Clicking that
 * item must call System.exit, which a security manager blocks, and must schedule an alarm that
 * relaunches LoaderActivity. A SeattleServerGameHelper built afterwards, as the restarted app
 * would build it, must give GAME_HEIGHT 800. The height must still be 800 after the old game
 * activity stops and the helper is built again.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;

import game.BaseGame;
import game.ControlView;
import game.GameHelper;
import game.SeattleServerGameHelper;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class SettingsScreenTest {

    /** Stands in for the end of the process that the settings' restart asks for. */
    private static class ExitBlocked extends SecurityException {
    }

    @Test
    public void settingsFromTheLobbyChangeTheGameHeightOfTheRestartedApp() throws Exception {
        ActivityController<? extends Activity> game = AppHost.start();
        assertEquals(675, GameHelper.GAME_HEIGHT);

        tapLobbyItem(((BaseActivity) game.get()).getControlView(), "game-settings");
        Intent settingsIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingsHelper.SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
        // The game activity is stopped before the settings screen is built, as it would be once
        // the settings activity covers it.
        game.pause().stop();
        ActivityController<SettingsHelper.SettingsActivity> settings =
                Robolectric.buildActivity(SettingsHelper.SettingsActivity.class, settingsIntent).setup();
        assertTrue(BaseGame.state().isSettingsFragmentActive());

        SettingsHelper.SettingsFragment fragment = (SettingsHelper.SettingsFragment)
                settings.get().getSupportFragmentManager().getFragments().get(0);
        SeekBarPreference height = fragment.findPreference("game_height");
        Preference restart = fragment.findPreference("settings_app_restart");
        // The restart item stays disabled until a setting changes; the height change here is what
        // enables it.
        assertFalse(restart.isEnabled());
        height.setValue(800);
        assertTrue(restart.isEnabled());

        // checkExit throws ExitBlocked, so the click that asks for System.exit returns control to
        // the test instead of ending the JVM. checkPermission permits everything else, which lets
        // the finally block put the previous manager back.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new ExitBlocked();
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            restart.performClick();
            // Reached only if the click returned without asking for the process to end.
            fail("restart did not end the process");
        } catch (ExitBlocked expected) {
        } finally {
            System.setSecurityManager(before);
        }
        // The restart must have left a scheduled alarm whose PendingIntent was saved with an
        // intent that starts the loader.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertNotNull(alarm);
        Intent relaunch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(LoaderActivity.class.getName(), relaunch.getComponent().getClassName());

        // the restarted app builds its helper as the loader does; its game activity stops (and
        // saves the configuration) before the run after it builds the helper again
        new SeattleServerGameHelper();
        assertEquals(800, GameHelper.GAME_HEIGHT);
        game.restart().resume().pause().stop();
        new SeattleServerGameHelper();
        assertEquals(800, GameHelper.GAME_HEIGHT);
    }

    @SuppressWarnings("unchecked")
    private static void tapLobbyItem(ControlView lobby, String item) throws Exception {
        lobby.draw(new Canvas(Bitmap.createBitmap(lobby.getWidth(), lobby.getHeight(), Bitmap.Config.ARGB_8888)));
        Field rects = GameHelper.UIHelper.class.getDeclaredField("listRectMap");
        rects.setAccessible(true);
        Rect r = ((Map<String, Rect>) rects.get(lobby.getUiHelper())).get(item);
        long now = SystemClock.uptimeMillis();
        AppHost.touch(lobby, MotionEvent.ACTION_DOWN, now, r.exactCenterX(), r.exactCenterY());
        AppHost.touch(lobby, MotionEvent.ACTION_UP, now, r.exactCenterX(), r.exactCenterY());
    }
}

/*
 * Checks that the configuration file carries game state from one start of the main activity to the
 * next. The first start must create preferences.txt under seattleproject, count one app run and
 * pin one shortcut, which points to LoaderActivity. Stopping the activity must write a backup file
 * and a preferences file whose gameLevel is 2. The second start, with a disable-moon.txt marker
 * added, must take the level from the file, count a second run and turn the moon off.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import game.BaseGame;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationFileTest {

    @Test
    public void firstStartSeedsTheFileAStopWritesItTheNextStartReadsIt() throws Exception {
        ActivityController<? extends Activity> first = AppHost.start();
        BaseActivity activity = (BaseActivity) first.get();
        File config = activity.getConfigFilename();
        assertTrue(config.getPath().endsWith("/seattleproject/preferences.txt"));
        assertTrue(config.exists());
        assertEquals(1, CoreActivity.getAppRuns());
        // the first start asks for the home-screen shortcut to the loader
        List<ShortcutInfo> pinned = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals(LoaderActivity.class.getName(), pinned.get(0).getIntent().getComponent().getClassName());

        BaseGame.GAME_LEVEL = 2;
        // The level and the polygon data flag are both changed before the stop, so the stop has
        // modified state to write.
        BaseGame.polygonHelper().setDataModified(true);
        first.pause().stop();
        assertTrue(activity.getBackupFilename().exists());
        // The file is loaded into a separate store named written, so the assertion reads what the
        // stop put in the file rather than the app's own preferences.
        SharedPreferences written = RuntimeEnvironment.getApplication().getSharedPreferences("written", Context.MODE_PRIVATE);
        assertTrue(Preferences.loadSharedPreferencesFromFile(written, config));
        assertEquals(2, written.getInt("gameLevel", -1));

        // Resetting the level to 0 means the 2 asserted after the second start cannot be the value
        // left over in the static field.
        BaseGame.GAME_LEVEL = 0;
        assertTrue(BaseGame.ENABLE_MOON);
        assertTrue(new File(activity.getConfigPath(), "disable-moon.txt").createNewFile());
        Robolectric.buildActivity(SeattleActivity.class).setup();
        assertEquals(2, BaseGame.GAME_LEVEL);
        assertEquals(2, CoreActivity.getAppRuns());
        assertFalse(BaseGame.ENABLE_MOON);
    }
}

/*
 * Runs the loader to the end and checks what it leaves behind. The loader must reach COMPLETED,
 * the game must be initialised with the helper's wifi icon set, and no log message may name
 * loadSoundPoolAsset(). SeattleActivity must be the next activity started, and the loader must be
 * finishing.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import game.BaseGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoaderTest {
    @Test
    public void loaderCompletesAndStartsTheMainActivity() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SeattleApplication);

        LoaderActivity loader = AppHost.load();

        assertEquals(LoaderActivity.Progress.COMPLETED, loader.getProgress());
        assertTrue(BaseGame.isInitialized());
        assertNotNull(BaseGame.helper().icon_wifi);
        // every asset sound opened and went into the SoundPool
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("loadSoundPoolAsset()")));
        // Takes the most recently recorded start intent off the shadow application's list.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SeattleActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(loader.isFinishing());
    }
}

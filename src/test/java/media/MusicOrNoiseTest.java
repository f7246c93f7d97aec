/*
 * Puts two 30 s tracks in storage, then takes the game activity and afterwards the settings
 * activity through their lifecycles. After each step it checks which of the background music and
 * the noise is playing.
 */
package media;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import app.AppHost;
import app.SettingsHelper;

import game.BaseGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MusicOrNoiseTest {
    @Test
    public void noiseInTheLobbyMusicInTheRoundNoiseWhilePausedOrInSettingsSilenceWhenStopped() throws Exception {
        MediaHost.putMedia(MediaManager.Media.BG_MUSIC_PSYTRANCE.getPath(), 30000);
        MediaHost.putMedia(MediaManager.Media.BG_MUSIC_SEATTLE1.getPath(), 30000);
        ActivityController<? extends Activity> game = AppHost.start();

        // In the lobby only noise plays; runUntil allows up to 5 s of app time for it to start.
        AppHost.runUntil(() -> playing().equals("noise"), 5000);

        BaseGame.state().setLocalPlayer(true);
        // Starting a round as the local player must switch to music and stop the noise, since
        // playing() has to equal "music" exactly.
        BaseGame.state().requestStartGame();
        assertEquals("music", playing());

        game.pause();       // the round pauses with the activity
        assertEquals("noise", playing());

        game.stop();
        assertEquals("", playing());

        ActivityController<SettingsHelper.SettingsActivity> settings =
                Robolectric.buildActivity(SettingsHelper.SettingsActivity.class).setup();
        assertEquals("noise", playing());

        settings.pause().stop();
        assertEquals("", playing());
    }

    private static String playing() {
        MediaManager media = BaseGame.mediaManager();
        // The flags are concatenated, so "" means neither plays and "musicnoise" means both; the
        // exact comparisons catch either case.
        return (media.isPlaying(MediaManager.Media.BG_MUSIC) ? "music" : "")
                + (media.isPlaying(MediaManager.Media.BG_NOISE) ? "noise" : "");
    }
}

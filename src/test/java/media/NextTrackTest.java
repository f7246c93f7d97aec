/*
 * Checks the order in which music tracks play, read from the log lines MediaManager writes when it
 * starts BG_MUSIC. Only three of the Seattle tracks are put in storage, each lasting 300 ms, and a
 * round is started.
 */
package media;

import static org.junit.Assert.assertEquals;

import app.AppHost;

import game.BaseGame;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NextTrackTest {
    /**
     * Prefix of the log line written whenever BG_MUSIC starts a track; the track path follows "
     * name=".
     */
    private static final String PLAY = "MediaManager.play(BG_MUSIC) length=";

    @Test
    public void whenATrackEndsTheNextPreparedTrackPlaysAndSeattleSkipsTheFirstOnWrap() throws Exception {
        // three of the nine Seattle tracks are in storage (the first, third and fifth); the others
        // are missing and, with no Wi-Fi, not downloaded
        MediaManager.Media[] present = {MediaManager.Media.BG_MUSIC_SEATTLE1,
                MediaManager.Media.BG_MUSIC_SEATTLE3, MediaManager.Media.BG_MUSIC_SEATTLE5};
        for (MediaManager.Media track : present) MediaHost.putMedia(track.getPath(), 300);
        AppHost.start();

        BaseGame.state().setLocalPlayer(true);
        BaseGame.state().requestStartGame();
        // Waits until five track starts are logged, enough to pass the end of the list once.
        AppHost.runUntil(() -> played().size() >= 5, 10000);

        String first = present[0].getPath(), third = present[1].getPath(), fifth = present[2].getPath();
        // After the fifth track the list wraps to the third, not the first.
        assertEquals(Arrays.asList(first, third, fifth, third, fifth), played().subList(0, 5));
    }

    /** The music tracks started, in order. */
    private static List<String> played() {
        // Adds 6, the length of " name=", to take just the path after it.
        return ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith(PLAY))
                .map(l -> l.msg.substring(l.msg.indexOf(" name=") + 6)).collect(Collectors.toList());
    }
}

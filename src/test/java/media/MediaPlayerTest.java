/*
 * Checks that MediaPlayer.loadMedia treats a local file the decoder cannot open as absent: with
 * NO_DOWNLOAD it runs the not-downloaded callback and the player stays unloaded.
 */
package media;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {

    @Test
    public void aFileTheDecoderRejectsCountsAsNotThere() throws IOException {
        // the moon's video is on the device but can't be read, and EffectMoon may not download it now
        File file = new File(Environment.getExternalStorageDirectory(), "neonproject/data/Neon Moon Phases.mp4");
        // The && makes the test fail unless both the folders and an empty file are created.
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        // Makes the shadow player throw this IOException when given this file as its data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse(file.getPath())), new IOException("unreadable"));
        // A one-element array lets the anonymous callback record that it ran.
        boolean[] notDownloaded = {false};

        MediaPlayer player = new MediaPlayer();
        player.loadMedia("data/Neon Moon Phases.mp4", DownloadManager.DownloadType.NO_DOWNLOAD, true, null,
                new MediaPlayer.SelfRunnable() {
                    @Override
                    public void run() {
                        notDownloaded[0] = true;
                    }
                });
        // Runs the work posted to the main looper so the callback has happened before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(notDownloaded[0]);
        assertFalse(player.isLoaded());
    }
}

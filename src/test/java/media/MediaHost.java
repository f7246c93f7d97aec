package media;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import app.AppHost;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

/** What the media tests arrange around AppHost. */
class MediaHost {
    /** A media file in external storage, as a finished download leaves it, that plays for ms. */
    static void putMedia(String path, int ms) throws Exception {
        // The app looks for downloaded media under "neonproject/" in external storage, so a track
        // counts as present only at this path.
        File file = new File(Environment.getExternalStorageDirectory(), "neonproject/" + path);
        file.getParentFile().mkdirs();
        // One byte is enough, because the shadow player never decodes the file; the file only has
        // to exist.
        Files.write(file.toPath(), new byte[] {0});
        // MediaInfo is looked up by DataSource, so it is keyed by the file's path, the form a
        // player given this file would use.
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(file.getPath()));
        // MediaInfo(ms, 0) gives a duration of ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(ms, 0));
    }

    /**
     * The setting points the downloads at host; Wi-Fi is up and the host's active network, and
     * external storage has 2 GB free. Call before AppHost.start().
     */
    static void downloadsFrom(String host) {
        Application app = RuntimeEnvironment.getApplication();
        // Both download host keys get the same value. commit() writes them before this method
        // returns, ahead of AppHost.start().
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("download_host", host).putString("download_host_local", host).commit();
        AppHost.wifiOnLoopback();
        // wifiOnLoopback leaves the host's active network mobile; isWifiConnected asks for it
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The capabilities are registered for the active network, so a lookup through
        // getActiveNetwork() sees Wi-Fi transport.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        // 500000 blocks × 4096 bytes = 2,048,000,000 bytes, about 2 GB.
        freeSpaceBlocks(500000);
    }

    /** Free blocks of 4096 bytes on external storage. */
    static void freeSpaceBlocks(int blocks) {
        // The volume has 1,000,000 blocks, and "blocks" is used for both the free and the
        // available count.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, blocks, blocks);
    }
}

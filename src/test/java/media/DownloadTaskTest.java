/*
 * Runs DownloadTask against a local JDK HttpServer that serves one 2 MB file of zero bytes and
 * answers 404 for every other path under /NeonProject/. Each test first sets free space through
 * MediaHost, then starts a task on the task's own executor. The tests check that a 404 fails with
 * no file or ".tmp" left, that free space must be strictly above a 100 MB reserve plus the file's
 * size, and that a cancelled task lets go of its wake lock.
 */
package media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;

import app.AppHost;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import network.DownloadTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    private static final int MB = 1024 * 1024;
    private static final String FILE = "music/two-megabytes.mp3";
    private HttpServer server;

    /** A file server on 127.0.0.1 with one 2 MB file; the setting points both hosts at it. */
    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the host setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/NeonProject/", exchange -> {
            boolean known = exchange.getRequestURI().getPath().equals("/NeonProject/" + FILE);
            // A length of -1 means no response body, so the 404 carries nothing.
            exchange.sendResponseHeaders(known ? 200 : 404, known ? 2 * MB : -1);
            if (known) exchange.getResponseBody().write(new byte[2 * MB]);
            exchange.close();
        });
        server.start();
        String host = "127.0.0.1:" + server.getAddress().getPort();
        // commit writes synchronously, so the setting is in place before any task reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("download_host", host).putString("download_host_local", host).commit();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void notFoundIsReportedAsAFailureAndLeavesNoFile() throws Exception {
        // Ample free space, so only the 404 can make this download fail.
        MediaHost.freeSpaceBlocks(500000);

        String error = download("music/missing.mp3");

        assertNotNull(error);
        // Passing the error as the message shows its text if the check fails.
        assertTrue(error, error.contains("HTTP response=404"));
        assertFalse(target("music/missing.mp3").exists());
        assertFalse(new File(target("music/missing.mp3").getPath() + ".tmp").exists());
    }

    @Test
    public void freeSpaceMustExceedTheReserveOf100MbPlusTheFile() throws Exception {
        MediaHost.freeSpaceBlocks(102 * 256);     // 102 MB: not more than 100 MB + 2 MB
        assertNotNull(download(FILE));
        assertFalse(target(FILE).exists());

        // One block more makes free space exceed reserve plus file, so the download succeeds and
        // the full 2 MB lands.
        MediaHost.freeSpaceBlocks(102 * 256 + 1);
        assertNull(download(FILE));
        assertEquals(2 * MB, target(FILE).length());
        assertFalse(new File(target(FILE).getPath() + ".tmp").exists());
    }

    @Test
    public void aCancelledDownloadReleasesItsWakeLock() {
        MediaHost.freeSpaceBlocks(500000);
        DownloadTask task = new DownloadTask();
        task.executeOnExecutor(DownloadTask.getDownloadExecutor(), FILE);
        // The wake lock is already held when executeOnExecutor returns.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // cancel(false) does not interrupt the worker, so the task has to notice the cancellation
        // and release the lock itself.
        task.cancel(false);
        AppHost.runUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED, 20000);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /** Runs a download as DownloadManager starts it and returns its result: null on success. */
    private static String download(String path) throws Exception {
        DownloadTask task = new DownloadTask();
        task.executeOnExecutor(DownloadTask.getDownloadExecutor(), path);
        // Waits at most 20 seconds; a timeout throws and fails the test rather than hanging it.
        return task.get(20, TimeUnit.SECONDS);
    }

    private static File target(String path) {
        return new File(Environment.getExternalStorageDirectory(), "neonproject/" + path);
    }
}

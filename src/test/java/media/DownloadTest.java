/*
 * Serves the psytrance track from a local HTTP server and checks that the app downloads the
 * missing file. For any other path the server answers 404. The lobby must show a
 * DownloadVisualizer for the file and then play BG_NOISE. The downloaded file must hold exactly
 * the served bytes under its final name.
 */
package media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import android.os.Environment;

import app.AppHost;

import com.sun.net.httpserver.HttpServer;

import game.BaseGame;
import game.elements.DownloadVisualizer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Test
    public void missingNoiseTrackIsDownloadedAndPlaysInTheLobby() throws Exception {
        String path = MediaManager.Media.BG_MUSIC_PSYTRANCE.getPath();
        byte[] body = "noise".getBytes(StandardCharsets.US_ASCII);
        CountDownLatch ringSeen = new CountDownLatch(1);
        // Port 0 lets the system choose a free port, which is read back from the server's address
        // when the download host is set.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/NeonProject/", exchange -> {
            boolean known = exchange.getRequestURI().getPath().equals("/NeonProject/" + path);
            if (known) {
                try {
                    ringSeen.await(30, TimeUnit.SECONDS);   // the download runs until the test saw its ring
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // A response length of -1 tells HttpExchange there is no body, so the 404 sends
            // headers only.
            exchange.sendResponseHeaders(known ? 200 : 404, known ? body.length : -1);
            if (known) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Must run before AppHost.start so the app reads this host and network state when it
        // starts.
        MediaHost.downloadsFrom("127.0.0.1:" + server.getAddress().getPort());

        AppHost.start();
        AppHost.runUntil(() -> BaseGame.scene().triangleElements.getElements().stream()
                .anyMatch(e -> e instanceof DownloadVisualizer && ((DownloadVisualizer) e).filename.equals(path)), 10000);
        // Releases the waiting handler, and only then is the body sent and the download able to
        // finish.
        ringSeen.countDown();
        AppHost.runUntil(() -> BaseGame.mediaManager().isPlaying(MediaManager.Media.BG_NOISE), 10000);

        File file = new File(Environment.getExternalStorageDirectory(), "neonproject/" + path);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        // No .tmp file may be left beside the downloaded one.
        assertFalse(new File(file.getPath() + ".tmp").exists());
        server.stop(0);
    }
}

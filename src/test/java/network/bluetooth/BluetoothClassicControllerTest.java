/*
 * A phone joins over RFCOMM: it connects to the app's secure listener, sends a join request and
 * expects PLAYER_STATE READY. It then closes its side, and the test waits for the app to mark the
 * remote dead and drop its connection thread. The shadow socket offers two pipes:
 * getInputStreamFeeder carries what the app reads, and getOutputStreamSink yields what the app
 * writes.
 */
package network.bluetooth;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import app.AppHost;
import app.CoreApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import network.BluetoothConnector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Radio.Adapter.class, Radio.GattServer.class, Radio.Advertiser.class})
public class BluetoothClassicControllerTest {

    @Test
    public void controllerJoinsOverRfcommAndIsFreedWhenItLeaves() throws Exception {
        Radio.startApp(true);
        // The listener is opened by the app after start, not during it, so the test waits for it
        // to appear.
        AppHost.runUntil(() -> Radio.Adapter.listening.containsKey(BluetoothConnector.NEON_BT_UUID_SECURE), 5000);

        // a phone connects to the secure listener and asks to join
        BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:AA:BB:CC");
        ShadowBluetoothServerSocket listener = Shadow.extract(Radio.Adapter.listening.get(BluetoothConnector.NEON_BT_UUID_SECURE));
        // deviceConnected completes the app's pending accept and returns that socket, whose shadow
        // the phone side then drives.
        ShadowBluetoothSocket socket = Shadow.extract(listener.deviceConnected(phone));
        List<String> received = phoneReads(socket);
        OutputStream toApp = socket.getInputStreamFeeder();
        toApp.write("{\"cmd\":4,\"int\":2}\n".getBytes(StandardCharsets.UTF_8));
        toApp.flush();
        // The line is compared without its newline, since readLine strips it.
        AppHost.runUntil(() -> received.contains("{\"cmd\":5,\"int\":2}"), 5000);  // PLAYER_STATE READY

        // the phone leaves: its connection is closed and forgotten
        RemoteBluetoothDevice rd = CoreApplication.getBluetoothConnector().getRemote(phone.getAddress());
        assertTrue(rd.isAlive());
        // Closing the feeder gives the app's read an end of stream, which is what counts as the
        // phone leaving here.
        toApp.close();
        AppHost.runUntil(() -> !rd.isAlive(), 5000);
        // After the connection is freed, the remote keeps no connection thread.
        assertNull(rd.getConnectionThread());
    }

    /** The phone reads the app's lines in its own thread. */
    private static List<String> phoneReads(ShadowBluetoothSocket socket) {
        // Filled by the reader thread and read by runUntil's check on the test thread, hence a
        // copy-on-write list.
        List<String> lines = new CopyOnWriteArrayList<>();
        Thread thread = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getOutputStreamSink(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    lines.add(line);
                }
            } catch (Exception e) {
                // the pipe ends with the test
            }
        });
        // A daemon thread, so a reader still blocked on the pipe does not keep the JVM alive after
        // the test.
        thread.setDaemon(true);
        thread.start();
        return lines;
    }
}

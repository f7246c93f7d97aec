/*
 * Binds a UDP client on port 1777 before the app loads. It then polls until one datagram arrives
 * and checks the exact ping text and that it came from port 1667.
 */
package network;

import static org.junit.Assert.assertEquals;

import app.AppHost;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's discovery ping reaches a controller listening on UDP port 1777 of the same network. */
@RunWith(RobolectricTestRunner.class)
public class WifiDiscoveryTest {

    @Test
    public void gamePingReachesClientPort() throws Exception {
        // Created unbound so that SO_REUSEADDR can be set, which has to happen before bind. This
        // lets the port be bound even if an earlier socket left it lingering.
        try (DatagramSocket client = new DatagramSocket(null)) {
            client.setReuseAddress(true);
            client.bind(new InetSocketAddress(1777));
            // The 10 ms timeout makes receive a short poll, so runUntil can keep running the app
            // between attempts.
            client.setSoTimeout(10);
            AppHost.wifiOnLoopback();
            AppHost.load();

            DatagramPacket packet = new DatagramPacket(new byte[256], 256);
            AppHost.runUntil(() -> receive(client, packet), 10000);
            assertEquals("{\"cmd\":1,\"int\":0}\n", new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            assertEquals(1667, packet.getPort());
        }
    }

    /**
     * Returns true once a packet is filled, false on a timeout, and turns any other error into a
     * test failure.
     */
    private static boolean receive(DatagramSocket socket, DatagramPacket packet) {
        try {
            socket.receive(packet);
            return true;
        } catch (SocketTimeoutException e) {
            return false;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}

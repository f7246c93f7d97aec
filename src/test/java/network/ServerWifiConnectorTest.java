package network;

import static org.junit.Assert.assertEquals;

import app.CoreApplication;

import game.CoreGame;
import game.RemoteDevice;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The keep-alive round of the app timer: which Wi-Fi device is pinged, asked to identify or dropped. */
@RunWith(RobolectricTestRunner.class)
public class ServerWifiConnectorTest {

    private final List<String> actions = new ArrayList<>();

    @Test
    public void silentDevicesArePingedIdentifiedOrDroppedByTheirTimings() throws Exception {
        CoreGame.setApplicationType(ControlHandler.ApplicationType.SEATTLE_PROJECT);
        // Each action is recorded as "verb ip:port" instead of being sent.
        ServerWifiConnector connector = new ServerWifiConnector(new ControlServerHandler() {
            @Override
            public void txPing(RemoteDevice rd) {
                actions.add("ping " + rd.getIdString());
            }

            @Override
            public void txGameIdentify(RemoteDevice rd) {
                actions.add("identify " + rd.getIdString());
            }

            @Override
            public void disconnectPlayer(RemoteDevice rd) {
                actions.add("disconnect " + rd.getIdString());
            }
        });
        CoreApplication.setWifiConnector(connector);
        // ENABLED first: the listeners start only on DISABLED -> CONNECTED, and this test needs none
        connector.setWifiState(WifiConnector.NEON_WIFI_STATE_ENABLED);
        // This goes from ENABLED to CONNECTED, which does not start the listeners.
        connector.setWifiState(WifiConnector.NEON_WIFI_STATE_CONNECTED);
        long now = System.currentTimeMillis();

        // 5000 ms is past the 4.5 s silence after which a device is dealt with.
        long silent = now - 5000;                                   // sent to more than 4.5 s ago
        device("10.0.0.1", now - 1000, silent, true).setDeviceName("pad");
        device("10.0.0.2", 0, silent, true);                        // never received anything
        // It was heard 20 s ago. Its name does not spare it from being identified.
        device("10.0.0.3", now - 20000, silent, true).setDeviceName("pad"); // neither alive nor dead
        device("10.0.0.4", now - 31000, silent, true);              // dead
        device("10.0.0.5", now - 31000, silent, false);             // dead, already disconnected
        // It was sent to just now, so it is left alone.
        device("10.0.0.6", now - 1000, now, true).setDeviceName("pad"); // sent to just now
        // This drops anything recorded while the devices were being created.
        actions.clear();

        connector.connectionPing();

        // Sorting makes the result independent of the order in which devices are visited.
        // Alphabetically, disconnect, identify and ping follow each other.
        actions.sort(null);
        // .1 is pinged, .2 and .3 are asked to identify and .4 is dropped. .5 is already
        // disconnected and .6 was sent to just now, so both get nothing. 1777 is CLIENT_PORT.
        assertEquals(List.of("disconnect 10.0.0.4:1777", "identify 10.0.0.2:1777", "identify 10.0.0.3:1777",
                "ping 10.0.0.1:1777"), actions);
    }

    /** A device as the app creates it for a new peer, last heard from and sent to at the given times (0: never). */
    private static RemoteDevice device(String ip, long received, long sent, boolean connected) throws Exception {
        // Devices are created through the connector so that connectionPing goes through them.
        RemoteDevice rd = CoreApplication.getWifiConnector().getRemoteDevice(ip, WifiConnector.CLIENT_PORT);
        set(rd, "timestamp", received);
        set(rd, "txTimestamp", sent);
        rd.setConnected(connected);
        return rd;
    }

    private static void set(RemoteDevice rd, String name, long value) throws Exception {
        Field field = RemoteDevice.class.getDeclaredField(name);
        field.setAccessible(true);
        // setLong fails unless the field holds a long.
        field.setLong(rd, value);
    }
}

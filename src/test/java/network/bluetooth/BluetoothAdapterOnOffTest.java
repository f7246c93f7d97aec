/*
 * Takes the app through Bluetooth on, discoverable, off with a controller connected, and on again.
 * The Radio shadows show which RFCOMM listeners, GATT server and advertising the app has open at
 * each step. Every adapter change is made by setting the shadow adapter's state, broadcasting
 * ACTION_STATE_CHANGED, and idling the main looper so the app's receivers run before the asserts.
 * The app starts with the adapter off, so nothing listens until the lobby's enable request is
 * answered.
 */
package network.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.content.Intent;
import android.os.Looper;

import app.AppHost;
import app.CoreApplication;

import cz.broukpytlik.core.R;

import game.ControlView;
import game.CoreGame;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import network.BluetoothConnector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothServerSocket;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Radio.Adapter.class, Radio.GattServer.class, Radio.Advertiser.class, Radio.ServerSocket.class})
public class BluetoothAdapterOnOffTest {
    private static final UUID SECURE = BluetoothConnector.NEON_BT_UUID_SECURE;
    private static final UUID INSECURE = BluetoothConnector.NEON_BT_UUID_INSECURE;
    private static final String PHONE = "00:11:22:AA:BB:CC";

    @Test
    public void adapterOnAndOffStartAndStopTheListenersAndAdvertising() throws Exception {
        // false means the adapter is off at start, which is why the empty and null checks below
        // hold.
        Radio.startApp(false);
        BluetoothConnector bt = CoreApplication.getBluetoothConnector();
        assertTrue(Radio.Adapter.listening.isEmpty());
        assertNull(Radio.GattServer.opened);

        // the lobby's Bluetooth icon asks the system to turn Bluetooth on
        ShadowActivity lobby = shadowOf(CoreGame.activity());
        ((ControlView) CoreGame.activity().findViewById(R.id.control_view)).TopBar(1, 0);
        // TopBar(1, 0) must have started an activity for a result, and this picks up that pending
        // request.
        ShadowActivity.IntentForResult request = lobby.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // The adapter is turned on before the OK result is delivered, so the app already sees it
        // enabled while handling the result.
        adapter(true);
        lobby.receiveResult(request.intent, Activity.RESULT_OK, null);
        // Two entries means the secure UUID and the insecure UUID each have a listener.
        AppHost.runUntil(() -> Radio.Adapter.listening.size() == 2, 5000);
        // A copy, because later listens overwrite the entries in Radio.Adapter.listening. The copy
        // keeps the first sockets for the close checks and the identity checks.
        Map<UUID, BluetoothServerSocket> listeners = new HashMap<>(Radio.Adapter.listening);
        Radio.GattServer gatt = Radio.GattServer.opened;
        assertNotNull(gatt);
        assertTrue(Radio.Advertiser.advertising);

        // "BT discoverable": once the system made the adapter discoverable, discovery starts
        bt.requestBluetoothDiscoverable();
        request = lobby.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.intent.getAction());
        // For ACTION_REQUEST_DISCOVERABLE, Android passes the discoverable duration in seconds as
        // the result code, so 120 here means agreed for 120 seconds.
        lobby.receiveResult(request.intent, 120, null);
        assertTrue(bt.isDiscoverable());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        // off with a controller connected: listeners, GATT server, advertising and connection stop
        ShadowBluetoothServerSocket secure = Shadow.extract(listeners.get(SECURE));
        // Hands the app's pending accept on the secure listener a connection from the phone's
        // address.
        secure.deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PHONE));
        AppHost.runUntil(() -> bt.getRemote(PHONE) != null && bt.getRemote(PHONE).isAlive(), 5000);
        // With the adapter off, each check below reads state the app must have torn down while
        // handling the broadcast.
        adapter(false);
        assertTrue(closed(listeners.get(SECURE)) && closed(listeners.get(INSECURE)));
        assertTrue(gatt.isClosed());
        assertFalse(Radio.Advertiser.advertising);
        assertFalse(bt.getRemote(PHONE).isAlive());
        assertFalse(bt.isDiscoverable());

        // on again: new listeners, a new GATT server, advertising
        adapter(true);
        // Reference comparison: each new listen puts a new socket object into the map, so != shows
        // that both listeners were reopened.
        AppHost.runUntil(() -> Radio.Adapter.listening.get(SECURE) != listeners.get(SECURE)
                && Radio.Adapter.listening.get(INSECURE) != listeners.get(INSECURE), 5000);
        // A different server object that is still open, not the closed one from before.
        assertTrue(Radio.GattServer.opened != gatt && !Radio.GattServer.opened.isClosed());
        assertTrue(Radio.Advertiser.advertising);
    }

    /** The system turns the adapter on or off and says so. */
    private static void adapter(boolean on) {
        // setEnabled alone only changes what the adapter reports. The broadcast is what tells the
        // app's receivers.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        // The looper is paused, so idle runs the queued broadcast delivery before the method
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean closed(BluetoothServerSocket socket) {
        // The cast works only because Radio.ServerSocket is listed in this class's @Config
        // shadows. Its closed flag is set by its close override.
        return ((Radio.ServerSocket) Shadow.extract(socket)).closed;
    }
}

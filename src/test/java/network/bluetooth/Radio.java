package network.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;

import app.AppHost;
import app.CoreApplication;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowBluetoothServerSocket;

/**
 * Robolectric's Bluetooth shadows as the radio, extended to show the test what the app opened:
 * the RFCOMM listeners by service UUID and their closing, the GATT server and its notifications,
 * and whether the app is advertising. Tests list them in @Config(shadows = ...).
 */
public class Radio {

    /**
     * Starts the app with the adapter on or off, the user having allowed the Bluetooth permissions
     * the app asks for.
     */
    public static void startApp(boolean bluetoothOn) {
        Application app = RuntimeEnvironment.getApplication();
        // The adapter state and the permissions are set before the app starts, so the app sees
        // them from its first check.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        shadowOf(app).grantPermissions(CoreApplication.getBluetoothPermissions());
        AppHost.start();
    }

    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        /** The listening server sockets by service UUID, the last one opened for each. */
        public static final Map<UUID, BluetoothServerSocket> listening = new ConcurrentHashMap<>();

        @Implementation
        @Override
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
            BluetoothServerSocket socket = super.listenUsingRfcommWithServiceRecord(name, uuid);
            // Secure and insecure listeners share this map; a later listener on the same UUID
            // replaces the earlier one's entry without closing it.
            listening.put(uuid, socket);
            return socket;
        }

        @Implementation
        @Override
        protected BluetoothServerSocket listenUsingInsecureRfcommWithServiceRecord(String name, UUID uuid) {
            BluetoothServerSocket socket = super.listenUsingInsecureRfcommWithServiceRecord(name, uuid);
            listening.put(uuid, socket);
            return socket;
        }
    }

    @Implements(BluetoothGattServer.class)
    public static class GattServer extends ShadowBluetoothGattServer {
        /** The GATT server the app opened last. */
        public static volatile GattServer opened;
        @RealObject public BluetoothGattServer server;
        /** Notifications sent: characteristic UUID, a space, the value as text. */
        public final List<String> notifications = new CopyOnWriteArrayList<>();

        @Override
        public void setGattServerCallback(BluetoothGattServerCallback callback) {
            super.setGattServerCallback(callback);
            opened = this;
        }

        @Implementation
        protected boolean notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic, boolean confirm) {
            // This does not call super and ignores the device and confirm. The value bytes of
            // "ready" on characteristic U are recorded as "U ready", and a null value throws
            // NullPointerException.
            notifications.add(characteristic.getUuid() + " " + new String(characteristic.getValue(), StandardCharsets.UTF_8));
            // Every notification reports success.
            return true;
        }
    }

    @Implements(BluetoothLeAdvertiser.class)
    public static class Advertiser extends ShadowBluetoothLeAdvertiser {
        /**
         * There is one flag for all advertisers, and volatile makes a write on one thread visible
         * to a test reading on another.
         */
        public static volatile boolean advertising;

        @Implementation
        @Override
        protected void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseCallback callback) {
            super.startAdvertising(settings, data, callback);
            // This is set only after super returns; stopAdvertising below clears it whatever
            // callback it is given.
            advertising = true;
        }

        @Implementation
        protected void stopAdvertising(AdvertiseCallback callback) {
            advertising = false;
        }
    }

    @Implements(BluetoothServerSocket.class)
    public static class ServerSocket extends ShadowBluetoothServerSocket {
        public volatile boolean closed;

        @Implementation
        @Override
        protected void close() throws IOException {
            super.close();
            // If super.close throws, closed stays false.
            closed = true;
        }
    }
}

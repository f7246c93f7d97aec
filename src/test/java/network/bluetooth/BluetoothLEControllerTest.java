/*
 * Plays a phone against the app's GATT server. It checks that the advertisement carries the
 * service UUID and the app's random id, then reads the identity from the READ characteristic. Next
 * it enables indications on INDICATE through its CCCD, and last it writes a join request and waits
 * for the reply notification. The test calls the app's own server callback directly, as the
 * Bluetooth stack would. Radio.GattServer records each notification as the characteristic UUID, a
 * space and the value text.
 */
package network.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.AdvertiseData;
import android.os.ParcelUuid;

import app.AppHost;
import app.CoreApplication;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Radio.Adapter.class, Radio.GattServer.class, Radio.Advertiser.class})
public class BluetoothLEControllerTest {
    private static final UUID SERVICE = UUID.fromString("75577b17-5d27-4587-2323-d5f7d2327077");
    private static final UUID READ = UUID.fromString("75577b23-5d27-4587-2323-d5f7d2327077");
    private static final UUID WRITE = UUID.fromString("75577b25-5d27-4587-2323-d5f7d2327077");
    private static final UUID INDICATE = UUID.fromString("75577b27-5d27-4587-2323-d5f7d2327077");
    // The standard Client Characteristic Configuration descriptor UUID, 0x2902 in the Bluetooth
    // base UUID.
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    @Test
    public void controllerJoinsThroughTheGattServer() throws Exception {
        Radio.startApp(true);
        // The server is opened after start, not during it, so the test waits until
        // Radio.GattServer records it.
        AppHost.runUntil(() -> Radio.GattServer.opened != null, 5000);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Radio.GattServer server = Radio.GattServer.opened;
        BluetoothGattService service = server.server.getService(SERVICE);
        BluetoothGattServerCallback gatt = server.getGattServerCallback();
        // the phone finds the service and the app's id in the advertisement
        AdvertiseData advertised = ((Radio.Advertiser) Shadow.extract(adapter.getBluetoothLeAdvertiser())).getLastAdvertisingData();
        assertEquals(Collections.singletonList(new ParcelUuid(SERVICE)), advertised.getServiceUuids());
        // The app's id is expected as manufacturer data under manufacturer id 0.
        assertArrayEquals(CoreApplication.getAppRandomId(), advertised.getManufacturerSpecificData().get(0));

        BluetoothDevice phone = adapter.getRemoteDevice("00:11:22:DD:EE:FF");
        // Reports the connection before any request, so the app knows this device when the
        // requests arrive.
        server.notifyConnection(phone);
        // Request id 1 at offset 0.
        gatt.onCharacteristicReadRequest(phone, 1, 0, service.getCharacteristic(READ));
        // The first response the app sent through the server, taken as the identity text.
        String identity = new String(server.getResponses().get(0), StandardCharsets.UTF_8);
        assertTrue(identity, identity.contains("\"id\":"));
        // enabling indications: the identity comes as a notification
        BluetoothGattDescriptor cccd = service.getCharacteristic(INDICATE).getDescriptor(CCCD);
        // Request id 2, not a prepared write, response needed, offset 0.
        gatt.onDescriptorWriteRequest(phone, 2, cccd, false, true, 0, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        // Enabling indications makes the app push the same identity on INDICATE, so the text
        // equals the read response.
        assertEquals(INDICATE + " " + identity, server.notifications.get(0));

        // the join request: PLAYER_STATE READY comes back as a notification
        server.notifyOnCharacteristicWriteRequest(phone, 3, service.getCharacteristic(WRITE), false, true, 0,
                "{\"cmd\":4,\"int\":2}".getBytes(StandardCharsets.UTF_8));
        // The reply comes as a notification on READ and ends in a newline, unlike the read
        // response checked above.
        AppHost.runUntil(() -> server.notifications.contains(READ + " {\"cmd\":5,\"int\":2}\n"), 5000);
    }
}

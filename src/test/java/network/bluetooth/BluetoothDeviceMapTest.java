/*
 * Checks how BluetoothLEConnector keeps one RemoteBluetoothDevice per address. Bonded devices are
 * listed at init, a device found twice by discovery is stored once, and bond state changes flip
 * paired. An unpaired device that is unbonded is removed. Every broadcast goes through the
 * application and is delivered by idling the main looper before the asserts.
 */
package network.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import app.BaseApplication;

import java.util.Collections;

import network.BluetoothLEConnector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDeviceMapTest {
    private static final String PAD = "00:11:22:33:44:55";
    private static final String PAIRED = "00:11:22:33:44:66";

    @Test
    public void getRemoteKeepsOneDevicePerAddress() {
        // The bond list is set before initBluetooth runs, so PAIRED is listed as paired from the
        // start.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(ShadowBluetoothDevice.newInstance(PAIRED)));
        // as the loader makes it (the adapter is off): the paired devices are listed
        BluetoothLEConnector bt = new BluetoothLEConnector(BaseApplication.getControlHandler());
        bt.initBluetooth();
        assertTrue(bt.getRemote(PAIRED).paired);
        // A null address returns null rather than throwing.
        assertNull(bt.getRemote((String) null));
        assertNull(bt.getRemote(PAD));

        // found twice by discovery: one unpaired device under its address
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance(PAD)));
        // The second ACTION_FOUND carries a new device object with the same address and must not
        // add a second entry.
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance(PAD)));
        RemoteBluetoothDevice rd = bt.getRemote(PAD);
        assertFalse(rd.paired);
        // A lookup by device object resolves to the same entry as a lookup by address string.
        assertSame(rd, bt.getRemote(ShadowBluetoothDevice.newInstance(PAD)));
        // Two entries: PAIRED from init and PAD from discovery.
        assertEquals(2, bt.getRemoteDevices().size());

        // paired, then unpaired: it is forgotten
        broadcast(bond(BluetoothDevice.BOND_BONDED));
        assertTrue(rd.paired);
        broadcast(bond(BluetoothDevice.BOND_NONE));
        assertNull(bt.getRemote(PAD));
        // Only PAIRED is left, so forgetting PAD removed exactly one entry.
        assertEquals(1, bt.getRemoteDevices().size());
    }

    private static Intent bond(int state) {
        // Builds a fresh device object each time, so matching has to go by address, not by object.
        return new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance(PAD))
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // sendBroadcast only queues delivery, and idle runs the receivers before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

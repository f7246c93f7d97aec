/*
 * Turns Android Bluetooth broadcast intents into calls on a BluetoothConnector. Adapter on/off,
 * discovery start and finish, scan-mode changes, found devices and bond changes each update the
 * connector's flags or its remote device map, and most are logged. The connector is taken from
 * CoreApplication when the receiver is built and can be swapped through setBluetoothConnector.
 * Each action has its own if test, so an intent runs only the branch for its action. Unless a
 * branch throws, every intent then reaches updateStatusInfo, which refreshes the connector's
 * status.
 */
package network;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.CoreApplication;

import network.bluetooth.RemoteBluetoothDevice;

public class BluetoothReceiver extends BroadcastReceiver
{
    /**
     * Target of every forwarded event; it must be non-null before onReceive runs, because each
     * path, including the final status update, calls it.
     */
    private BluetoothConnector bluetoothConnector = null;

    public BluetoothReceiver()
    {
        // Default wiring uses the application-wide connector, fetched once when the receiver
        // object is constructed.
        bluetoothConnector = CoreApplication.getBluetoothConnector();
    }

    public void setBluetoothConnector(BluetoothConnector connector)
    {
        bluetoothConnector = connector;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Every comparison below calls equals on this value, so the intent must carry an action.
        final String action = intent.getAction();

        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
        {
            // ERROR is the fallback when the extra is missing; it matches no case, so nothing is
            // forwarded to the connector.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    CoreApplication.logMsg("BluetoothAdapter.STATE_OFF", true);
                    bluetoothConnector.bluetoothStateOff();
                    break;
                // Transitional states are only logged; the connector is told only about the
                // settled OFF and ON states.
                case BluetoothAdapter.STATE_TURNING_OFF:
                    CoreApplication.logMsg("BluetoothAdapter.STATE_TURNING_OFF", true);
                    break;
                case BluetoothAdapter.STATE_ON:
                    CoreApplication.logMsg("BluetoothAdapter.STATE_ON", true);
                    bluetoothConnector.bluetoothStateOn();
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    CoreApplication.logMsg("BluetoothAdapter.STATE_TURNING_ON", true);
                    break;
            }
        }

        if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
            CoreApplication.logMsg("BluetoothAdapter.ACTION_DISCOVERY_STARTED");
            // Discovery start and finish toggle the connector's scanning flag, so it tracks
            // whether a scan is in progress.
            bluetoothConnector. setScanning(true);
        }

        if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
            CoreApplication.logMsg("BluetoothAdapter.ACTION_DISCOVERY_FINISHED");
            bluetoothConnector. setScanning(false);
        }

        if (action.equals(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)) {
            // The raw scan-mode number is handed to updateIsDiscoverable; 0 is used when the extra
            // is absent.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, 0);
            bluetoothConnector.updateIsDiscoverable(state);
            CoreApplication.logMsg("BluetoothAdapter.ACTION_SCAN_MODE_CHANGED " + state, true);
        }

        if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 0);
            bluetoothConnector.updateIsDiscoverable(state);
            CoreApplication.logMsg("BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED " + state, true);
        }

        if (action.equals(BluetoothDevice.ACTION_FOUND)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            try {
                // Logs a found device only when it has a name and its address is not yet a key in
                // the remote map. Exceptions here are caught, so a failing lookup only logs and
                // the device is still handled below.
                if (BluetoothConnector.getDeviceName(device) != null && !bluetoothConnector.getRemoteDeviceMap().containsKey(device.getAddress())) {
                    CoreApplication.logMsg("BluetoothDevice.ACTION_FOUND " + device.getAddress() + " " + BluetoothConnector.getDeviceName(device), true);
                }
            } catch (Exception e) {
                CoreApplication.logMsg("BluetoothDevice.ACTION_FOUND " + e.getClass().getName() + "=" + e.getMessage(), true);
            }

            // The connector's entry for a freshly discovered device is marked unpaired until a
            // bond event sets it, then the visible list is rebuilt.
            RemoteBluetoothDevice rd = bluetoothConnector.getRemote(device);
            rd.paired = false;

            bluetoothConnector.updateDeviceList();
        }

        if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
            // This first read uses the action string as the extra key and serves only the log
            // line; the bond state that drives the branches is read next, with -1 matching neither
            // case.
            int state = intent.getIntExtra(BluetoothDevice.ACTION_BOND_STATE_CHANGED, BluetoothAdapter.ERROR);
            CoreApplication.logMsg("BluetoothDevice.ACTION_BOND_STATE_CHANGED extra=" + state);

            state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // On BONDED the list is rebuilt first and the entry is then flagged paired; the log
            // notes when the entry still said unpaired.
            if (state == BluetoothDevice.BOND_BONDED) {
                RemoteBluetoothDevice rd = bluetoothConnector.getRemote(device);
                CoreApplication.logMsg("BluetoothDevice.ACTION_BOND_STATE_CHANGED paired " + ((rd != null) ? rd.getInfoString() : ""), true);
                bluetoothConnector.updateDeviceList();
                if (rd != null) {
                    if (!rd.paired) {
                        CoreApplication.logMsg("paired==false after BOND_STATE_CHANGED", true );
                    }
                    rd.paired = true;
                }
            } else if (state == BluetoothDevice.BOND_NONE) {
                // On BOND_NONE the entry is unflagged and removed from the remote map by its id
                // string, so the rebuild that follows drops it; a failed removal is logged and the
                // rebuild still runs.
                RemoteBluetoothDevice rd = bluetoothConnector.getRemote(device);
                CoreApplication.logMsg("BluetoothDevice.ACTION_BOND_STATE_CHANGED unpaired " + ((rd != null) ? rd.getInfoString() : ""), true);
                if (rd != null) {
                    rd.paired = false;
                    try {
                        bluetoothConnector.getRemoteDeviceMap().remove(rd.getIdString());
                    } catch (Exception e) {
                        CoreApplication.logMsg("BluetoothDevice.BOND_NONE " + e.getClass().getName() + "=" + e.getMessage(), true);
                    }
                }
                bluetoothConnector.updateDeviceList();
            }

        }

        if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
            CoreApplication.logMsg("BluetoothDevice.ACTION_PAIRING_REQUEST", true );
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        }

        // Runs after the matching branch for every action, including ones no branch handles.
        bluetoothConnector.updateStatusInfo();
    }
}

package network;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;

import app.CoreActivity;
import app.CoreApplication;
import app.PermissionsHelper;

import cz.broukpytlik.core.R;

import game.CoreGame;
import game.RemoteDevice;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import network.bluetooth.BluetoothAcceptThread;
import network.bluetooth.BluetoothClientThread;
import network.bluetooth.BluetoothConnectionThread;
import network.bluetooth.RemoteBluetoothDevice;

/**
 * Classic Bluetooth (RFCOMM) connector: listens for controllers with a secure and an insecure accept
 * thread, keeps the remote devices by MAC address and passes their messages to the control handler.
 * BluetoothReceiver reports the adapter state, discovery and pairing to it.
 */
public class BluetoothConnector extends Connector {
    // RFCOMM service UUIDs; a controller must connect to the same ones
    public static final UUID NEON_BT_UUID_SECURE   = UUID.fromString("5b63316c-2711-4ffd-829a-6cf01838e4ff");
    public static final UUID NEON_BT_UUID_INSECURE = UUID.fromString("f7578b62-a6bb-454f-8660-215cf5e1669c");

    /**
     * These are the only two states this class sets.
     */
    private static final int NEON_BT_STATE_NONE   = 0;  // not listening
    private static final int NEON_BT_STATE_LISTEN = 2;  // accept threads are listening

    /**
     * Static, so it is shared by every connector.
     */
    public static boolean bluetoothDiscoveringLEDState = false;  // blink phase of the Bluetooth icon

    private final BluetoothAdapter adapter;
    private final BluetoothReceiver receiver = new BluetoothReceiver();
    private boolean receiverRegistered = false;
    /**
     * volatile: bluetoothStateOn and getBluetoothState read it without the lock that stopListening
     * holds.
     */
    private volatile int bluetoothState = NEON_BT_STATE_NONE;
    private BluetoothAcceptThread acceptThreadSecure = null;
    private BluetoothAcceptThread acceptThreadInsecure = null;

    /**
     * Keyed by MAC address, in the order the devices were found.
     */
    private final Map<String, RemoteBluetoothDevice> remoteDeviceMap = new LinkedHashMap<String, RemoteBluetoothDevice>();

    private boolean discoverable = false;
    private boolean scanning = false;
    private String statusInfo = null;

    BluetoothConnector(ControlHandler controlHandler) {
        super(controlHandler);
        // Null on a device without Bluetooth. Every method that uses the adapter checks for this
        // first.
        adapter = BluetoothAdapter.getDefaultAdapter();
        // The receiver's constructor read the global connector, which is not set yet.
        receiver.setBluetoothConnector(this);
    }

    /**
     * Runs on the loader thread, which has no Looper: bluetoothStateOn is posted to the main thread,
     * because the BLE part may ask for permissions there.
     */
    public void initBluetooth() {
        if (adapter == null) {
            CoreApplication.logMsg("BluetoothConnector.initBluetooth() no Bluetooth adapter", true);
            return;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        // initBluetooth may run more than once, but the receiver is registered only once;
        // terminateBluetooth clears the flag.
        if (!receiverRegistered) {
            receiverRegistered = true;
            CoreApplication.instance().registerReceiver(receiver, intentFilter);
        }
        updateDeviceList();
        if (isEnabled()) {
            CoreApplication.runOnUiThread(this::bluetoothStateOn);
        }
    }

    void bluetoothStateOn() {
        // A second call must not start more accept threads: they only end when the state leaves 2.
        if (bluetoothState == NEON_BT_STATE_LISTEN)
            return;
        CoreApplication.logMsg("BluetoothConnector.bluetoothStateOn()", true);
        // Set before the accept threads start, because they keep listening only while the state is
        // 2.
        bluetoothState = NEON_BT_STATE_LISTEN;
        if (CoreApplication.instance().isServerApp()) {	// only server is listening welcome clients
            acceptThreadSecure = new BluetoothAcceptThread(this, true);
            acceptThreadSecure.start();
            acceptThreadInsecure = new BluetoothAcceptThread(this, false);
            acceptThreadInsecure.start();
        }
        // On a client app this only refreshes the paired devices.
        updateDeviceList();
    }

    synchronized void bluetoothStateOff() {
        CoreApplication.logMsg("BluetoothConnector.bluetoothStateOff()", true);
        stopListening();
        closeConnections();
        // Switching the adapter off ends scanning and discoverability, so both flags are reset
        // here.
        setScanning(false);
        discoverable = false;
    }

    public void terminateBluetooth() {
        // Unregistered first, so no adapter broadcast reaches the receiver during teardown.
        if (receiverRegistered) {
            receiverRegistered = false;
            CoreApplication.instance().unregisterReceiver(receiver);
        }
        // The device map is kept. Only cleanupRemoteDevices empties it.
        stopListening();
        closeConnections();
    }

    /**
     * Called by an accept thread that keeps failing to listen: stops listening, and a later
     * STATE_ON starts it again. Open connections stay.
     */
    public void bluetoothEmergencyStop() {
        CoreApplication.logMsg("BluetoothConnector.bluetoothEmergencyStop()", true);
        stopListening();
    }

    private synchronized void stopListening() {
        // The state goes first: a cancelled accept thread listens again while it is 2.
        bluetoothState = NEON_BT_STATE_NONE;
        if (acceptThreadSecure != null) {
            acceptThreadSecure.cancel();
            acceptThreadSecure = null;
        }
        if (acceptThreadInsecure != null) {
            acceptThreadInsecure.cancel();
            acceptThreadInsecure = null;
        }
    }

    private void closeConnections() {
        // Same lock as getRemote and cleanupRemoteDevices, so no device is added while connections
        // close.
        synchronized (remoteDeviceMap) {
            for (RemoteBluetoothDevice rd : remoteDeviceMap.values()) {
                rd.closeConnection();
            }
        }
    }

    public int getBluetoothState() {
        return bluetoothState;
    }

    @Override
    public boolean adapterExists() {
        return (adapter != null);
    }

    public boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public boolean isDiscoverable() {
        return discoverable;
    }

    public void setDiscoverable(boolean discoverable) {
        this.discoverable = discoverable;
    }

    /**
     * Gets scan modes and also connection states (0-3) from BluetoothReceiver; only scan modes
     * change the flag.
     */
    public void updateIsDiscoverable(int mode) {
        // Any other value, such as a connection state, leaves the flag as it was.
        if (mode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
            discoverable = true;
        else if (mode == BluetoothAdapter.SCAN_MODE_CONNECTABLE || mode == BluetoothAdapter.SCAN_MODE_NONE)
            discoverable = false;
    }

    /**
     * CoreActivity.onActivityResult handles request code 2.
     */
    public void requestBluetoothDiscoverable() {
        CoreActivity activity = CoreGame.activity();
        if (activity != null) {
            // No EXTRA_DISCOVERABLE_DURATION is given, so the system default duration applies.
            activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE), 2);
        }
    }

    public void startDiscovery() {
        if (adapter == null)
            return;
        PermissionsHelper.checkAndRequestPermissions(CoreApplication.getBluetoothPermissions(), (resultCode, resultData) -> {
            // Only result code 1 starts discovery; any other code does nothing.
            if (resultCode == 1) {
                try {
                    // A running discovery is cancelled first, so the scan starts afresh.
                    if (adapter.isDiscovering())
                        adapter.cancelDiscovery();
                    adapter.startDiscovery();
                } catch (SecurityException e) {
                    CoreApplication.logMsg("BluetoothConnector.startDiscovery() error " + e.getMessage(), true);
                }
            }
        });
    }

    public boolean isScanning() {
        return scanning;
    }

    public void setScanning(boolean scanning) {
        this.scanning = scanning;
    }

    /**
     * No option sets this: the full lobby lists unpaired devices with the paired ones.
     */
    public boolean isDisplayUnpaired() {
        return false;
    }

    /**
     * Adapter off: asks to switch it on; long touch: opens the Bluetooth settings.
     */
    public void showBluetoothSettings(boolean longTouch) {
        if (adapter == null) {
            return;
        }
        CoreActivity activity = CoreGame.activity();
        if (activity == null) {
            return;
        }
        // Built before the adapter check, so the same text is logged in both branches.
        String info = "Bluetooth " + CoreGame.getString(R.string.lang_is3) + " " + getStatusInfo();
        if (!isEnabled()) {
            CoreApplication.logMsg(info, true);
            activity.requestBluetoothOn();
        } else if (longTouch) {
            CoreApplication.logMsg(info + "; " + CoreGame.getString(R.string.net_open_settings), true);
            activity.startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
        }
    }

    /**
     * Adds the paired devices to the map; the lobby list reads the map on every redraw.
     */
    public void updateDeviceList() {
        if (adapter == null)
            return;
        try {
            Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
            // getBondedDevices can return null, for example while the adapter is off.
            if (bondedDevices != null) {
                for (BluetoothDevice device : bondedDevices) {
                    // Devices are only marked here, never unmarked. A device unpaired later keeps
                    // paired until cleanupRemoteDevices.
                    getRemote(device).paired = true;
                }
            }
        } catch (SecurityException e) {
            CoreApplication.logMsg("BluetoothConnector.updateDeviceList() error " + e.getMessage(), true);
        }
    }

    /**
     * Logs the status when it changed.
     */
    public void updateStatusInfo() {
        String info = "Bluetooth " + CoreGame.getString(R.string.lang_is3) + " " + getStatusInfo();
        // statusInfo starts null, so the first call always logs.
        if (!info.equals(statusInfo)) {
            statusInfo = info;
            CoreApplication.logMsg(info, true);
        }
    }

    @Override
    public String getStatusInfo() {
        return CoreGame.getString(isEnabled() ? R.string.net_enabled : R.string.net_disabled);
    }

    /**
     * Every known device is reported DISCONNECTED and its connection closed before the map is
     * emptied; the paired devices are listed again.
     */
    public void cleanupRemoteDevices() {
        synchronized (remoteDeviceMap) {
            for (RemoteBluetoothDevice rd : remoteDeviceMap.values()) {
                getHandler().txPlayerState(rd, ControlHandler.PlayerState.DISCONNECTED);
                rd.closeConnection();
            }
            remoteDeviceMap.clear();
        }
        // Called outside the lock; getRemote takes it again for each paired device.
        updateDeviceList();
    }

    public static String getLocalBluetoothName() {
        // Reads the default adapter directly, so it works without a connector instance.
        BluetoothAdapter localAdapter = BluetoothAdapter.getDefaultAdapter();
        if (localAdapter == null)
            return null;
        try {
            return localAdapter.getName();
        } catch (SecurityException e) {
            return null;
        }
    }

    public static String getDeviceName(BluetoothDevice device) {
        try {
            return device.getName();
        } catch (SecurityException e) {
            return null;
        }
    }

    public Map<String, RemoteBluetoothDevice> getRemoteDeviceMap() {
        // This is the live map, so a caller iterating it must synchronize on it as this class
        // does.
        return remoteDeviceMap;
    }

    /**
     * A copy, so the lobby can iterate it while the receiver adds devices.
     */
    public Set<RemoteBluetoothDevice> getRemoteDevices() {
        synchronized (remoteDeviceMap) {
            return new LinkedHashSet<RemoteBluetoothDevice>(remoteDeviceMap.values());
        }
    }

    public RemoteBluetoothDevice getRemote(BluetoothDevice device) {
        synchronized (remoteDeviceMap) {
            // The lookup and the put share one lock, so one address never gets two
            // RemoteBluetoothDevice objects.
            RemoteBluetoothDevice rd = remoteDeviceMap.get(device.getAddress());
            if (rd == null) {
                rd = new RemoteBluetoothDevice(this, device);
                // Runs before the put and still under the lock.
                onRemoteDeviceCreated(rd);
                remoteDeviceMap.put(device.getAddress(), rd);
            }
            return rd;
        }
    }

    public RemoteBluetoothDevice getRemote(String address) {
        // A null address returns null without touching the map.
        if (address == null)
            return null;
        synchronized (remoteDeviceMap) {
            return remoteDeviceMap.get(address);
        }
    }

    /**
     * Only BluetoothLEConnector has BLE devices.
     */
    public RemoteDevice getBLERemote(String address) {
        return null;
    }

    /**
     * Like WifiConnector.startConnectionThread, the new peer is asked to join and to identify.
     */
    public void startConnectionThread(BluetoothSocket socket, String socketType) {
        BluetoothConnectionThread connectionThread = new BluetoothConnectionThread(this, socket, socketType);
        // The thread starts before the remote is looked up, so the requests below can use its
        // connection.
        connectionThread.start();
        // Creates the entry if the device was not known yet, for example when it is unpaired.
        RemoteBluetoothDevice rd = getRemote(socket.getRemoteDevice());
        CoreApplication.logMsg(String.format("BluetoothConnector.startConnectionThread() %s: %s", CoreGame.getString(R.string.net_remote_device), rd.getInfoString()), true);
        // REQUEST is sent before IDENTIFY.
        getHandler().txGameState(rd, ControlHandler.GameState.REQUEST);
        getHandler().txGameIdentify(rd);
    }

    /**
     * Received text goes to the control handler, which splits it into lines.
     */
    public void sendMsgToApp(RemoteBluetoothDevice rd, String msg) {
        // The text may hold several lines or only part of one; joining and splitting are the
        // handler's job.
        Message nMsg = getHandler().obtainMessage(ControlHandler.MessageType.HANDLER_BT.getValue());
        Bundle bundle = new Bundle();
        bundle.putString("MSG", msg);
        bundle.putString("BT", rd.getIdString());
        nMsg.setData(bundle);
        nMsg.sendToTarget();
    }

    /**
     * Closing sets the device state to 0, which ends the connection thread's read loop.
     */
    public void connectionLost(RemoteBluetoothDevice rd) {
        CoreApplication.logMsg("BluetoothConnector.connectionLost() " + rd.getInfoString(), true);
        rd.closeConnection();
    }

    public void connectionFailed(RemoteBluetoothDevice rd) {
        CoreApplication.logMsg("BluetoothConnector.connectionFailed() " + rd.getInfoString(), true);
        // The failure is counted before the connection closes.
        rd.incConnectFailures();
        rd.closeConnection();
    }

    @Override
    public void sendRemoteMessage(RemoteDevice remote, String msg) {
        if (remote == null)
            return;
        // Only a RemoteBluetoothDevice may be passed; any other type fails this cast.
        BluetoothConnectionThread connectionThread = ((RemoteBluetoothDevice) remote).getConnectionThread();
        // With no connection thread the message is dropped, and neither the timestamp nor the
        // counter changes.
        if (connectionThread != null) {
            remote.updateTxTimestamp();
            remote.txPacketCounter++;
            // newline-terminated, so the receiving side can split the stream into lines
            connectionThread.write((msg + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    public void connectTo(RemoteDevice remoteDevice) {
        CoreApplication.logMsg("BluetoothConnector.connectTo() Connect to game at " + remoteDevice.getDeviceName(), true);
        RemoteBluetoothDevice rbd = (RemoteBluetoothDevice) remoteDevice;
        new BluetoothClientThread(this, rbd.getDevice(), true).start();
    }
}

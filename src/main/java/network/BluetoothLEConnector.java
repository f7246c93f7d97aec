package network;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.ParcelUuid;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import app.CoreApplication;
import app.PermissionsHelper;

import game.RemoteDevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import network.bluetooth.RemoteBLEDevice;
import network.bluetooth.RemoteBluetoothDevice;

import org.json.JSONObject;

/*
  Represent the Bluetooth LE connectivity subsystem on Android.
  When running as the server app it advertises the Neon service and serves it through a GATT server,
  so that other devices can connect to us, read our identity and exchange AppMessages.
 */
public class BluetoothLEConnector extends BluetoothConnector {

  // Neon States specific to BLE Networking
  // 'Disconnected' state is mandatory
  public final static int NEON_BLE_STATE_NONE       = 0; // we're doing nothing
  public final static int NEON_BLE_STATE_CONNECTING = 1; // now initiating an outgoing connection
  public final static int NEON_BLE_STATE_CONNECTED  = 2; // now connected to a remote device

  // Identifiers for the Neon Service, its characteristics and descriptors (128 bit UUIDs)

  private final String NEON_SERVICE_UUID           = "75577b17-5d27-4587-2323-d5f7d2327077"; // Neon Service UUID
  private final String CHAR_FOR_READ_UUID          = "75577b23-5d27-4587-2323-d5f7d2327077"; // read characteristic
  private final String CHAR_FOR_WRITE_UUID         = "75577b25-5d27-4587-2323-d5f7d2327077"; // write characteristic
  private final String CHAR_FOR_INDICATE_UUID      = "75577b27-5d27-4587-2323-d5f7d2327077"; // indicate characteristic
  private final String DESC_FOR_READ_UUID          = "00002901-0000-1000-8000-00805f9b34fb"; // descriptor of the read characteristic
  private final String DESC_FOR_INDICATE_UUID      = "00002902-0000-1000-8000-00805f9b34fb"; // descriptor used by clients to register for indications


  /** Stores a reference to the BLE Stack of the Android device. Can be null if not supported */
  @Nullable
  private static BluetoothAdapter bluetoothAdapter;

  /** Gets the application's BluetoothManager when BLE is supported, so that we can get {@link BluetoothGattServer} handles to this device. */
  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
  @Nullable // when BLE not supported
  private static BluetoothManager bluetoothManager;

  /** Handles BLE advertisements for this node */
  private @Nullable BluetoothLeAdvertiser bleAdvertiser = null;

  /** Callback to receive information about BLE advertisements. */
  private @Nullable AdvertiseCallback bleAdvertiseCallback = null;

  /**
   * Initializes a GATT Server to transfer Neon packets to clients.
   * This instance should be closed when it's no longer used.
   * Can be null if the server could not be opened.
   */
  private @Nullable BluetoothGattServer bleGattServer = null;


  /** Represents all devices connected to our gatt server and their states */
  @NonNull private final Map<String, RemoteBluetoothDevice> connectedCentralsMap = new HashMap<>();

  /** Stores all BLE devices that connect to us / we connect to */
  @NonNull private final Map<String, RemoteBLEDevice> remoteBleDeviceMap = new HashMap<>();

  /** Collects the parts of long (prepared) writes per device until the client executes them */
  @NonNull private final Map<String, ByteArrayOutputStream> preparedWrites = new HashMap<>();

  /** Gatt Server callback for when devices are connecting to us */
  @NonNull
  private final BluetoothGattServerCallback bleGattServerCallback = new BluetoothGattServerCallback() {

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
      if (status == BluetoothGatt.GATT_SUCCESS) {
        if (newState == BluetoothGatt.STATE_CONNECTED) {
          // Calling connect on the server for a central that is already linked makes the stack
          // keep the link open from the server side. Because centrals never enter
          // connectedCentralsMap, this call happens on every connect event.
          if (!connectedCentralsMap.containsKey(device.getAddress())) {
            try {
              // Throws a NullPointerException if the callback fires after bleGattServer was
              // cleared or never set. The callback is registered only through openGattServer, so
              // the field is normally set by then.
              bleGattServer.connect(device, false);
            } catch (SecurityException e) {
              CoreApplication.logMsg("BluetoothGattServerCallback: onConnectionStateChange() error " + e.getMessage(), true);
            }
          }
          // This runs even when connect threw a SecurityException, so the remote is still marked
          // connected.
          handleDeviceConnected(device);
        } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
          handleDeviceDisconnected(device);
        }
      } else {
        CoreApplication.logMsg(String.format(Locale.ENGLISH,
                "BluetoothGattServerCallback: Device '%s' disconnected with status %d",
                getDeviceName(device),
                status
        ), true);
        handleDeviceDisconnected(device);
      }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void handleDeviceConnected(BluetoothDevice device) {
      CoreApplication.logMsg(String.format(Locale.ENGLISH,
              "BluetoothGattServerCallback.handleDeviceConnected: Central '%s' (%s) connected",
              getDeviceName(device),
              device.getAddress()
      ), true);

      // connected, so update the status
      RemoteBLEDevice remote = getBLERemote(device);
      // getBLERemote creates and stores a remote on first contact, so any connecting central gets
      // a map entry. That entry is what the descriptor handlers later check.
      remote.setConnState(NEON_BLE_STATE_CONNECTED);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void handleDeviceDisconnected(BluetoothDevice device) {
      CoreApplication.logMsg(String.format(Locale.ENGLISH,
              "BluetoothGattServerCallback.handleDeviceDisconnected: Central '%s' (%s) disconnected",
              getDeviceName(device),
              device.getAddress()
      ), true);

      // disconnected, so update the status
      RemoteBLEDevice remote = getBLERemote(device);
      // Disconnect keeps the map entry and only resets the state. A returning device reuses the
      // same RemoteBLEDevice, and its packet counters are kept.
      remote.setConnState(NEON_BLE_STATE_NONE);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override // lets clients read our identity info
    public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
      // Only the read characteristic answers reads. Each response starts at the requested offset,
      // so identity JSON longer than one ATT read is served in parts.
      boolean charSuccess = characteristic.getUuid().equals(UUID.fromString(CHAR_FOR_READ_UUID));
      CoreApplication.logMsg(String.format(Locale.ENGLISH,
              "BluetoothGattServerCallback.onCharacteristicReadRequest: Device '%s' (%s)" +
                      " from UUID='%s' (%s)",
              getDeviceName(device),
              device.getAddress(),
              characteristic.getUuid().toString(),
              (charSuccess ? "Success" : "Failure")
      ), true);
      try {
        if (charSuccess) {
          CoreApplication.logMsg("BluetoothGattServerCallback.onCharacteristicReadRequest: Success", true);
          // get handler from app, then create json and convert it to a string
          JSONObject json = getHandler().getIdentityInfo();
          String infoStr = json.toString();
          byte[] value = infoStr.getBytes(StandardCharsets.UTF_8);

          // make sure the remote device is registered
          getBLERemote(device);
          if (offset > value.length) {
            bleGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, null);
          } else {
            bleGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, Arrays.copyOfRange(value, offset, value.length));
          }
        } else { // data retrieval failed
          CoreApplication.logMsg("BluetoothGattServerCallback.onCharacteristicReadRequest: Failure", true);
          bleGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null);
        }
      } catch (SecurityException e) {
        CoreApplication.logMsg("BluetoothGattServerCallback: onConnectionStateChange() error " + e.getMessage(), true);
      }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override // accept AppMessages from clients
    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
      // A plain write is treated as one complete message. The parts of a long (prepared) write are
      // collected and reach the app as one message when the client executes the write.
      boolean charSuccess = characteristic.getUuid().equals(UUID.fromString(CHAR_FOR_WRITE_UUID));
      CoreApplication.logMsg(String.format(Locale.ENGLISH,
              "BluetoothGattServerCallback.v: Device '%s' (%s)" +
                      " from UUID='%s' (%s)",
              getDeviceName(device),
              device.getAddress(),
              characteristic.getUuid().toString(),
              (charSuccess ? "Success" : "Failure")
      ), true);
      // note that there is no length checking for the data that we received
      try {
        if (charSuccess) {
          CoreApplication.logMsg("BluetoothGattServerCallback.onCharacteristicWriteRequest: Success", true);

          // get json string and remote device
          RemoteBLEDevice remote = getBLERemote(device);
          if (preparedWrite) {
            ByteArrayOutputStream buffer = preparedWrites.get(device.getAddress());
            if (buffer == null) {
              buffer = new ByteArrayOutputStream();
              preparedWrites.put(device.getAddress(), buffer);
            }
            if (value != null) {
              buffer.write(value, 0, value.length);
            }
            bleGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
            return;
          }
          // A null payload is passed on as an empty message rather than being dropped.
          String infoStr = "";
          if (value != null) {
            infoStr = new String(value, StandardCharsets.UTF_8);
          }

          // send the message to the app
          sendMsgToApp(remote, infoStr);

          // send the response we received this message
          bleGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
        } else { // data write failed
          bleGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null);
        }
      } catch (SecurityException e) {
        CoreApplication.logMsg("BluetoothGattServerCallback: onCharacteristicWriteRequest() error " + e.getMessage(), true);
      }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override // completes or cancels a long write from a client
    public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
      ByteArrayOutputStream buffer = preparedWrites.remove(device.getAddress());
      try {
        if (execute && buffer != null) {
          sendMsgToApp(getBLERemote(device), new String(buffer.toByteArray(), StandardCharsets.UTF_8));
        }
        bleGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
      } catch (SecurityException e) {
        CoreApplication.logMsg("BluetoothGattServerCallback: onExecuteWrite() error " + e.getMessage(), true);
      }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override // client reads the read (DESC_FOR_READ_UUID) or indicate (DESC_FOR_INDICATE_UUID) descriptor
    public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
      try {
        boolean descIdentitySuccess = descriptor.getUuid().equals(UUID.fromString(DESC_FOR_INDICATE_UUID));
        boolean descReadSuccess = descriptor.getUuid().equals(UUID.fromString(DESC_FOR_READ_UUID));
        // The indicate descriptor is labelled "Ident" because writing it triggers the identity
        // push below.
        String descName = descIdentitySuccess ? "Ident" : (descReadSuccess ? "Read" : "");

        // this unknown descriptor
        if (!descIdentitySuccess && !descReadSuccess) {
          // unknown descriptor, so just send back 'FAILURE'
          CoreApplication.logMsg(String.format(Locale.ENGLISH,
                  "BluetoothGattServerCallback.onDescriptorReadRequest: Unknown descriptor read;" +
                          " device='%s' (%s)",
                  getDeviceName(device),
                  device.getAddress()
          ), true);
          bleGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null);
        } else { // this is the identity target or read target
          CoreApplication.logMsg(String.format(Locale.ENGLISH,
                  "BluetoothGattServerCallback.onDescriptorReadRequest: " + descName +
                          " descriptor read; device='%s' (%s)",
                  getDeviceName(device),
                  device.getAddress()
          ), true);

          // report whether indications are enabled for this client
          byte[] returnValue;
          // Reports indications as enabled for any device that has a RemoteBLEDevice entry, rather
          // than storing what the client wrote. A read on the characteristic or a write registers
          // the device, so a second descriptor read afterwards always answers enabled.
          if (remoteBleDeviceMap.containsKey(device.getAddress())) { // when he is known to us, report indications as enabled
            returnValue = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
          } else { // otherwise report them as disabled
            returnValue = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
          }
          bleGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, returnValue);
        }
      } catch (SecurityException e) {
        CoreApplication.logMsg("BluetoothLEConnector.onDescriptorReadRequest() error " + e.getMessage(), true);
      }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override // client writes the read (DESC_FOR_READ_UUID) or indicate (DESC_FOR_INDICATE_UUID) descriptor
    public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
      CoreApplication.logMsg(String.format(Locale.ENGLISH,
              "BluetoothGattServerCallback.onDescriptorWriteRequest: Device '%s' (%s)",
              getDeviceName(device),
              device.getAddress()
      ), true);

      try {
        boolean descIdentitySuccess = descriptor.getUuid().equals(UUID.fromString(DESC_FOR_INDICATE_UUID));
        boolean descReadSuccess = descriptor.getUuid().equals(UUID.fromString(DESC_FOR_READ_UUID));
        String descName = (descIdentitySuccess ? "Ident" : (descReadSuccess ? "Read" : ""));

        // this unknown descriptor
        if (!descIdentitySuccess && !descReadSuccess) {
          // unknown descriptor, so just send back 'FAILURE'
          CoreApplication.logMsg(String.format(Locale.ENGLISH,
                  "BluetoothGattServerCallback.onDescriptorWriteRequest: Unknown descriptor read;" +
                          " device='%s' (%s)",
                  getDeviceName(device),
                  device.getAddress()
          ), true);
          bleGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null);

        } else { // this is the identity target or read target
          CoreApplication.logMsg(String.format(Locale.ENGLISH,
                  "BluetoothGattServerCallback.onDescriptorWriteRequest: " + descName + " descriptor write;" +
                          " device='%s' (%s)",
                  getDeviceName(device),
                  device.getAddress()
          ), true);

          // report whether indications are enabled for this client
          byte[] returnValue;
          // The response echoes the stored state, not the written value. A client that writes
          // DISABLE still gets ENABLE back once it is registered. The first write from a new
          // device answers DISABLE, because it is registered only in the branch below.
          if (remoteBleDeviceMap.containsKey(device.getAddress())) { // when he is known to us, report indications as enabled
            returnValue = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
          } else { // otherwise report them as disabled
            returnValue = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
          }
          bleGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, returnValue);
          // Runs after sendResponse, so the client has its write acknowledged before the identity
          // indication arrives. Swapping the order could push the indication ahead of the
          // response.
          if (descIdentitySuccess) { // he registered for indications, so mark him connected and send our identity
            RemoteBLEDevice remote = getBLERemote(device);
            remote.setConnState(NEON_BLE_STATE_CONNECTED);
            // The value written is not inspected. Any write to this descriptor, including a
            // disable request, marks the device connected and pushes the identity.
            sendIndicate(device);
          }
        }
      } catch (SecurityException e) {
        CoreApplication.logMsg("BluetoothLEConnector.onDescriptorReadRequest() error " + e.getMessage(), true);
      }
    }
  };

  public BluetoothLEConnector(ControlHandler handler) {
    super(handler);

    // these calls don't create services nor listeners
    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    bluetoothManager = (BluetoothManager) CoreApplication.instance().getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
  }

  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
  @Override
  void bluetoothStateOn() {
    super.bluetoothStateOn();
    // Only the server app advertises and hosts GATT. The order matters: the service must exist
    // before clients that see the advertisement try to connect.
    if (CoreApplication.instance().isServerApp()) {
      startBleGattServer();
      startBleAdvertising();
    }
  }

  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
  @Override
  synchronized void bluetoothStateOff() {
    if (CoreApplication.instance().isServerApp()) {
      // Advertising is stopped before the server is closed, so no new central is drawn to a server
      // that is going away.
      stopBleAdvertising();
      stopBleGattServer();
    }

    super.bluetoothStateOff();
  }

  /**
   * Do a cleanup on BLE specific structures
   */
  @Override
  public void terminateBluetooth() {
    // Only advertising is stopped here. The GATT server stays open unless bluetoothStateOff ran.
    stopBleAdvertising();
    super.terminateBluetooth();
  }

  /**
   * Creates a new {@link RemoteBLEDevice} instance for the given Bluetooth device.
   * @param device The Bluetooth device.
   * @return The created {@link RemoteBLEDevice} instance.
   * This does not store the reference in our runtime map.
   */
  @NonNull
  private RemoteBLEDevice createBLERemote(@NonNull BluetoothDevice device) {
    /* Create instance. */
    RemoteBLEDevice remote = new RemoteBLEDevice(this, device);
    onRemoteDeviceCreated(remote);
    return remote;
  }

  /**
   * Get the {@link RemoteBLEDevice} instance for the given Bluetooth device.
   * If it doesn't exist {@link #createBLERemote(BluetoothDevice)} will be called and a reference will be stored.
   * @param device The Bluetooth device.
   * @return The {@link RemoteBLEDevice} instance.
   */
  @NonNull
  public RemoteBLEDevice getBLERemote(@NonNull BluetoothDevice device) {
    // Get device address to access remotes map
    String id = device.getAddress();

    // Get remote instance
    // Don't lock the map use this method to use the lock
    RemoteBLEDevice remote = getBLERemote(id);
    // If remote doesn't exist we create a new one
    if (remote == null) {
      remote = createBLERemote(device);

      // Store new remote instance
      synchronized (this.remoteBleDeviceMap) {
        this.remoteBleDeviceMap.put(id, remote);
      }
    }

    // Return remote instance
    return remote;
  }

  /**
   * Gets the {@link RemoteBLEDevice} instance for the given Bluetooth address.
   * @param address The Bluetooth address of the remote device.
   * @return The {@link RemoteBLEDevice} instance associated with the Bluetooth address, or {@code null} if none exists.
   */
  @Override
  @Nullable
  public RemoteBLEDevice getBLERemote(@NonNull String address) {
    RemoteBLEDevice remote = null;

    synchronized (this.remoteBleDeviceMap) {
      if (this.remoteBleDeviceMap.containsKey(address)) {
        remote = this.remoteBleDeviceMap.get(address);
      }
    }

    return remote;
  }

  /**
   * Advertise this Neon device's BLE service to let other devices find us in the neighborhood.
   */
  public void startBleAdvertising() {
    // Advertising needs API 21. On older versions nothing is advertised, and no error is raised.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Callback when advertise has started or failed
      if (bleAdvertiseCallback == null) {
        bleAdvertiseCallback = new AdvertiseCallback() {
          @Override
          public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            CoreApplication.logMsg("BluetoothLEConnector: Advertise Started. appRandomId=" + CoreApplication.getAppRandomIdStr(), true);
          }

          @Override
          public void onStartFailure(int errorCode) {
            CoreApplication.logMsg("BluetoothLEConnector: Advertise Failed.", true);
          }
        };
      }

      // initialize the advertiser
      if (bleAdvertiser == null) {
        // getBluetoothLeAdvertiser returns null when the adapter is off or does not support
        // peripheral mode. In that case nothing is advertised.
        bleAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
        if (bleAdvertiser == null) {
          CoreApplication.logMsg("BluetoothLEConnector: BLE advertising not supported", true);
          return;
        }
      }

      // our random app id is advertised as manufacturer data instead of the device name
      byte[] appRandomId = CoreApplication.getAppRandomId();

      // advertise the neon service, but don't advertise its offered characteristics
      AdvertiseSettings settings = new AdvertiseSettings.Builder()
              .setConnectable(true) // mandatory for Neon
              .setTimeout(0)
              .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM) // max power seems too much for phones
              .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
              .build();

      AdvertiseData data = new AdvertiseData.Builder()
              .setIncludeDeviceName(false) // the name is transmitted over the GATT identity instead
              .setIncludeTxPowerLevel(false) // saves 3 bytes and it's not necessary
              .addServiceUuid(new ParcelUuid(UUID.fromString(NEON_SERVICE_UUID))) // needed to discover Networking
              .addManufacturerData(0, appRandomId) // needed to identify Neon Players
              .build();

      // If we don't have permissions, prompt for them and if we have them just advertise
      PermissionsHelper.checkAndRequestPermissions(CoreApplication.getBluetoothPermissions(), (resultCode, resultData) -> {
        // The advertiser is started asynchronously, after the permission result arrives, so
        // startBleAdvertising returns before advertising begins.
        if (resultCode == 1) { // only advertise with the right permissions
          // start the advertiser
          try {
            bleAdvertiser.startAdvertising(settings, data, bleAdvertiseCallback);
          } catch (SecurityException e) {
            CoreApplication.logMsg("BluetoothLEConnector.initBleAdvertiser() error " + e.getMessage(), true);
          }
        }
      });
    }
  }

  /**
   * stops the advertiser
   */
  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
  private void stopBleAdvertising() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // If advertising never started, the advertiser is null and there is nothing to stop. The
      // callback may still be null if the advertiser exists, because both are set in separate
      // steps.
      if (bleAdvertiser == null) {
        return;
      }

      try {
        bleAdvertiser.stopAdvertising(bleAdvertiseCallback);
      } catch (SecurityException e) {
        CoreApplication.logMsg("BluetoothLEConnector.stopBleAdvertising() error " + e.getMessage(), true);
      }
    }
  }

  /**
   * Creates a new {@link BluetoothGattServer} instance that allows other Neon-compatible devices to interact with us.
   */
  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
  private void startBleGattServer() {
    try {
      // Reopening replaces the previous reference without closing it. It relies on
      // stopBleGattServer having run on the last state-off.
      bleGattServer = bluetoothManager.openGattServer(CoreApplication.instance().getApplicationContext(), bleGattServerCallback);

      if (bleGattServer == null) {
        CoreApplication.logMsg("BluetoothLEConnector: Unable to create GATT server", true);
        return;
      }
      // Create and add service to serve its data
      boolean result = bleGattServer.addService(createNeonGattService());
      // The logged text has no separator before the true/false value.
      CoreApplication.logMsg("BluetoothLEConnector: bleGattServer.addService" + (result ? "true" : "false"), true);
    } catch (SecurityException e) {
      CoreApplication.logMsg("BluetoothLEConnector.startBleGattServer() error " + e.getMessage(), true);
    }
  }

  /**
   * Closes the current instance
   */
  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
  private void stopBleGattServer() {
    if (bleGattServer == null) {
      return;
    }

    try {
      // The field is not cleared after close, so later callbacks or sends still see the closed
      // instance.
      bleGattServer.close();
    } catch (SecurityException e) {
      CoreApplication.logMsg("BluetoothLEConnector.stopBleGattServer() error " + e.getMessage(), true);
    }
  }

  /**
   * Creates a {@link BluetoothGattService} that complies with Neon's protocol.
   * That service is then used as server for our Neon networking.
   */
  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
  @NonNull
  private BluetoothGattService createNeonGattService() {
    CoreApplication.logMsg("BluetoothLEConnector.createNeonGattService()", true);
    //  each service contains its unique id and various types
    BluetoothGattService service = new BluetoothGattService(UUID.fromString(NEON_SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);

    // each characteristic contains its unique id and various types (they describe what operations can be performed on the characteristic)
    BluetoothGattCharacteristic pReadChar = new BluetoothGattCharacteristic(UUID.fromString(CHAR_FOR_READ_UUID),
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_INDICATE,
            BluetoothGattCharacteristic.PERMISSION_READ);

    // define the descriptors for the above read characteristic, with read and write permissions
    BluetoothGattDescriptor pReadDesc = new BluetoothGattDescriptor(UUID.fromString(DESC_FOR_READ_UUID),
            BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    pReadChar.addDescriptor(pReadDesc);

    BluetoothGattCharacteristic pWriteChar = new BluetoothGattCharacteristic(UUID.fromString(CHAR_FOR_WRITE_UUID),
            BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE);

    // use PROPERTY_INDICATE for indications, and a descriptor must be added for them
    BluetoothGattCharacteristic pIndicateChar = new BluetoothGattCharacteristic(UUID.fromString(CHAR_FOR_INDICATE_UUID),
            BluetoothGattCharacteristic.PROPERTY_INDICATE,
            BluetoothGattCharacteristic.PERMISSION_READ);

    // define the descriptors for the above indication characteristic, with read and write permissions
    BluetoothGattDescriptor pIndicateDesc = new BluetoothGattDescriptor(UUID.fromString(DESC_FOR_INDICATE_UUID),
            BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    pIndicateChar.addDescriptor(pIndicateDesc);

    service.addCharacteristic(pReadChar);
    service.addCharacteristic(pWriteChar);
    service.addCharacteristic(pIndicateChar);

    return service;
  }

  /**
   * Passes incoming messages from our BLE server (bleGattServerCallback)
   * on to the application through the handler.
   */
  public void sendMsgToApp(RemoteBLEDevice remote, String msg) {
    // The counter is incremented outside any lock. It is updated from the binder callback thread.
    remote.rxPacketCounter++;

    // The message goes to the app's handler thread. "MSG" carries the payload with a newline
    // appended, and "BLE" carries the remote id used to route replies.
    Message nMsg = getHandler().obtainMessage(ControlHandler.MessageType.HANDLER_BLE.getValue());
    Bundle bundle = new Bundle();
    bundle.putString("MSG", msg + "\n");
    bundle.putString("BLE", remote.getIdString());
    nMsg.setData(bundle);
    nMsg.sendToTarget();
  }

  /**
   * Sends a message to a remote device.
   * Non-BLE devices are handled by the base connector.
   * @param remote The remote device to send the message to.
   * @param msg The message to send.
   */
  @Override
  public void sendRemoteMessage(RemoteDevice remote, String msg) {
    if (remote == null) {
      return;
    }

    // non-BLE devices are handled by the base connector
    if (!(remote instanceof RemoteBLEDevice)) {
      super.sendRemoteMessage(remote, msg);
      return;
    }

    RemoteBLEDevice bleRemote = (RemoteBLEDevice) remote;
    BluetoothDevice device = bleRemote.getDevice();

    // internal statistics
    remote.updateTxTimestamp();
    // Statistics are updated before the send, so they count attempts even when the notification
    // fails.
    remote.txPacketCounter++;

    // convert message to byte array
    byte[] bytes;
    // getBytes() without an argument uses the platform default charset, while incoming writes and
    // identity data are decoded and encoded as UTF-8. The trailing newline frames the message for
    // the receiver, and the same framing is applied on receive in sendMsgToApp.
    bytes = (msg + "\n").getBytes();

    // the message is delivered by a notification on the read characteristic
    BluetoothGattCharacteristic readChar = bleGattServer.getService(UUID.fromString(NEON_SERVICE_UUID)).getCharacteristic(UUID.fromString(CHAR_FOR_READ_UUID));
    readChar.setValue(bytes);

    try {
      // notifyCharacteristicChanged with confirm=false sends a notification, not an indication,
      // even though the read characteristic only declares PROPERTY_INDICATE. Messages over the ATT
      // payload limit are truncated by the stack, and nothing here splits them.
      bleGattServer.notifyCharacteristicChanged(device, readChar, false);
    } catch (SecurityException e) {
      CoreApplication.logMsg("BluetoothLEConnector.sendRemoteMessage() error " + e.getMessage(), true);
    }
  }

  // Sends our identity info to the device over the indicate characteristic
  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
  private void sendIndicate(BluetoothDevice device) {
    // get handler from app, then create json and convert it to a string
    JSONObject json = getHandler().getIdentityInfo();
    String jsonStr = json.toString();
    byte[] bytes = jsonStr.getBytes(StandardCharsets.UTF_8);

    // The identity goes out on the indicate characteristic, unlike messages. With confirm=false it
    // is sent as a notification, not an indication.
    BluetoothGattCharacteristic indicateChar = bleGattServer.getService(UUID.fromString(NEON_SERVICE_UUID)).getCharacteristic(UUID.fromString(CHAR_FOR_INDICATE_UUID));
    indicateChar.setValue(bytes);
    try {
      bleGattServer.notifyCharacteristicChanged(device, indicateChar, false);
    } catch (SecurityException e) {
      CoreApplication.logMsg("BluetoothLEConnector.sendRemoteMessage() error " + e.getMessage(), true);
    }
  }
}

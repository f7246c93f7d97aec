/*
 * Connects outward to one remote Bluetooth device over RFCOMM. The constructor cancels discovery,
 * builds a secure or insecure socket with the same UUIDs the accept thread listens on, and stores
 * that socket on the connector's RemoteBluetoothDevice entry. run blocks in connect and, on
 * success, passes the socket to startConnectionThread. On an IOException it retries once on a
 * socket made by reflection; if that also fails it reports connectionFailed for the device.
 */
package network.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import app.CoreApplication;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import network.BluetoothConnector;

public class BluetoothClientThread extends Thread {
	private final RemoteBluetoothDevice remoteDevice;
    private final BluetoothDevice mDevice;
    private BluetoothSocket mSocket;
    private BluetoothAdapter mAdapter;
    private final BluetoothConnector mBluetooth;
    private final String mSocketType;
    
	public BluetoothClientThread(BluetoothConnector parent, BluetoothDevice device, boolean secure) {
	    mBluetooth = parent;
	    mDevice = device;
	    mSocketType = secure ? "Secure" : "Insecure";
	    String threadName = "BluetoothClientThread" + mSocketType;
		Thread.currentThread().setName(threadName);
		CoreApplication.logMsg(threadName);
		mAdapter = BluetoothAdapter.getDefaultAdapter();

		// Cancel discovery because it will slow down a connection
		try {
			mAdapter.cancelDiscovery();
		} catch (SecurityException e) {
			CoreApplication.logMsg("BluetoothClientThread().run failed msg=" + e.getMessage(), true);
		}
		
		// Get a BluetoothSocket to connect with the given BluetoothDevice
		BluetoothSocket tmp = null;
		try {
            // Same UUIDs as used by the accept thread
			if (secure)
				tmp = device.createRfcommSocketToServiceRecord(BluetoothConnector.NEON_BT_UUID_SECURE);
			else
				tmp = device.createInsecureRfcommSocketToServiceRecord(BluetoothConnector.NEON_BT_UUID_INSECURE);
        } catch (SecurityException e) {
			CoreApplication.logMsg("BluetoothClientThread() failed msg=" + e.getMessage(), true);        	
        } catch (IOException e) { }
        // tmp is still null if socket creation threw, and run then reports failure without trying
        // to connect.
        mSocket = tmp;
        
		// The entry receives the socket even when it is null, and setConnectionSocket moves the
		// entry to state 1 either way.
		remoteDevice = mBluetooth.getRemote(device);
		remoteDevice.setConnectionSocket(mSocket);
	}
	
	@Override
	public void run() {
		if (mSocket == null) {
			mBluetooth.connectionFailed(remoteDevice);
			return;
		}
		// Make a connection to the BluetoothSocket
		try {
			// This is a blocking call and will only return on a
			// successful connection or an exception
			mSocket.connect();
        } catch (SecurityException e) {
			CoreApplication.logMsg("BluetoothClientThread().run SecurityException=" + e.getMessage(), true);
        } catch (IOException e) {
        	CoreApplication.logMsg(String.format("BluetoothClientThread().run -> fallback, IOException=%s", e.getMessage()), true);

        	// Try fall back method
			try {
				// The failed socket is closed before a replacement is made. A failure to close is
				// only logged, and the fallback still runs.
				mSocket.close();
			} catch (IOException e1) {
				CoreApplication.logMsg(String.format("BluetoothClientThread().run error closing socket, IOException=%s", e1.getMessage()), true);
			}
        	try {
				// Finds BluetoothDevice.createRfcommSocket(int) by reflection and calls it with
				// channel 1. That socket targets the fixed RFCOMM channel instead of looking up
				// the service UUID.
				Method m = mDevice.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
				mSocket = (BluetoothSocket) m.invoke(mDevice, 1);
				if (mSocket != null) {
					mSocket.connect();
					// A successful fallback starts the connection thread and returns early,
					// skipping the connectionFailed report below.
					mBluetooth.startConnectionThread(mSocket, mSocketType);
					return;
				}
			} catch (SecurityException e2) {
				CoreApplication.logMsg("BluetoothClientThread().run fallback failed msg=" + e2.getMessage(), true);
			} catch (IOException e2) {
				CoreApplication.logMsg(String.format("fallback: unable to startClientThread() %s socket, msg=%s", mSocketType, e2.getMessage()), true);
			} catch (InvocationTargetException e2) {
				CoreApplication.logMsg("BluetoothClientThread().run fallback failed InvocationTargetException=" + e2.getMessage(), true);
				e2.printStackTrace();
			} catch (IllegalAccessException e2) {
				CoreApplication.logMsg("BluetoothClientThread().run fallback failed IllegalAccessException=" + e2.getMessage(), true);
				e2.printStackTrace();
			} catch (NoSuchMethodException e2) {
				CoreApplication.logMsg("BluetoothClientThread().run fallback failed NoSuchMethodException=" + e2.getMessage(), true);
				e2.printStackTrace();
			}
        	// Reached only when the fallback did not connect. This path reports
        	// failure and returns without starting a connection thread.
        	mBluetooth.connectionFailed(remoteDevice);
        	return;
        }

		// Start the connected thread
		mBluetooth.startConnectionThread(mSocket, mSocketType);
	}
}

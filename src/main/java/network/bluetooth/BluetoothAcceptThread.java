/*
 * Runs a Bluetooth RFCOMM server loop that keeps going while the connector reports state 2. Each
 * pass opens a secure or insecure listening socket, chosen by the constructor flag, using the
 * connector's matching UUID. It then blocks in accept and hands each accepted socket to the
 * connector's startConnectionThread. When opening the listener fails, the thread sleeps and
 * retries; cancel closes the server socket so that a blocked accept throws.
 */
package network.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import app.CoreApplication;

import java.io.IOException;

import network.BluetoothConnector;

public class BluetoothAcceptThread extends Thread {
	private BluetoothConnector mBluetooth;
	private BluetoothAdapter mAdapter;
	private BluetoothServerSocket serverSocket;
	private final String mSocketType;
	private final boolean secure;
	
	public BluetoothAcceptThread(BluetoothConnector parent, boolean secure) {
		mBluetooth = parent;
		serverSocket = null;
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		this.secure = secure;
		mSocketType = secure ? "Secure" : "Insecure";
		String threadName = "BluetoothAcceptThread() " + mSocketType;
		Thread.currentThread().setName(threadName);
		CoreApplication.logMsg(threadName);
	}
	
	@Override
	public void run() {
		int iFailToListen = 0;
		
		while (mBluetooth.getBluetoothState() == 2) {
			// Listen for connection
			try {
				if (secure)
					serverSocket = mAdapter.listenUsingRfcommWithServiceRecord("BluetoothNeonControlSecure", BluetoothConnector.NEON_BT_UUID_SECURE);
				else
					serverSocket = mAdapter.listenUsingInsecureRfcommWithServiceRecord("BluetoothNeonControlInsecure", BluetoothConnector.NEON_BT_UUID_INSECURE);
			} catch (SecurityException e) {
				CoreApplication.logMsg("BluetoothAcceptThread() listen failed msg=" + e.getMessage(), true);
				try {
					sleep(3333);
				} catch (InterruptedException e1) {
				}
			} catch (IOException e) {
				// The counter is never reset after a successful listen, so this counts
				// IOExceptions since start or since the last stop. On the 20th, the connector is
				// stopped and counting restarts; earlier failures wait 3333 ms before the loop
				// retries.
				if (++iFailToListen == 20) {
					mBluetooth.bluetoothEmergencyStop();
					iFailToListen = 0;
				} else {
					try {
						sleep(3333);
					} catch (InterruptedException e1) {
					}
				}
			}
			
			// If listening failed, serverSocket is null and this loop is skipped, so the outer
			// loop tries again.
			while (serverSocket != null && mBluetooth.getBluetoothState() == 2) {
				BluetoothSocket socket;
				
				try {
					socket = serverSocket.accept();
				} catch(IOException e) {
					// Any accept IOException, including one caused by cancel closing the socket,
					// nulls serverSocket and drops back to the outer loop. That loop opens a fresh
					// listener if the state is still 2.
					cancel();
					break;
				}
				if (socket != null) {
					mBluetooth.startConnectionThread(socket, mSocketType);
				}
			}
		}
	}
	
	public void cancel() {
		try {
			if (serverSocket != null) serverSocket.close();
			serverSocket = null;
		} catch(IOException e) {
		}
	}
}

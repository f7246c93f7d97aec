/*
 * Tracks one classic Bluetooth peer, identified by its address, through btState. The state is 0
 * after closeConnection, 1 once a client socket is assigned, and 2 once a
 * BluetoothConnectionThread registers. isAlive reports state 2, which is also the condition for
 * the connection thread's read loop. So closeConnection stops that loop: it cancels the thread,
 * closes the socket and resets the state to 0. A connect-failure counter is kept with increment
 * and reset methods.
 */
package network.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import game.RemoteDevice;

import java.io.IOException;

import network.BluetoothConnector;
import network.Connector;

public class RemoteBluetoothDevice extends RemoteDevice {
	private final String address;
    private final BluetoothDevice device;
    public boolean paired = true;
    private int connectFailures = 0;
	private int btState = 0;
	private BluetoothSocket btSocket = null;
	BluetoothConnectionThread connectionThread = null;  // !=null active
	
	public RemoteBluetoothDevice(Connector parent, BluetoothDevice device) {
    	super(parent);
    	this.device = device;
    	this.address = device.getAddress();
    	if (device != null) setDeviceName(BluetoothConnector.getDeviceName(device));
    	
	}
	
	public BluetoothDevice getDevice() {
		return device;
	}

	@Override
	public boolean isDead() {
		return false;
	}

	public int getConnectFailures() {
		return connectFailures;
	}

	public void resetConnectFailures() {
		this.connectFailures = 0;
	}
	
	public void incConnectFailures() {
		this.connectFailures++;
	}
	
	public int getBtState() {
		return btState;
	}
	private void setBtState(int btState) {
		this.btState = btState;
	}
	
	void setConnectionSocket(BluetoothSocket connectionSocket) {
		this.btSocket = connectionSocket;
		btState = 1;
	}

	public BluetoothConnectionThread getConnectionThread() {
		return connectionThread;
	}
	
	void setConnectionThread(BluetoothConnectionThread thread) {
		// The previous thread is cancelled first, which closes its socket, before the new thread
		// replaces it.
		if (connectionThread != null) {
			connectionThread.cancel();
		}
		this.connectionThread = thread;
		thread.getSocket();
		btState = 2;
	}
	
	@Override
	public void closeConnection() {
		if (connectionThread != null) {
			connectionThread.cancel();
			connectionThread = null;
		}
		if (btSocket != null) {
			try {
				// Only a connected socket is closed here, but the reference is cleared in every
				// case.
				if (btSocket.isConnected()) btSocket.close();
			} catch (IOException e) { }
			btSocket = null;
		}
		setBtState(0);
	}
	
	@Override
	public boolean canConnect() {
		// Connecting is allowed whenever the parent connector, cast to BluetoothConnector, reports
		// itself enabled.
		return ((BluetoothConnector)getConnector()).isEnabled();
	}

	@Override
	public void sendMessage(String msg) {
		getConnector().sendRemoteMessage(this, msg);
	}

	@Override
	public boolean isAlive() {
		return btState == 2;
	}

	@Override
	public String getIdString() {
		return address;
	}

	@Override
	public String getInfoString() {
		if (getDeviceName() != null) return getDeviceName();
		return getIdString();
	}
}

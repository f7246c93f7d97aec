/*
 * Represents a Bluetooth Low Energy peer as a RemoteDevice identified by its hardware address.
 * connState is set from outside, and isAlive compares it with BluetoothProfile.STATE_CONNECTED.
 * Messages go through the parent connector's sendRemoteMessage, and canConnect always answers
 * false.
 */
package network.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import game.RemoteDevice;

import network.BluetoothConnector;
import network.Connector;

public class RemoteBLEDevice extends RemoteDevice {
	private final String address;
    private final BluetoothDevice device;
	private int connState = 0;
	
	public RemoteBLEDevice(Connector parent, BluetoothDevice device) {
    	super(parent);
    	this.device = device;
    	this.address = device.getAddress();
		if (device != null) setDeviceName(BluetoothConnector.getDeviceName(device));
    	
	}
	
	public int getConnState() {
		return connState;
	}
	
	public void setConnState(int connState) {
		this.connState = connState;
	}
	
	public BluetoothDevice getDevice() {
		return device;
	}

	@Override
	public boolean canConnect() {
		return false;
	}

	@Override
	public String getIdString() {
		return address;
	}

	@Override
	public void sendMessage(String msg) {
		getConnector().sendRemoteMessage(this, msg);
	}

	@Override
	public boolean isAlive() {
		return connState == BluetoothProfile.STATE_CONNECTED;
	}

	@Override
	public String getInfoString() {
		// Prefers the device name and falls back to the address.
		if (getDeviceName() != null) return getDeviceName();
		return getIdString();
	}
}

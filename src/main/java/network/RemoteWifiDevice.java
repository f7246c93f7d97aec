/*
 * Represents a controller reached over Wi-Fi, identified by IPv4 address and port. Messages are
 * handed to the connector, and the device counts as connectable only while the Wi-Fi connector is
 * connected and the device is alive.
 */
package network;

import game.RemoteDevice;

import java.net.Inet4Address;
import java.util.Locale;

@SuppressWarnings("ALL")
public class RemoteWifiDevice extends RemoteDevice
{
	private String ipAddress = null;
	private boolean broadcast = false;
	public Inet4Address inetAddress; // client address

	public RemoteWifiDevice(Connector connector, Inet4Address addr, int port)
	{
		super(connector);
		this.inetAddress = addr;
		// Inet4Address.toString() gives "hostname/address", so the first character is dropped: the
		// slash in front of the address when no host name is set.
		ipAddress = inetAddress.toString().substring(1);
		setPort(port);
	}

	public String getIpAddress()
	{
		return ipAddress;
	}
	boolean isBroadcast()
	{
		return broadcast;
	}
	void setBroadcast(boolean broadcast)
	{
		this.broadcast = broadcast;
	}

	@Override
	public void sendMessage(String msg)
	{
		getConnector().sendRemoteMessage(this, msg);
	}

	@Override
	public boolean canConnect()
	{
		boolean connected = ((WifiConnector)getConnector()).isConnected();
		if (connected)
		{
			boolean alive = isAlive();
			if (alive)
				return true;
		}
		return false;
	}

	@Override
	public String getIdString()
	{
		return String.format(Locale.ENGLISH, "%s:%d", ipAddress, getPort());
	}

	@Override
	public String getInfoString()
	{
		// The device name is appended only when it is non-empty and differs from the model. The IP
		// address is used when no text results.
		String info = getDeviceModel();
		if (getDeviceName() != null && !getDeviceName().isEmpty() &&
			!getDeviceName().equals(getDeviceModel()))
			info += " (" + getDeviceName() + ")";
		if (info == null || info.isEmpty())
			info = ipAddress;
		return info;
	}
}

package network;

import app.BaseApplication;

import game.RemoteDevice;

import java.util.Map;

// ServerWifiConnector is used at server (main game) device.
// Server receives client connections from broadcasting.
// We broadcast our own IP to clients and they connect to us.
public class ServerWifiConnector extends WifiConnector
{
	public ServerWifiConnector(ControlHandler handler)
	{
		super(handler);
		// Direct devices are pinged after 4545 ms without a send and broadcasts repeat every 2222
		// ms.
		MAX_PING_TIMESTAMP = 4545;
		MAX_BROADCAST_TIMESTAMP = 2222;
	}

	@Override
	public void onRemoteDeviceCreated(RemoteDevice remotedevice)
	{
		super.onRemoteDeviceCreated(remotedevice);
		// The tone is skipped during the first iterations.
		if (BaseApplication.instance().iterations > 3)
			BaseApplication.playTone(37, 333); // notification of new Wi-Fi connection
	}

	// general Control Server function:
	// - sends pings to all broadcast and direct devices to maintain the "alive" status of each
	// - automatically disconnects not active devices

	@Override
	public void connectionPing()
	{
		if (!isConnected())
			return;

		// broadcast yourself; send server info broadcasts (send multiple broadcasts in single thread loop)
		if (System.currentTimeMillis() - broadcastDeviceTxTimestamp > MAX_BROADCAST_TIMESTAMP)
		{
			for (int i = 0; i < getBroadcastDevices().size(); i++)
			{
				RemoteWifiDevice broadcastDevice = getBroadcastDevices().valueAt(i);
				getHandler().txPing(broadcastDevice);
			}
			broadcastDeviceTxTimestamp = System.currentTimeMillis();
		}

		// send ping messages and disconnect not active devices
		synchronized (BaseApplication.getWifiDevices())
		{
			// Iteration runs under the map's lock so devices cannot be added or removed while
			// being visited.
			Map<String, RemoteWifiDevice> remotewifidevices = BaseApplication.getWifiDevices();
			for (RemoteWifiDevice remotedevice : remotewifidevices.values())
			{
				if (System.currentTimeMillis() - remotedevice.getTxTimestamp() > MAX_PING_TIMESTAMP)
				{
					// Alive devices with a name get a ping, devices not yet dead are asked to
					// identify again, and dead ones still connected are dropped.
					if (remotedevice.isAlive() && !remotedevice.getDeviceName().isEmpty())
						getHandler().txPing(remotedevice);
					else if (!remotedevice.isDead())
						getHandler().txGameIdentify(remotedevice);
					else if (remotedevice.isConnected())
						getHandler().disconnectPlayer(remotedevice);
				}
			}
		}
	}

	@Override
	public void Iterate()
	{
		super.Iterate();
	}
}

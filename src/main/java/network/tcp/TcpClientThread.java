package network.tcp;

import app.CoreApplication;

import java.io.IOException;
import java.net.Socket;

import network.RemoteWifiDevice;
import network.WifiConnector;

/**
 * Connects as a client to a remote game over TCP; on success the socket goes to the WifiConnector,
 * which starts a TcpConnectionThread for it.
 */
public class TcpClientThread extends Thread {
	private final WifiConnector wifiConnector;
	private final RemoteWifiDevice remoteDevice;

	public TcpClientThread(WifiConnector c, RemoteWifiDevice rd) {
		super("TcpClientThread");
		wifiConnector = c;
		remoteDevice = rd;
	}

	@Override
	public void run() {
		Socket socket;
		try {
			// This is a blocking call and will only return on a
			// successful connection or an exception
			socket = new Socket(remoteDevice.inetAddress, remoteDevice.getPort());
		} catch (IOException e) {
			CoreApplication.logMsg(String.format("TcpClientThread.run() unable to connect to %s, msg=%s", remoteDevice.getIdString(), e.getMessage()), true);
			// A failure is only logged. The device gets no connection and the connector is not
			// told.
			return;
		}
		wifiConnector.startConnectionThread(socket);
	}
}

package network.tcp;

import android.os.Bundle;
import android.os.Message;
import android.util.SparseArray;

import app.CoreApplication;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import network.ControlHandler;
import network.RemoteWifiDevice;
import network.WifiConnector;

/**
 * The datagram socket on the listening port: sends the messages queued on the broadcast devices
 * (the GAME_PING discovery) to their address and port, and passes received datagrams to the
 * control handler.
 */
public class UdpCommunicationThread extends Thread {
	// Receives wait at most this long, so queued messages go out without much delay.
	private static final int RECEIVE_TIMEOUT = 50;	// ms

	private final WifiConnector wifiConnector;
	private final int port;
	private volatile boolean running = true;

	public UdpCommunicationThread(WifiConnector c, int port) {
		super("UdpCommunicationThread " + port);
		wifiConnector = c;
		this.port = port;
	}

	@Override
	public void run() {
		DatagramSocket socket = null;
		try {
			// Created unbound, so setReuseAddress can take effect before bind.
			socket = new DatagramSocket(null);
			// set before bind, so a socket left over from the last Wi-Fi connection does not block the port
			socket.setReuseAddress(true);
			// Needed to send the GAME_PING discovery to a broadcast address.
			socket.setBroadcast(true);
			socket.bind(new InetSocketAddress(port));
			socket.setSoTimeout(RECEIVE_TIMEOUT);
			CoreApplication.logMsg("UdpCommunicationThread.run() bound to port " + port);

			// A datagram longer than 2048 bytes is cut off at that length.
			byte[] buffer = new byte[2048];
			while (running) {
				sendBroadcastMessages(socket);
				// A fresh packet each round, because receive shrinks a packet's length to the last
				// datagram received.
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try {
					socket.receive(packet);
				} catch (SocketTimeoutException e) {
					continue;
				}
				sendMsgToApp(packet);
			}
		} catch (IOException e) {
			// Any error other than a receive timeout, including a failed bind, ends the thread.
			CoreApplication.logMsg("UdpCommunicationThread.run() error " + e.getMessage(), true);
		} finally {
			if (socket != null)
				socket.close();
		}
	}

	private void sendBroadcastMessages(DatagramSocket socket) {
		// Copied under the lock, so the sends below run without holding it.
		List<RemoteWifiDevice> devices = new ArrayList<RemoteWifiDevice>();
		SparseArray<RemoteWifiDevice> broadcastDevices = wifiConnector.getBroadcastDevices();
		synchronized (broadcastDevices) {
			for (int i = 0; i < broadcastDevices.size(); i++)
				devices.add(broadcastDevices.valueAt(i));
		}
		for (RemoteWifiDevice rd : devices) {
			Queue<String> queue = rd.getMsgQueue();
			for (;;) {
				String msg;
				synchronized (queue) {
					msg = queue.poll();
				}
				if (msg == null)
					break;
				// one datagram per message, already newline-terminated
				byte[] data = msg.getBytes(StandardCharsets.UTF_8);
				try {
					socket.send(new DatagramPacket(data, data.length, rd.inetAddress, rd.getPort()));
				} catch (IOException e) {
					// a failed send drops the message; receiving goes on
					CoreApplication.logMsg("UdpCommunicationThread send to " + rd.getIdString() + " failed msg=" + e.getMessage());
				}
			}
		}
	}

	private void sendMsgToApp(DatagramPacket packet) {
		// A server keys every client under CLIENT_PORT, as WifiConnector.startConnectionThread does.
		int devicePort = CoreApplication.instance().isServerApp() ? WifiConnector.CLIENT_PORT : packet.getPort();
		Message message = wifiConnector.getHandler().obtainMessage(ControlHandler.MessageType.HANDLER_WIFI.getValue());
		Bundle bundle = new Bundle();
		bundle.putString("MSG", new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8));
		// The handler finds the device by this address together with PORT.
		bundle.putString("IP", packet.getAddress().getHostAddress());
		bundle.putInt("PORT", devicePort);
		message.setData(bundle);
		message.sendToTarget();
	}

	/**
	 * This only stops the loop after the next receive timeout, within about 50 ms.
	 */
	public void setRunning(boolean running) {
		this.running = running;
	}
}

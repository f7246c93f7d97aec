package network.tcp;

import android.os.Bundle;
import android.os.Message;

import app.CoreApplication;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Queue;

import network.ControlHandler;
import network.RemoteWifiDevice;
import network.WifiConnector;

/**
 * Owns one connected TCP socket: received text goes to the control handler, and the messages
 * queued on the remote device (WifiConnector.sendRemoteMessage) are written to the socket.
 */
public class TcpConnectionThread extends Thread {
	// Reads wait at most this long, so queued messages go out without much delay.
	private static final int READ_TIMEOUT = 50;	// ms

	private final WifiConnector wifiConnector;
	private final Socket socket;
	private final RemoteWifiDevice remoteDevice;
	/**
	 * Taken at construction, so removal uses the same key even after the socket closes.
	 */
	private final int port;	// the key in WifiConnector's connection threads
	private volatile boolean running = true;

	public TcpConnectionThread(WifiConnector c, Socket s, RemoteWifiDevice rd) {
		super("TcpConnectionThread " + s.getPort());
		wifiConnector = c;
		socket = s;
		remoteDevice = rd;
		port = s.getPort();
	}

	@Override
	public void run() {
		CoreApplication.logMsg("TcpConnectionThread.run() " + remoteDevice.getIdString() + " socket port " + port);
		try {
			// Without this timeout, read would block and queued messages would wait until the peer
			// sent something.
			socket.setSoTimeout(READ_TIMEOUT);
			// The reader keeps a UTF-8 sequence split between two reads for the next one.
			Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
			OutputStream out = socket.getOutputStream();
			// At most 1024 chars per read, so one line can arrive split across two messages to the
			// handler.
			char[] buffer = new char[1024];
			while (running) {
				// Sent before each read, so a queued message waits about 50 ms at most.
				sendQueuedMessages(out);
				int chars;
				try {
					chars = in.read(buffer);
				} catch (SocketTimeoutException e) {
					continue;
				}
				if (chars < 0) {	// closed by the remote side
					CoreApplication.logMsg("TcpConnectionThread.run() closed by " + remoteDevice.getIdString(), true);
					break;
				}
				// For a non-empty buffer, read returns at least one char or -1, so chars is
				// positive here.
				sendMsgToApp(new String(buffer, 0, chars));
			}
			// messages queued just before the stop, such as PLAYER_STATE DISCONNECTED, still go out
			if (!socket.isClosed())
				sendQueuedMessages(out);
		} catch (IOException e) {
			// cancel() closes the socket, which ends a blocked read here
			if (running)
				CoreApplication.logMsg("TcpConnectionThread.run() disconnected " + remoteDevice.getIdString() + " msg=" + e.getMessage(), true);
		} finally {
			// In finally, so every exit path removes the thread before the socket closes.
			wifiConnector.removeConnectionThread(port);
			cancel();
		}
	}

	private void sendQueuedMessages(OutputStream out) throws IOException {
		Queue<String> queue = remoteDevice.getMsgQueue();
		boolean sent = false;
		for (;;) {
			String msg;
			synchronized (queue) {
				// Only the poll holds the queue lock; the write happens outside it, so a slow
				// socket never blocks the senders.
				msg = queue.poll();
			}
			if (msg == null)
				break;
			// already newline-terminated by WifiConnector.sendRemoteMessage
			out.write(msg.getBytes(StandardCharsets.UTF_8));
			sent = true;
		}
		// One flush per batch, not one per message.
		if (sent)
			out.flush();
	}

	private void sendMsgToApp(String msg) {
		// ControlHandler finds the device by IP and port and splits the text into lines.
		Message message = wifiConnector.getHandler().obtainMessage(ControlHandler.MessageType.HANDLER_WIFI.getValue());
		Bundle bundle = new Bundle();
		bundle.putString("MSG", msg);
		bundle.putString("IP", remoteDevice.getIpAddress());
		bundle.putInt("PORT", remoteDevice.getPort());
		message.setData(bundle);
		message.sendToTarget();
	}

	/**
	 * Clearing it stops the loop at the next check, up to 50 ms later. cancel stops it at once by
	 * closing the socket.
	 */
	public void setRunning(boolean running) {
		this.running = running;
	}

	/**
	 * Closing the socket ends a blocked read; close errors are swallowed.
	 */
	public void cancel() {
		running = false;
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
}

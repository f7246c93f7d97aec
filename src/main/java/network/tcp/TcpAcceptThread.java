package network.tcp;

import app.CoreApplication;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import network.WifiConnector;

/**
 * Listens on the server's TCP port and hands every accepted socket to the WifiConnector, which
 * starts a TcpConnectionThread for it.
 */
public class TcpAcceptThread extends Thread {
	private final WifiConnector wifiConnector;
	private final int port;
	private ServerSocket serverSocket = null;
	/**
	 * volatile: run reads it without the lock that cancel holds.
	 */
	private volatile boolean running = true;

	public TcpAcceptThread(WifiConnector c, int port) {
		super("TcpAcceptThread " + port);
		wifiConnector = c;
		this.port = port;
	}

	@Override
	public void run() {
		ServerSocket socket;
		try {
			// If binding fails, the thread only logs and ends. The connector is not told.
			socket = new ServerSocket(port);
		} catch (IOException e) {
			CoreApplication.logMsg("TcpAcceptThread.run() listen on port " + port + " failed msg=" + e.getMessage(), true);
			return;
		}
		// Shares cancel's lock, so either cancel sees the socket or run sees running false.
		synchronized (this) {
			// cancel() may have come before the socket existed
			if (!running) {
				closeSocket(socket);
				return;
			}
			serverSocket = socket;
		}
		CoreApplication.logMsg("TcpAcceptThread.run() listening on port " + port);

		while (running) {
			try {
				Socket clientSocket = socket.accept();
				// Runs on this thread, so a slow hand-off delays the next accept.
				wifiConnector.startConnectionThread(clientSocket);
			} catch (IOException e) {
				// cancel() closes the server socket, which ends accept() here
				if (running)
					CoreApplication.logMsg("TcpAcceptThread.run() accept failed msg=" + e.getMessage(), true);
				break;
			}
		}
		// Closing a ServerSocket that cancel already closed has no effect.
		closeSocket(socket);
	}

	/**
	 * Close errors are swallowed.
	 */
	public synchronized void cancel() {
		running = false;
		if (serverSocket != null) {
			closeSocket(serverSocket);
			serverSocket = null;
		}
	}

	private static void closeSocket(ServerSocket socket) {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
}

/*
 * Owns one connected Bluetooth socket and relays the data that arrives on it. The constructor
 * registers the thread on the connector's RemoteBluetoothDevice entry, which cancels any earlier
 * thread for that device and sets state 2. It then fetches the socket's streams. run reads up to
 * 1024 bytes at a time while the entry stays in state 2 and forwards each chunk as a String to
 * sendMsgToApp. write sends raw bytes out, and cancel closes the socket.
 */
package network.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import app.CoreApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import network.BluetoothConnector;

public class BluetoothConnectionThread extends Thread {
	private final BluetoothSocket mSocket;
    private final InputStream mInStream;
    private final OutputStream mOutStream;
    private final BluetoothConnector mBluetooth;
    private final RemoteBluetoothDevice remoteDevice;
    private final String mSocketType;
    
    public BluetoothConnectionThread(BluetoothConnector parent, BluetoothSocket socket, String socketType) {
        mSocket = socket;
        mSocketType = socketType;
        mBluetooth = parent;
        
		BluetoothDevice remote = socket.getRemoteDevice();
		remoteDevice = mBluetooth.getRemote(remote);
		// Registration comes before the streams are fetched, so the entry reports state 2 even if
		// getting a stream fails.
		remoteDevice.setConnectionThread(this);
		
        InputStream tmpIn = null;
        OutputStream tmpOut = null;
        
        CoreApplication.logMsg("BluetoothConnectionThread()", true);
		String threadName = "BluetoothConnectionThread" + mSocketType;
		Thread.currentThread().setName(threadName);
		CoreApplication.logMsg(threadName);

        // Get the BluetoothSocket input and output streams
        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        } catch (IOException e) {
        	CoreApplication.logMsg("BluetoothConnectionThread() getInputStream()/getOutputStream() " + e.getMessage(), true);
        }

        // A stream stays null if the calls above threw.
        mInStream = tmpIn;
        mOutStream = tmpOut;
    }
    
    @Override
    public void run() {
        byte[] buffer = new byte[1024];
        int bytes;

        CoreApplication.logMsg("BluetoothConnectionThread.run()", true);
        // Keep listening to the InputStream while connected
        while (remoteDevice.getBtState() == 2) {
            try {
                // Read from the InputStream
                bytes = mInStream.read(buffer);
                // read returns -1 at end of stream; turning that into an IOException sends it down
                // the same connectionLost path as a broken link.
                if (bytes < 0) throw new IOException("end of stream");
                // Each chunk is decoded on its own with the platform default charset. A message
                // that spans two reads therefore reaches the app in two pieces.
                String incomingMessage = new String(buffer, 0, bytes);
                mBluetooth.sendMsgToApp(remoteDevice, incomingMessage);
            } catch (IOException e) {
            	CoreApplication.logMsg(String.format("BluetoothConnectionThread.run() disconnected %s", e.getMessage()), true);
                // The loop goes on only while the entry remains in state 2, so it ends after this
                // call only if the connector moves the entry out of state 2.
                mBluetooth.connectionLost(remoteDevice);
            }
        }
    }
    
    /**
     * Write to the connected OutStream.
     * @param buffer  The bytes to write
     */
    public void write(byte[] buffer) {
        try {
            mOutStream.write(buffer);
        } catch (IOException e) {
        }
    }
    
    public void cancel() {
        try {
            if (mSocket != null) mSocket.close();
        } catch (IOException e) {
        }
    }

	public BluetoothSocket getSocket() {
		return mSocket;
	}
}

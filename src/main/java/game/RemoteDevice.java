/*
 * Represents a remote peer reached through a Connector. Incoming text is framed into
 * newline-separated messages queued for polling. Identity arrives either as a slash-separated
 * string or as JSON and sets the project flags. Outgoing text goes into a message queue that
 * stamps the send time. Timestamps decide liveness and a 10-second cool-down after a rejected
 * connection. Subclasses supply canConnect() and sendMessage().
 */
package game;

import app.CoreApplication;

import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

import network.Connector;
import network.ControlHandler;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RemoteDevice {
	
	/**
	 * Fixed at construction and used by gameConnect() to open the link.
	 */
	private final Connector connector; 
	private boolean isNeonControl = false;
	private boolean isNeonProject = false;
	private boolean isSeattleProject = false;
    private boolean isBerlinProject = false;
	/**
	 * receivedMessages and receivedRemainder are touched only by synchronized methods, so they
	 * share the instance lock.
	 */
	private final Queue<String> receivedMessages=new LinkedList<String>();
	private String receivedRemainder="";
	private int port=0;
    private String deviceId="",deviceName="",deviceModel="";
	private long timestamp=0;
	private long txTimestamp=0;
	private final Queue<String> msgQueue=new LinkedList<>();
	public int rxPacketCounter=0;
	public int txPacketCounter=0;
	public long timestampConnectionRejected=0;
	boolean connected;
	private PlayerInfo player=null; // reference to the established player

	public Connector getConnector() { return connector; }

	public RemoteDevice(Connector connector) {
		this.connector = connector;
	}
    
    public abstract boolean canConnect();

	public void closeConnection() {
	}

	public boolean isNeonControl() { return isNeonControl; }
	public boolean isNeonProject() { return isNeonProject; }
	public boolean isSeattleProject() { return isSeattleProject; }
	public boolean isBerlinProject() { return isBerlinProject; }

	// splits received data into newline separated messages, keeps an incomplete tail for the next call
	public synchronized void addReceivedData(String data) {
		// A partial line from the previous call is prepended. Example: "ab" then "c\nd" keeps
		// "ab", then yields "abc" and keeps "d".
		if ( !receivedRemainder.isEmpty() ) {
			data=receivedRemainder+data;
			receivedRemainder="";
		}
		for(;;) {
			int newLine=data.indexOf('\n');
			if ( newLine<0 ) {
				receivedRemainder=data;
				return;
			}
			
			String message=data.substring(0,newLine);
			// Empty lines, e.g. from "\n\n", produce no message.
			if ( message.length()>0 )
				receivedMessages.add(message);
			
			data=data.substring(newLine+1);
			// Data ending exactly at a newline leaves the remainder empty.
			if ( data.length()<=0 ) return;
		}
	}
	
	public synchronized String pollReceivedMessage() {
		// Returns null when no complete message is waiting.
		return receivedMessages.poll();
	}

	public abstract void sendMessage(String message);
	
	public void setPort(int port) {
		this.port=port;
	}
	public int getPort() { return port; }

	public String getDeviceId() { return deviceId; }
    public String getDeviceName() { return deviceName; }
    public String getDeviceModel() { return deviceModel; }

    public void setDeviceName(String deviceName) { this.deviceName=deviceName; }

	public String getReadableDeviceId() { return (deviceName!=null && !deviceName.isEmpty() )?deviceName:deviceModel; }

	// expects "id/model/name/applicationType"
	public void setIdentificationFromLinearString(String idstring) {
		String values[]=idstring.split("/");
		// Any other field count leaves the identity unchanged. A non-numeric fourth field makes
		// parseInt throw after id, model and name are already set.
		if ( values.length==4 ) {
			deviceId=values[0];
			deviceModel=values[1];
			deviceName=values[2];
			int number=Integer.parseInt(values[3]);
			ControlHandler.ApplicationType applicationType= ControlHandler.ApplicationType.fromValue(number);
			setApplicationType(applicationType);
		}
	}
    
    // reads the keys "id", "model", "name" and "app"
    public void setIdentityInfo(JSONObject json) {
    	// Fields are cleared first, so a missing key leaves the keys read so far set, the rest
    	// empty and the type INVALID; the JSONException is only logged.
    	deviceId="";
    	deviceModel="";
    	deviceName="";
		setApplicationType(ControlHandler.ApplicationType.INVALID);
		try {
	    	deviceId = json.getString("id");
	    	deviceModel = json.getString("model");
            deviceName = json.getString("name");
	    	int number=json.getInt("app");
	    	ControlHandler.ApplicationType applicationType= ControlHandler.ApplicationType.fromValue(number);
	    	setApplicationType(applicationType);
		} catch (JSONException e) {
			CoreApplication.logMsg(String.format(Locale.ENGLISH, "RemoteDevice.setIdentityInfo() json='%s' error='%s'", json, e.getMessage()),true);
		}
    }

	public void setApplicationType(ControlHandler.ApplicationType remoteType) {
		// At most one flag ends up true; INVALID or any other type clears all four.
		isNeonControl=remoteType==ControlHandler.ApplicationType.NEON_CONTROL;
		isNeonProject=remoteType==ControlHandler.ApplicationType.NEON_PROJECT;
		isSeattleProject=remoteType==ControlHandler.ApplicationType.SEATTLE_PROJECT;
        isBerlinProject=remoteType==ControlHandler.ApplicationType.BERLIN_PROJECT;
	}

	public String getIdString() { return null; }

	public String getInfoString() { return null; }
	
	public void setConnected(boolean connected) { this.connected=connected; }
	long getTimestamp() { return timestamp; }
	
	public void updateTimestamp() { 
		timestamp=System.currentTimeMillis();
	}
	public long getTxTimestamp() { return txTimestamp; }
	public void updateTxTimestamp() { 
		txTimestamp=System.currentTimeMillis();
	}
	
	public Queue<String> getMsgQueue() { return msgQueue; }
	
	public void addMsg(String text) {
		// Uses the queue's own lock, not the instance lock of the received-data methods.
		synchronized (msgQueue) {
			updateTxTimestamp();
			msgQueue.add(text);
		}
	}
	
	/**
	 * Alive under 10 s since the last timestamp, dead over 30 s, and neither in between; a
	 * timestamp of 0 makes both false.
	 */
	public boolean isAlive() { return timestamp>0 && System.currentTimeMillis()-timestamp<10000; }
	public boolean isDead() { return timestamp>0 && System.currentTimeMillis()-timestamp>30000; }
	
	public void connectionRejected() {
		timestampConnectionRejected=System.currentTimeMillis();
	}
	/**
	 * Progress climbs from 0 to 1 over the 10 s after a rejection and keeps rising beyond 1
	 * afterwards.
	 */
	public boolean isConnectionRejected() { return System.currentTimeMillis()-timestampConnectionRejected<10000; }
	public float getConnectionRejectedProgress() { 
		return (System.currentTimeMillis()-timestampConnectionRejected)/10000f;
	}

	public boolean isConnected() { return connected; }

	public PlayerInfo getPlayer() { return player; }
	public void setPlayer(PlayerInfo player) { this.player= player; }

	public void gameConnect() {
		// Connecting is delegated entirely to the connector, passing this device.
		CoreApplication.logMsg("RemoteDevice.gameConnect() Connect to game at " + getDeviceName());
		getConnector().connectTo(this);
	}
}

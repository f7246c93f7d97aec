/*
 * Keeps the game's Wi-Fi networking in step with the adapter, using a WifiReceiver registered at
 * construction that reports state changes back through setWifiState. A move from disabled to
 * connected starts a TCP accept thread (server app only) and a UDP broadcast thread; a move into
 * disabled stops both and drops all connection threads. Each accepted or opened socket goes
 * through startConnectionThread, which finds or creates a RemoteWifiDevice under an "ip:port" key
 * and registers a TcpConnectionThread by the socket's remote port, replacing any older one. The
 * device maps are static, so every instance shares them, and each map is guarded by locking on the
 * map object itself.
 */
package network;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.SparseArray;

import app.CoreActivity;
import app.CoreApplication;

import cz.broukpytlik.core.R;

import game.CoreGame;
import game.RemoteDevice;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import network.tcp.TcpAcceptThread;
import network.tcp.TcpClientThread;
import network.tcp.TcpConnectionThread;
import network.tcp.UdpCommunicationThread;

public class WifiConnector extends Connector {
    public static final int NEON_SERVER_PORT   = 1666; 	// neon game server port
	public static final int SEATTLE_SERVER_PORT= 1667; 	// seattle game server port
	public static final int BERLIN_SERVER_PORT = 1701;	// berlin game server port
	/**
	 * Port used for the broadcast device and, on the server, forced as the device port of every
	 * accepted client, so all clients are keyed as "ip:1777".
	 */
	public static final int CLIENT_PORT        = 1777; 	// client port

    /**
     * Link states tracked by this connector; setWifiState reacts only to moves out of DISABLED
     * straight to CONNECTED, or into DISABLED.
     */
    static final int NEON_WIFI_STATE_ENABLED = 1; 	// wifi adapter 1. enabled
    static final int NEON_WIFI_STATE_DISABLED= 2; 	// wifi adapter 1. disabled
    static final int NEON_WIFI_STATE_CONNECTED=3; 	// wifi adapter 2. connected
    public static int MAX_PING_TIMESTAMP =60*1000;		//ping timeout, about 1 minute
    public static int MAX_BROADCAST_TIMESTAMP = 30*1000;		//timeout for broadcast sources, 30 seconds
    public static int MIN_CONTROLLER_TX_INTERVAL = 177;		//minimal interval between gamepad updates
    /**
     * Connection threads keyed by the remote socket port; every access in this class except
     * sendRemoteMessage locks on this container.
     */
    private final SparseArray<TcpConnectionThread> connectionThreads;

    /**
     * Keyed by "ip:port" formatted with Locale.ENGLISH, so keys do not vary with the device
     * locale.
     */
    private static final Map<String, RemoteWifiDevice> remoteDeviceMap = new HashMap<String, RemoteWifiDevice>();
    /**
     * Filled by startUdpCommunicationThread under the listening port and emptied by
     * wifiDisconnect.
     */
    private static final SparseArray<RemoteWifiDevice> broadcastDevices = new SparseArray<RemoteWifiDevice>();//broadcast devices keyed by local port
    private final WifiManager wifiManager;

    private IntentFilter intentFilter;
    private WifiManager.MulticastLock multicastLock;

    private TcpAcceptThread acceptThread = null;
    private UdpCommunicationThread broadcastThread = null;
    
    private boolean receiverRegistered = false;
    long broadcastDeviceTxTimestamp = 0;
    private boolean enabled = false;
    /**
     * Starts as DISABLED, so the first CONNECTED report from the receiver triggers wifiConnect.
     */
    private int wifiState = NEON_WIFI_STATE_DISABLED;

    /**
     * Built during field initialisation, before the constructor body runs; the constructor then
     * points it back at this instance.
     */
    private final WifiReceiver receiver = new WifiReceiver();
    /**
     * Milliseconds added to the current time by Iterate to set the next multicast refresh time.
     */
    private final int MULTICAST_LOCK_INTERVAL = 30000;
    private long multicastRefreshTime = 0;

    /**
     * The enabled flag is read only when a WifiManager exists, because adapterEnabled dereferences
     * it. The receiver is linked to this instance before initWifi registers it, so any intent
     * delivered after registration reaches this connector.
     */
    public WifiConnector(ControlHandler controlHandler) {
        super(controlHandler);
        connectionThreads = new SparseArray<TcpConnectionThread>();
        wifiManager = (WifiManager) CoreApplication.instance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);//get wifi manager from application context
        if (wifiManager != null)
            enabled = adapterEnabled();
        else
            enabled = false;
        receiver.setWifiConnector(this);
        initWifi();
    }

    @Override
    public boolean adapterExists() {
        return (wifiManager != null);
    }

    /**
     * Precondition: adapterExists() must be true, otherwise wifiManager is null here.
     */
    public boolean adapterEnabled() {
    	return wifiManager.isWifiEnabled();
    }

    /**
     * Holds both the instance lock and the container lock, matching the container lock taken by
     * the other users of connectionThreads.
     */
    public synchronized void removeConnectionThread(int port){
    	synchronized (connectionThreads) {
            this.connectionThreads.remove(port);
		}
    }
    
    public boolean connectionThreadExistsForPort(int port){
    	synchronized (connectionThreads) {
    		return this.connectionThreads.indexOfKey(port)>=0;
		}
    }
    
    private void setReceiverRegistered(boolean registered){
    	this.receiverRegistered=registered;
    }
    
    private boolean isReceiverRegistered(){
    	return this.receiverRegistered;
    }
    
    public boolean isEnabled(){
    	return this.enabled;
    }
    void setEnabled(boolean enabled){
    	this.enabled=enabled;
    }
    
    public Map<String, RemoteWifiDevice> getRemoteDevices(){
    	return remoteDeviceMap;
    }
    public SparseArray<RemoteWifiDevice> getBroadcastDevices(){
    	return broadcastDevices;
    }

    int getWifiState() {
        return this.wifiState;
    }
    /**
     * Example: DISABLED to CONNECTED starts the threads; ENABLED to CONNECTED changes only the
     * field; CONNECTED or ENABLED to DISABLED tears everything down.
     */
    void setWifiState(int state) {
    	int oldstate = this.wifiState;
        this.wifiState = state;
        if(state == NEON_WIFI_STATE_CONNECTED && oldstate == NEON_WIFI_STATE_DISABLED){
        	this.wifiConnect();
        }
        if(state == NEON_WIFI_STATE_DISABLED && oldstate != NEON_WIFI_STATE_DISABLED){
        	this.wifiDisconnect();
        }
    }

    /**
     * Every device is reported as DISCONNECTED before the map is cleared, all under the map lock,
     * so no device can be added between the notifications and the clear.
     */
    public void cleanupRemoteDevices(){
    	synchronized (remoteDeviceMap) {
    		Iterator<RemoteWifiDevice> iter = remoteDeviceMap.values().iterator();
    		while (iter.hasNext()) {
    			getHandler().txPlayerState(iter.next(), ControlHandler.PlayerState.DISCONNECTED);	//notify application that player is disconnected to gamehandler
		    }
    		remoteDeviceMap.clear();
		}
    }

    private void initWifi() {
        this.intentFilter = new IntentFilter();
        this.intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        this.intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // EXTRA_NETWORK_INFO is the string "networkInfo", the same literal WifiReceiver.onReceive
        // tests as an action.
        this.intentFilter.addAction(WifiManager.EXTRA_NETWORK_INFO);
        this.intentFilter.addAction(WifiManager.EXTRA_WIFI_INFO);
        registerReceiver();
    }

    /**
     * The new lock is acquired before the previous one is released, so a multicast lock is held
     * throughout the swap.
     */
    private void acquireMulticastLock() {
        WifiManager.MulticastLock multicastLock = this.wifiManager.createMulticastLock("neonmulticastlock");
        multicastLock.acquire();

        if (this.multicastLock != null) {
            this.multicastLock.release();
        }

        this.multicastLock = multicastLock;
    }

    private void registerReceiver() {
        // The flag keeps the receiver from being registered twice; the multicast lock is taken
        // together with the registration.
        if (!isReceiverRegistered()) {
        	setReceiverRegistered(true);
            CoreApplication.instance().registerReceiver(receiver, intentFilter);
            acquireMulticastLock();
        }
    }

    /**
     * Clears the flag so a later registerReceiver call can register again.
     */
    public void unregisterReceiver() {
    	if(isReceiverRegistered()){
        	setReceiverRegistered(false);
            CoreApplication.instance().unregisterReceiver(receiver);
            this.multicastLock = null;
    	}
    }

    public boolean isConnected() {
        return getWifiState() == NEON_WIFI_STATE_CONNECTED;
    }

    /**
     * Exceptions are logged rather than thrown to the caller; if startAcceptThread throws, the UDP
     * thread is not started.
     */
    private synchronized void wifiConnect(){
    	try{
			startAcceptThread();
			startUdpCommunicationThread();
    	}catch(Exception e){
    		CoreApplication.logMsg("WifiConnector.wifiConnect() error "+e.getMessage(), true);
    		e.printStackTrace();
    	}
	}
    //create thread to manage listening sockets
    private synchronized void startAcceptThread() {
    	if (CoreApplication.instance().isServerApp()){	// only server is listening welcome clients
	        // The server listens on the port the application reports, the same port the UDP thread
	        // binds.
	        int port = CoreApplication.instance().listeningPort();
	        this.acceptThread = new TcpAcceptThread(this, port);
	        this.acceptThread.start();
    	}
    }

    //create broadcast thread and register its broadcast device
    private synchronized void startUdpCommunicationThread() {
        // The broadcast device targets CLIENT_PORT at the subnet broadcast address but is stored
        // under the local listening port, and it is stored before the thread starts, so
        // getBroadcastDevice(port) already finds it.
        int port = CoreApplication.instance().listeningPort();
        RemoteWifiDevice rd = createRemoteWifiDevice(null, CLIENT_PORT);
        synchronized (broadcastDevices) {
        	broadcastDevices.put(port, rd);
		}
    	this.broadcastThread = new UdpCommunicationThread(this, port);
    	this.broadcastThread.start();
    }
    private synchronized void startClientThread(RemoteWifiDevice remoteDevice) {
    	CoreApplication.logMsg(String.format("WifiConnector.startClientThread() Device: %s",remoteDevice.getInfoString()), true);
        TcpClientThread clientThread = new TcpClientThread(this, remoteDevice);
        clientThread.start();
    }
    /**
     * Locks on this instance, so accepted and client connections are registered one at a time.
     */
    public synchronized void startConnectionThread(Socket socket) {
    	String hostAddress = "";
    	int port;
    	try{
	    	port = socket.getPort();
	        
	        InetAddress remoteAddress = socket.getInetAddress();
	        if(remoteAddress instanceof Inet4Address){
	        	// Removes the leading "/" from the toString form; for a non-IPv4 address
	        	// hostAddress stays "".
	        	hostAddress = remoteAddress.toString().substring(1);
	        }
	        RemoteWifiDevice remoteDevice = null;
	        int devicePort = port;
	        if (CoreApplication.instance().isServerApp()){
	        	devicePort = CLIENT_PORT;//force device port to generic 1777
	        	
	        }
	        remoteDevice = getRemoteDevice(hostAddress, devicePort);
	        CoreApplication.logMsg(String.format("WifiConnector.startConnectionThread() %s: %s (%s)", CoreGame.getString(R.string.net_remote_device), remoteDevice.getIpAddress(), remoteDevice.getInfoString()), true);
	        TcpConnectionThread connectionThread = new TcpConnectionThread(this, socket, remoteDevice);
	        // The new thread is started first, then any thread already registered under the same
	        // socket port is cancelled and replaced in the container.
	        connectionThread.start();
	        
	        // Close old connection thread if it exists
	        synchronized (this.connectionThreads) {
	            TcpConnectionThread oldConnectionThread = this.connectionThreads.get(port);
	            if (oldConnectionThread != null) {
	                oldConnectionThread.cancel();
	            }
	            
	            // Register the new connection thread by socket port
	            this.connectionThreads.put(port, connectionThread);
			}
	        // Handshake: the server sends a state REQUEST and then an identify request; a client
	        // sends REQUEST, identify, then REQUEST again.
	        getHandler().txGameState(remoteDevice,ControlHandler.GameState.REQUEST);
	    	if (CoreApplication.instance().isServerApp()) //if we're server, let us ask what is our remote's role
	    		getHandler().txGameIdentify(remoteDevice);
	    	else{
	    		getHandler().txGameIdentify(remoteDevice);
	    		getHandler().txGameState(remoteDevice,ControlHandler.GameState.REQUEST);
	    	}
    	}catch(Exception e){
    		CoreApplication.logMsg("WifiConnector.startConnectionThread() error "+e.getMessage(), true);
    	}
    }
    /**
     * Stops the accept thread, signals the broadcast thread to stop through its running flag,
     * clears broadcast devices and then all connection threads; errors are only logged.
     */
    private synchronized void wifiDisconnect(){
    	try{
    		// Destroy listening socket and close all opened sockets
    		if (this.acceptThread != null) {
    			this.acceptThread.cancel();
    			this.acceptThread = null;
    		}
    		if (this.broadcastThread != null) {
    			this.broadcastThread.setRunning(false);
    			this.broadcastThread = null;
    		}
    		synchronized (broadcastDevices) {
    			broadcastDevices.clear();
    		}
    		resetConnectionThreads();
    	}catch(Exception e){
    		CoreApplication.logMsg("WifiConnector.wifiDisconnect() error "+e.getMessage(), true);
    	}
    }

    //cleanup all connection threads, has to be synchronized, because we're using many threads trough this container
    public void resetConnectionThreads(){
    	synchronized (connectionThreads) {
	    	for(int i=0;i<this.connectionThreads.size();i++){
	    		this.connectionThreads.valueAt(i).setRunning(false);
	    	}
            this.connectionThreads.clear();
		}
    }
    
    /**
     * With an address, the host is resolved and a device is stored in the shared map, then
     * identify and a DISCONNECTED player state are sent for it. If resolution fails the result is
     * null. With a null address, a broadcast device aimed at the subnet broadcast address is
     * returned without being stored, so its key is never used.
     */
    private RemoteWifiDevice createRemoteWifiDevice(String ipAddress, int port){
        RemoteWifiDevice rd = null;
        String key = String.format(Locale.ENGLISH, "%s:%d", ipAddress, port);
		Inet4Address a = null;
        if(ipAddress != null){	//known host
			try {
				a = (Inet4Address) Inet4Address.getByName(ipAddress);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}		
	        if(a != null){
	        	rd = new RemoteWifiDevice(this, a, port);
	        	onRemoteDeviceCreated(rd);
	            synchronized(remoteDeviceMap){
	            	remoteDeviceMap.put(key, rd);
	            }
	    		this.getHandler().txGameIdentify(rd);
	        	this.getHandler().txPlayerState(rd, ControlHandler.PlayerState.DISCONNECTED);
	        }
        }else{	//unknown host -> broadcast
        	rd = new RemoteWifiDevice(this, getBroadcastAddress(), port);
        	rd.setBroadcast(true);
        }
        return rd;
    }
	
	/**
	 * Looks up "ip:port" under the map lock and creates and stores a new device only when none is
	 * found; the creation step runs outside that lock.
	 */
	RemoteWifiDevice getRemoteDevice(String ipAddress, int port) {
        RemoteWifiDevice remoteDevice = null;
        String key = String.format(Locale.ENGLISH, "%s:%d", ipAddress, port);
        synchronized(remoteDeviceMap){
        	if (remoteDeviceMap.containsKey(key)) {
        		remoteDevice = remoteDeviceMap.get(key);
        	}
        }
        if(remoteDevice==null)
        	remoteDevice = createRemoteWifiDevice(ipAddress, port);
        
        return remoteDevice;
    }

    /**
     * Pure lookup by a key already in "ip:port" form; returns null instead of creating a device.
     */
    public RemoteWifiDevice getRemoteDevice(String deviceKey) {
        RemoteWifiDevice remoteDevice = null;
        synchronized(remoteDeviceMap){
        	if (remoteDeviceMap.containsKey(deviceKey)) {
        		remoteDevice = remoteDeviceMap.get(deviceKey);
        	}
        }
        return remoteDevice;
    }
    
    public RemoteWifiDevice getBroadcastDevice(int port){
    	RemoteWifiDevice rd=null;
    	synchronized (broadcastDevices) {    		
    		rd = broadcastDevices.get(port);
		}
    	return rd;
    }

    /**
     * Returns null when there is no WifiManager or DHCP info, or when the interface lookup throws
     * an IOException.
     */
    public Inet4Address getBroadcastAddress() {
    	try{
			if (wifiManager==null) return null;
			DhcpInfo dhcp = wifiManager.getDhcpInfo();
			if (dhcp==null) return null;
			Inet4Address a = null;
			byte[] quads = new byte[4];
			try{
				// DhcpInfo.ipAddress holds the lowest byte first, so shifting by 0, 8, 16 and 24
				// yields the octets in address order.
				for (int k = 0; k < 4; k++) 
					quads[k] = (byte) ((dhcp.ipAddress >> k * 8) & 0xFF);
				
				InetAddress ia = InetAddress.getByAddress(quads);
				NetworkInterface myNetworkInterface = NetworkInterface.getByInetAddress(ia);
				if (myNetworkInterface != null) {
		    		// The interface broadcast of the last IPv4 address listed is used.
		    		for ( InterfaceAddress interfaceAddress:myNetworkInterface.getInterfaceAddresses() )
		    			if ( interfaceAddress.getAddress() instanceof Inet4Address )
		    				a = (Inet4Address) interfaceAddress.getBroadcast();
				}
				if (a == null) {	//fall back to the address with last part 255 (also for an interface without broadcast)
					quads[3] = (byte) 0xFF;
					a = (Inet4Address) InetAddress.getByAddress(quads);
				}
			}catch(UnknownHostException e){
				CoreApplication.logMsg("WifiConnector.getBroadcastAddress() UnknownHostException="+e.getMessage());
			}
			return a;
		}catch(IOException ex){
			CoreApplication.logMsg("WifiConnector.getBroadcastAddress() IOException="+ex.getMessage());
		}
    	return null;
    }

    @Override
	public void sendRemoteMessage(RemoteDevice remote, String msg) {
		if(remote==null)
			return;
		RemoteWifiDevice rwd=(RemoteWifiDevice)remote;
		boolean tx = false;
    	// A direct device needs a connection thread under its port or a running broadcast thread;
    	// a broadcast device is always accepted. Otherwise the message is silently dropped.
    	if(!rwd.isBroadcast()){
			TcpConnectionThread connectionThread = this.connectionThreads.get(remote.getPort());
			if(connectionThread != null || broadcastThread != null){
				tx=true;
			}
		}else
			tx=true;
    	if(tx){
			remote.updateTxTimestamp();
			rwd.txPacketCounter++;
			// Messages are queued on the device with a trailing newline, which separates one
			// message from the next.
			remote.addMsg(msg+"\n");
    	}
	}

    @Override
    public void connectTo(RemoteDevice remoteDevice) {
		CoreApplication.logMsg("WifiConnector.connectTo() Connect to game at "+remoteDevice.getDeviceName(), true);
        // The cast requires a RemoteWifiDevice; the TCP connection is opened on a separate client
        // thread.
        RemoteWifiDevice rwd=(RemoteWifiDevice)remoteDevice;
        this.startClientThread(rwd);
    }
    public void connectionPing(){
    }

    public void toggleWifi() {
        if (this.wifiManager != null) {
            // Re-reads the real adapter state first, then logs and requests the opposite state.
            this.enabled = this.wifiManager.isWifiEnabled();
            String info = "Wifi "+CoreGame.getString(R.string.lang_is3)+" "
                    +CoreGame.getString((this.enabled ? R.string.net_on : R.string.net_off))+"; "
                    +CoreGame.getString(R.string.net_switching)+" "+CoreGame.getString(!this.enabled ? R.string.net_on : R.string.net_off);
            CoreApplication.logMsg(info, true);
            this.enabled = !this.enabled;
            this.wifiManager.setWifiEnabled(this.enabled);
        }
    }

    public void showWifiSettings(boolean requestSettings) {
        if (this.wifiManager == null) {
            return;
        }

        // The status text is built from the enabled flag before it is refreshed from the adapter
        // on the next line.
        String info = "Wifi "+CoreGame.getString(R.string.lang_is3)+" "+this.getStatusInfo();
        this.enabled = this.wifiManager.isWifiEnabled();
        // Opens the system Wi-Fi settings when not connected or when asked, and only while a game
        // activity is available.
        if (!isConnected() || requestSettings) {
        	CoreApplication.logMsg(info+"; "+CoreGame.getString(R.string.net_open_settings), true);
            CoreActivity activity = CoreGame.activity();
            if(activity!= null){
            	activity.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
            }
        }
    }

    @Override
    public String getStatusInfo() {
        String str;
        if (isConnected()) {
            str = CoreGame.getString(R.string.net_connected);
        } else if (isEnabled()) {
            str = CoreGame.getString(R.string.net_enabled);
        } else {
            str = CoreGame.getString(R.string.net_disabled);
        }
        return str;
    }

    @SuppressWarnings("deprecation")
	public boolean isWifiConnected(){
        ConnectivityManager connMgr = (ConnectivityManager)CoreApplication.instance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connMgr== null)
        	return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connMgr.getActiveNetwork();
            if(network==null)
            	return false;
            NetworkCapabilities capabilities = connMgr.getNetworkCapabilities(network);
            // First of all we need to check if wifi is on and connected
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return true;
            }
        } else {
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

            // First of all we need to check if wifi is on and connected
            if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            }
        }
        return false;
    }
    
	public void Iterate() {
		// Moves the refresh time 30 seconds ahead each time it has passed; nothing else happens
		// when it lapses.
		if(System.currentTimeMillis() > multicastRefreshTime){
			multicastRefreshTime = System.currentTimeMillis() + MULTICAST_LOCK_INTERVAL;
		}
		if(getWifiState() == NEON_WIFI_STATE_CONNECTED)
			connectionPing();
	}
}

/*
 * Turns Android network-state broadcasts into the connector's three-state model. For each
 * network-state intent it refreshes the connector's enabled flag from the adapter, derives
 * disabled, enabled or connected, and calls setWifiState only when that differs from the current
 * state, which starts or stops the connector's threads. A status line, with a switching hint from
 * the detailed state, is logged only on such a change.
 */
package network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import app.CoreApplication;

import cz.broukpytlik.core.R;

import game.CoreGame;

public class WifiReceiver extends BroadcastReceiver {
    private WifiConnector wifiConnector;

    /**
     * Takes the connector from the application by default; WifiConnector replaces it with itself
     * through setWifiConnector before registering.
     */
    public WifiReceiver() {
        this.wifiConnector = CoreApplication.getWifiConnector();
    }

    public void setWifiConnector(WifiConnector wifiConnector) {
        this.wifiConnector = wifiConnector;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Only these two actions are handled; other actions in the connector's filter, such as
        // WIFI_STATE_CHANGED_ACTION, are ignored.
        if ("networkInfo".equals(action) || WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo ni = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            NetworkInfo.State state = ni != null ? ni.getState() : null;
            NetworkInfo.DetailedState detailedState = ni != null ? ni.getDetailedState() : null;

            // The enabled flag comes from the adapter, not from the intent.
            wifiConnector.setEnabled(wifiConnector.adapterEnabled());

            int oldWifiState = wifiConnector.getWifiState();
            boolean isNeonConnected = ni != null && ni.isConnected();
            // Example: adapter on with a connected NetworkInfo gives CONNECTED; adapter on with no
            // NetworkInfo gives ENABLED; adapter off gives DISABLED whatever the intent says.
            int newWifiState = wifiConnector.isEnabled() ? (isNeonConnected ? WifiConnector.NEON_WIFI_STATE_CONNECTED : WifiConnector.NEON_WIFI_STATE_ENABLED) : WifiConnector.NEON_WIFI_STATE_DISABLED;
            if (oldWifiState != newWifiState) {
                wifiConnector.setWifiState(newWifiState);
            }
            boolean isEnabling = false;
            boolean isEnabled = false;
            String info = "Wifi "+CoreGame.getString(R.string.lang_is3)+" "+wifiConnector.getStatusInfo();
            if(detailedState != null){
            	String details = detailedState.toString();
    			// Only affects the log text: CONNECTING adds "switching on", DISCONNECTING adds
    			// "switching off", and other detailed states add nothing.
    			if (detailedState.equals(NetworkInfo.DetailedState.CONNECTING)) {
    				isEnabling = true;isEnabled=true;
                }
    			if (detailedState.equals(NetworkInfo.DetailedState.CONNECTED)) {
    				isEnabling = false;isEnabled=true;
                }
    			if (detailedState.equals(NetworkInfo.DetailedState.DISCONNECTING)) {
    				isEnabling = true;isEnabled=false;
                }
    			if (detailedState.equals(NetworkInfo.DetailedState.DISCONNECTED)) {
    				isEnabling = false;isEnabled=false;
                }
        		if(isEnabling){
    				info+="; "+CoreGame.getString(R.string.net_switching)+" "+CoreGame.getString((isEnabled ? R.string.net_on : R.string.net_off)); 
        		}
            }
            if ( oldWifiState != newWifiState)
            	CoreApplication.logMsg(info, true);            
        }
    }
}

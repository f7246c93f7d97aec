/*
 * Base transport type that holds the ControlHandler shared by connectors; its other methods are
 * empty defaults (no adapter, null status, nothing sent or connected) for subclasses to replace.
 */
package network;

import game.RemoteDevice;

public class Connector
{
    private final ControlHandler handler;

    public ControlHandler getHandler()
    {
        return handler;
    }

    public boolean adapterExists()
    {
        return false;
    }

    /**
     * Package-private, so connectors can only be created inside network.
     */
    Connector(ControlHandler handler)
    {
        this.handler = handler;
    }

    public void sendRemoteMessage(RemoteDevice rd, String message)
    {
    }

    public String getStatusInfo()
    {
        return null;
    }

    public void connectTo(RemoteDevice rd)
    {
    }

    public void onRemoteDeviceCreated(RemoteDevice rd)
    {
    }
}

/*
 * Receives transport messages on an Android Handler, finds the RemoteDevice that sent them and
 * decodes the JSON commands they carry. handleMessage picks the device by message.what: Wi-Fi by
 * IP and port, or a broadcast device when no IP is given, and Bluetooth and BLE by address through
 * the BluetoothConnector. It counts the packet, feeds the text to the device's buffer and
 * dispatches each polled message by its "cmd" number. Most rx methods are empty hooks for a game
 * subclass, while ping and identify answer on their own. The tx methods build {"cmd", payload}
 * objects through the sendMessage overloads, and both connector setters must run before messages
 * of their kind arrive.
 */
package network;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.CoreApplication;

import game.CoreGame;
import game.RemoteDevice;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ControlHandler extends Handler
{
    /**
     * Health goes out as text with at most one fraction digit, so 72.46f becomes "72.5";
     * separators follow the default locale because no symbols are set.
     */
    private static final DecimalFormat dfHealth = new DecimalFormat();

    static
    {
        dfHealth.setMaximumFractionDigits(1);
    }


    /**
     * Both connectors stay null until their setter runs; a Wi-Fi or Bluetooth message handled
     * before that would dereference null.
     */
    private WifiConnector wifiConnector = null;
    private BluetoothConnector bluetoothConnector = null;

    public void setWifiConnector(WifiConnector connector)
    {
        wifiConnector = connector;
    }

    public void setBluetoothConnector(BluetoothConnector connector)
    {
        bluetoothConnector = connector;
    }

    @Override
    public void handleMessage(Message message)
    {
        Bundle data = message.getData();
        // Every message kind carries its payload text under "MSG"; a log message uses it only for
        // the log line.
        String msg = data.getString("MSG");

        if (message.what == MessageType.HANDLER_LOG.getValue())
        {
            CoreApplication.logMsg("HANDLER_LOG: " + msg);
        }
        else if (message.what == MessageType.HANDLER_WIFI.getValue())
        {
            // A null IP means the data came from a broadcast, so only the port identifies the
            // device.
            String ipAddress = data.getString("IP");
            int port = data.getInt("PORT");

            RemoteDevice rd;
            if (ipAddress != null)
            {
                rd = wifiConnector.getRemoteDevice(ipAddress, port);
            }
            else
            {
                rd = wifiConnector.getBroadcastDevice(port);
            }

            // Data from a sender no connector knows is dropped without a log entry.
            if (rd != null)
            {
                // The counter and timestamp change before parsing, so even a malformed message
                // counts as activity from that device.
                rd.rxPacketCounter++;
                rd.updateTimestamp();
                this.processReceivedData(msg, rd);
            }
        }
        else if (message.what == MessageType.HANDLER_BT.getValue())
        {
            String btAddress = data.getString("BT");
            RemoteDevice rd = bluetoothConnector.getRemote(btAddress);

            if (rd != null)
            {
                rd.rxPacketCounter++;
                rd.updateTimestamp();
                this.processReceivedData(msg, rd);
            }
        }
        else if (message.what == MessageType.HANDLER_BLE.getValue())
        {
            String bleAddress = data.getString("BLE");
            RemoteDevice rd = bluetoothConnector.getBLERemote(bleAddress);

            if (rd != null)
            {
                rd.rxPacketCounter++;
                rd.updateTimestamp();
                this.processReceivedData(msg, rd);
            }
        }
    } // handleMessage()

    private void processReceivedData(String receivedData, RemoteDevice rd)
    {
        // The loop drains every message the device's buffer yields, so one chunk can dispatch
        // zero, one or several commands, in order.
        rd.addReceivedData(receivedData);
        String message;
        while ((message = rd.pollReceivedMessage()) != null)
        {
            this.processReceivedMessage(message, rd);
        }
    } // processReceivedData()

    private void processReceivedMessage(String message, RemoteDevice rd)
    {
        try
        {
            // A message is a JSON object with an integer "cmd" and optional "int", "msg" or "json"
            // payloads; a missing "int" becomes 0 and a missing "msg" becomes null.
            JSONObject obj = new JSONObject(message);
            // An unknown number maps to INVALID and ends in the default branch; a missing "cmd"
            // throws JSONException and is logged below.
            Command cmd = Command.fromValue(obj.getInt("cmd"));
            int intValue = 0;
            if (obj.has("int"))
            {
                intValue = obj.getInt("int");
            }
            String strValue = null;
            if (obj.has("msg"))
            {
                strValue = obj.getString("msg");
            }

            switch (cmd)
            {
                // Remote requests:
                case GAME_PING:
                    this.rxPing(rd);
                    break;
                // A ping reply needs no action beyond the packet count and timestamp already
                // updated.
                case GAME_PING_REPLY:
                    break;
                case GAME_IDENTIFY:
                    this.rxGameIdentify(rd, intValue);
                    break;
                case GAME_INFO:
                    // GAME_INFO and PLAYER_INFO require a "json" object; without one getJSONObject
                    // throws and the message is logged and skipped.
                    this.rxGameInfo(rd, obj.getJSONObject("json"));
                    break;
                case LEFTBAR:
                    this.rxLeftBar(rd, intValue);
                    break;
                case RIGHTBAR:
                    this.rxRightBar(rd, intValue);
                    break;
                case PLAYER_COLOR:
                    this.rxPlayerColor(rd);
                    break;
                case PLAYER_HEALTH:
                    this.rxPlayerHealth(rd, strValue);
                    break;
                case CONTROLLER_BUTTONS:
                    this.rxControllerButtons(rd, intValue);
                    break;
                case PLAYER_INFO:
                    this.rxPlayerInfo(rd, obj.getJSONObject("json"));
                    break;
                case COLLISION:
                    this.rxCollision(rd, intValue);
                    break;
                case GAME_STATE:
                    // An unknown state number becomes INVALID instead of failing, and the hook
                    // still receives it.
                    GameState state = GameState.fromValue(intValue);
                    this.rxGameState(rd, state);
                    break;
                case PLAYER_STATE:
                    PlayerState pstate = PlayerState.fromValue(intValue);
                    this.rxPlayerState(rd, pstate);
                    break;
                case PLAYER_DISCONNECT:
                    this.rxDisconnect(rd);
                    break;
                case GAME_START:
                    this.rxGameStart(rd);
                    break;
                case GAME_RESTART:
                    this.rxGameRestart(rd);
                    break;
                case CLOSE_TCP:
                    this.rxCloseTcp(rd);
                    break;
                // Also reached by INVALID and by the motion commands, which have no case here.
                default:
                    CoreApplication.logMsg(String.format(Locale.ENGLISH, "ControlHandler.processReceivedMessage() Invalid command=%s; message='%s'", cmd.name(), message), true);
                    break;
            }
        }
        catch (JSONException e)
        {
            // Malformed JSON is logged with the raw text and dropped; the polling loop then goes
            // on with the next buffered message.
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "ControlHandler.processReceivedMessage() JSONException='%s' message='%s'", e.getMessage(), message), true);
        }
        catch (Exception e)
        {
            // Any other exception, including one thrown inside a game hook, is caught, so one bad
            // message cannot stop later ones from being handled.
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "ControlHandler.processReceivedMessage() Exception='%s' message='%s'", e.getMessage(), message), true);
        }
    } // processReceivedMessage()

    // Message commands:
    public void rxControllerButtons(RemoteDevice rd, int buttons)
    {
        // Controller buttons -> implemented in game
    }

    public void rxLeftBar(RemoteDevice rd, int range)
    {
        // Analog left bar -> implemented in game
    }

    public void rxRightBar(RemoteDevice rd, int range)
    {
        // Analog right bar -> implemented in game
    }

    public void rxPlayerColor(RemoteDevice rd)
    {
        // RGB color -> implemented in game
    }

    public void rxPlayerInfo(RemoteDevice rd, JSONObject json)
    {
        // Player info -> implemented in game
    }

    public void rxCollision(RemoteDevice rd, int value)
    {
        // Got a collision -> implemented in game
    }

    public void rxGameState(RemoteDevice rd, GameState state)
    {
        // Game state info -> implemented in game
    }

    public void rxPlayerState(RemoteDevice rd, PlayerState state)
    {
        // Player state info -> implemented in game
    }

    public void rxPlayerHealth(RemoteDevice rd, String health)
    {
        // Player health info -> implemented in game
    }

    public void disconnectPlayer(RemoteDevice rd)
    {
        // Disconnect player -> implemented by game
    }

    public void rxDisconnect(RemoteDevice rd)
    {
        // Disconnect player -> implemented by game
    }

    public void rxGameStart(RemoteDevice rd)
    {
        // Start game -> implemented by game
    }

    public void rxGameRestart(RemoteDevice rd)
    {
        // Restart game -> implemented by game
    }

    public void rxCloseTcp(RemoteDevice rd)
    {
        // Close my TCP connection -> implemented by game
    }

    /**
     * The base class answers pings itself; an override must call txPingReply to keep replying.
     */
    public void rxPing(RemoteDevice rd)
    {
        this.txPingReply(rd);
    }

    public void rxGameIdentify(RemoteDevice rd, int application)
    {
        // An unknown application number is stored as INVALID; the peer then receives this device's
        // identity as GAME_INFO.
        ApplicationType appType = ApplicationType.fromValue(application);
        rd.setApplicationType(appType);
        this.txGameInfo(rd); // reply with own identity
    }

    public void rxGameInfo(RemoteDevice rd, JSONObject identity)
    {
        // A null device is ignored instead of throwing.
        if (rd == null)
        {
            return;
        }
        rd.setIdentityInfo(identity);
    }

    public JSONObject getIdentityInfo()
    {
        String phoneModel = android.os.Build.MODEL;

        // A null local Bluetooth name is sent as an empty string, so the "name" key is always
        // present.
        String phoneName = BluetoothConnector.getLocalBluetoothName();
        if (phoneName == null)
        {
            phoneName = "";
        }

        int appType = CoreGame.getApplicationType().getValue();

        JSONObject json = new JSONObject();
        // If a put fails the error is logged and the object is returned with whatever keys were
        // added before it.
        try
        {
            json.put("id", CoreApplication.getAppRandomIdStr());
            json.put("model", phoneModel);
            json.put("name", phoneName);
            json.put("app", appType);
            // Three fixed non-ASCII strings are sent with every identity, next to id, model, name
            // and application type.
            json.put("robot", "\uD83D\uDC7E");
            json.put("lizard", "\uD83E\uDD8E");
            json.put("sun", "\u2600");
        }
        catch (JSONException e)
        {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "ControlHandler.getIdentityInfo() error='%s'", e.getMessage()), true);
        }

        return json;
    }

    /**
     * The three public overloads differ only in the payload key: "msg" for text, "int" for
     * numbers, "json" for objects, matching the keys processReceivedMessage reads. For example
     * txGameState(rd, GameState.PLAYING) sends cmd 4 with int 4.
     */
    public void sendMessage(RemoteDevice rd, Command cmd, String msg)
    {
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("cmd", cmd.getValue());
            // org.json's put with a null value removes the key, so a null msg reaches the peer as
            // a missing "msg" and is decoded there as null.
            obj.put("msg", msg);
            rd.sendMessage(obj.toString());
        }
        catch (JSONException e)
        {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "ControlHandler.sendMessage(...String) error='%s' cmd=msg=", e.getMessage()), true);
        }
    }

    public void sendMessage(RemoteDevice rd, Command cmd, int value)
    {
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("cmd", cmd.getValue());
            obj.put("int", value);
            rd.sendMessage(obj.toString());
        }
        catch (JSONException e)
        {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "ControlHandler.sendMessage(...int) error='%s' cmd=msg=", e.getMessage()), true);
        }
    }

    public void sendMessage(RemoteDevice rd, Command cmd, JSONObject jsonValue)
    {
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("cmd", cmd.getValue());
            obj.put("json", jsonValue);
            rd.sendMessage(obj.toString());
        }
        catch (JSONException e)
        {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "ControlHandler.sendMessage(...int) error='%s' cmd=msg=", e.getMessage()), true);
        }
    }

    /**
     * Commands without a payload still carry "int" 0, which the receiver reads as intValue 0.
     */
    private void sendMessage(RemoteDevice rd, Command cmd)
    {
        this.sendMessage(rd, cmd, 0);
    }


    //## TX Game messages:
    public void txPing(RemoteDevice rd)
    {
        this.sendMessage(rd, Command.GAME_PING);
    }

    public void txPingReply(RemoteDevice rd)
    {
        this.sendMessage(rd, Command.GAME_PING_REPLY);
    }

    public void txGameIdentify(RemoteDevice rd)
    {
        // Starts the handshake: the peer's rxGameIdentify stores this application type and answers
        // with GAME_INFO, which lands in rxGameInfo here.
        this.sendMessage(rd, Command.GAME_IDENTIFY, CoreGame.getApplicationType().getValue());
    }

    public void txGameInfo(RemoteDevice rd)
    {
        // The identity object is built fresh on every call, so a changed Bluetooth name is picked
        // up on the next send.
        this.sendMessage(rd, Command.GAME_INFO, this.getIdentityInfo());
    }

    public void txGameState(RemoteDevice rd, GameState state)
    {
        this.sendMessage(rd, Command.GAME_STATE, state.getValue());
    }

    public void txPlayerState(RemoteDevice rd, PlayerState state)
    {
        this.sendMessage(rd, Command.PLAYER_STATE, state.getValue());
    }

    public void txPlayerHealth(RemoteDevice rd, float health)
    {
        // Small values round away, so 0.04f is sent as "0".
        this.sendMessage(rd, Command.PLAYER_HEALTH, dfHealth.format(health));
    }

    public void txPlayerColor(RemoteDevice rd)
    {
        this.sendMessage(rd, Command.PLAYER_COLOR);
    }

    public void txControllerButtons() {}

    public void txDisconnect(RemoteDevice rd)
    {
        this.sendMessage(rd, Command.PLAYER_DISCONNECT);
    }

    public void txGameStart(RemoteDevice rd)
    {
        this.sendMessage(rd, Command.GAME_START);
    }

    public void txGameRestart(RemoteDevice rd)
    {
        this.sendMessage(rd, Command.GAME_RESTART);
    }

    //## Enums:
    // Game state
    public enum GameState
    {
        //@formatter:off
        INVALID     (0, "INVALID"),
        QUERY       (1, "QUERY"),
        REQUEST     (2, "REQUEST"),
        READY       (3, "READY"),
        PLAYING     (4, "PLAYING"),
        GAMEOVER    (5, "GAMEOVER"),
        /**
         * Number 6 has no state here, so fromValue(6) returns INVALID.
         */
        DISCONNECTED(7, "DISCONNECTED");

        private int value;
        private String name;

        GameState(int value, String name)
        {
            this.value = value;
            this.name = name;
        }

        public int getValue()
        {
            return this.value;
        }

        /**
         * Maps wire numbers to constants; filled once when the enum loads, and unknown numbers
         * fall back to INVALID.
         */
        private static final Map<Integer, GameState> _map = new HashMap<Integer, GameState>();

        static
        {
            for (GameState gameState : GameState.values())
            {
                _map.put(gameState.value, gameState);
            }
        }

        public static GameState fromValue(int value)
        {
            return  _map.containsKey(value) ? _map.get(value) : INVALID;
        }
    }

    // Player/game state
    public enum PlayerState
    {
        //@formatter:off
        INVALID     (0, "INVALID"),
        DISCONNECTED(1, "DISCONNECTED"),
        READY       (2, "READY"),
        PLAYING     (3, "PLAYING"),
        GAMEOVER    (4, "GAMEOVER"),
        REJECTED    (5, "REJECTED"),
        PAUSED      (6, "PAUSED");

        private int value;
        private String name;

        PlayerState(int value, String name)
        {
            this.value = value;
            this.name = name;
        }

        public int getValue()
        {
            return this.value;
        }

        /**
         * Same lookup as GameState; fromValue(9) returns INVALID because states stop at 6.
         */
        private static final Map<Integer, PlayerState> _map = new HashMap<Integer, PlayerState>();

        static
        {
            for (PlayerState playerState : PlayerState.values())
            {
                _map.put(playerState.value, playerState);
            }
        }

        public static PlayerState fromValue(int value)
        {
            return _map.containsKey(value) ? _map.get(value) : INVALID;
        }
    }

    // Message command
    public enum Command
    {
        //@formatter:off
        INVALID                 (0, "INVALID"),
        GAME_PING               (1, "GAME_PING"),
        GAME_IDENTIFY           (2, "GAME_IDENTIFY"),
        GAME_INFO               (3, "GAME_INFO"),
        GAME_STATE              (4, "GAME_STATE"),
        PLAYER_STATE            (5, "PLAYER_STATE"),
        /**
         * Number 6 has no command, so a message with cmd 6 decodes as INVALID and is logged.
         */
        CONTROLLER_BUTTONS      (7, "CONTROLLER_BUTTONS"),
        PLAYER_INFO             (8, "PLAYER_INFO"),
        COLLISION               (9, "COLLISION"),
        LEFTBAR                 (10,"LEFTBAR"),
        RIGHTBAR                (11,"RIGHTBAR"),
        PLAYER_COLOR            (12,"PLAYER_COLOR"),
        PLAYER_HEALTH           (13,"PLAYER_HEALTH"),

        // Motion controller commands:
        MOTION_MOVE_LEFT        (20,"MOTION_MOVE_LEFT"),
        /**
         * Motion numbers 20 to 27 have no case in processReceivedMessage, so received ones end in
         * the default log.
         */
        MOTION_MOVE_RIGHT       (21,"MOTION_MOVE_RIGHT"),
        MOTION_MOVE_UP          (22,"MOTION_MOVE_UP"),
        MOTION_MOVE_DOWN        (23,"MOTION_MOVE_DOWN"),
        MOTION_STOP_LEFT        (24,"MOTION_STOP_LEFT"),
        MOTION_STOP_RIGHT       (25,"MOTION_STOP_RIGHT"),
        MOTION_STOP_UP          (26,"MOTION_STOP_UP"),
        MOTION_STOP_DOWN        (27,"MOTION_STOP_DOWN"),

        // Extended commands:
        GAME_PING_REPLY         (28, "GAME_PING_REPLY"),
        PLAYER_DISCONNECT       (29, "PLAYER_DISCONNECT"),
        GAME_START              (30, "GAME_START"),
        GAME_RESTART            (31, "GAME_RESTART"),
        CLOSE_TCP               (32, "CLOSE_TCP");

        private int value;
        private String name;

        Command(int value, String name)
        {
            this.value = value;
            this.name = name;
        }

        public int getValue()
        {
            return this.value;
        }

        /**
         * Built once at class load; fromValue(33) returns INVALID, since the highest command
         * number is 32.
         */
        private static final Map<Integer, Command> _map = new HashMap<Integer, Command>();

        static
        {
            for (Command cmd : Command.values())
            {
                _map.put(cmd.value, cmd);
            }
        }

        public static Command fromValue(int value)
        {
            return  _map.containsKey(value) ? _map.get(value) : INVALID;
        }
    }

    // Handler message type
    public enum MessageType
    {
        /**
         * Values for Message.what that a sender must set; there is no fromValue, as handleMessage
         * compares against getValue directly, and INVALID matches no branch.
         */
        INVALID(0, "INVALID"),
        HANDLER_LOG(1, "HANDLER_LOG"), HANDLER_WIFI(2, "HANDLER_WIFI"), HANDLER_BT(3, "HANDLER_BT"), HANDLER_BLE(4, "HANDLER_BLE");

        private int value;
        private String name;

        MessageType(int value, String name)
        {
            this.value = value;
            this.name = name;
        }

        public int getValue()
        {
            return this.value;
        }
    }

    //## Application type
    public enum ApplicationType
    {
        /**
         * Sent as the "int" of GAME_IDENTIFY and as "app" in the identity; unknown numbers decode
         * to INVALID.
         */
        INVALID(0, "INVALID"), NEON_CONTROL(1, "NEON_CONTROL"), NEON_PROJECT(2, "NEON_PROJECT"), SEATTLE_PROJECT(3, "SEATTLE_PROJECT"), BERLIN_PROJECT(4, "BERLIN_PROJECT");

        private int value;
        private String name;

        ApplicationType(int value, String name)
        {
            this.value = value;
            this.name = name;
        }

        public int getValue()
        {
            return this.value;
        }

        private static final Map<Integer, ApplicationType> _map = new HashMap<Integer, ApplicationType>();

        static
        {
            for (ApplicationType appType : ApplicationType.values())
            {
                _map.put(appType.value, appType);
            }
        }

        public static ApplicationType fromValue(int value)
        {
            return  _map.containsKey(value) ? _map.get(value) : INVALID;
        }
    }
}

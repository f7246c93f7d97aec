package network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import game.CoreGame;
import game.RemoteDevice;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Text from a Wi-Fi socket, posted in chunks as TcpConnectionThread posts it, through ControlHandler. */
@RunWith(RobolectricTestRunner.class)
public class ControlHandlerTest {

    private final List<ControlHandler.Command> sent = new ArrayList<>();
    private ControlHandler handler;
    private RemoteDevice remote;

    @Before
    public void setUp() {
        CoreGame.setApplicationType(ControlHandler.ApplicationType.SEATTLE_PROJECT);
        // Replies are recorded instead of sent, so the test sees which commands the handler
        // answers with.
        handler = new ControlHandler() {
            @Override
            public void sendMessage(RemoteDevice rd, Command cmd, int value) {
                sent.add(cmd);
            }
        };
        WifiConnector connector = new WifiConnector(handler);
        handler.setWifiConnector(connector);
        // This uses the same address that receive() puts in each message, so the messages come
        // from this remote.
        remote = connector.getRemoteDevice("10.0.0.7", WifiConnector.CLIENT_PORT);
        // This drops anything sent while the connector was being set up.
        sent.clear();
    }

    @Test
    public void messagesSplitAcrossReadsAreJoinedAtNewlines() {
        receive("{\"cmd\":1,\"in");
        // There is no newline yet, so nothing has been processed.
        assertEquals(0, sent.size());
        receive("t\":0}\n\n{\"cmd\"");     // one message complete, an empty line, a partial one
        // The empty line between the messages yields no command, so there is exactly one reply.
        assertEquals(List.of(ControlHandler.Command.GAME_PING_REPLY), sent);
        receive(":1}\n{\"cmd\":1}\n");     // the tail completes, one more whole message
        // The completed tail and the whole message each get a reply: 1 + 2 = 3.
        assertEquals(3, sent.size());
    }

    @Test
    public void invalidMessagesAreLoggedAndChangeNothing() {
        receive("{\"cmd\":3,\"json\":{\"id\":\"abcdef\",\"model\":\"m\",\"name\":\"pad\",\"app\":1}}\n"
                + "not json\n"
                + "{\"cmd\":99,\"int\":1}\n"           // unknown cmd
                + "{\"cmd\":20,\"int\":1}\n"           // MOTION_MOVE_LEFT has no case
                + "{\"cmd\":3,\"msg\":\"x\"}\n"        // GAME_INFO without its json
                + "{\"cmd\":1,\"int\":0}\n");          // a GAME_PING after them is still answered

        // There are four bad lines, each logged once: the text that isn't JSON, cmd 99, cmd 20 and
        // the GAME_INFO without json.
        assertEquals(4, ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith("ControlHandler.processReceivedMessage()")).count());
        // The valid GAME_INFO at the head of the same chunk is still applied.
        assertEquals("pad", remote.getDeviceName());
        assertEquals(List.of(ControlHandler.Command.GAME_PING_REPLY), sent);
    }

    /** Posts a chunk to the handler as TcpConnectionThread does and lets the main looper deliver it. */
    private void receive(String chunk) {
        // This is the message type TcpConnectionThread uses for Wi-Fi text.
        Message message = handler.obtainMessage(ControlHandler.MessageType.HANDLER_WIFI.getValue());
        Bundle bundle = new Bundle();
        bundle.putString("MSG", chunk);
        bundle.putString("IP", "10.0.0.7");
        bundle.putInt("PORT", WifiConnector.CLIENT_PORT);
        message.setData(bundle);
        message.sendToTarget();
        // sendToTarget only queues the message. Idling the main looper delivers it before the
        // caller's assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

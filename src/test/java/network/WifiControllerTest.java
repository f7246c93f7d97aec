/*
 * Plays a phone's controller app over TCP on the loopback address. The test connects to the app's
 * port 1667 and sends one JSON object per line. A background thread parses every line the app
 * writes back into a shared list. find searches that list, and AppHost.runUntil keeps the app
 * running until the expected replies show up. The steps follow the order the app needs: identify
 * and device info, then the state request, then game start, and last the button bits.
 */
package network;

import static org.junit.Assert.assertEquals;

import app.AppHost;
import app.CoreApplication;

import game.RemoteDevice;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A phone's controller app, played by the test's own socket on 127.0.0.1, joins over Wi-Fi and plays. */
@RunWith(RobolectricTestRunner.class)
public class WifiControllerTest {

    /**
     * A CopyOnWriteArrayList, because the reader thread appends while find iterates on the test
     * thread. Iteration walks a snapshot, so it never throws ConcurrentModificationException.
     */
    private final List<JSONObject> received = new CopyOnWriteArrayList<>();

    @Test
    public void controllerJoinsStartsTheRoundAndSteersItsPlayer() throws Exception {
        AppHost.wifiOnLoopback();
        AppHost.start();
        try (Socket socket = new Socket("127.0.0.1", 1667)) {
            // The reader starts before anything is sent, so each reply is collected while the test
            // waits. Its thread ends once the try-with-resources closes the socket.
            readLines(socket);
            OutputStream out = socket.getOutputStream();

            send(out, "{\"cmd\":2,\"int\":1}"); // GAME_IDENTIFY as NEON_CONTROL
            send(out, "{\"cmd\":3,\"json\":{\"id\":\"abcdef\",\"model\":\"m\",\"name\":\"pad\",\"app\":1}}");
            send(out, "{\"cmd\":4,\"int\":2}"); // GAME_STATE REQUEST
            // Each wait polls with a 10000 ms limit, and both messages must be present. A value of
            // -1 accepts any "int".
            AppHost.runUntil(() -> find(5, 2) != null && find(8, -1) != null, 10000); // PLAYER_STATE READY, PLAYER_INFO
            assertEquals(3, find(3, -1).getJSONObject("json").getInt("app")); // GAME_INFO: SEATTLE_PROJECT
            assertEquals(1, find(8, -1).getJSONObject("json").getInt("no"));
            // The key pairs the loopback address with port 1777, not with this socket's own local
            // port.
            RemoteDevice remote = CoreApplication.getWifiDevices().get("127.0.0.1:1777");
            assertEquals("pad", remote.getDeviceName());

            send(out, "{\"cmd\":30,\"int\":0}"); // GAME_START
            AppHost.runUntil(() -> find(5, 3) != null, 10000); // PLAYER_STATE PLAYING
            AppHost.runUntil(() -> find(13, -1) != null, 10000); // PLAYER_HEALTH
            // 260 is 0x104, the exact bit set the next wait expects.
            send(out, "{\"cmd\":7,\"int\":260}"); // CONTROLLER_BUTTONS UP + FUNC1
            // This passes only once the sent bits have reached the controller object of the player
            // tied to this remote.
            AppHost.runUntil(() -> remote.getPlayer().getController().getBits() == 0x104, 10000);
        }
    }

    private void readLines(Socket socket) {
        new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                // Each line must be a JSON object. A line that fails to parse throws, and the
                // catch below then ends the reader for good.
                for (String line; (line = in.readLine()) != null; )
                    received.add(new JSONObject(line));
            } catch (Exception e) {
                // the socket closed
            }
        }).start();
    }

    /**
     * The trailing newline ends the message, and flush pushes it out at once instead of leaving it
     * buffered.
     */
    private static void send(OutputStream out, String line) throws Exception {
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** The first received message with this cmd and, unless value is -1, this "int". */
    private JSONObject find(int cmd, int value) {
        // Returns the earliest match. optInt gives 0 when "int" is missing, so a message without
        // it matches a value of 0.
        for (JSONObject m : received)
            if (m.optInt("cmd") == cmd && (value == -1 || m.optInt("int") == value))
                return m;
        return null;
    }
}

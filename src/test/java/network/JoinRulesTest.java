package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import app.AppHost;
import app.BaseApplication;

import game.BaseGame;
import game.RemoteDevice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GAME_STATE REQUEST from controllers: at most 8 players, and none joins while a round runs. */
@RunWith(RobolectricTestRunner.class)
public class JoinRulesTest {

    /** A controller whose messages from the app are kept. */
    private static class Controller extends RemoteDevice {
        final List<JSONObject> received = new ArrayList<>();

        Controller() {
            super(null);
        }

        @Override
        public boolean canConnect() {
            return true;
        }

        @Override
        public void sendMessage(String message) {
            try {
                received.add(new JSONObject(message));
            } catch (Exception e) {
                // Any message that is not valid JSON fails the test here.
                throw new AssertionError(e);
            }
        }

        /** The last PLAYER_STATE sent to it. */
        int playerState() {
            // Stays -1 if no cmd 5 message arrived. Later cmd 5 messages overwrite earlier ones,
            // so the last one wins.
            int state = -1;
            for (JSONObject m : received)
                if (m.optInt("cmd") == 5)
                    state = m.optInt("int");
            return state;
        }
    }

    @Test
    public void ninthControllerAndControllersDuringARoundAreRejected() {
        AppHost.start();
        ControlServerHandler handler = BaseApplication.getControlHandler();
        List<Controller> joined = new ArrayList<>();
        // The first eight requests are each answered READY, filling every player place.
        for (int i = 0; i < 8; i++) {
            Controller c = new Controller();
            handler.rxGameState(c, ControlHandler.GameState.REQUEST);
            assertEquals(2, c.playerState()); // READY
            joined.add(c);
        }
        assertEquals(8, BaseGame.state().getPlayers().size());

        Controller ninth = new Controller();
        handler.rxGameState(ninth, ControlHandler.GameState.REQUEST);
        // The ninth is rejected, gets no player and is left disconnected.
        assertEquals(5, ninth.playerState()); // REJECTED
        assertNull(ninth.getPlayer());
        assertFalse(ninth.isConnected());

        // Freeing the eighth place means the later rejection comes from the running round, not
        // from the player count.
        handler.rxDisconnect(joined.get(7)); // a place is free again
        handler.rxGameStart(joined.get(0));
        // rxGameStart only requests the round, so the test waits up to 10 s of app time for it to
        // run.
        AppHost.runUntil(() -> BaseGame.state().isGameRunning(), 10000);
        Controller late = new Controller();
        handler.rxGameState(late, ControlHandler.GameState.REQUEST);
        assertEquals(5, late.playerState()); // REJECTED
        assertFalse(late.isConnected());
        // A controller that already joined is answered PLAYING, not rejected, while the round
        // runs.
        handler.rxGameState(joined.get(0), ControlHandler.GameState.REQUEST);
        assertEquals(3, joined.get(0).playerState()); // a joined controller asking again is PLAYING
    }
}

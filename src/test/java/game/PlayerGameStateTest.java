package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerGameStateTest {

    /**
     * JUnit makes a new instance for each test, so every test starts with an empty state.
     */
    private final PlayerGameState state = new PlayerGameState();

    @Test
    public void playersGetTheNextFreeNumberAndColour() {
        ServerPlayerInfo a = add();
        ServerPlayerInfo b = add();
        // Numbers and colours start at 1. Zero is what the state returns when nothing is free.
        assertEquals(1, a.playerNumber);
        assertEquals(1, a.getPlayerColor());
        assertEquals(2, b.playerNumber);
        assertEquals(2, b.getPlayerColor());

        // a player who leaves frees its number and colour for the next one
        state.removePlayer(a);
        ServerPlayerInfo c = add();
        assertEquals(1, c.playerNumber);
        assertEquals(1, c.getPlayerColor());

        // one who comes back takes the next free ones after its own
        state.addPlayer(a);
        // a's old number 1 now belongs to c, and b holds 2. The search starts after a's own
        // number, so a gets 3.
        assertEquals(3, a.playerNumber);
        assertEquals(3, a.getPlayerColor());

        // a colour change takes the next free colour and frees the old one
        assertEquals(4, state.changePlayerColor(b));
        assertEquals(2, state.changePlayerColor(c));

        // the search wraps round after 8
        assertEquals(4, state.getNextFreePlayerNumber(8));

        // with eight players nothing is free, and a colour change keeps the colour
        for (int i = 0; i < 5; i++) {
            // Three players plus five more make eight.
            add();
        }
        assertEquals(8, state.getPlayers().size());
        assertEquals(0, state.getNextFreePlayerNumber(0));
        assertEquals(0, state.getNextFreePlayerColor(0));
        // With no colour free the change returns 0, and a keeps colour 3.
        assertEquals(0, state.changePlayerColor(a));
        assertEquals(3, a.getPlayerColor());
    }

    @Test
    public void theScoreListIsSortedByScoreThenByNumber() {
        ServerPlayerInfo a = add();
        ServerPlayerInfo b = add();
        ServerPlayerInfo c = add();
        a.setScore(100);
        b.setScore(300);
        c.setScore(100);
        // b leads with 300. a and c tie at 100, and a's lower number (1 against 3) puts it first.
        assertArrayEquals(new PlayerInfo[] {b, a, c}, state.getSortedPlayers().toArray());
    }

    private ServerPlayerInfo add() {
        ServerPlayerInfo player = new ServerPlayerInfo();
        state.addPlayer(player);
        return player;
    }
}

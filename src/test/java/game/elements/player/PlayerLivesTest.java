package game.elements.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.AppHost;

import game.BaseGame;
import game.BaseGameState;
import game.GameState;
import game.SeattleGame;
import game.SeattleSpriteFactory;
import game.ServerPlayerInfo;
import game.elements.Element;
import game.elements.Shot;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerLivesTest {

    @Test
    public void aPlayerRespawnsWhileItHasLivesAndTheRoundEndsWhenItIsOut() {
        AppHost.start();
        BaseGameState state = BaseGame.state();
        // the lobby's local player switch and start button
        state.setLocalPlayer(true);
        state.requestStartGame();
        ServerPlayerInfo info = state.getLocalPlayerInfo();
        SeattlePlayer player = (SeattlePlayer) info.getPlayer();
        assertNotNull(player);
        // A new game gives the local player the full PLAYER_LIVES.
        assertEquals(BaseGame.PLAYER_LIVES, info.getLives());

        // a hit that takes all its health costs a life; the wave ending while the player sinks
        // does not stop its respawn
        framesUntil(() -> SeattleGame.game().getCreatureMatrix() != null && inPlay(player));
        int lives = info.getLives();
        hit(player);
        assertEquals(lives - 1, info.getLives());
        // Right after the fatal hit the player is LEAVING, which is the sinking phase.
        assertEquals(Element.State.LEAVING, player.getElementState());
        SeattleGame.game().removeCreatureMatrix();
        framesUntil(() -> BaseGame.scene().elements.contains(player) && player.getElementState() == Element.State.ENTERING);
        // A respawn restores health to 100, which is far below the 1000 damage of hit().
        assertEquals(100f, info.getHealth(), 0);
        assertTrue(info.isPlaying());
        // The respawned player can be found again as the nearest player.
        assertSame(player, state.getNearestPlayer(player.getPosition()));
        assertEquals(GameState.State.GAME_RUNNING, state.getState());

        // the last life: the player sinks and, being the only player, its game over ends the
        // round, here too with a wave ending while it sinks
        while (info.getLives() > 1) {
            framesUntil(() -> inPlay(player));
            hit(player);
        }
        framesUntil(() -> SeattleGame.game().getCreatureMatrix() != null && inPlay(player));
        hit(player);
        assertFalse(player.playerAlive);
        SeattleGame.game().removeCreatureMatrix();
        framesUntil(state::isGameOver);
        assertEquals(0, info.getLives());
        assertTrue(info.isGameOver());
        assertFalse(BaseGame.scene().elements.contains(player));
    }

    /**
     * Both conditions are needed: a player that is ENTERING or LEAVING still counts as playing,
     * but it is not in play.
     */
    private static boolean inPlay(SeattlePlayer player) {
        return player.getPlayerInfo().isPlaying() && player.getElementState() == Element.State.OPERATING;
    }

    /** A creature's laser strong enough to take all the player's health. */
    private static void hit(SeattlePlayer player) {
        Shot shot = SeattleSpriteFactory.createShot(Shot.Type.LASER_ALIEN_1);
        shot.setDamage(1000);
        player.damage(shot);
    }

    /**
     * One frame is run per check of the condition, up to the 60000 limit passed to runUntil.
     */
    private static void framesUntil(BooleanSupplier condition) {
        AppHost.runUntil(() -> {
            AppHost.frames(1, 1280, 720);
            return condition.getAsBoolean();
        }, 60000);
    }
}

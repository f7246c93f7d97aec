/*
 * Plays one local round from the lobby to game over through the real views and renderer. Holding
 * the pad's fire button scores a kill, the hidden test menu takes lives away one at a time, and a
 * touch on the game view restarts only after the restart delay. Frames come from
 * Screen.framesUntil and the AppHost clock, and each wait is given a timeout in milliseconds.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.AppHost;
import app.BaseActivity;

import cz.broukpytlik.neonbase.R;

import game.elements.EffectBubble;
import game.elements.Element;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalRoundTest {

    @Test
    public void theLocalPlayerScoresAKillAndLosingItsLastLifeEndsTheRound() {
        BaseActivity activity = (BaseActivity) Screen.start().get();
        ControlView control = Screen.control(activity);
        BaseGameState state = BaseGame.state();

        Screen.startLocalRound(activity);
        assertEquals(GameState.State.GAME_RUNNING, state.getState());
        ServerPlayerInfo player = state.getLocalPlayerInfo();
        assertEquals(3, player.getLives());
        // Waits for the first creature wave to exist before firing, allowing up to 20 s of frames.
        Screen.framesUntil(() -> SeattleGame.game().getCreatureMatrix() != null, 20000);

        // hold the upper fire button of the pad (a finger also moves a little) until a kill
        Screen.draw(control);
        // The pad's rectangle is read after the draw above. The touch goes on its centre line, a
        // quarter of its height below the top.
        RectF pad = control.getUiHelper().rControlPadIn;
        float x = pad.centerX();
        float y = pad.top + pad.height() / 4;
        // DOWN, MOVE and UP share this down time, so they form one gesture that keeps firing until
        // UP.
        long down = SystemClock.uptimeMillis();
        AppHost.touch(control, MotionEvent.ACTION_DOWN, down, x, y);
        AppHost.touch(control, MotionEvent.ACTION_MOVE, down, x + 1, y);
        Screen.framesUntil(() -> player.getScore() > 0, 60000);
        // Once the score has risen, an EffectBubble element must also be in the scene.
        assertTrue(sceneHas(EffectBubble.class));
        AppHost.touch(control, MotionEvent.ACTION_UP, down, x + 1, y);

        // a lost life respawns the player; the last one ends its game and so the round
        loseLife(activity);
        assertEquals(2, player.getLives());
        // The player is out of play after a lost life, so each following loss first waits for it
        // to play again.
        assertFalse(player.isPlaying());
        Screen.framesUntil(() -> player.isPlaying(), 15000);
        loseLife(activity);
        Screen.framesUntil(() -> player.isPlaying(), 15000);
        loseLife(activity);
        // Three losses from the starting 3 lives leave 0.
        assertEquals(0, player.getLives());
        Screen.framesUntil(state::isGameOver, 15000);
        assertTrue(Screen.showsText(R.string.game_gameover));

        // only 5 s after the game over does a touch restart
        GameView game = Screen.game(activity);
        // A tap straight after game over leaves the state at game over.
        Screen.tap(game, Screen.WIDTH / 2, Screen.HEIGHT / 2);
        assertTrue(state.isGameOver());
        // Waits up to 7 s for showGameOverRestart, then runs 400 ms more before the tap that must
        // lead to game selection.
        AppHost.runUntil(state::showGameOverRestart, 7000);
        AppHost.run(400);
        Screen.tap(game, Screen.WIDTH / 2, Screen.HEIGHT / 2);
        assertTrue(state.isGameSelection());
    }

    /** The hidden test menu's "minus one life" tile, at the bottom right of the score view. */
    private static void loseLife(BaseActivity activity) {
        // A 2 s press opens the menu and 200 ms lets it show. The tile is then touched on the
        // score view at 80% of the width and 85% of the height, about 614 x 612 on the 768 x 720
        // view.
        Screen.press(Screen.game(activity), Screen.WIDTH / 2, Screen.HEIGHT / 2, 2000);
        AppHost.run(200);
        Screen.tap(Screen.score(activity), 0.8f * Screen.WIDTH, 0.85f * Screen.HEIGHT);
    }

    private static boolean sceneHas(Class<?> type) {
        // Walks the list while holding its own monitor, the same lock Screen.showsText and
        // ElementSetTest take, so the walk does not race other code that locks it.
        synchronized (BaseGame.scene().elements.getElements()) {
            for (Element e : BaseGame.scene().elements.getElements()) {
                if (type.isInstance(e)) {
                    return true;
                }
            }
        }
        return false;
    }
}

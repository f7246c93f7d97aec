package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.AppHost;
import app.BaseActivity;

import cz.broukpytlik.seattleproject.R;

import game.elements.Creature;
import game.matrix.CreatureMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TestMenuTest {

    private static final int W = Screen.WIDTH;
    private static final int H = Screen.HEIGHT;

    @Test
    public void aLongPressOnTheGameViewShowsTheTestMenuAndItsTilesAct() {
        BaseActivity activity = (BaseActivity) Screen.start().get();
        GameView game = Screen.game(activity);
        ScoreView score = Screen.score(activity);
        BaseGameState state = BaseGame.state();
        Screen.startLocalRound(activity);
        Screen.framesUntil(() -> SeattleGame.game().getCreatureMatrix() != null, 20000);

        // a press of less than 1.33 s is no menu
        Screen.press(game, Screen.WIDTH / 2, Screen.HEIGHT / 2, 900);
        AppHost.run(300);
        assertFalse(state.getShowExitGameMessage());

        // the menu banner and, on the score view, the three tiles in their colours
        Screen.press(game, Screen.WIDTH / 2, Screen.HEIGHT / 2, 2000);
        AppHost.run(200);
        assertTrue(state.getShowExitGameMessage());
        assertTrue(Screen.showsText(R.string.game_menu));
        Bitmap tiles = Screen.draw(score);
        // W * 61 / 100 = 468 and H * 2 / 100 = 14, a point near the top of the right tile. Integer
        // division truncates.
        assertEquals(Color.GREEN, dominant(tiles.getPixel(W * 61 / 100, H * 2 / 100)));   // kill matrix, top right
        // W * 2 / 100 = 15 and H * 98 / 100 = 705, near the bottom left corner.
        assertEquals(Color.RED, dominant(tiles.getPixel(W * 2 / 100, H * 98 / 100)));     // game over, bottom left
        assertEquals(Color.BLUE, dominant(tiles.getPixel(W * 61 / 100, H * 98 / 100)));  // minus one life, bottom right

        // Kill Matrix: the wave leaves and the next one comes
        CreatureMatrix wave = SeattleGame.game().getCreatureMatrix();
        // (614, 108) in the score view falls on the top right tile. Using a tile closes the menu.
        Screen.tap(score, 0.8f * W, 0.15f * H);
        assertFalse(state.getShowExitGameMessage());
        for (Creature creature : wave.getCreatures()) {
            assertTrue(creature.getState() == Creature.State.KILLED || creature.getState() == Creature.State.DEAD);
        }
        Screen.framesUntil(() -> SeattleGame.game().getCreatureMatrix() != null
                && SeattleGame.game().getCreatureMatrix() != wave, 20000);

        // with the menu shown, a touch on the game view outside the tiles pauses; the next resumes
        Screen.press(game, Screen.WIDTH / 2, Screen.HEIGHT / 2, 2000);
        // The 400 ms wait keeps this tap more than 300 ms after the press's release, so it is not
        // taken as a double touch.
        AppHost.run(400);
        Screen.tap(game, Screen.WIDTH / 2, Screen.HEIGHT / 2);
        assertTrue(state.isGamePaused());
        assertTrue(Screen.showsText(R.string.game_game_paused));
        // The same 400 ms gap keeps the resume tap from being a double touch with the pause tap.
        AppHost.run(400);
        Screen.tap(game, Screen.WIDTH / 2, Screen.HEIGHT / 2);
        assertTrue(state.isGameActive());

        // Game over ends the round (two touches within 300 ms would be a double touch)
        AppHost.run(400);
        Screen.press(game, Screen.WIDTH / 2, Screen.HEIGHT / 2, 2000);
        AppHost.run(200);
        // (154, 612) falls on the bottom left tile.
        Screen.tap(score, 0.2f * W, 0.85f * H);
        assertTrue(state.isGameOver());
    }

    /**
     * Reduces a pixel to its strongest channel, so shading and anti-aliasing do not matter. A tie
     * gives BLACK, which matches no tile.
     */
    private static int dominant(int pixel) {
        int r = Color.red(pixel);
        int g = Color.green(pixel);
        int b = Color.blue(pixel);
        if (g > r && g > b) {
            return Color.GREEN;
        }
        if (r > g && r > b) {
            return Color.RED;
        }
        return b > r && b > g ? Color.BLUE : Color.BLACK;
    }
}

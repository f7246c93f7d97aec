package game;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import app.BaseActivity;

import game.GameState.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PauseRulesTest {

    @Test
    public void comingBackResumesOnlyThePauseTheActivityCaused() {
        ActivityController<? extends Activity> app = Screen.start();
        BaseGameState state = BaseGame.state();

        // in the lobby the activity going away and coming back changes nothing
        app.pause();
        app.resume();
        assertEquals(State.SELECTION, state.getState());

        Screen.startLocalRound((BaseActivity) app.get());
        // A few frames let the round run before the activity pauses.
        Screen.frames(3);

        // the activity's own pause is undone when it comes back
        app.pause();
        assertEquals(State.GAME_PAUSED, state.getState());
        // Resume undoes only a pause that the activity's own onPause caused.
        app.resume();
        assertEquals(State.GAME_RUNNING, state.getState());

        // the user's pause stays
        state.togglePauseGame(false);
        // This pause and resume must not undo the pause the user set before.
        app.pause();
        app.resume();
        assertEquals(State.GAME_PAUSED, state.getState());
        state.togglePauseGame(false);
        assertEquals(State.GAME_RUNNING, state.getState());

        // once the activity was stopped, its pause counts as the user's
        app.pause().stop();
        // A stopped activity does not resume the game by itself, so the player comes back to it
        // paused.
        app.restart().start().resume();
        assertEquals(State.GAME_PAUSED, state.getState());
    }
}

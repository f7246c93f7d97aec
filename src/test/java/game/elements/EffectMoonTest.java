package game.elements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import app.AppHost;

import display.GameGLRenderer;

import game.BaseGame;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EffectMoonTest {

    @Test
    public void theMoonEffectPlaysEndsAndLetsTheNextOneCome() throws IOException {
        // the sun and moon videos are on the device (the media decoder plays every file for 30 s)
        File data = new File(Environment.getExternalStorageDirectory(), "neonproject/data");
        // createNewFile returns false when the file already exists, so these checks need fresh
        // external storage. Empty files are enough, since the decoder plays every file for 30 s.
        assertTrue(data.isDirectory() || data.mkdirs());
        assertTrue(new File(data, "Neon Solar Spots.mp4").createNewFile());
        assertTrue(new File(data, "Neon Moon Phases.mp4").createNewFile());
        AppHost.start();
        // One frame at 1280 x 720 sets up the renderer before any waiting starts.
        AppHost.frames(1, 1280, 720);

        // GameController.ProcessEffects makes the first one a few seconds after the start
        framesUntil(() -> BaseGame.game().elementMoon != null);
        EffectMoon moon = (EffectMoon) BaseGame.game().elementMoon;
        // The effect lives among the background elements, not the main ones.
        assertTrue(BaseGame.scene().backgroundElements.contains(moon));
        framesUntil(() -> moon.getMediaPlayer().isPlaying());

        // its video played to the end, it fades out and frees the slot for the next one
        framesUntil(() -> BaseGame.game().elementMoon == null);
        assertFalse(BaseGame.scene().backgroundElements.contains(moon));
        assertFalse(moon.getMediaPlayer().isPlaying());

        // the next one (ProcessEffects waits two minutes for it): sun and moon take turns, and a
        // reused one enters and plays again
        for (int i = 0; i < 2; i++) {
            // Two more rounds: with sun and moon taking turns, the second round brings back an
            // effect that has already played once.
            BaseGame.game().createMoonEffect();
            EffectMoon next = (EffectMoon) BaseGame.game().elementMoon;
            assertTrue(BaseGame.scene().backgroundElements.contains(next));
            // Even a reused effect must start again in ENTERING, not in the state it ended in.
            assertEquals(Element.State.ENTERING, next.getElementState());
            framesUntil(() -> next.getMediaPlayer().isPlaying());
            framesUntil(() -> BaseGame.game().elementMoon == null);
            assertFalse(BaseGame.scene().backgroundElements.contains(next));
        }
    }

    /**
     * Frames about 30 times a second as AppHost.frames plays them, with the media clock running
     * 0.5 s between frames, so a 30 s video plays in two seconds.
     */
    private static void framesUntil(BooleanSupplier condition) {
        GameGLRenderer renderer = BaseGame.scene().getRenderer();
        // A wall-clock limit, because the loop sleeps in real time.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // 500 ms of looper time per frame: a 30 s video takes 60 frames, about 1.8 s of 30 ms
            // sleeps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // The test has no GL context, so the frame is drawn with a null GL object.
            renderer.onDrawFrame(null);
        }
    }
}

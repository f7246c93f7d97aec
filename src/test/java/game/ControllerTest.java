/*
 * Drives a Controller with synthesized single-pointer MotionEvents under the SEATTLE game type and
 * checks which Button set results. down, move and release share downTime, so each move belongs to
 * the same gesture as its ACTION_DOWN. touch wraps a down and a release and checks that release
 * leaves no button pressed. The last test covers the bitmask conversion and the changed flag.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import game.Controller.Button;

import java.util.EnumSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Seattle pad: arrows in a 400 x 400 square, the two fire buttons in a strip right of it. */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest {

    private final RectF arrows = new RectF(0, 0, 400, 400);
    private final RectF fire = new RectF(400, 0, 500, 400);
    private final Controller controller = new Controller();
    /**
     * The gesture's start time, reused by move so the move events carry the same down time as the
     * ACTION_DOWN.
     */
    private long downTime;

    @Before
    public void seattlePad() {
        // The game type is static, so it is set before every test to make the Controller use the
        // Seattle layout.
        CoreGame.setGameType(GameState.GameType.SEATTLE);
    }

    @Test
    public void aTouchPressesTheButtonsOfItsBandsOrElseOfItsTriangle() {
        assertEquals(EnumSet.of(Button.UP), touch(200, 40));
        assertEquals(EnumSet.of(Button.DOWN), touch(200, 360));
        assertEquals(EnumSet.of(Button.LEFT), touch(40, 200));
        assertEquals(EnumSet.of(Button.RIGHT), touch(360, 200));
        // The corner point lies in both the right band and the bottom band, so both buttons are
        // pressed at once.
        assertEquals(EnumSet.of(Button.RIGHT, Button.DOWN), touch(360, 360));
        assertEquals(EnumSet.of(Button.LEFT), touch(80, 140));      // no band: the left triangle
        assertEquals(EnumSet.of(Button.CUP), touch(200, 150));      // near the centre: the C buttons
        assertEquals(EnumSet.of(Button.CDOWN), touch(200, 250));

        // the fire strip: upper half FUNC1, lower half FUNC2, from the first touch on
        assertEquals(EnumSet.of(Button.FUNC1), touch(450, 100));
        // A one-pixel move within the same half keeps the button chosen by the first touch.
        down(450, 100);
        assertEquals(EnumSet.of(Button.FUNC1), move(450, 101));
        release();
        down(450, 300);
        assertEquals(EnumSet.of(Button.FUNC2), move(450, 301));
        release();
        assertTrue(controller.getButtons().isEmpty());
    }

    @Test
    public void aFingerSlidOffThePadKeepsOnlyTheBandsItIsStillIn() {
        down(40, 200);
        // off the top at the left: the UP band ends at the edge
        assertEquals(EnumSet.of(Button.LEFT), move(40, -40));
        // off the bottom at the left: so does the DOWN band
        assertEquals(EnumSet.of(Button.LEFT), move(40, 440));
        release();
    }

    @Test
    public void setButtonsFromBitsGivesTheSetOfTheMask() {
        controller.setButtonsFromBits(Button.LEFT.getBit() | Button.DOWN.getBit() | Button.FUNC1.getBit());
        assertEquals(EnumSet.of(Button.LEFT, Button.DOWN, Button.FUNC1), controller.getButtons());
        // 0x109 is the same mask as the OR passed in above, so getBits round-trips it.
        assertEquals(0x109, controller.getBits());
        assertTrue(controller.isChanged());

        controller.setChanged(false);
        // Passing the same mask again leaves changed false, so the flag is set only when the
        // button set differs.
        controller.setButtonsFromBits(0x109);
        assertFalse(controller.isChanged());

        // A zero mask clears every button and counts as a change.
        controller.setButtonsFromBits(0);
        assertTrue(controller.getButtons().isEmpty());
        assertTrue(controller.isChanged());
    }

    /** A tap's buttons while the finger is down; then the finger lifts. */
    private EnumSet<Button> touch(float x, float y) {
        down(x, y);
        // Copied before release so the returned set records what was pressed, not any later
        // contents.
        EnumSet<Button> pressed = EnumSet.copyOf(controller.getButtons());
        release();
        assertTrue(controller.getButtons().isEmpty());
        return pressed;
    }

    private void down(float x, float y) {
        downTime = SystemClock.uptimeMillis();
        // A single-pointer event gets pointer id 0, the id that release frees.
        controller.processTouchOrMove(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0), arrows, fire);
    }

    private EnumSet<Button> move(float x, float y) {
        controller.processTouchOrMove(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0), arrows, fire);
        return EnumSet.copyOf(controller.getButtons());
    }

    private void release() {
        controller.releasePointer(0);
    }
}

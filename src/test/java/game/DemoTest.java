/*
 * Drives the demo in the lobby frame by frame through the Screen helper, with native graphics on a
 * landscape 640x360dp screen. The game must start in game selection with four CrossMark elements.
 * The test then waits, in order, for one intro video, then a creature matrix, then the intro
 * video's removal. Tapping the lobby's matrix item for the type that is not current must bring a
 * new matrix object whose creatures are all of the chosen type.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.BaseActivity;

import game.elements.BackgroundVideoElement;
import game.elements.Creature;
import game.elements.CrossMark;
import game.elements.Element;
import game.elements.ElementSet;
import game.matrix.CreatureMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DemoTest {

    @Test
    public void theDemoCyclesWavesAndALobbyMatrixItemChoosesTheNext() {
        BaseActivity activity = (BaseActivity) Screen.start().get();
        assertTrue(BaseGame.state().isGameSelection());
        assertEquals(4, count(BaseGame.scene().elements, CrossMark.class));

        // the intro video, then a wave that replaces it
        Screen.framesUntil(() -> introVideos() == 1, 10000);
        Screen.framesUntil(() -> SeattleGame.game().getCreatureMatrix() != null, 20000);
        Screen.framesUntil(() -> introVideos() == 0, 20000);

        // a Matrix item of the lobby sends the wave away and the next one is of that type
        CreatureMatrix wave = SeattleGame.game().getCreatureMatrix();
        // The item tapped always names the other type, so the change can be seen: MEDUZA leads to
        // a tap on matrix-alien, and any other type to matrix-meduza.
        boolean meduza = SeattleSpriteFactory.getMatrixType() == Creature.Type.MEDUZA;
        Screen.tapItem(Screen.control(activity), meduza ? "matrix-alien" : "matrix-meduza");
        Screen.framesUntil(() -> SeattleGame.game().getCreatureMatrix() != null
                && SeattleGame.game().getCreatureMatrix() != wave, 30000);
        Creature.Type chosen = meduza ? Creature.Type.ALIEN : Creature.Type.MEDUZA;
        for (Creature creature : SeattleGame.game().getCreatureMatrix().getCreatures()) {
            assertEquals(chosen, creature.getType());
        }
    }

    /** Background videos other than the underwater one that plays under a wave. */
    private static int introVideos() {
        int n = 0;
        synchronized (BaseGame.scene().backgroundElements.getElements()) {
            for (Element e : BaseGame.scene().backgroundElements.getElements()) {
                if (e instanceof BackgroundVideoElement
                        && !((BackgroundVideoElement) e).getMediaPlayer().getFilePath().contains("Underwater")) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * Counts the elements that are instances of type or of a subtype, holding the set's list
     * monitor while iterating over it.
     */
    private static int count(ElementSet set, Class<?> type) {
        int n = 0;
        synchronized (set.getElements()) {
            for (Element e : set.getElements()) {
                if (type.isInstance(e)) {
                    n++;
                }
            }
        }
        return n;
    }
}

/*
 * Drives the polygon editor's add-vertex command with synthetic touches sent straight to
 * PolygonHelper.TouchPolygon, and reads the first polygon back as a semicolon-separated string of
 * coordinates. The checks run in order on one polygon. Taps far from every vertex add one after
 * the selected vertex, taps within 66 units select the nearest instead, selection steps wrap
 * round, and the polygon stops growing at 77 vertices.
 */
package game.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import app.AppHost;

import game.BaseGame;
import game.GameHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PolygonEditorRulesTest {
    private final PolygonHelper helper = BaseGame.polygonHelper();

    @Test
    public void tapsSelectTheNearestVertexAddAfterTheSelectedOneAndStopAt77() {
        AppHost.start();
        AppHost.frames(1, 1000, GameHelper.GAME_HEIGHT);    // pixels are scene units
        helper.setCommand(PolygonHelper.Command.ADD_VERTEX);

        tap(100, 100);
        tap(400, 100);
        tap(400, 400);
        // With no vertex near, the first three taps are added in tap order.
        assertEquals("100.0;100.0;400.0;100.0;400.0;400.0", points());

        // within 66 of a vertex: the nearest one is selected, nothing is added
        tap(430, 150);      // 400,100 is 58 away, 400,400 is 252
        assertEquals("100.0;100.0;400.0;100.0;400.0;400.0", points());
        tap(250, 600);      // goes in after the selected vertex
        // 250,600 is far from all three, so it lands after the selected 400,100, ahead of 400,400.
        assertEquals("100.0;100.0;400.0;100.0;250.0;600.0;400.0;400.0", points());

        // selection steps wrap around both ends
        helper.selectVertex(true);      // 400,400
        helper.selectVertex(true);      // back to 100,100
        tap(50, 300);
        // 50,300 lands after the selected 100,100, second in the list.
        assertEquals("100.0;100.0;50.0;300.0;400.0;100.0;250.0;600.0;400.0;400.0", points());
        helper.selectVertex(false);     // 100,100
        helper.selectVertex(false);     // 400,400, the last
        tap(700, 600);
        // With the last vertex selected, the new one is appended at the end.
        assertTrue(points().endsWith("400.0;400.0;700.0;600.0"));

        // at most 77 vertices: taps on a grid from the top, skipping places near a vertex
        for (int y = 20; y < 675 && count() < 77; y += 70)
            for (int x = 20; x < 1000 && count() < 77; x += 90)
                if (farFromEveryVertex(x, y)) tap(x, y);
        // The grid steps 90 across and 70 down from 20,20 and skips any point within 66 of a
        // vertex, so every tap adds. The loop stops as the count reaches 77.
        assertEquals(77, count());
        assertFalse(helper.addVertexEnabled());
        String full = points();
        // 990,670 is a spot that would add a vertex, so an unchanged string shows the limit kept
        // it out, not a selection.
        assertTrue(farFromEveryVertex(990, 670));
        tap(990, 670);
        assertEquals(full, points());
    }

    /**
     * Uses the 66-unit radius with a strict >, so a point exactly 66 away counts as near.
     */
    private boolean farFromEveryVertex(float x, float y) {
        return helper.getPolygons().get(0).getPoints().stream()
                .allMatch(v -> Math.hypot(v.x - x, v.y - y) > 66);
    }

    private String points() {
        return helper.getPolygons().get(0).getPointsString();
    }

    private int count() {
        return helper.getPolygons().get(0).getPoints().size();
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0. The event is recycled after
        // the helper handles it, so the helper must not keep it.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        helper.TouchPolygon(event);
        event.recycle();
    }
}

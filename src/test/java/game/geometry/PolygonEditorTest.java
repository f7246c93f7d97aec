/*
 * Exercises the polygon editor under Robolectric. The first test drives the running game through
 * its control view menu and through taps on the game view to draw a triangle. It checks the
 * triangle's points and triangulated area, then checks that stopping the activity writes the
 * polygon to the default shared preferences and leaves one backup file. The second test checks how
 * Polygon parses, regenerates and round-trips its points, places and type strings. tapItem finds a
 * menu item by drawing the control view onto a bitmap and reading back the text the shadow canvas
 * recorded.
 */
package game.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import app.AppHost;

import game.BaseGame;
import game.ControlView;
import game.GameHelper;
import game.elements.BackgroundRectangle;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLog;

/**
 * The fixed screen qualifiers keep the view sizes, and so the tapped positions, the same on every
 * run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class PolygonEditorTest {
    private static final String SELECT_VERTEX = "<<   Select Vertex   >>";

    @Test
    public void tapsOnTheGameViewMakeAPolygonThatIsTriangulatedAndSaved() throws Exception {
        // File.createNewFile returns false when the file already exists, so a flag file left in
        // storage by an earlier run fails the test here; it must exist before AppHost.start.
        File enable = new File(Environment.getExternalStorageDirectory(), "seattleproject/polygon-enable.txt");
        enable.getParentFile().mkdirs();
        assertTrue(enable.createNewFile());
        ActivityController<? extends Activity> game = AppHost.start();
        AppHost.frames(1, 1000, GameHelper.GAME_HEIGHT);    // the scene fills the view: pixels are scene units

        // The item's title names the current mode; after tapping it and running three frames the
        // scene must hold a BackgroundRectangle.
        tapItem("Polygon Mode Disabled");
        AppHost.frames(3, 1000, GameHelper.GAME_HEIGHT);
        assertTrue(BaseGame.scene().backgroundElements.getElements().stream()
                .anyMatch(e -> e instanceof BackgroundRectangle));
        tapItem("Add Vertex");
        // Once Add Vertex is chosen, the Select Vertex item is no longer drawn.
        assertFalse(menu().contains(SELECT_VERTEX));

        View gameView = game.get().findViewById(cz.broukpytlik.neonbase.R.id.game_view);
        // With one pixel per scene unit, these taps become the vertices in tap order: (100,100),
        // (600,120), (300,500). The shoelace area is (500*400 - 200*20) / 2 = 98000, which the
        // area check below expects to within 1.
        tap(gameView, 100, 100);
        tap(gameView, 600, 120);
        tap(gameView, 300, 500);
        AppHost.frames(3, 1000, GameHelper.GAME_HEIGHT);
        Polygon polygon = BaseGame.polygonHelper().getPolygons().get(0);
        // Each coordinate is written as a double, and the x;y pairs are joined by semicolons in
        // vertex order.
        assertEquals("100.0;100.0;600.0;120.0;300.0;500.0", polygon.getPointsString());
        assertEquals(98000, area(polygon.getTriangulation()), 1);   // the triangles cover the polygon
        // Saving copies the current points string into the saved points.
        tapItem("Save New Polygon 1 *");
        assertEquals(polygon.getPointsString(), polygon.getSavedPoints());

        game.pause().stop();    // the configuration is saved when the activity stops
        SharedPreferences saved = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The count key and the per-polygon keys numbered from 1 are what the stop writes.
        assertEquals(1, saved.getInt("PolygonCount", 0));
        assertEquals(polygon.getPointsString(), saved.getString("Polygon1", ""));
        assertFalse(polygon.getPlaces().isEmpty());
        assertEquals(polygon.getPlacesString(), saved.getString("PolygonPlaces1", ""));
        // Exactly one entry must be in the neonproject directory after the stop.
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "neonproject").list().length);   // the backup
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("onDrawFrame() frameNo")));
    }

    @Test
    public void pointsAndPlacesStringsRoundTrip() {
        Polygon polygon = new Polygon("100.0;100.0;600.5;120.0;300.0;500.0", "none", 3);
        assertEquals("100.0;100.0;600.5;120.0;300.0;500.0", polygon.getPointsString());
        assertEquals(3, polygon.getTypeBits());
        // "none": the places are generated inside the polygon when first asked for
        assertFalse(polygon.getPlaces().isEmpty());
        for (Vertex place : polygon.getPlaces()) assertTrue(polygon.contains(place.x, place.y));

        Polygon restored = new Polygon(polygon.getPointsString(), polygon.getPlacesString(), polygon.getTypeBits());
        assertEquals(polygon.getPointsString(), restored.getPointsString());
        assertEquals(polygon.getPlacesString(), restored.getPlacesString());
        assertEquals(polygon.getTypeString(), restored.getTypeString());

        // given places are kept as they are, not generated
        assertEquals("500.0;300.0", new Polygon(polygon.getPointsString(), "500.0;300.0", 0).getPlacesString());
        // a trailing odd value is dropped; a value that is no number ends the list
        assertEquals("1.0;2.0", new Polygon("1;2;3", "", 0).getPointsString());
        assertEquals("1.0;2.0", new Polygon("1;2;x;4;5;6", "", 0).getPointsString());
    }

    /**
     * Sums the triangle areas and splits each quad into the triangles (v1,v2,v3) and (v2,v3,v4),
     * so the total matches the polygon only if that split covers each quad.
     */
    private static double area(Triangulation triangulation) {
        double area = 0;
        for (Triangle t : triangulation.triangles) area += area(t.v1, t.v2, t.v3);
        for (Quad q : triangulation.quads) area += area(q.v1, q.v2, q.v3) + area(q.v2, q.v3, q.v4);
        return area;
    }

    private static double area(Vertex a, Vertex b, Vertex c) {
        // Half the absolute cross product of the edges from a. For example, (0,0), (2,0), (0,2)
        // gives |2*2 - 0*0| / 2 = 2.
        return Math.abs((b.x - a.x) * (c.y - a.y) - (c.x - a.x) * (b.y - a.y)) / 2;
    }


    /** Draws the control view and taps the item with this title. */
    private static void tapItem(String title) {
        ControlView view = BaseGame.activity().getControlView();
        ShadowCanvas drawn = draw(view);
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            ShadowCanvas.TextHistoryEvent text = drawn.getDrawnTextEvent(i);
            if (text.text.equals(title)) {
                // The recorded y is the text baseline, so the touch lands 4 px right of the text
                // start and 4 px above the baseline, inside the drawn glyphs.
                touch(view, MotionEvent.ACTION_DOWN, text.x + 4, text.y - 4);
                touch(view, MotionEvent.ACTION_UP, text.x + 4, text.y - 4);
                // Lets the app handle the touch before the next draw reads the menu.
                AppHost.run(50);
                return;
            }
        }
        // The failure message lists every title drawn, to show what the menu offered instead.
        throw new AssertionError(title + " not in " + menu());
    }

    /** The titles the control view draws. */
    private static java.util.List<String> menu() {
        ShadowCanvas drawn = draw(BaseGame.activity().getControlView());
        String[] titles = new String[drawn.getTextHistoryCount()];
        for (int i = 0; i < titles.length; i++) titles[i] = drawn.getDrawnTextEvent(i).text;
        return Arrays.asList(titles);
    }

    private static ShadowCanvas draw(View view) {
        // The bitmap matches the view's size, so the view must already be laid out; the shadow
        // canvas records each drawText with its text and position.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas);
    }

    /** A tap on the game view; taps less than 300 ms apart would be a double touch. */
    private static void tap(View view, float x, float y) {
        AppHost.run(350);
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    private static void touch(View view, int action, float x, float y) {
        AppHost.touch(view, action, SystemClock.uptimeMillis(), x, y);
    }
}

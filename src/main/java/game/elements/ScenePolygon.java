/*
 * Shows a triangulated polygon that flashes at random. The constructor triangulates the polygon if
 * it has no triangles yet, loads them into a GLTriangle and starts fully transparent. Each
 * gameStep alternates an invisible gap of three to ten time units with a short visible phase in a
 * random color and alpha, sometimes followed by shorter repeat flashes.
 */
package game.elements;

import android.graphics.Color;
import android.graphics.PointF;

import app.CoreApplication;

import display.gl.GLTriangle;

import game.BaseGame;
import game.geometry.Polygon;
import game.geometry.Triangulation;

public class ScenePolygon extends SceneElement {

    private boolean enableRender = false;

    private GLTriangle glTriangles;
    private Triangulation triangulation;
    public boolean flashing = true;
    private double visibleTime = 0;
    private double invisibleTime = 0;
    private double lastVisibleTime = 0;
    private int repeatCount = 0;
    /**
     * Separate from SceneElement's private color; it keeps its value during repeat flashes.
     */
    private int color = Integer.MIN_VALUE;

    public ScenePolygon(Polygon polygon)
    {
        setPosition(new PointF(0,0));
        setSize(new PointF(1,1));
        setAlpha(0.0f);

        glTriangles = new GLTriangle();
        setGlElement(glTriangles);

        triangulation = polygon.getTriangulation();

        // Triangulates only when no triangles exist; if there are still none afterwards,
        // enableRender stays false and render draws nothing.
        if (triangulation.getTriangleArray().isEmpty()) {
            polygon.triangulate();
            triangulation = polygon.getTriangulation();
            setGlElement(glTriangles);
        }

        this.enableRender = triangulation.getTriangleArray().size() > 0;

        if (this.enableRender) {
            glTriangles.setVertices(triangulation.getTriangleArray());
        }
    }

    public static int getBarColor(int iLevel)
    {
        // Level 0 gives black and levels 1 to 5 give the listed colors; any other value, including
        // a negative one, falls through the default case to blue.
        switch (iLevel)
        {
            case 0: return Color.BLACK;
            case 1: return Color.RED;
            case 2: return -16711872;
            case 3: return Color.CYAN;
            case 4: return Color.MAGENTA;
            default:
            case 5: return Color.BLUE;
        }
    }

    @Override
    public void gameStep(double delta) 
    {
        super.gameStep(delta);

        if (flashing) {

            if (invisibleTime > 0) {
                invisibleTime -= delta;
                if (invisibleTime <= 0) {
                    invisibleTime = 0;
                    if (repeatCount > 0) {
                        repeatCount--;
                        // A repeat shows again for half the last visible time, for example 0.1
                        // after 0.2, in the same color.
                        visibleTime = lastVisibleTime / 2;
                    } else {
                        // The visible time is 0.13 to 0.24 times the multiple, so a random 0.5
                        // gives 0.185 times it. In one of three cases, zero to two repeats are
                        // added.
                        lastVisibleTime = (CoreApplication.rand.nextFloat() * 0.11 + 0.13) * BaseGame.SCENE_POLY_DELAY_MULTIPLE;
                        visibleTime = lastVisibleTime;
                        repeatCount = 0;
                        if (CoreApplication.rand.nextInt(3) == 0) {
                            repeatCount += CoreApplication.rand.nextInt(3);
                        }

                        int randColor = CoreApplication.rand.nextInt(5);
                        if (CoreApplication.rand.nextInt(2) == 0) {
                            color = getBarColor(randColor + 1);
                        } else {
                            color = Color.YELLOW;
                        }
                    }
                    setColor(color);

                    float alpha = 0.7f;
                    if (CoreApplication.rand.nextInt(2) == 1){
                        alpha = 1.0f;
                    }
                    setAlpha(alpha);
                }
            } else {
                visibleTime -= delta;
                // All timers start at zero, so the first step lands here and a new polygon waits
                // three to ten time units before its first flash.
                if (visibleTime <= 0) {
                    visibleTime = 0;
                    setAlpha(0);
                    invisibleTime = 3.0f + CoreApplication.rand.nextFloat() * 7.0f;
                    if (repeatCount > 0) {
                        // During repeats, the gap equals the last visible time instead of a random
                        // one.
                        invisibleTime = lastVisibleTime;
                    }
                }
            }
        }
    }

    @Override
    public void render() {
        if (enableRender) {
            super.render();
        }
    }

}

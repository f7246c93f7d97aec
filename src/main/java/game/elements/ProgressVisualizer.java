/*
 * Draws a ring-shaped progress indicator as a GL triangle strip. updateGraphic turns progress over
 * totalValue into an arc that begins at START_ANGLE, with colour chosen by case: grey, or pink
 * while leaving, when there is no total; the main colour while in range; yellow when over. The
 * setters only store values, so the ring changes only when updateGraphic is called again.
 */
package game.elements;

import android.graphics.Color;
import android.opengl.GLES20;

import display.gl.GLLine;

import game.geometry.Vertex;

import java.util.ArrayList;

public class ProgressVisualizer extends SceneElement {

    static float SIZE = 40f;
    private static float THICK = 8f;
    static float PADDING = 20f;
    static float MOVE_SPEED = 20f;
    private static final int START_ANGLE = 90;

    /**
     * Colour of the arc while progress is within the total.
     */
    private int hauptFarbe = Color.GREEN;
    private GLLine glLine = null;
    /**
     * Angular step in degrees between vertex pairs; 20 gives 18 segments for a full ring.
     */
    private float step = 20f;
    private float progress = 0;
    private float totalValue = 0;

    public ProgressVisualizer() {
        super();
        GLLine gLine = new GLLine();
        gLine.setWidth(5f);
        gLine.setPosition(0, 0);
        gLine.setShapeType(GLES20.GL_TRIANGLE_STRIP);
        setGlLine(gLine);
        setColor(Color.DKGRAY);
        getSize().set(SIZE, SIZE);
        setGlElement(gLine);
        setzOrder(7);
        setFadeInterval(4.0);
        updateGraphic();
    }

    // ---------------------------------------------------------------------------------------------
    public void setHauptFarbe(int hauptFarbe) {
        this.hauptFarbe = hauptFarbe;
    }

    // ---------------------------------------------------------------------------------------------
    private void setGlLine(GLLine glLine) {
        this.glLine = glLine;
    }

    // ---------------------------------------------------------------------------------------------
    public void setStep(float step) {
        this.step = step;
    }

    // ---------------------------------------------------------------------------------------------
    public void setProgress(float progress) {
        this.progress = progress;
    }

    // ---------------------------------------------------------------------------------------------
    public float getTotalValue() {
        return totalValue;
    }

    // ---------------------------------------------------------------------------------------------
    public void setTotalValue(float totalValue) {
        this.totalValue = totalValue;
    }

    // ---------------------------------------------------------------------------------------------
    public void updateGraphic(){
        // Builds the whole vertex list under the instance lock and hands it to the GLLine in one
        // call.
        synchronized (this) {
            ArrayList<Vertex> vertexArray = new ArrayList<>();
            float percentage;
            int color = Color.GRAY;
            // A zero total draws a full ring and avoids dividing by zero.
            if (totalValue == 0) {
                percentage = 1;
                if (getElementState() == State.LEAVING) {
                    color = 0xFFFF8080;
                }
            } else if (progress > totalValue) {
                // Over the total, percentage exceeds 1, so endRadian lies more than a full turn
                // back and the loop draws the whole ring unclamped. For example, 150 of 100 gives
                // 1.5.
                percentage = progress / totalValue;
                color = Color.YELLOW;
            } else {
                percentage = progress / totalValue;
                color = hauptFarbe;
            }
            setColor(color);
            // Example: 0.25 gives an end angle of 90 - 90 = 0 degrees. With a step of 20, vertices
            // go at 90, 70, ..., 10, then 100 maps to -10, is clamped to 0, and the loop stops.
            double endRadian = (START_ANGLE - 360 * percentage) * Math.PI / 180;
            int startAngle = 0;
            int endAngle = 360;
            for (double angle = startAngle; angle <= endAngle; angle += step) {
                double radian = (START_ANGLE - angle) * Math.PI / 180;
                // the last segment ends exactly at the progress angle
                if (radian < endRadian) {
                    radian = endRadian;
                }
                Vertex posA, posB;
                double i = getFlipX() ? -1 : 1; // if flipped, we draw counterclockwise
                posA = new Vertex();
                posA.x = i * Math.cos(radian) / 2;
                posA.y = -Math.sin(radian) / 2;
                // The inner vertex is scaled by 1 - 8/40 = 0.8, so the outer radius is 0.5, the
                // inner radius 0.4, and the band is a fifth of the outer radius.
                float factor = 1 - THICK / SIZE;
                posB = new Vertex(factor * posA.x, factor * posA.y);
                vertexArray.add(posA);
                vertexArray.add(posB);
                // Stops once clamped so no vertex goes past the progress angle. A progress of 0
                // leaves only one vertex pair, so no arc shows.
                if (radian == endRadian) {
                    break;
                }
            }
            glLine.setVertices(vertexArray);
        }
    }
}

/*
 * Moves a creature formation along a fixed direction while a sine wave ripples across it. moveStep
 * advances a shared phase; getPositionForOffset turns the phase and a slot's offset into a
 * translated, direction-rotated position and derives the heading from the change since that slot's
 * last call. setCreatureCount must run before any position query, and every query writes into the
 * same calculatedPosition array.
 */
package game.matrix;

import android.graphics.PointF;

import app.CoreApplication;

import game.Controller;
import game.geometry.Calculate;
import game.geometry.Vertex;

import java.util.Locale;

public class WavyMovement extends MatrixMovement {
    private double phase;
    private float xstep, ystep;
    private float x = 0, y = 0;

    double amplitudeSpeed;
    double translateSpeed;
    float amplitudeShiftX = 0;
    double matrixSin, matrixCos;
    protected Vertex[] lastPositions = null;

    WavyMovement(Controller.Button direction, float xstep, float ystep, float xs, float ys, float rotspeed)
    {
        super(direction, xs, ys, rotspeed);

        this.xstep = xstep;
        this.ystep = ystep;
        // The direction is converted from degrees to radians once; the translation and the wave
        // use this cos/sin pair in getPositionForOffset.
        double matdir = getMatrixDirection()*Math.PI/180.0;
        matrixCos = Math.cos(matdir);
        matrixSin = Math.sin(-matdir);
        phase = 0;

        // The wave frequency scales with the vertical speed and falls as ystep grows.
        amplitudeSpeed = getSpeedy() * 0.6283185307179586/ystep;
        translateSpeed = getSpeedx() / 5;
        amplitudeShiftX = 0.77f/xstep;

        // Moving right flips the per-column phase shift, so the ripple runs the other way across
        // the columns.
        if (direction == Controller.Button.RIGHT) amplitudeShiftX = -amplitudeShiftX;
    }
    @Override
    boolean canGoAlive()
    {
        return true;
    }

    @Override
    public void setCreatureCount(int ncreature) {
        // Allocates one previous position per slot, so iposition must stay below ncreature.
        lastPositions = new Vertex[ncreature];
        for (int i=0; i<ncreature; i++) {
            lastPositions[i] = new Vertex();
        }
    }

    @Override
    void moveStep (double dt)
    {
        phase += dt;
    }

    @Override
    float[] getPositionForOffset(PointF offset, int iposition) {
        double x3 = 0, y3 = 0, angle = 0;
        try {
            Vertex lastPos = lastPositions[iposition];

            double c = ystep*0.6;
            // The offset.x term puts each column at a different point of the wave; with ystep =
            // 50, the swing is ±30.
            double amplitude = c * Math.sin(phase * amplitudeSpeed - offset.x * amplitudeShiftX);
            x3 = translateSpeed * phase * matrixCos + amplitude * matrixSin;
            y3 = translateSpeed * phase * matrixSin + matrixCos * amplitude;

            // The heading comes from the movement since this slot's last call, with y negated; on
            // the first call the reference is the origin.
            angle = Math.atan2(-y3 + lastPos.y, x3 - lastPos.x);
            float alpha = (float) (angle * 180 / Math.PI);
            lastPos.set(x3, y3);

            x = (float) x3;
            y = (float) y3;

            calculatedPosition[0] = x + offset.x + xOffset;
            calculatedPosition[1] = y + offset.y + yOffset;
            // x3 and y3 are already turned by the matrix direction, so alpha, the heading of their
            // change, includes it.
            calculatedPosition[2] = Calculate.normalizeAngle(alpha);
            calculatedPosition[3] = 1;
        } catch (Exception e)
        {
            String msg = String.format(Locale.ENGLISH, "WavyMovement.nextMove() err=%s", e.getMessage());
            CoreApplication.logMsg(msg, true);
        }
        return calculatedPosition;
    }

}

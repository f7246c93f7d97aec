/*
 * Produces a wobble offset: each frame it advances two phase angles and sets deltaPosition to
 * flutterX·cos and flutterY·sin of them, which traces an ellipse or Lissajous path around whatever
 * the offset is added to. The same PointF is updated in place and returned on every call.
 */
package game.movement;

import android.graphics.PointF;

import game.GameStepObject;

public class FlutterMover implements ObjectMover, GameStepObject {

    private final PointF deltaPosition = new PointF(0, 0);
    private final double flutterX, flutterY, flutterSpeedX, flutterSpeedY;
    private int gameStepPrio = -1;
    private double flutterAngleX, flutterAngleY;
    private boolean active;

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    public FlutterMover(float x, float y, float anglex, float angley, float speedx, float speedy) {
        // Starts active only if an amplitude is positive; when inactive, deltaPosition keeps its
        // last value, which starts at (0,0).
        this.active = x > 0 || y > 0;
        this.flutterX = x;
        this.flutterY = y;
        this.flutterAngleX = anglex;
        this.flutterAngleY = angley;
        this.flutterSpeedX = speedx;
        this.flutterSpeedY = speedy;
    }

    @Override
    public void gameStep(double delta) {
        if (active) {
            flutterAngleX = flutterAngleX + flutterSpeedX * delta;
            flutterAngleY = flutterAngleY + flutterSpeedY * delta;
            deltaPosition.x = (float) (flutterX * Math.cos(flutterAngleX));
            deltaPosition.y = (float) (flutterY * Math.sin(flutterAngleY));
            // Wrapping happens after the offset is computed, and a shift of 2π does not change cos
            // or sin, so it only keeps the phases bounded.
            flutterAngleX = normalizeAngle(flutterAngleX);
            flutterAngleY = normalizeAngle(flutterAngleY);
        }
    }

    @Override
    public PointF getDeltaPosition() {
        return deltaPosition;
    }

    private double normalizeAngle(double angle) {
        double PI = Math.PI;
        // The ±6.5 limit lies just beyond 2π, and only one 2π is removed per call, which keeps
        // phases near that range as long as one frame's advance stays under about 2π.
        if (angle > 6.5)
            angle -= 2*PI;
        else if (angle < -6.5)
            angle += 2*PI;
        return angle;
    }

    @Override
    public int getGameStepPrio() {
        return gameStepPrio;
    }

    @Override
    public void setGameStepPrio(int gameStepPrio) {
        this.gameStepPrio = gameStepPrio;
    }
}

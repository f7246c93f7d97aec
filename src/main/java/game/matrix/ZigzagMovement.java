/*
 * Moves a group of creatures along a repeating zigzag of legs, each leg being a direction plus a
 * length. moveStep runs once per frame with the elapsed delta. It turns rotation toward the
 * current leg's direction and moves x and y along that leg's velocity. When the leg's length is
 * used up, it advances moveIndex and programs the next leg's turn and velocity.
 * getPositionForOffset places each creature at the shared walk position plus its own offset, and
 * adds a perspective squeeze and zoom when the matrix moves DOWN.
 */
package game.matrix;

import android.graphics.PointF;

import app.CoreApplication;

import game.Controller;
import game.GameHelper;
import game.geometry.Calculate;

import java.util.Locale;

class ZigzagMovement extends MatrixMovement {

    /**
     * One leg of the pattern: a direction in degrees, which programNewMovement adds to the matrix
     * direction, and the length to cover before the next leg starts.
     */
    private static class MoveStep {
        private boolean debug = false;
        float direction;
        float length;

        /** regular move direction in degree */
        MoveStep(float direction, float length) {
            this.direction = direction;
            this.length = length;
        }

        MoveStep dbg() {
            debug = true;
            return this;
        }
    }

    private final MoveStep[] pattern;
    /**
     * After the last leg, moveStep wraps to index 2, so legs 0 and 1 run only on the first pass
     * and each later pass repeats index 2 to the end.
     */
    private final int loopIndex = 2;
    /**
     * Velocity of the current leg, set by programNewMovement and scaled by delta in moveStep.
     */
    private double currentSpeedx;
    private double currentSpeedy;
    /**
     * Distance and turn still left in the current leg; both at zero means no leg is programmed
     * yet, so the first moveStep call programs leg 0.
     */
    private double moveDistance = 0;
    private float rotDistance = 0;
    private int moveIndex = 0;
    private float x = 0, y = 0, rotation = 0;
    /**
     * Highest zoom seen per creature index; setCreatureCount must size it before
     * getPositionForOffset runs with direction DOWN.
     */
    private float[] lastZooms = null;

    ZigzagMovement(Controller.Button movementDirection, float xstep, float ystep, float xspeed, float yspeed,
                   float rotSpeed, int patternStyle) {
        super(movementDirection, xspeed, yspeed, rotSpeed);
        if (patternStyle == 0)
            pattern = createPattern0(xstep, ystep);
        else
            pattern = createPattern1(xstep, ystep);
    }

    @Override
    boolean canGoAlive() {
        return true;
    }

    private static MoveStep[] createPattern0(float x, float y) {
        // Example: x=2, y=1 gives diag = sqrt(1+1) ≈ 1.414 and diagangle = atan2(1, -1) = 135°, so
        // the later 180 - diagangle leg points at 45°.
        float diag = (float)Math.sqrt(Math.pow(x/2, 2) + Math.pow(y, 2));

        float diagangle = (float)(Math.atan2(x/2, -y)*180/Math.PI);
        return new MoveStep[] {
                new MoveStep(0, y), /** Start (nur einmal, danach geht es bei loopIndex weiter) */
                new MoveStep(90, x/2), new MoveStep(0, y), new MoveStep(-90, x),
                new MoveStep(0, y), new MoveStep(90, x),
                new MoveStep(0, y), new MoveStep(-90, 3*x/4),
                new MoveStep(diagangle + 0, diag).dbg(),
                new MoveStep(-90, x/2),
                new MoveStep(180 - diagangle, diag).dbg(),
                new MoveStep(-90, 3*x/4),
                new MoveStep(0, y), new MoveStep(90, x)
        };
    }

    private static MoveStep[] createPattern1(float x, float y) {
        return new MoveStep[] {
                new MoveStep(0, y), /** Start (nur einmal, danach geht es bei loopIndex weiter) */
                new MoveStep(90, x/2), new MoveStep(0, y), new MoveStep(-90, x),
                new MoveStep(0, y), new MoveStep(90, x)
        };
    }

    private void programNewRotation(double delta) {
        try {
            MoveStep currentMoveStep = pattern[moveIndex];
            // Signed turn still needed so that rotation reaches this leg's direction; moveStep
            // uses it up at the angle speed.
            rotDistance = Calculate.normalizeAngle(currentMoveStep.direction - rotation);
        } catch (Exception e) {
            String msg = String.format(Locale.ENGLISH, "ZigzagMovement.programNewRotation(%.3f) moveDistance=%.3f rotDistance=%.3f err=%s",
                    delta, moveDistance, rotDistance, e.getMessage());
            CoreApplication.logMsg(msg, true);
        }
    }

    private void programNewMovement() {
        try {
            MoveStep currentMoveStep = pattern[moveIndex];
            // Example: leg direction 90 with matrix direction 0 gives cos ≈ 0 and sin(-π/2) = -1,
            // so the leg moves toward negative y at speed getSpeedy().
            double angle = (currentMoveStep.direction + getMatrixDirection()) * Math.PI / 180;
            double cos = Math.cos(angle), sin = Math.sin(-angle);
            // Speed for this heading, built from the x and y speeds weighted by cos and sin, so
            // diagonal legs get a speed between the two axis speeds.
            double currentSpeed = Calculate.distance(getSpeedx() * cos, getSpeedy() * sin);
            currentSpeedx = currentSpeed * cos;
            currentSpeedy = currentSpeed * sin;
            moveDistance = currentMoveStep.length;
        } catch (Exception e) {
            String msg = String.format(Locale.ENGLISH, "ZigzagMovement.programNewMovement() moveDistance=%.3f rotDistance=%.3f err=%s",
                    moveDistance, rotDistance, e.getMessage());
            CoreApplication.logMsg(msg, true);
        }
    }

    private void addX(double x) {
        this.x += x;
    }

    private void addY(double y) {
        this.y += y;
    }

    void addRotation(double deltaRotation) {
        rotation = Calculate.normalizeAngle((rotation + (float)deltaRotation));
    }

    @Override
    public void setCreatureCount(int count) {
        // Starts each creature's zoom history at zero, so the first DOWN position sets it.
        lastZooms = new float[count];
        for (int i = 0; i < count; i++)
            lastZooms[i] = 0;
    }

    @Override
    float[] getPositionForOffset(PointF offset, int index) {
        /** x-position rechnet mit pos.x - baseWidth / 2 */
        calculatedPosition[0] = x + offset.x + xOffset;
        // Result slots: 0 and 1 hold position, 2 holds the heading (walk rotation plus matrix
        // angle), 3 holds the zoom.
        calculatedPosition[1] = y + offset.y + yOffset;
        calculatedPosition[2] = Calculate.normalizeAngle(rotation + matrixDirection.getAngle());
        if (matrixDirection == Controller.Button.DOWN) {
            float horMiddle = 500f;
            float x = calculatedPosition[0] - horMiddle; // Abstand zur horizontalen Mitte

            // Height fraction is clamped to 0..1 so that both curves below stay in 0..1.
            float yRel = calculatedPosition[1] / GameHelper.GAME_HEIGHT;
            if (yRel < 0) yRel = 0;
            if (yRel > 1) yRel = 1;
            // Example at yRel=0.5: yRelHyper = 2 - sqrt(2.5) ≈ 0.419 and xRelHyper = sqrt(1.25) -
            // 0.5 ≈ 0.618, which gives xPerspective ≈ 0.847 and zoom ≈ 0.733; at yRel 0 the zoom
            // is 0.3, and at yRel 1 it is 1.
            float yRelHyper = 2 - (float) Math.sqrt(4 - 3*yRel); // standard hyperbolic
            float xRelHyper = (float) -.5 + (float) Math.sqrt(2*yRel + 0.25f); // standard hyperbolic x-Achse abgeschnitten

            float xPerspective = 0.6f + 0.4f*xRelHyper;
            calculatedPosition[0] = horMiddle + xPerspective * x;
            calculatedPosition[1] = GameHelper.GAME_HEIGHT * yRelHyper;
            float zoomPerspective = 0.3f + 0.7f*xRelHyper;

            // Zoom per creature can only grow, so a creature keeps its largest size even if its y
            // drops again.
            lastZooms[index] = Math.max(lastZooms[index], zoomPerspective);
            calculatedPosition[3] = lastZooms[index];
        }
        else
            calculatedPosition[3] = 1;
        return calculatedPosition;
    }

    @Override
    void moveStep(double delta) {
        try {
            if (rotDistance != 0) {
                // Turn is capped at the remaining rotDistance; example: rotDistance -30 with a
                // per-frame turn of 10 rotates -10 and leaves -20.
                double currentDistance = getAngleSpeed() * delta;
                if (rotDistance > 0)
                    currentDistance = Math.min(rotDistance, currentDistance);
                else
                    currentDistance = Math.max(rotDistance, -currentDistance);
                addRotation(currentDistance);
                rotDistance = (float) (rotDistance - currentDistance);
            }
            // Rotation and movement run in the same frame, so the creature turns while it travels.
            if (moveDistance > 0) {
                double moveX = currentSpeedx * delta;
                double moveY = currentSpeedy * delta;
                double distance = Calculate.distance(moveX, moveY);
                // The step vector is scaled down so the leg is not overshot; example: 5 left with
                // a step of length 8 moves 5/8 of the step and ends the leg.
                double currentDistance = Math.min(moveDistance, distance);
                if (currentDistance > 0) {
                    addX(moveX * currentDistance / distance);
                    addY(moveY * currentDistance / distance);
                }
                moveDistance = moveDistance - currentDistance;
                if (moveDistance <= 0) {
                    moveDistance = 0;
                    moveIndex++;
                    if (moveIndex >= pattern.length)
                        moveIndex = loopIndex;
                    programNewRotation(delta);
                    programNewMovement();
                }
            }
            // Programs the current leg when nothing is pending, which covers the first call after
            // construction.
            if (moveDistance == 0 && rotDistance == 0)
                programNewMovement();
        } catch (Exception e) {
            String msg = String.format(Locale.ENGLISH, "ZigzagMovement.nextMove(%.3f) moveDistance=%.3f rotDistance=%.3f err=%s",
                    delta, moveDistance, rotDistance, e.getMessage());
            CoreApplication.logMsg(msg, true);
        }
    }
}

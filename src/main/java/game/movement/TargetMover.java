/*
 * Moves a shared position toward a target in two stages. A future position advances toward the
 * target at a speed scaled by distance, a speedup ramp and an eased slow factor from the
 * manipulated objects. The position then eases after the future position by a factor tied to the
 * frame rate. After the move, the heading is updated and the manipulated objects are placed. A
 * target must be set before stepping; otherwise the exception is caught and logged.
 */
package game.movement;

import android.graphics.PointF;

import app.CoreApplication;

import game.GameStepObject;
import game.elements.ManipulatedObject;
import game.geometry.Calculate;

import java.util.ArrayList;
import java.util.Locale;

public class TargetMover implements GameStepObject {
    /**
     * Held by reference, and each step edits this PointF in place.
     */
    private PointF position;
    /**
     * Leading point that travels toward the target; the visible position follows it.
     */
    private final PointF futurePosition = new PointF();
    private PointF target = null;
    private float speed = 0f;
    private final ArrayList<ManipulatedObject> manipulatedObjects = new ArrayList<>();
    private float inertialSlowFactor = 1;
    private double speedupMin = 0;
    private double speedupRange = 1.0;
    private double speedupFactor = 0.0;
    private boolean active;
    private boolean moving = false;
    private int gameStepPrio = -1;
    /**
     * Heading in degrees from position to target, kept from the last step that was still moving.
     */
    float lastDirection = 0;

    public TargetMover(PointF position) {
        this.position = position;
        active = true;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public PointF getPosition() {
        return position;
    }

    public void setPosition(PointF position) {
        this.position = position;
    }

    public PointF getFuturePosition() {
        return futurePosition;
    }

    @Override
    public int getGameStepPrio() {
        return gameStepPrio;
    }

    @Override
    public void setGameStepPrio(int gameStepPrio) {
        this.gameStepPrio = gameStepPrio;
    }

    public void setSpeedup(double speedupMin, double speedupRange, double speedupFactor) {
        this.speedupMin = speedupMin;
        this.speedupRange = speedupRange;
        this.speedupFactor = speedupFactor;
    }


    public float getLastDirection() {
        return lastDirection;
    }

    public boolean isMoving() {
        return active && isPositionMoving();
    }

    /**
     * Compares the target-to-position distance with minDist, so a target must be set first.
     */
    public boolean isPositionMoving(float minDist) {
        float distance = (float) Calculate.distance(target, position);
        return distance >= minDist;
    }

    boolean isPositionMoving() {
        return isPositionMoving(0.7f);
    }

    /**
     * Returns NaN when not moving; otherwise atan2 gives -180..180 degrees, so a target straight
     * along +y yields 90.
     */
    float calcLastDirection() {
        if (!isPositionMoving()) {
            return Float.NaN;
        }
        double dx = target.x - position.x;
        double dy = target.y - position.y;
        double angle = Math.atan2(dy, dx);
        return (float) ((180.0 * angle) / Math.PI);
    }

    @Override
    public void gameStep(double delta) {
        // err records the stage reached so the log shows where an exception was thrown; a missing
        // target fails at stage 0.
        int err = 0;
        try {
            if (!active) {
                return;
            }

            if (Float.isNaN(target.x) || Float.isNaN(target.y)) {
                String msg = String.format(Locale.ENGLISH, "TargetMover.gameStep() target:NaN=%s", target.toString());
                CoreApplication.logMsg(msg, true);
            }

            if (Float.isNaN(position.x) || Float.isNaN(position.y)) {
                String msg = String.format(Locale.ENGLISH, "TargetMover.gameStep() position:NaN=%s", position.toString());
                CoreApplication.logMsg(msg, true);
            }

            double dis = Calculate.distance(position, target);
            // Scales the base speed by the distance measured in speedupRange units, never below
            // 1.5; with a range of 100, a distance of 300 triples the speed and a distance of 50
            // gives 1.5.
            float posFactor = (float)(dis / speedupRange);
            posFactor = Math.max(1.5f, posFactor);
            // More than three ranges away, the mover jumps straight to the target instead of
            // travelling there.
            if(dis > speedupRange*3.0){
                position.set(target);
                futurePosition.set(target);
            }
            err = 1;
            dis = Calculate.distance(futurePosition, target);
            // Within 1 unit the future position snaps to the target; at a distance of exactly 0,
            // moving keeps its old value.
            if (dis > 1) {
                double angle = Math.atan2(target.y - futurePosition.y, target.x - futurePosition.x);
                err = 2;
                float slowFactor = 1;
                // Only the largest slow factor counts, and because the start value is 1, factors
                // below 1 never speed the mover up.
                for (ManipulatedObject manipulatedObject : manipulatedObjects) {
                    float objectSlowFactor = manipulatedObject.getSlowFactor();
                    if (slowFactor < objectSlowFactor) {
                        slowFactor = objectSlowFactor;
                    }
                }
                err = 3;
                // Squaring strengthens the slowdown, so 1.5 becomes 2.25; the inertial factor then
                // moves toward it by at most 10 × delta per step, which is 0.2 at delta 0.02.
                slowFactor = (float) Math.pow(slowFactor, 2);
                if (inertialSlowFactor != slowFactor) {
                    double factorDelta;
                    float inertialSlowFactorDiff = slowFactor - inertialSlowFactor;
                    double maxFactorDelta = 10.0 * delta;
                    if (inertialSlowFactorDiff > 0) {
                        factorDelta = Math.min(inertialSlowFactorDiff, maxFactorDelta);
                    } else {
                        factorDelta = Math.max(inertialSlowFactorDiff, -maxFactorDelta);
                    }
                    inertialSlowFactor += factorDelta;
                }
                err = 4;
                double currentSpeed = speed * posFactor;
                // Past speedupMin, speed rises linearly over speedupRange up to 1 + speedupFactor;
                // with min 10, range 100, factor 2 and distance 60, speed doubles.
                if (dis > speedupMin) {
                    double dis_k = (dis - speedupMin) / speedupRange;
                    if (dis_k > 1){
                        dis_k = 1;
                    }
                    currentSpeed *= (1.0 + speedupFactor * dis_k);
                }
                err = 5;
                double newDis = delta * currentSpeed;
                newDis /= inertialSlowFactor;
                // Capping at the remaining distance keeps the future position from overshooting
                // the target.
                if (newDis > dis) {
                    newDis = dis;
                }
                double dx = Math.cos(angle) * newDis;
                double dy = Math.sin(angle) * newDis;
                futurePosition.x += dx;
                futurePosition.y += dy;
                moving = true;
            } else if (dis != 0) {
                err = 6;
                futurePosition.set(target);
                moving = false;
            }
            // follow the future position more smoothly at higher frame rates
            float movingFactor = (float) (1.0 / delta);
            // 1/delta is the frame rate, mapped from 6..30 onto 0..1, so the follow factor runs
            // from 0.5 down to 0.1; 18 fps gives 0.3.
            movingFactor = (movingFactor - 6f) / (30f - 6f);
            movingFactor = Math.max(0, Math.min(1f, movingFactor));
            movingFactor = 0.5f - 0.4f * movingFactor;
            position.x += (futurePosition.x - position.x) * movingFactor;
            position.y += (futurePosition.y - position.y) * movingFactor;
            // Updating only while moving keeps the last heading instead of NaN once the mover
            // stops.
            if (isPositionMoving()) {
                lastDirection = calcLastDirection();
            }
            // After every active step, manipulated objects are placed at the smoothed position and
            // heading.
            for (ManipulatedObject manipulatedObject : manipulatedObjects) {
                manipulatedObject.updateManipulatedPosition(position, lastDirection);
            }
        } catch (Exception e) {
            String msg = String.format(Locale.ENGLISH, "TargetMover.gameStep() err=%d; %s", err, e.getMessage());
            CoreApplication.logMsg(msg, true);
        }
    }

    public PointF getTarget() {
        return target;
    }

    public void setTarget(PointF target) {
        this.target = target;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void addManipulatedObject(ManipulatedObject manipulatedObject) {
        manipulatedObjects.add(manipulatedObject);
    }

    public void removeManipulatedObject(ManipulatedObject manipulatedObject) {
        manipulatedObjects.remove(manipulatedObject);
    }
}

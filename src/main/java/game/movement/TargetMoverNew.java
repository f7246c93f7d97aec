/*
 * Moves a shared position toward a target by velocity. Each active step sets a wanted velocity
 * toward the target, which is zero within 1 unit, and turns the current velocity toward it at a
 * fixed acceleration. Travel is divided by an eased slow factor from the manipulated objects and
 * shortened as the target nears. Manipulated objects receive the position and heading only while
 * the target is more than 1 away, and before the position moves. A missing target causes an
 * exception that is caught and logged.
 */
package game.movement;

import android.graphics.PointF;

import app.CoreApplication;

import game.GameStepObject;
import game.elements.ManipulatedObject;
import game.geometry.Calculate;

import java.util.ArrayList;
import java.util.Locale;

public class TargetMoverNew implements GameStepObject {
    private PointF position;
    private float direction;
    private PointF target = null;
    private float speed = 0f;
    private final ArrayList<ManipulatedObject> manipulatedObjects = new ArrayList<>();
    private float inertialSlowFactor = 1;
    private double speedupMin = 0;
    private double speedupRange = 1.0;
    private double speedupFactor = 0.0;
    private boolean active;
    private double currentSpeedX = 0.0;
    private double currentSpeedY = 0.0;
    private double newSpeed = 0.0;
    private double newSpeedX = 0.0;
    private double newSpeedY = 0.0;
    private double angle = 0.0;
    /**
     * Set to true once within 1 unit of the target and to false while farther away.
     */
    private boolean brzda = true;
    private final PointF lastPos = new PointF();
    private int gameStepPrio = -1;

    public TargetMoverNew(PointF position) {
        this.position = position;
        active = true;
    }

    public void setActive(boolean active) {
        this.active = active;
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

    @Override
    public void gameStep(double delta) {
        int err = 0;
        try {
            if (!active) {
                return;
            }
            double dx = target.x - position.x;
            double dy = target.y - position.y;
            err = 1;
            double dis = Calculate.distance(position, target);
            // Beyond 1 unit, the wanted velocity points at the target with the base speed.
            if (dis > 1) {

                if(lastPos.x != target.x || lastPos.y != target.y){
                    lastPos.set(target);
                }
                brzda = false;

                angle = Math.atan2(dy, dx);
                newSpeed = speed;
                // Same ramp as TargetMover: past speedupMin, speed grows linearly over
                // speedupRange up to 1 + speedupFactor.
                if (dis > speedupMin) {
                    double dis_k = (dis - speedupMin) / speedupRange;
                    if (dis_k > 1) {
                        dis_k = 1;
                    }
                    newSpeed *= (1.0 + speedupFactor * dis_k);
                }
                newSpeedX = newSpeed * Math.cos(angle);
                newSpeedY = newSpeed * Math.sin(angle);
                err = 2;
                direction = (float) ((180.0 * angle) / Math.PI);
                for(ManipulatedObject object : manipulatedObjects){
                    object.updateManipulatedPosition(position, direction);
                }

            }else if(dis != 0){
                // At a distance of exactly 0, the previous wanted velocity is kept.
                brzda = true;
                newSpeed = 0;
                newSpeedX = 0;
                newSpeedY = 0;
            }
            // accelerate the current speed towards the new speed
            double dSpeedX = newSpeedX-currentSpeedX;
            double dSpeedY = newSpeedY-currentSpeedY;
            if(dSpeedX != 0 || dSpeedY != 0) {
                double dSpeedTotal = Calculate.distance(dSpeedX, dSpeedY);
                // Velocity changes by 2 × speed × delta per step toward the wanted one; with speed
                // 100 and delta 0.02 it gains 4 each step and reaches full speed in 0.5 s.
                double deltaSpeed = speed * delta / 0.5;
                currentSpeedX += deltaSpeed * dSpeedX / (dSpeedTotal);
                currentSpeedY += deltaSpeed * dSpeedY / (dSpeedTotal);
            }

            // Stopping here also avoids dividing by a zero total speed below.
            if(currentSpeedX == 0 && currentSpeedY == 0){
                return;
            }
            // The largest slow factor, at least 1, is squared and approached by at most 10 × delta
            // per step, as in TargetMover.
            float moverSlowFactor = 1;
            for (ManipulatedObject manipulatedObject : manipulatedObjects) {
                float objectSlowFactor = manipulatedObject.getSlowFactor();
                if(moverSlowFactor < objectSlowFactor){
                    moverSlowFactor = objectSlowFactor;
                }
            }
            moverSlowFactor = (float) Math.pow(moverSlowFactor, 2);
            if(inertialSlowFactor != moverSlowFactor){
                double factorDelta = 0.0;
                float inertialSlowFactorDiff = moverSlowFactor-inertialSlowFactor;
                double maxFactorDelta = 10.0 * delta;
                if(inertialSlowFactorDiff > 0){
                    factorDelta = Math.min(inertialSlowFactorDiff, maxFactorDelta);
                } else {
                    factorDelta = Math.max(inertialSlowFactorDiff, -maxFactorDelta);
                }
                inertialSlowFactor += factorDelta;

            }
            double totalSpeed = Calculate.distance(currentSpeedX, currentSpeedY);
            double newDis = delta * totalSpeed;
            newDis /= inertialSlowFactor;
            // slow down when the target would be reached within the brake time limit
            double breakTime = dis/totalSpeed;
            // breakTime is the seconds needed to reach the target at the current speed, using the
            // distance before this move; under 0.5 s, travel is scaled linearly from 0.2 at 0 to 1
            // at 0.5, so 0.25 s gives 0.6.
            double breakTimeLimit = 0.5;
            double breakFactor = 0.8;
            if(breakTime < breakTimeLimit){
                newDis *= breakFactor * breakTime / breakTimeLimit + (1.0 - breakFactor);
            }

            // Travel follows the current velocity direction, which can still differ from the
            // straight line to the target.
            dx = newDis * currentSpeedX / totalSpeed;
            dy = newDis * currentSpeedY / totalSpeed;
            position.x += dx;
            position.y += dy;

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

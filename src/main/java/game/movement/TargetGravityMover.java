/*
 * Extends TargetMover so that a target drifting outside a gravity rectangle is pulled back. Each
 * step, before the parent moves toward the target, the pull is eased toward a value set by how far
 * the target lies outside the rectangle. Position, future position and target are then all shifted
 * by that pull. setup must run before a gravity area is set, because the step reads the sprite
 * size.
 */
package game.movement;

import android.graphics.PointF;
import android.graphics.RectF;

import game.geometry.Calculate;

public class TargetGravityMover extends TargetMover {
    private RectF gravityArea = null;
    private PointF gravitySpriteSize = null;
    private float gravitySpeed = 0f;
    private float currentGravityX = 0f;
    private float currentGravityY = 0f;
    private float speedEffectivity = 1f;
    /**
     * Position at the start of the step, so a gravity shift also counts as movement in
     * isPositionMoving.
     */
    final PointF lastPosition = new PointF(Float.NaN, Float.NaN);

    public TargetGravityMover(PointF position) {
        super(position);
    }

    public void setGravityArea(RectF gravityArea) {
        this.gravityArea = gravityArea;
    }

    public void setup(PointF gravitySpriteSize, float gravitySpeed) {
        this.gravitySpriteSize = gravitySpriteSize;
        this.gravitySpeed = gravitySpeed;
    }

    /**
     * The distance outside the area on each axis is divided by the mean sprite size, capped at 1
     * and pointed back into the area; a target 50 left of the area with mean size 100 wants +0.5
     * in x.
     */
    protected void adaptByGravity(RectF gravityArea, double delta) {
        PointF target = getTarget();
        float wantGravityX = 0f;
        float wantGravityY = 0f;
        float midSize = (gravitySpriteSize.x + gravitySpriteSize.y) / 2;
        if (target.x < gravityArea.left) {
            wantGravityX += Math.min(1, Math.abs(target.x - gravityArea.left) / midSize);
        }
        if (target.x > gravityArea.right) {
            wantGravityX -= Math.min(1, Math.abs(target.x - gravityArea.right) / midSize);
        }
        if (target.y < gravityArea.top) {
            wantGravityY += Math.min(1, Math.abs(target.y - gravityArea.top) / midSize);
        }
        if (target.y > gravityArea.bottom) {
            wantGravityY -= Math.min(1, Math.abs(target.y - gravityArea.bottom) / midSize);
        }
        // The pull moves toward want × gravitySpeed × delta by at most gravitySpeed × delta per
        // step; with speed 60 and delta 0.02, a want of 0.5 reaches 0.6 in a single step.
        double deltaSpeedFactor = gravitySpeed * delta;
        double gravityDiffX = wantGravityX * deltaSpeedFactor - currentGravityX;
        gravityDiffX = Math.min(Math.max(gravityDiffX, -deltaSpeedFactor), deltaSpeedFactor);
        currentGravityX += gravityDiffX;
        double gravityDiffY = wantGravityY * deltaSpeedFactor - currentGravityY;
        gravityDiffY = Math.min(Math.max(gravityDiffY, -deltaSpeedFactor), deltaSpeedFactor);
        currentGravityY += gravityDiffY;

        // Falls by the total pull wanted and is clamped to 0.2..1.
        speedEffectivity = Math.min(Math.max(1 - Math.abs(wantGravityX) - Math.abs(wantGravityY), 0.2f), 1);

        float lastGravityDeltaX = currentGravityX;
        float lastGravityDeltaY = currentGravityY;

        PointF position = getPosition();
        PointF futurePosition = getFuturePosition();
        // The target is shifted in place, so any holder of the same PointF sees it move together
        // with the mover.
        if (currentGravityX != 0) {
            position.x += lastGravityDeltaX;
            futurePosition.x += lastGravityDeltaX;
            target.x += lastGravityDeltaX;
        }
        if (currentGravityY != 0) {
            position.y += lastGravityDeltaY;
            futurePosition.y += lastGravityDeltaY;
            target.y += lastGravityDeltaY;
        }

    }

    /**
     * Replaces the parent's target-distance test with travel of at least 1 since the step began;
     * the parent's isMoving and its heading update use this version.
     */
    @Override
    boolean isPositionMoving() {
        return ((float) Calculate.distance(lastPosition, getPosition())) >= 1;
    }

    @Override
    public void gameStep(double delta) {
        // Reset every step and lowered only when gravity runs.
        speedEffectivity = 1;
        lastPosition.set(getPosition());
        if (gravityArea != null) {
            adaptByGravity(gravityArea, delta);
        }
        super.gameStep(delta);

    }
}

/*
 * Moves a scene element each game step by speed times elapsed time along a heading in degrees,
 * using cos for x and sin for y. gameStepOperate skips paused games and idle sprites. Otherwise
 * move computes a candidate point into the shared futurePosition field, clips it at an optional
 * stop point and clamps it inside an optional bounding rect. Only then does it copy the point into
 * the element's position. Setting a stop point copies it into lastAxes, which each completed step
 * refreshes; crossing the stop point clears both moving and the stop point.
 */
package game.elements;

import android.graphics.PointF;
import android.graphics.RectF;

import app.CoreApplication;

import game.BaseGame;

import java.util.Locale;

public class Sprite extends
        SceneElement {
    /**
     * Heading in degrees: 0 moves along +x and 90 along +y, as calculateFuturePosition computes
     * it.
     */
    private float speed, direction = 0;
    private boolean moving = false;
    private RectF boundingArea = null;
    /**
     * stopAxes is held by reference, while lastAxes is a copy of its coordinates from when it was
     * set or from the last step; futurePosition is reused by every move call, so no point is
     * allocated per step.
     */
    private PointF stopAxes = null, lastAxes =
            new PointF(0, 0), futurePosition = new PointF();

    public Sprite() {
        setName("sprite");
        setSpeed(0);
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getSpeed() {
        return this.speed;
    }

    public void setDirection(float direction) {
        this.direction = direction;
    }

    public float getDirection() {
        return this.direction;
    }

    /**
     * Move horizontal if directions are 0 or 180
     */
    public boolean isHorizontal() {
        // The comparison is exact, so a heading of 360 or -180 counts as not horizontal.
        return direction == 0.0 || direction == 180.0;
    }

    public void setMoving(boolean moving) {
        this.moving = moving;
    }

    public boolean isMoving() {
        return this.moving;
    }

    public RectF getBoundingArea() {
        return this.boundingArea;
    }

    public void setBoundingArea(RectF area) {
        this.boundingArea = area;
    }

    void setStopAxes(PointF point) {
        this.stopAxes = point;
        // Seeds lastAxes so the overshoot checks in move start from the new stop point; passing
        // null leaves lastAxes at the previous stop.
        this.setLastAxes();
    }

    private void setLastAxes() {
        if (this.stopAxes != null) {
            this.lastAxes.x = this.stopAxes.x;
            this.lastAxes.y = this.stopAxes.y;
        }
    }

    public void collideWall() {
    }

    /**
     * Check if image (rect or circle) hits borders of an area
     *
     * @param p     for pos of an image (rect or circle)
     * @param area  defined as rect
     * @param scale factor to adapt proportions (rect or circle)
     * @return true if rect or circle in area / false if image hits borders of
     * this area
     */
    public boolean isInArea(
            PointF p,
            RectF area,
            PointF scale
    ) {
        // Example: an area with left 0, right 100 and scale.x 20 accepts x only from 10 to 90, so
        // the whole width stays inside.
        return p.x >= area.left + scale.x / 2 &&
                p.y >= area.top + scale.y / 2 &&
                p.x <= area.right - scale.x / 2 &&
                p.y <= area.bottom - scale.y / 2;
    }

    public void adaptToArea(
            PointF p,
            RectF area
    ) {
        // Uses the element's adapt size as the extent, the same extent move checks with isInArea.
        adaptToArea(p, area, getAdaptSize());
    }

    public void adaptToArea(
            PointF p,
            RectF area,
            PointF scale
    ) {
        // Each axis is clamped independently; if the area is narrower than the extent, the right
        // or bottom clamp wins because it runs last.
        if (p.x < area.left + scale.x / 2)
            p.x = area.left + scale.x / 2;
        if (p.y < area.top + scale.y / 2)
            p.y = area.top + scale.y / 2;
        if (p.x > area.right - scale.x / 2)
            p.x = area.right - scale.x / 2;
        if (p.y > area.bottom - scale.y / 2)
            p.y = area.bottom - scale.y / 2;
    }

    static void calculateFuturePosition(
            PointF futurePosition,
            PointF starting,
            double distance,
            float direction
    ) {
        // Starts from a copy of starting, so the caller's position is untouched; example: distance
        // 10 at 90 degrees from (0,0) gives about (0,10).
        futurePosition.x = starting.x;
        futurePosition.y = starting.y;
        double rad = (direction * Math.PI) / 180.0d;
        double dx = distance * Math.cos(rad);
        double dy = distance * Math.sin(rad);
        futurePosition.x = (float) (futurePosition.x + dx);
        futurePosition.y = (float) (futurePosition.y + dy);
    }

    public void move(double deltaTime) {
        double moveDistance;
        try {
            // A failure here is logged and the step is dropped with the position unchanged.
            moveDistance = this.getSpeed() * deltaTime;
        }
        catch( Exception err ) {
            String serr = String.format(Locale.ENGLISH, "Sprite.move() name=%s err=%s", getName(), err.getMessage());
            CoreApplication.logMsg(serr, true);
            return;
        }
        try {
            PointF pos = getPosition();
            float dir = getDirection();
            calculateFuturePosition(futurePosition, pos, moveDistance, dir);

            boolean stop = false;
            PointF stopPos = this.stopAxes;
            if (stopPos != null) {
                // Stop when this step would cross the stop coordinate on either axis, landing
                // exactly on it; a step that starts or ends exactly on the coordinate does not
                // trigger this.
                if (
                        (pos.x < stopPos.x && futurePosition.x > stopPos.x) ||
                                (pos.x > stopPos.x && futurePosition.x < stopPos.x)
                ) {
                    futurePosition.x = stopPos.x;
                    stop = true;
                }
                if (
                        (pos.y < stopPos.y && futurePosition.y > stopPos.y) ||
                                (pos.y > stopPos.y && futurePosition.y < stopPos.y)
                ) {
                    futurePosition.y = stopPos.y;
                    stop = true;
                }

                // Also stop when the sprite lies strictly between the stop point and the lastAxes
                // copy, which only happens when the referenced stop point changed since it was
                // last copied.
                if (
                        (pos.x < stopPos.x && pos.x > this.lastAxes.x) ||
                                (pos.x > stopPos.x && pos.x < this.lastAxes.x)
                ) {
                    stop = true;
                }
                if (
                        (pos.y < stopPos.y && pos.y > this.lastAxes.y) ||
                                (pos.y > stopPos.y && pos.y < this.lastAxes.y)
                ) {
                    stop = true;
                }

                // The clipped point is still applied below, so the sprite ends this step on the
                // stop coordinate.
                if (stop) {
                    this.setMoving(false);
                    this.setStopAxes(null);
                }
            }

            RectF area = this.boundingArea;
            if (area != null) {
                PointF scale = this.getAdaptSize();
                // Hitting the border calls collideWall first, then clamps the candidate instead of
                // rejecting the move.
                if (!this.isInArea(futurePosition, area, scale)) {
                    this.collideWall();
                    this.adaptToArea(futurePosition, this.boundingArea);
                }
            }

            // Copies the values into the existing position object rather than replacing it.
            getPosition().set(futurePosition);
            // Refreshes lastAxes from the current stop point; this does nothing once a stop has
            // cleared it.
            setLastAxes();
        }
        catch( Exception err ) {
            String serr = String.format(Locale.ENGLISH, "Sprite.move() name=%s err=%s", getName(), err.getMessage());
            CoreApplication.logMsg(serr, true);
        }
    }

    @Override
    public void gameStepOperate(double deltaTime) {
        if( BaseGame.state().isGamePaused() )
            return;
        // err records whether the failure came from inside move (1) or before it (0), for the log
        // line.
        int err = 0;
        try {
            if (this.isMoving()) {
                err = 1;
                this.move(deltaTime);
            }

        } catch (Exception e) {
            String serr = String.format(Locale.ENGLISH, "Sprite.operate() name=%s err=%d, %s", getName(), err, e.getMessage());
            CoreApplication.logMsg(serr, true);
        }
    }
}

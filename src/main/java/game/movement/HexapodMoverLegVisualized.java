/*
 * Extends the leg model with an on-screen force diagram. renderLegForce draws a marker at a fixed
 * screen point, offset by the leg's standard position, then reuses one CrossMark for three passes:
 * total, centre and torsion force. Each pass turns the mark against the hexapod direction and
 * stretches it by force size. The update, range, future-position, texture and force overrides run
 * the base computation first, so the leg geometry matches HexapodMoverLeg.
 */
package game.movement;

import android.graphics.PointF;

import androidx.appcompat.R;

import display.gl.MultisegmentTexture;

import game.elements.CrossMark;
import game.elements.MovingCrossMark;
import game.geometry.IntersectionPoint;
import game.geometry.Vertex;

public class HexapodMoverLegVisualized extends HexapodMoverLeg {

    private MovingCrossMark currentLegTension;
    private MovingCrossMark startMark;
    private MovingCrossMark legPlanMark;
    private MovingCrossMark targetStepMark;
    private MovingCrossMark currentStepMark;
    private MovingCrossMark legRangeMark;
    private MovingCrossMark outOfRangeMark;
    private MovingCrossMark futureLegMark;
    /**
     * Fixed screen point around which every leg's force marks are drawn.
     */
    private Vertex forceVisualizationCenter = new Vertex(856.0, 177.0);
    private Vertex tempVector = new Vertex();
    private Vertex legTorsionForceVisualize = new Vertex();
    private Vertex legCenterForce = new Vertex();
    /**
     * Divisor for every force length and numerator of the size ratio in renderLegForce.
     */
    private double legForceSize = 0; // scale for all visualized forces


    HexapodMoverLegVisualized(int index, double startAngle, float startRadius, double endAngle, float endRadius) {
        super(index, startAngle, startRadius, endAngle, endRadius);
    }

    @Override
    void setRange(float minRange, float maxRange) {
        super.setRange(minRange, maxRange);
    }

    @Override
    void update(float angleMove) {
        super.update(angleMove);
        double angleRadP1 = Math.atan2(P1_foot_plan.y - B1_base_plan.y, P1_foot_plan.x - B1_base_plan.x);
        float angleDegP1 = (float) (180.0 * angleRadP1 / Math.PI);
        float endAngleAdd = (float) (endAngle + parent.getHexapodDirection());
    }

    @Override
    public void calculateFuturePosition() {
        super.calculateFuturePosition();
    }

    private void drawLine(PointF P0_foot_real, PointF P1_foot_plan) {
        // Sends the segment to the parent's shared line renderer and draws it at once.
        parent.glLines.setVertices(P0_foot_real.x, P0_foot_real.y, P1_foot_plan.x, P1_foot_plan.y);
        parent.glLines.render();
    }

    @Override
    void visualize() {
    }



    @Override
    public void updateTexturePlacement() {
        super.updateTexturePlacement();
        MultisegmentTexture.SegmentInfo segmentInfo = this.segmentInfo;
    }

    // prepocti hodnotu v ratio 1:1 do maxima 3:1
    private double calcRatio1to3(double distanceRatio) {
        // Values up to 1 pass through; above 1 they map to 2√r − 1, which meets 1 at r = 1, and
        // are capped at 3. Example: r 2.25 gives 2, r 4 gives 3, and r 9 gives 5, capped to 3.
        if (distanceRatio > 1) {
            distanceRatio = Math.sqrt(distanceRatio) * 2.0 - 1.0;
        }
        if (distanceRatio > 3.0) distanceRatio = 3.0;
        return distanceRatio;
    }

    @Override
    public void renderLegForce(CrossMark legForceVisualization, double visualScale) {
        tempVector.set(forceVisualizationCenter);
        double visualRadius = 123;
        // Offsets the centre by the leg's standard direction times 123 px, so each leg's marks sit
        // on a ring.
        tempVector.add(getLegStandardPosition().mul(visualRadius));

        float legPlanMarkSize = 77f;
        legPlanMark.getSize().set(legPlanMarkSize, legPlanMarkSize);
        legPlanMark.getPosition().set(tempVector.asPointF());
        legPlanMark.render();

        legForceVisualization.getPosition().set(tempVector.asPointF());

        // The force size measured against the parent's width is compressed by calcRatio1to3 and
        // then scales every mark length.
        double distanceRatio = legForceSize / parent.getSize().x;
        distanceRatio = calcRatio1to3(distanceRatio);

        // total force
        tempVector.set(legCenterForce).add(legTorsionForceVisualize);
        double centerAngle = Math.atan2(tempVector.y, tempVector.x);
        // Subtracting the hexapod direction makes the mark's rotation relative to the body.
        float centerAngleDeg = (float) (180.0 * centerAngle / Math.PI) - parent.getHexapodDirection();
        centerAngleDeg = centerAngleDeg + 90.0f; // vertical center
        legForceVisualization.setRotation(centerAngleDeg);
        double legForceArmLength = legCenterForce.distance() / legForceSize;
        float legForceMarkWidth = 192;
        float forceScale = (float) (legForceArmLength * distanceRatio);
        // Length is force over legForceSize times the ratio times 250, while the mark width stays
        // at 192.
        float forceArmLenthVisualizeScale = 250 * forceScale;
        legForceVisualization.getGlElement().setScaleVector(forceArmLenthVisualizeScale, legForceMarkWidth);
        legForceVisualization.setColor(0x80FF00FF);
        legForceVisualization.render();

        // center force
        tempVector.set(legCenterForce);
        centerAngle = Math.atan2(tempVector.y, tempVector.x);
        centerAngleDeg = (float) (180.0 * centerAngle / Math.PI) - parent.getHexapodDirection();
        centerAngleDeg = centerAngleDeg + 90.0f; // vertical center
        legForceVisualization.setRotation(centerAngleDeg);
        legForceArmLength = legCenterForce.distance() / legForceSize;
        legForceMarkWidth = 192;
        forceScale = (float) (legForceArmLength * distanceRatio);
        forceArmLenthVisualizeScale = 250 * forceScale;
        legForceVisualization.getGlElement().setScaleVector(forceArmLenthVisualizeScale, legForceMarkWidth);
        legForceVisualization.setColor(0x800080FF);
        legForceVisualization.render();

        // torsion visualization
        tempVector.set(legTorsionForceVisualize);
        centerAngle = Math.atan2(tempVector.y, tempVector.x);
        centerAngleDeg = (float) (180.0 * centerAngle / Math.PI) - parent.getHexapodDirection();
        centerAngleDeg = centerAngleDeg + 90.0f; // vertical center
        legForceVisualization.setRotation(centerAngleDeg);
        legForceArmLength = legTorsionForceVisualize.distance() / legForceSize;
        forceScale = (float) (legForceArmLength * distanceRatio);
        forceArmLenthVisualizeScale = 250 * forceScale;
        legForceVisualization.getGlElement().setScaleVector(forceArmLenthVisualizeScale, legForceMarkWidth);
        legForceVisualization.setColor(-R.anim.abc_fade_in);
        legForceVisualization.render();

        // reset to center position
        legForceVisualization.getPosition().set(forceVisualizationCenter.asPointF());

    } // of renderLegForce

    @Override
    void updateForceAndMoment() {
        super.updateForceAndMoment();
        IntersectionPoint point = X_arm;
    }

}

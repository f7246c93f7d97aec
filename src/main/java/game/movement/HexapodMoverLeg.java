/*
 * Models one leg of a hexapod mover: from the parent's real and planned body positions it places
 * the leg base and rest foot on ellipses, tracks where the foot stands, flags when it is far
 * enough out to step, and predicts where the next step lands. setParent and then updateParentSize
 * must run before update, because update reads the parent's positions and the radii those calls
 * set. Each update feeds shared point fields into updateForceAndMoment, which splits the pull
 * toward the planned foot into a centre part and a torsion part, and then into
 * calculateFuturePosition. updateStep moves the foot to that predicted point.
 * updateTexturePlacement turns the base, knee and foot points into the placement of a three-part
 * leg texture.
 */
package game.movement;

import android.graphics.PointF;

import app.CoreApplication;

import display.gl.MultisegmentTexture;

import game.elements.Creature;
import game.elements.CrossMark;
import game.geometry.Calculate;
import game.geometry.CircleCircleIntersection;
import game.geometry.IntersectionPoint;
import game.geometry.Triangulation;
import game.geometry.Vector;
import game.geometry.Vertex;

import java.util.Locale;

/**
 * Angles given to the constructor are in degrees and are added to a body direction; radii are
 * multipliers that updateParentSize scales by the parent size on each axis.
 */
public class HexapodMoverLeg {
        /**
         * Animated foot point driven by footMover; the drawn leg texture ends here rather than at
         * P2_foot_actual.
         */
        private PointF footPosition = new PointF();
        /**
         * Leg-local distance from the rest foot to the planned rest foot, stored by
         * calculateFuturePosition before its gain and clamp.
         */
        float futureLegPlaceDistance;
        public TargetMover getFootMover() {
            return footMover;
        }

        /**
         * Created in the constructor over footPosition and targeted at P2_foot_actual.
         */
        private TargetMover footMover;

        // info o rozmístění dílů textury podkladové
        MultisegmentTexture.SegmentInfo segmentInfo = null;
        boolean segmentLeftSide = false; // draw texture for left side

        public PointF getFootPosition() {
            return footPosition;
        }

        /**
         * Knee points written by updateTexturePlacement: legNode1 comes from a circle
         * intersection, and legNode2 lies on the base-to-foot line.
         */
        PointF legNode1 = new PointF();
        PointF legNode2 = new PointF();

        /**
         * Real frame: B0 is the leg base and P0 the rest foot, both placed around S0_real and
         * turned by the hexapod direction.
         */
        PointF B0_base_real = new PointF();
        PointF P0_foot_real = new PointF();
        /**
         * calculateFuturePosition overwrites this with the clamped future offset, so after update
         * it holds that offset, not the actual foot's.
         */
        PointF R0_foot_real = new PointF();// footPosition related to hexapod direction

        /**
         * Plan frame: the same two points placed around C1_plan and turned by angleMove.
         */
        PointF B1_base_plan = new PointF();
        PointF P1_foot_plan = new PointF();

        /**
         * P2 is where the foot stands and P3 is the landing point from calculateFuturePosition;
         * updateStep copies P3 into P2.
         */
        PointF P2_foot_actual = new PointF();
        PointF P3_foot_future = new PointF();
        /**
         * Set by update from the leg-local distance of P2 from P0: canStepRange above legRange,
         * outOfRange above legOutOfRange.
         */
        boolean canStepRange = false;
        boolean outOfRange = false;

        private Vertex legCenterForce = new Vertex();
        private Vertex legTorsionForceVisualize = new Vertex(); // force visualization
        /**
         * Signed torsion share; zero when the force-to-arm angle is at least 0.7 rad or no arm
         * intersection is found.
         */
        double legTorsionForce = 0;

        HexapodMover parent; // reference to parent class
        public boolean showAbsoluteLegRange = false;
        final int index;
        private float startRadius;
        private float endRadius;
        private double startAngle;
        double endAngle;
        /**
         * Per-axis radii in parent units; they stay zero until updateParentSize, which collapses
         * every leg point onto the body centre.
         */
        private float startRadiusX;
        private float endRadiusX;
        private float startRadiusY;
        private float endRadiusY;

        private PointF size;
        private PointF S0_real;
        /**
         * Cached by update and reused by calculateFuturePosition, so a direct call to
         * calculateFuturePosition uses the values from the last update.
         */
        private double sinR0;
        private double cosR0;
        private double angleR0;
        private PointF C1_plan;
        private Vertex v_S0 = new Vertex();
        private Vertex v_P0 = new Vertex();
        private Vertex v_P2 = new Vertex();
        private Vertex v_N = new Vertex();
        private Vector vArm = new Vector();
        /**
         * Runs from the real rest foot P0 to the planned rest foot P1.
         */
        Vector vForce = new Vector();
        private Vector vNormal = new Vector();
        /**
         * In radians, taken as the plain difference of two atan2 results.
         */
        double forceArmAlpha; // relative angle between force and arm

        public Vertex getLegCenterForce() {
            return legCenterForce;
        }

        public double getLegTorsionForce() {
            return legTorsionForce;
        }

        /**
         * Foot of the perpendicular from S0_real onto the force line, or null when
         * lineIntersection finds no point.
         */
        IntersectionPoint X_arm = null;

        HexapodMoverLeg(int index, double startAngle, float startRadius, double endAngle, float endRadius) {
            this.index = index;
            this.startAngle = startAngle;
            this.startRadius = startRadius;
            this.endAngle = endAngle;
            this.endRadius = endRadius;
            footMover = new TargetMover(footPosition);
            footMover.setTarget(P2_foot_actual);
        }

        /**
         * segmentInfo is dereferenced, so it must not be null; until this is called,
         * updateTexturePlacement computes the knee but places no textures.
         */
        public void defineTextureSegment(MultisegmentTexture.SegmentInfo segmentInfo, boolean segmentLeftSide) {
            this.segmentInfo = segmentInfo;
            this.segmentLeftSide = segmentLeftSide;
            segmentInfo.independentTexturePlacement();
        }

        // rozmisteni jednoho dilu textury podkladu
        // segment Y delka se dopocita z parametru delky
        void placeLegElement(MultisegmentTexture.TextureInfo textureInfo, int legPart, PointF start, PointF end) {
            // The texture is anchored at the segment start, scale Y is segment length over parent
            // height, and rotation is the segment angle minus 90°. Example: (0,0) to (0,50) with
            // height 100 gives angle 90°, rotation 0 and scale Y 0.5.
            textureInfo.presetX = start.x;
            textureInfo.presetY = start.y;
            double segmentLenghtX = end.x - start.x;
            double segmentLenghtY = end.y - start.y;
            // Width scale is fixed by creature type and does not depend on segment length.
            textureInfo.presetScaleX = (parent.getHexapodType() == Creature.Type.MOUCHA) ? 0.23f : 0.1f;

            textureInfo.presetScaleY = (float) Calculate.distance(segmentLenghtX, segmentLenghtY) / parent.getSize().y;
            double angle = Math.atan2(segmentLenghtY, segmentLenghtX);
            textureInfo.presetRotation = (float) (180.0 * angle / Math.PI) - 90.0f;
        }

        // calculate texture placement for all segments/parts of texture region
        public void updateTexturePlacement() {
            // Leg length is measured to the animated foot, while the relaxed length uses the rest
            // position P0.
            PointF start = B0_base_real;
            PointF end = footPosition;
            PointF relaxedPosition = P0_foot_real;
            double legOutRange = parent.legOutOfRange / HexapodMover.ELLIPSE_Y;
            double relaxedLegLength = Calculate.distance(start, relaxedPosition);
            double lenthAtoP = Calculate.distance(start, end);
            double legRangeOut = (relaxedLegLength + 1.1 * legOutRange);

            // The knee radius and the upper segment are fixed fractions of the relaxed length, so
            // they do not change as the foot moves.
            double kneeSize = relaxedLegLength *0.3;

            // os A delka
            double len12 = relaxedLegLength * 0.27;

            // os B delka
            double len34 = legRangeOut * 0.5 + 0.5 * lenthAtoP;
            // Averages the out-of-range reach with the current length, takes 44%, then caps it at
            // 90% of the current length so len23 keeps at least a tenth. Example: relaxed 100,
            // current 100, legRangeOut 120 gives len34 48.4, len23 51.6, knee 30, len12 27;
            // because 30+27 > 51.6, the circles overlap.
            len34 = len34 * 0.44;
            len34 = Math.min(len34, lenthAtoP * 0.9);

            // dopocitavani ostatnich segmentu
            double len23 = lenthAtoP - len34;

            // Happens when the foot comes close to the base; it is only logged.
            if (len23 < 0.1) {
                CoreApplication.logMsg("moc krátká len12");
            }

            double segmentLenghtX = end.x - start.x;
            double segmentLenghtY = end.y - start.y;

            // pozice kolene - kalkulace
            double angle = Math.atan2(segmentLenghtY, segmentLenghtX);
            double x2 = start.x + len23 * Math.cos(angle);
            double y2 = start.y + len23 * Math.sin(angle);

            legNode2.set((float) x2, (float) y2); // pozice ramena

            CircleCircleIntersection.Type intersection;
            try {
                // Writes into legNode1 the intersection point on the side chosen by
                // segmentLeftSide; the returned type says how the two circles relate.
                intersection = Calculate.calculateCircleIntersections(start.x, start.y, kneeSize, legNode2.x, legNode2.y, len12, segmentLeftSide, legNode1);
            } catch (Exception e) {
                String msg = String.format(Locale.ENGLISH, "HexapodMoverLeg.updateTexturePlacement() err=%s", e.getMessage());
                CoreApplication.logMsg(msg, true);
                // On an exception the textures keep their previous placement.
                return;
            }

            // One repair attempt. SEPARATE sets both radii to 0.55·len23, so their sum of
            // 1.1·len23 exceeds the centre distance len23; for example, len23 10 gives 5.5+5.5 =
            // 11.
            if (intersection != CircleCircleIntersection.Type.OVERLAPPING) {
                boolean readjust = false;
                if (intersection == CircleCircleIntersection.Type.ECCENTRIC_CONTAINED) {
                    kneeSize = (kneeSize + len12) / 2.0f;
                    len12 = kneeSize;
                    readjust = true;
                }
                if (intersection == CircleCircleIntersection.Type.SEPARATE) {
                    kneeSize = 0.55 * len23;
                    len12 = 0.55 * len23;
                    readjust = true;
                }
                if (readjust) {
                    intersection = Calculate.calculateCircleIntersections(start.x, start.y, kneeSize, legNode2.x, legNode2.y, len12, segmentLeftSide, legNode1);
                }
            }

            // After the single retry legNode1 is used as it stands, and the failure is only
            // logged.
            if (intersection != CircleCircleIntersection.Type.OVERLAPPING) {
                CoreApplication.logMsg("kružnice se neprotínají: " + intersection);
            }

            // Pieces run base→knee, knee→legNode2, legNode2→foot, and are placed only when exactly
            // three textures exist.
            if (segmentInfo != null && segmentInfo.getTextures().length == 3) {
                placeLegElement(segmentInfo.getTextures()[0], 0, start, legNode1);
                placeLegElement(segmentInfo.getTextures()[1], 1, legNode1, legNode2);
                placeLegElement(segmentInfo.getTextures()[2], 2, legNode2, end);
            }
        } // of updateTexturePlacement

        void setParent(HexapodMover parent) {
            this.parent = parent;
            // update reads these each call as the real and planned body centres.
            this.S0_real = parent.getPosition();
            this.C1_plan = parent.getPlannedPosition();
        }

        public void updateParentSize() {
            size = parent.getSize();
            startRadiusX = startRadius * size.x;
            startRadiusY = startRadius * size.y;
            endRadiusX = endRadius * size.x;
            endRadiusY = endRadius * size.y;
            // Must follow setParent because it reads the parent's size and ranges.
            setRange(parent.legRange, parent.legOutOfRange);
        }

        void setRange(float minRange, float maxRange) {
        }

        void update(float angleMove) {
            float startAngleB0 = (float) (startAngle + parent.getHexapodDirection());
            float endAngleP0 = (float) (endAngle + parent.getHexapodDirection());
            float startAngleB1 = (float) (startAngle + angleMove);
            float endAngleP1 = (float) (endAngle + angleMove);
            double angleRadB0 = startAngleB0 * Math.PI / 180.0;
            double angleRadP0 = endAngleP0 * Math.PI / 180.0;
            // Direction of the rest foot plus 90°; rotating by its negative turns offsets into the
            // leg-local frame.
            angleR0 = (90.0f + endAngleP0) * Math.PI / 180.0;
            double angleRadB1 = startAngleB1 * Math.PI / 180.0;
            double angleRadP1 = endAngleP1 * Math.PI / 180.0;
            // Ellipse placement example: startRadiusX 40, startRadiusY 20 and an angle of 90° give
            // B0 = S0 + (0, 20).
            B0_base_real.x = (float) (S0_real.x + startRadiusX * Math.cos(angleRadB0));
            B0_base_real.y = (float) (S0_real.y + startRadiusY * Math.sin(angleRadB0));
            P0_foot_real.x = (float) (S0_real.x + endRadiusX * Math.cos(angleRadP0));
            P0_foot_real.y = (float) (S0_real.y + endRadiusY * Math.sin(angleRadP0));
            B1_base_plan.x = (float) (C1_plan.x + startRadiusX * Math.cos(angleRadB1));
            B1_base_plan.y = (float) (C1_plan.y + startRadiusY * Math.sin(angleRadB1));
            P1_foot_plan.x = (float) (C1_plan.x + endRadiusX * Math.cos(angleRadP1));
            P1_foot_plan.y = (float) (C1_plan.y + endRadiusY * Math.sin(angleRadP1));

            // NaN checks only log; the computation continues with the bad values.
            if (Float.isNaN(parent.getHexapodDirection()))
                CoreApplication.logMsg("Float.isNaN(parent.getHexapodDirection())");
            if (Float.isNaN(angleMove))
                CoreApplication.logMsg("Float.isNaN(direction)");
            if (Float.isNaN(S0_real.x))
                CoreApplication.logMsg("Float.isNaN(S0_real.x)");
            if (Float.isNaN(B0_base_real.x))
                CoreApplication.logMsg("Float.isNaN(B0_base_real.x)");
            if (Float.isNaN(startAngleB0))
                CoreApplication.logMsg("Float.isNaN(dirB0)");
            if (Float.isNaN(endAngleP0))
                CoreApplication.logMsg("Float.isNaN(dirP0)");

            cosR0 = Math.cos(angleR0);
            sinR0 = Math.sin(angleR0);

            float tmpx = P2_foot_actual.x - P0_foot_real.x;
            float tmpy = P2_foot_actual.y - P0_foot_real.y;

            // Rotates the foot offset by −angleR0 and stretches y by ELLIPSE_Y. Example: angleR0
            // 90° and offset (0,1) give (1, 0·ELLIPSE_Y).
            R0_foot_real.x = (float) (tmpx * cosR0 + tmpy * sinR0);
            R0_foot_real.y = (float) (-tmpx * sinR0 + tmpy * cosR0) * HexapodMover.ELLIPSE_Y;

            double lenLeg = Calculate.distance(R0_foot_real.x, R0_foot_real.y);
            canStepRange = lenLeg > parent.legRange;
            outOfRange = lenLeg > parent.legOutOfRange;

            // Force comes first; calculateFuturePosition then overwrites R0_foot_real.
            updateForceAndMoment();
            calculateFuturePosition();
        } // of update

        // provede tento krok a ulozi out of range hodnotu
        void updateStep(float angleMove) {
            update(angleMove);
            // The foot jumps to the predicted landing point, and force and prediction are
            // recomputed afterwards.
            P2_foot_actual.set(P3_foot_future);
            updateForceAndMoment();
            calculateFuturePosition();
        } // of updateStep()

        void placeLegToZeroPosition() {
            // Uses P0 from the last update, so it needs an update first to be meaningful.
            P2_foot_actual.set(P0_foot_real);
        }

        public void calculateFuturePosition() {
            float tmpx = P1_foot_plan.x - P0_foot_real.x;
            float tmpy = P1_foot_plan.y - P0_foot_real.y;

            // Same leg-local transform as in update, applied to the planned rest foot instead of
            // the actual foot.
            double x = (float) (tmpx * cosR0 + tmpy * sinR0);
            double y = (float) (-tmpx * sinR0 + tmpy * cosR0) * HexapodMover.ELLIPSE_Y;
            double legA = Math.atan2(y, x);
            futureLegPlaceDistance = (float) Calculate.distance(x, y);

            float futureLegPlace = futureLegPlaceDistance;

            // With targetUpdate set, the distance beyond a third of legRange is added again.
            // Example: legRange 30 and distance 15 give 15+5 = 20.
            if ((parent.targetUpdate) && (futureLegPlaceDistance > parent.legRange / 3)) {
                float gain2 = futureLegPlaceDistance - parent.legRange / 3;
                futureLegPlace += gain2;
            }

            // Clamped to the step range. Example: distance 25 gives 25+15 = 40, which becomes 30.
            if (futureLegPlace > parent.legRange)
                futureLegPlace = parent.legRange;

            // Rebuilds the point at the original local angle and undoes the ELLIPSE_Y stretch.
            R0_foot_real.x = (float) (futureLegPlace * Math.cos(legA));
            R0_foot_real.y = (float) (futureLegPlace * Math.sin(legA) / HexapodMover.ELLIPSE_Y);

            // Rotates back by +angleR0 and adds P0 to return to the real frame.
            P3_foot_future.x = P0_foot_real.x + (float) (R0_foot_real.x * cosR0 - R0_foot_real.y * sinR0);
            P3_foot_future.y = P0_foot_real.y + (float) (R0_foot_real.x * sinR0 + R0_foot_real.y * cosR0);
        }

        void visualize() { // will be overriden in HexapodMoverLegVisualized
        }

        public void renderLegForce(CrossMark legForceVisualization, double legForceSize) {
            // will be overriden in HexapodMoverLegVisualized
        }

        Vertex getLegStandardPosition() {
            // Uses the unscaled endRadius and the body-relative angle minus 90°. Example: endAngle
            // 90 gives (endRadius, 0).
            double angleLeg = (endAngle - 90.0) * Math.PI / 180.0;
            return new Vertex(endRadius * Math.cos(angleLeg), endRadius * Math.sin(angleLeg));
        }

        // splits the leg force into a center component and a torsion component
        void updateForceAndMoment() {
            v_S0.set((S0_real));
            v_P0.set(P0_foot_real);
            v_P2.set(P1_foot_plan);

            vArm.set(v_S0, v_P0);
            vForce.set(v_P0, v_P2);

            // calculate force arm as a line normal to force vector going through S0_real point
            // get perpendicular vector
            v_N.set(vForce.y(), -vForce.x()).add(v_S0);
            vNormal.set(v_S0, v_N);
            X_arm = Triangulation.lineIntersection(vForce, vNormal, false, false);

            if (X_arm != null) {
                // Perpendicular distance from the body centre to the force line, used as the lever
                // arm.
                double vForceArmLength = Calculate.distance(v_S0, X_arm);
                double vBodyMomentLength = parent.getHexapodMomentOfInertia();

                double vBodyMomentLengthSquare = vBodyMomentLength * vBodyMomentLength;
                double vForceArmLengthSquare = vForceArmLength * vForceArmLength;
                // The two weights sum to 1. Example: inertia 10 and arm 10 give 0.5 each, and arm
                // 0 sends all of the force to the centre.
                double vGeometryAngleForce = vBodyMomentLengthSquare / (vBodyMomentLengthSquare + vForceArmLengthSquare);
                double vGeometryAngleTorsion = vForceArmLengthSquare / (vBodyMomentLengthSquare + vForceArmLengthSquare);

                // apply direction
                legCenterForce.set(vForce).mul(vGeometryAngleForce);

                // relative angle between robot torsion force  and local
                double torsionAngle = Math.atan2(vArm.y(), vArm.x());
                double forceVectorAngle = Math.atan2(vForce.y(), vForce.x());
                forceArmAlpha = forceVectorAngle - torsionAngle;
                // Torsion counts only when force and arm point within about 0.7 rad (roughly 40°)
                // of each other.
                if (Math.abs(forceArmAlpha) < 0.7) {
                    // The cross product gives the signed moment of the force about the body
                    // centre.
                    legTorsionForce = Vector.crossProduct(vArm, vForce) * vGeometryAngleTorsion / parent.getHexapodMomentOfInertia();
                    // force * sin of angle they make
                } else {
                    legTorsionForce = 0.0f;
                }
            } else { // force directly parallel vector to torsion vector
                legCenterForce.set(0.0, 0.0);
                legTorsionForceVisualize.set(0.0, 0.0);
                legTorsionForce = 0.0f;
            }
        } // of updateForceAndMoment



    } // of class HexapodMoverLeg

/*
 * Moves a creature's body with a HexapodMover whose legs each have their own foot mover. The
 * constructor registers the body mover with game-step priority -3 and each foot mover with -2. The
 * overrides keep the mover in step when size, speed, target mover or state change. render places
 * each leg's texture before the base class draws.
 */
package game.elements;

import app.CoreApplication;

import display.gl.MultisegmentTexture;

import game.graphics.ITextureSegment;
import game.movement.HexapodMover;
import game.movement.HexapodMoverLeg;
import game.movement.HexapodVisualizer;
import game.movement.TargetMover;

import java.util.Locale;

public class HexapodCreature extends MultitexCreature {

    // ---------------------------------------------------------------------------------------------
    private HexapodMover hexapodMover = null;
    private HexapodVisualizer hexapodVisualizer = null;

    // ---------------------------------------------------------------------------------------------
    public HexapodCreature(final Type type, final MultisegmentTexture mtTexture) {
        super(type);
        final String tag = "HexapodCreature()";

        setName("virtual-hexapod");

        setTexture(mtTexture);

        // Any failure during mover setup is logged and not rethrown, so construction still
        // completes.
        try {
            hexapodMover = new HexapodMover(this);

            hexapodMover.initialUpdate();
            addGameStepObject(hexapodMover, -3);

            for (int i = 0; i < hexapodMover.getLegs().size(); i++) {
                HexapodMoverLeg leg = hexapodMover.getLegs().valueAt(i);
                TargetMover footMover = leg.getFootMover();
                addGameStepObject(footMover, -2);
            }

            // Turns on showAbsoluteLegRange for every leg after all foot movers are registered.
            for (int i = 0; i < hexapodMover.getLegs().size(); i++) {
                HexapodMoverLeg leg = hexapodMover.getLegs().valueAt(i);
                leg.showAbsoluteLegRange = true;
            }
        } catch (Exception e) {
            CoreApplication.logMsg(
                    String.format(Locale.ENGLISH, tag + " err=%s",
                            e.getMessage()), true);
        }
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setFlipX(boolean flipX) {
        // Mirroring is always turned off, whatever value is passed.
        super.setFlipX(false);
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setState(final State state) {
        // On ALIVE the mover returns to its zero position. On KILLED it is taken off the target
        // mover's manipulated objects. The base state change runs after either case.
        if (state == State.ALIVE) {
            hexapodMover.setZeroPosition();
        }
        if (state == State.KILLED) {
            getTargetMover().removeManipulatedObject(hexapodMover);
        }
        super.setState(state);
    }

    // ---------------------------------------------------------------------------------------------
    public HexapodCreature defineLeg(final int no, ITextureSegment textureSegment) {
        // Returns this for chaining, as in defineLeg(0, a).defineLeg(1, b).
        hexapodMover.defineLeg(no, textureSegment);
        return this;
    }

    // ---------------------------------------------------------------------------------------------
    public HexapodMover getHexapodMover() {
        return hexapodMover;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setGraphicSize(float graphicSize) {
        super.setGraphicSize(graphicSize);
        // The mover resizes first, and then every leg updates against the new parent size.
        hexapodMover.updateSize();
        for (int i = 0; i < hexapodMover.getLegs().size(); i++) {
            HexapodMoverLeg leg = hexapodMover.getLegs().valueAt(i);
            leg.updateParentSize();
        }
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setTargetMover(final TargetMover targetMover) {
        super.setTargetMover(targetMover);
        // The hexapod mover becomes one of the objects driven by the new target mover.
        // initialUpdate reruns only when hexapodVisualizer is non-null.
        targetMover.addManipulatedObject(hexapodMover);
        if (hexapodVisualizer != null) {
            hexapodMover.initialUpdate();
        }
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setSpeed(float speed) {
        super.setSpeed(speed);
        hexapodMover.setSpeed(speed);
        for (int i = 0; i < hexapodMover.getLegs().size(); i++) {
            HexapodMoverLeg leg = hexapodMover.getLegs().valueAt(i);
            TargetMover footMover = leg.getFootMover();
            // Feet move at five times the body speed, so a speed of 2 gives feet a speed of 10.
            footMover.setSpeed(speed * 5f);
        }
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void initialUpdatePosition() {
        // Sets the target equal to the current position before the mover is reset to zero.
        getTargetPosition().set(getPosition());

        hexapodMover.setZeroPosition();
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void render() {
        // Every leg's texture placement is refreshed before super.render draws.
        for (int i = 0; i < hexapodMover.getLegs().size(); i++) {
            HexapodMoverLeg leg = hexapodMover.getLegs().valueAt(i);
            leg.updateTexturePlacement();
        }
        super.render();
    }
}

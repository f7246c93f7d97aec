/*
 * Shows debug markers for a creature: one arrow that a TargetMover moves along with the creature,
 * and one cross at the mover's target. The markers are created, rendered and stepped only while
 * BaseGame.SHOW_TARGET_VIS is set. Otherwise the fields stay null and render and gameStep do
 * nothing.
 */
package game.movement;

import android.graphics.PointF;

import app.CoreApplication;

import game.BaseGame;
import game.GameStepObject;
import game.RenderableObject;
import game.elements.MovingCrossMark;

import java.util.Locale;

public class CreatureVisualizer implements RenderableObject, GameStepObject {

    private int renderPrio = -1;
    private int gameStepPrio = -1;
    private MovingCrossMark realPositionArrow, targetPositionCross;

    public CreatureVisualizer(TargetMover targetMover) {
        init(targetMover);
    }

    public MovingCrossMark getRealPositionArrow() {
        return realPositionArrow;
    }

    /**
     * The marker size is applied before the mover is attached, so both markers are full size once
     * the mover starts moving the arrow.
     */
    private void init(TargetMover targetMover) {
        try {
            if (BaseGame.SHOW_TARGET_VIS) {
                realPositionArrow = new MovingCrossMark(1, 128, 0, 0);
                realPositionArrow.setColor(0xc0ffff00);
                realPositionArrow.setFadeAlpha(1f);
                realPositionArrow.initRendering();
                targetPositionCross = new MovingCrossMark(0, 128, 0, 0);
                targetPositionCross.setColor(0xc000ff00);
                targetPositionCross.setFadeAlpha(1f);
                targetPositionCross.initRendering();
                final float markerSize = 77;
                updateMarkSize(markerSize);
                setTargetMover(targetMover);
            }
        } catch (Exception e) {
            String msg = String.format(Locale.ENGLISH, "HexapodVisualizer.init() err=%s",
                    e.getMessage());
            CoreApplication.logMsg(msg, true);
        }
    }

    public void updateTargetPosition(PointF target) {
        if (targetPositionCross != null)
            targetPositionCross.setPosition(target);
    }

    /**
     * Registers the arrow as an object that the mover manipulates, then places the cross at the
     * mover's current target; a null mover leaves both markers unchanged.
     */
    public void setTargetMover(TargetMover targetMover) {
        if (targetMover != null) {
            targetMover.addManipulatedObject(realPositionArrow);
            updateTargetPosition(targetMover.getTarget());
        }
    }

    /**
     * Needs both markers, so it works only after init created them with SHOW_TARGET_VIS set.
     */
    public void updateMarkSize(float size) {
        realPositionArrow.getSize().set(size, size);
        targetPositionCross.getSize().set(size, size);
    }

    @Override
    public int getRenderPrio() {
        return renderPrio;
    }

    @Override
    public void setRenderPrio(int renderPrio) {
        this.renderPrio = renderPrio;
    }

    @Override
    public int getGameStepPrio() {
        return gameStepPrio;
    }

    @Override
    public void setGameStepPrio(int gameStepPrio) {
        this.gameStepPrio = gameStepPrio;
    }

    @Override
    public void render() {
        if (BaseGame.SHOW_TARGET_VIS) {
            realPositionArrow.render();
            targetPositionCross.render();
        }
    }

    @Override
    public void gameStep(double delta) {
        // The logged code tells where a failure happened: 2 means the arrow, 3 means the cross,
        // and 0 means before either.
        int err = 0;
        try {
            if (BaseGame.SHOW_TARGET_VIS) {
                err = 2;
                realPositionArrow.gameStep(delta);
                err = 3;
                targetPositionCross.gameStep(delta);
            }
        } catch (Exception e) {
            String msg = String.format(Locale.ENGLISH, "CreatureVisualizer.gameStep() err=%d; %s",
                    err, e.getMessage());
            CoreApplication.logMsg(msg, true);
        }
    }
}

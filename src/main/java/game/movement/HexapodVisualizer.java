/*
 * Keeps render and game-step priorities for the RenderableObject and GameStepObject contracts, and
 * holds a routine that sums the leg forces and torsions of a HexapodMover and shows them on two
 * MovingCrossMark indicators. Each leg first draws its own force with the shared force indicator.
 * The totals then rescale and rotate the indicators.
 */
package game.movement;

import android.util.SparseArray;

import game.GameStepObject;
import game.RenderableObject;
import game.elements.MovingCrossMark;
import game.geometry.Vertex;

public class HexapodVisualizer implements RenderableObject, GameStepObject {
    private HexapodMover hexapodMover = null;
    /**
     * Both priorities stay -1 until a setter assigns them.
     */
    private int renderPrio = -1;
    private int gameStepPrio = -1;
    private MovingCrossMark forceIndicator;
    private MovingCrossMark torsionIndicator;
    private float size;
    private final double rotSpeed = 2 * Math.PI;
    /**
     * Phase value handed to every leg when it draws its own force.
     */
    private double rotator = 0.0;

    public HexapodVisualizer(HexapodMover hexapodMover) {
        init(hexapodMover);
    }

    private void init(HexapodMover hexapodMover) {

    }

    /**
     * Two passes over the legs: the first lets each leg draw with the shared indicator, and the
     * second sums the center forces and torsions.
     */
    private void visualizeForces(){
        SparseArray<HexapodMoverLeg> legs = hexapodMover.getLegs();
        for(int i=0; i<legs.size(); i++){
            HexapodMoverLeg leg = legs.valueAt(i);
            leg.renderLegForce(forceIndicator, rotator);
        }
        Vertex totalForce = new Vertex(0.0, 0.0);
        double totalTorsion = 0;
        for(int i=0; i<legs.size(); i++){
            HexapodMoverLeg leg = legs.valueAt(i);
            totalForce.add(leg.getLegCenterForce());
            totalTorsion += leg.getLegTorsionForce();
        }
        // Torsion is divided by size, and the indicator is stretched to 27 times that value on one
        // axis while the other axis stays at 256.
        float totalTorsionDisplayValue = (float)(totalTorsion / size);
        torsionIndicator.getGlElement().setScaleVector(27.f * totalTorsionDisplayValue , 256.f);
        torsionIndicator.render();

        // atan2 gives the total force angle in radians, which is turned into degrees relative to
        // the hexapod heading; a force along +y (90 degrees) on a hexapod facing 30 gives a
        // rotation of 60.
        double forceAngle = Math.atan2(totalForce.y, totalForce.x);
        float forceDir = (float)(180.0 * forceAngle / Math.PI);
        forceDir -= hexapodMover.getHexapodDirection();
        forceIndicator.setRotation(forceDir);
        // The magnitude is averaged over the legs and divided by size; a total of 600 with size 10
        // and six legs gives 10, which is drawn at 1770.
        double totalForceSize = totalForce.distance() / (size * legs.size());
        float totalForceDisplaySize = (float)(177.0 * totalForceSize);
        forceIndicator.getGlElement().setScaleVector(totalForceDisplaySize , 768.f);
        forceIndicator.setColor(0x50FF00FF);
        forceIndicator.render();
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
    public void render() {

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
    public void gameStep(double delta) {

    }
}

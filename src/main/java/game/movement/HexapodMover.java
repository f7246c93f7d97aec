package game.movement;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.util.SparseArray;

import app.CoreApplication;

import display.gl.GLLine;
import display.gl.MultisegmentTexture;

import game.GameStepObject;
import game.elements.Creature;
import game.elements.ManipulatedObject;
import game.elements.MultitexCreature;
import game.geometry.Calculate;
import game.geometry.Vertex;
import game.graphics.ITextureSegment;

import java.util.Locale;

public class HexapodMover implements ManipulatedObject, GameStepObject {
	private final MultitexCreature hexapod;
	
	private int gameStepPrio = -1;

	////////////////
	// configuration constants
	////////////////////
	
	private float direction = 0; // modely jsou pootocene o 90 StC
	private float targetDirection = 0; // modely jsou pootocene o 90 StC
	
	private float speed = 10;
	private float rotationSpeed = 20; 
	private float translationSpeed = 10;
	
	//////////
	// Vypocitavane konstanty
	/////////
	// rozsah nohy jako pomer k velikosti tela
	private static float LEG_RANGE = 0.43f;
	private static float LEG_OUT_OF_RANGE = 0.57f;

	static float ELLIPSE_Y = 1.7f;
	GLLine glLines;
	
	float legRange = 0; 		// spocita se z velikosti a konstant
	float legOutOfRange = 0; 	// spocita se z velikosti a konstant
	
	private int legsOutOfRangeNumber = 0; // pocet nohou mimo rozsah vlastni polohy v elipse
	

	//////
	// struktury pracovni
	/////
	private SparseArray<HexapodMoverLeg> legs = new SparseArray<HexapodMoverLeg>();
	
	private Vertex centerForce = new Vertex();
	private Vertex positionDiffVektor = new Vertex();
	
	private double time = 0; // akumulace casu, po kterem se naplni legStepTime a opet se zacne sbirat cas
	int step = 0; // krok v sekvenci
	
	private double legStepTime = 1; // cas reseni jednoho kroku jedne nohy

	int stepIndex = 5; // index nohy posledniho kroku
	int stepBucket = 0; // pocet zbyvajicich kroku, pri zmene cile se nastavi na pocet nohou
	boolean targetUpdate = false; // priznak nutnosti prepoctu nohou (pri zmene cilove pozice se nastavi)

	private float inertialSlowFactor = 1;

	public HexapodMover(MultitexCreature hexapod) {
		this.hexapod = hexapod;
		
		initGraphics();
		initLegs();
	}
	
	public PointF getPosition() {
		return hexapod.getPosition();
	}
	
	PointF getPlannedPosition() {
		return hexapod.getTargetPosition();
	}
	
	float getHexapodDirection() {
		return hexapod.getRotation() - 90;
	}
	
	float getHexapodMomentOfInertia() {
		return hexapod.getSize().x / 4;  
	}
	
	Creature.Type getHexapodType() {
		return hexapod.getType();
	}
	
	///////////
	@Override
	public float getDirection() {
		return direction;
	}

	/**
	 * Nastavi rychlost pohybu a z ni odvozene rychlosti posunu, rotace a kroku nohou.
	 * 
	 * @param speed rychlost pohybu
	 */
	public void setSpeed(float speed) {
		this.speed = speed;
		// Example: speed 10 with body width 50 gives 0.2 body sizes per second, 36 degrees per
		// second of rotation, and a leg step every 0.85 seconds.
		translationSpeed = speed / getSize().x; // translation in body sizes per second
		rotationSpeed = translationSpeed * 180; // rotation in angles per second
		legStepTime = (getSize().x * 0.17) / speed; // time of one leg step
	}
	
	public void updateSize() {
		legRange = LEG_RANGE * hexapod.getSize().x;
		legOutOfRange = LEG_OUT_OF_RANGE * hexapod.getSize().x;
	}

	@Override
	public int getGameStepPrio() {
		return gameStepPrio;
	}

	@Override
	public void setGameStepPrio(int gameStepPrio) {
		this.gameStepPrio = gameStepPrio;
	}


	/**
	 * Needs legRange and legOutOfRange from updateSize, because each leg copies them here before
	 * its first step.
	 */
	public void initialUpdate() {
		hexapod.setRotation(getDirection() + 90);
		
		for (int i = 0; i < legs.size(); i++) {
			HexapodMoverLeg leg = legs.valueAt(i);
			leg.setParent(this);
			leg.setRange(legRange, legOutOfRange);
			leg.updateStep(getDirection()); // inicializace
			// Starts each foot at its computed position, so the first frames do not count legs as
			// out of range.
			leg.getFootPosition().set(leg.P2_foot_actual);
		}
	}

	private void initGraphics() {
		glLines = new GLLine();
		glLines.setColor(0x80FFFF00); // transparent yellow
		glLines.setPosition(0, 0);
		glLines.setScale(1, 1);
		glLines.setShapeType(GLES20.GL_LINES);
		glLines.setWidth(1);
		glLines.setName("moucha-mover-line");
	}

	private void initLegs() {
		// Types other than MOUCHA and KOMAR get no legs; gameStep then moves the body without any
		// leg steps.
		if (hexapod.getType() == Creature.Type.MOUCHA) {
			float side1 = 45;
			float side2 = 66;
			float base1 = 27; // 0 ref uhlu predni nohy
			float base2 = 17; // 0 ref uhlu stredni nohy
			float base3 = 37; // 0 ref uhlu zadni nohy

			legs.put(0, new HexapodMoverLeg(0, -side1, 0.23f, 0 - base1, 0.8f)); 			// predni
			legs.put(1, new HexapodMoverLeg(1, -side2, 0.17f, -90 + base2, 0.7f)); 		// stredni
			legs.put(2, new HexapodMoverLeg(2, 0, 0.07f, 180 + base3, 0.7f)); 			// zadni
			legs.put(3, new HexapodMoverLeg(3, side1, 0.23f, 0 + base1, 0.8f)); 			// predni
			legs.put(4, new HexapodMoverLeg(4, side2, 0.17f, 90 - base2, 0.7f)); 			// stredni
			legs.put(5, new HexapodMoverLeg(5, 0, 0.07f, 180 - base3, 0.7f)); 			// zadni
		}
		else if (hexapod.getType() == Creature.Type.KOMAR) {
			float side1 = 30;
			float side2 = 30;
			float base1 = 27; 	// 0 ref uhlu predni nohy
			float base2 = 17; 	// 0 ref uhlu stredni nohy
			float base3 = 37; 	// 0 ref uhlu zadni nohy
			
			legs.put(0, new HexapodMoverLeg(0, -side1, 0.17f, 0 - base1, 0.8f)); 			// predni
			legs.put(1, new HexapodMoverLeg(1, -side2, 0.17f, -90 + base2, 0.7f)); 		// stredni
			legs.put(2, new HexapodMoverLeg(2, 0, 0.07f, 180 + base3, 0.6f)); 			// zadni
			legs.put(3, new HexapodMoverLeg(3, side1, 0.17f, 0 + base1, 0.8f)); 			// predni
			legs.put(4, new HexapodMoverLeg(4, side2, 0.17f, 90 - base2, 0.7f)); 			// stredni
			legs.put(5, new HexapodMoverLeg(5, 0, 0.07f, 180 - base3, 0.6f)); 			// zadni
		}
	}
	
	/**
	 * Same layout as initLegs but with visualized legs.
	 */
	private void initLegsVis() {
		if (hexapod.getType() == Creature.Type.MOUCHA) {
			float side1 = 45;
			float side2 = 66;
			float base1 = 27; // 0 ref uhlu predni nohy
			float base2 = 17; // 0 ref uhlu stredni nohy
			float base3 = 37; // 0 ref uhlu zadni nohy

			legs.put(0, new HexapodMoverLegVisualized(0, -side1, 0.23f, 0 - base1, 0.8f)); 			// predni
			legs.put(1, new HexapodMoverLegVisualized(1, -side2, 0.17f, -90 + base2, 0.7f)); 		// stredni
			legs.put(2, new HexapodMoverLegVisualized(2, 0, 0.07f, 180 + base3, 0.7f)); 			// zadni
			legs.put(3, new HexapodMoverLegVisualized(3, side1, 0.23f, 0 + base1, 0.8f)); 			// predni
			legs.put(4, new HexapodMoverLegVisualized(4, side2, 0.17f, 90 - base2, 0.7f)); 			// stredni
			legs.put(5, new HexapodMoverLegVisualized(5, 0, 0.07f, 180 - base3, 0.7f)); 			// zadni
		}
		else if (hexapod.getType() == Creature.Type.KOMAR) {
			float side1 = 30;
			float side2 = 30;
			float base1 = 27; 	// 0 ref uhlu predni nohy
			float base2 = 17; 	// 0 ref uhlu stredni nohy
			float base3 = 37; 	// 0 ref uhlu zadni nohy
			
			legs.put(0, new HexapodMoverLegVisualized(0, -side1, 0.17f, 0 - base1, 0.8f)); 			// predni
			legs.put(1, new HexapodMoverLegVisualized(1, -side2, 0.17f, -90 + base2, 0.7f)); 		// stredni
			legs.put(2, new HexapodMoverLegVisualized(2, 0, 0.07f, 180 + base3, 0.6f)); 			// zadni
			legs.put(3, new HexapodMoverLegVisualized(3, side1, 0.17f, 0 + base1, 0.8f)); 			// predni
			legs.put(4, new HexapodMoverLegVisualized(4, side2, 0.17f, 90 - base2, 0.7f)); 			// stredni
			legs.put(5, new HexapodMoverLegVisualized(5, 0, 0.07f, 180 - base3, 0.6f)); 			// zadni
		}
	}

	public void setZeroPosition() {
		for (int i = 0; i < legs.size(); i++) {
			HexapodMoverLeg leg = legs.valueAt(i);
			leg.getFootPosition().set(leg.P0_foot_real);
			leg.placeLegToZeroPosition();
		}
	}

	public PointF getSize() {
		return hexapod.getSize();
	}


	@Override
	public float getSlowFactor() {
		// One, two or three and more legs out of range raise the factor to 1.2, 1.7 or 2.3; zero
		// legs keep 1.
		float slowFactor = 1;
		if (legsOutOfRangeNumber >= 1) {
			slowFactor = 1.2f;
		}
		if (legsOutOfRangeNumber >= 2) {
			slowFactor = 1.7f;
		}
		if (legsOutOfRangeNumber >= 3) {
			slowFactor = 2.3f;
		}
		return slowFactor;
	}

	public SparseArray<HexapodMoverLeg> getLegs() {
		return legs;
	}

	public void defineLeg(int legIndex, ITextureSegment textureSegment) {
		HexapodMoverLeg leg = legs.get(legIndex);
		
		if (hexapod.getGlElement() instanceof MultisegmentTexture) {
			MultisegmentTexture spriteTexture = (MultisegmentTexture)hexapod.getGlElement(); 
			// Legs 0 and 1 get right=true and leg 2 false; legs 3 and 4 get false and leg 5 true,
			// because the rear leg texture is mirrored against its side.
			boolean right = legIndex < 3;
			if (legIndex % 3 == 2) {
				right = !right;
			}
			leg.defineTextureSegment(spriteTexture.getSegment(textureSegment), right);
		}
	}
	
	void visualize() {
		for (int i = 0; i < legs.size(); i++) {
			legs.valueAt(i).visualize();
		}
	}

	/**
	 * Method prepares manipulator to future game steps (planned update).
	 */
	@Override
	public void updateManipulatedPosition(PointF position, float direction) {
		int err = 0;
		try {
			// Only the direction is stored; the position target is read from the hexapod on every
			// step.
			targetUpdate = true;
			targetDirection = direction;
		} catch (Exception e) {
			String msg = String.format(Locale.ENGLISH, "MouchaMover.updateManipulatedPosition() err=%d; %s", err,
					e.getMessage());
			CoreApplication.logMsg(msg, true);
		}
	}

	
	/**
	 * Executes step of specific leg
	 * @param legIndex index of leg
	 * @param withoutCondition if true the leg steps whenever its range allows it, otherwise only when it is out of range
	 */
	private void performStep(int legIndex, boolean withoutCondition) {
		HexapodMoverLeg leg = legs.get(legIndex);
		// The leading leg steps whenever its range allows, and the lagging leg only when it is
		// already out of range.
		if ((withoutCondition && leg.canStepRange) || leg.outOfRange) {
			leg.updateStep(getDirection());
		}
	}
	
	private boolean updateMouchaPosition(double delta) {
		// set new position and direction
		positionDiffVektor.set(getPlannedPosition()).sub(getPosition());
		float currentDirection = getHexapodDirection();
		// The hexapod model is rotated by 90 degrees, so direction is stored without that offset
		// and 90 is added back on setRotation.
		float rotDistance = Calculate.normalizeAngle(getDirection() - currentDirection);
		
		boolean moved = false;
		boolean rotated = false;
		
		// test, if move is finished or not - there is delta trick to avoid instability
		if (positionDiffVektor.distance() > 0.1) {
			moved = true;
		}
		
		// test, if move is finished or not - there is delta trick to avoid instability
		if (Calculate.isEqual(rotDistance, 0, 0.1) == false) {
			rotated = true;
		}
		
		
		// return no other complex update is necessary
		if (moved == false && rotated == false) {
			return false;
		}
		
		
		// sum leg forces
		centerForce.set(0, 0);
		double legTorsionSum = 0;
		for (int i = 0; i < legs.size(); i++) {
			// Legs are read with get(i), which assumes keys are 0..size-1 as created in initLegs.
			HexapodMoverLeg leg = legs.get(i);
			leg.updateForceAndMoment();
			centerForce.add(leg.getLegCenterForce());
			legTorsionSum += leg.getLegTorsionForce();
		}
		
		
		// set new move
		if (moved) {
			double moveAngle = Math.atan2(positionDiffVektor.y, positionDiffVektor.x);
			// Movement is a sixth of the remaining distance scaled by time and speed, capped at
			// that sixth, so the body eases toward the target and never overshoots in one step.
			double moveDistance = (positionDiffVektor.distance() / 6);
			moveDistance = delta * moveDistance * 27 * translationSpeed;
			if (moveDistance > positionDiffVektor.distance() / 6) {
				moveDistance = positionDiffVektor.distance() / 6;
			}
			hexapod.getPosition().x += Math.cos(moveAngle) * moveDistance;
			hexapod.getPosition().y += Math.sin(moveAngle) * moveDistance;
		}
		
		// set new direction
		if (rotated) {
			// slow down near the target direction
			double absRotDistance = Math.abs(rotDistance);
			// Rotation speed is full beyond 10 degrees of remaining rotation and falls linearly
			// inside it; example: 5 degrees left gives half of rotationSpeed.
			if (absRotDistance > 10) {
				absRotDistance = 10;
			}
			absRotDistance = absRotDistance / 10 * rotationSpeed;
			
			double callculatedDistance = delta * absRotDistance / inertialSlowFactor;
			if (rotDistance > 0) {
				// Clamped to the remaining angle so the body never rotates past the direction.
				callculatedDistance = Math.min(rotDistance, callculatedDistance);
			}
			else {
				callculatedDistance = Math.max(rotDistance, -callculatedDistance);
			}
			currentDirection = Calculate.normalizeAngle((float) callculatedDistance + currentDirection);
			hexapod.setRotation(currentDirection + 90);
			
			if (Float.isNaN(currentDirection)) {
				CoreApplication.logMsg("Float.isNaN(currentDirection)");
			}
		}
		
		return true; // movement was done
	}
	

	@Override
	public void gameStep(double delta) {
		int err = 0;
		try {
			// Check death state
			if (hexapod.getState() != Creature.State.ALIVE) {
				err = 13;
				direction = getHexapodDirection();
				for (int i = 0; i < legs.size(); i++) {
					HexapodMoverLeg leg = legs.valueAt(i);
					leg.placeLegToZeroPosition();
				}
				targetUpdate = false;
				return;
			}
			
			err = 6;
			// The slow factor approaches getSlowFactor() at no more than 10 units per second, so
			// changes in legs out of range do not jolt speed or rotation.
			if (inertialSlowFactor != getSlowFactor()) {
				float diff = getSlowFactor() - inertialSlowFactor;
				double step = 10 * delta;
				if (diff > 0) {
					step = Math.min(diff, step);
				}
				else {
					step = Math.max(diff, -step);
				}
				inertialSlowFactor += step;
			}
			
			// rotation to desired direction
			float rotDistance = Calculate.normalizeAngle(targetDirection - direction);
			float absRotDistance = Math.abs(rotDistance);
			if (absRotDistance > 0.01) {
				
				double callculatedDistance = rotationSpeed * delta / inertialSlowFactor;
				// Near 180 degrees normalizeAngle may return either sign, so the side is picked by
				// random ±1 to avoid flipping between sides each frame.
				if (absRotDistance > 179.9) {
					// opposite direction - the turning side is chosen randomly
					rotDistance = absRotDistance * (CoreApplication.rand.nextInt(2) * 2 - 1);
				}
				if (rotDistance > 0) {
					callculatedDistance = Math.min(rotDistance, callculatedDistance);
				}
				else {
					callculatedDistance = Math.max(rotDistance, -callculatedDistance);
				}
				direction = Calculate.normalizeAngle(direction + (float) callculatedDistance);

				err = 7;
				targetUpdate = true; // due anchor position step correction
			}
			
			
			// Must run after the direction update above, because the body rotation chases the new
			// direction value.
			err = 8; // requires knowledge of current direction - after rotation
			if (updateMouchaPosition(delta)) {
				targetUpdate = true; // due anchor position step correction
			}
			
			
			if (targetUpdate) {
				err = 9;
				legsOutOfRangeNumber = 0;
				for (int i = 0; i < legs.size(); i++) {
					err = i;
					HexapodMoverLeg leg = legs.valueAt(i);
					leg.update(getDirection());
                    if (leg.outOfRange) {
                        legsOutOfRangeNumber++;
                    }
                }
				// signal for next step
				stepBucket = legs.size();
			}
			// every legStepTime do one step
			err = 10;
			// Time grows with the square of the slow factor, so legs step faster when the body is
			// slowed by out-of-range legs: factor 2.3 gives about 5.3 times the step rate.
			time += Math.pow(inertialSlowFactor, 2) * delta;
			// Each pass consumes one legStepTime; a large delta can run several leg steps in one
			// frame, and passes with an empty bucket only drain the accumulated time.
			while (time > legStepTime) {
				
				time -= legStepTime;

				if (stepBucket == 0) {
					continue;
				}
				stepBucket--;

				// get the diagonal legs, for which step should be done
				int row = legs.size() / 2;
				int x = stepIndex / row;
				int y = stepIndex % row;
				y = (y + 1) % row;
				x = 1 - x; // invert leg side
				stepIndex = x * row + y;

				// step with conditions for leading leg.
				err = 11;
				performStep(stepIndex, true);

				// step only when out of range for lagging leg.
				int step2 = x * row + (row - 1 - y);
				performStep(step2, false);
			}
			
			targetUpdate = false;
			
		} catch (Exception e) {
			String msg = String.format(Locale.ENGLISH, "MouchaMover.gameStep() err=%d; %s", err, e.getMessage());
			CoreApplication.logMsg(msg, true);
		}
	}
}

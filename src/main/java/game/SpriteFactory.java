/*
 * Builds decorative scene sprites: a fluttering player arrow, three pulsing arrows that drift
 * along a matrix direction, and a sun, moon or Jupiter effect. Sun and moon effects are cached in
 * static fields, and a cached effect is reused with its video restarted. Outside Jupiter mode,
 * each CreateMoonEffect call flips the shared day/night flag first, so calls alternate between sun
 * and moon. The flag starts from a random value.
 */
package game;

import android.graphics.PointF;

import app.CoreApplication;

import game.elements.EffectMoon;
import game.elements.SceneElement;
import game.elements.Sprite;

public class SpriteFactory {
	
	private static boolean dayNight = CoreApplication.rand.nextBoolean();
	private static EffectMoon effectMoon = null;
	private static EffectMoon effectSun = null;

	SpriteFactory() {}

	public static SceneElement createPlayerArrow(boolean leftRight) {
		SceneElement sipka = new SceneElement();
		sipka.setGlElement(BaseGame.helper().tex_arrow_white);
		PointF spriteSize = sipka.getSize();
		spriteSize.x = 144;
		spriteSize.y = 123;
		// The centre sits half the sprite height (61.5) above GAME_HEIGHT, so the sprite's edge
		// lies on that line.
		sipka.getPosition().y = GameHelper.GAME_HEIGHT - sipka.getSize().y / 2;
		if (leftRight)
			sipka.setRotation(-45);
		else
			sipka.setRotation(45 + 180);
		sipka.initFlutterEffect(7 + CoreApplication.rand.nextFloat() * 7, 23 + CoreApplication.rand.nextFloat() * 2.3f,
				CoreApplication.rand.nextFloat() * 2 * (float) Math.PI, (float) Math.PI * (CoreApplication.rand.nextFloat() * 2), CoreApplication.rand.nextFloat() * 0.23f + 1.77f,
				CoreApplication.rand.nextFloat() * 0.88f + 3.23f);
		sipka.setFadeAlpha(1);
		return sipka;
	}

	public static void createMatrixArrows(final Controller.Button matrixDirection) {
		// Four random values are drawn and discarded, which advances the shared generator before
		// the arrows are built.
		CoreApplication.rand.nextFloat();
		CoreApplication.rand.nextFloat();
		CoreApplication.rand.nextFloat();
		CoreApplication.rand.nextFloat();
		int arrowCount = 3;	
		for (int i = 0; i < arrowCount; i++) {
			Sprite sipka = new Sprite() {
				private double pulsingPhase = 0;
				@Override
				public void gameStepFadeOut(double fLTimeDelta) {
					super.gameStepFadeOut(fLTimeDelta);
					if (isMoving()) move(fLTimeDelta);
				}
				@Override
				public void gameStep(double fLTimeDelta) {
					pulsingPhase += fLTimeDelta * 2;
					// Alpha is cos² of the phase mapped into 0.5..1. Because the phase grows at 2
					// per time unit and cos² repeats every π, one pulse lasts about π/2 units.
					setAlpha((float)Math.pow(Math.cos(pulsingPhase),2) * 0.5f + 0.5f);
					super.gameStep(fLTimeDelta);
				}
			};
			sipka.setGlElement(BaseGame.helper().tex_arrow_white);
			PointF spriteSize = sipka.getSize();
			spriteSize.x = 100;
			spriteSize.y = 88;
			// Spreads the arrows evenly between the edges; with 3 arrows the offsets are 0.25, 0.5
			// and 0.75.
			float sipkaOffset = (i + 1.0f) / (arrowCount + 1);
			float x, y;
			switch (matrixDirection) {
			case RIGHT:
				x = spriteSize.x * 2.5f;
				y = GameHelper.GAME_HEIGHT * sipkaOffset;
				break;
			case LEFT:
				x = GameHelper.GAME_WIDTH - spriteSize.x * 2.5f;
				y = GameHelper.GAME_HEIGHT * sipkaOffset;
				break;
			// Any direction other than RIGHT or LEFT places the arrows across a row at a quarter
			// of the game height.
			default:
				x = GameHelper.GAME_WIDTH * sipkaOffset;
				y = GameHelper.GAME_HEIGHT * 0.25f;
			}
			sipka.getPosition().set(x, y);
			sipka.setRotation(180 - matrixDirection.getAngle());
			sipka.setColor(0xffc000ff);
			sipka.setDirection(-matrixDirection.getAngle());
			sipka.setSpeed(33);
			sipka.setMoving(true);
			sipka.setFadeAlpha(1);
			sipka.elementLeave(7);
			BaseGame.scene().addElement(sipka);		
		}

	}
	
	public static boolean getDayNight() {
		return dayNight;
	}

	static SceneElement CreateMoonEffect() {
		// Locking on the EffectMoon class object serializes the flag flip and the cache checks
		// across threads.
		synchronized (EffectMoon.class) {
			EffectMoon effect;
			if (EffectMoon.videoJupiter) {
				effect = EffectMoon.createJupiter();
			} else {
				// Equivalent to !dayNight. After the flip, true selects the sun and false the
				// moon.
				dayNight = !dayNight == true;
				if (dayNight) {
					if (effectSun == null) {
						effect = EffectMoon.createSun();
						effectSun = effect;
					} else {
						effect = effectSun;
						effect.restartVideo();
					}
				} else {
					if (effectMoon == null) {
						effect = EffectMoon.createMoon();
						effectMoon = effect;
					} else {
						effect = effectMoon;
						effect.restartVideo();
					}
				}
			}
			effect.restart();
			return effect;
		}
	}

}

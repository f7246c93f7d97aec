/*
 * A bonus food creature whose score depends on its type, with a countdown lifetime and an optional
 * progress visualizer that tracks it. Each game step that is not paused lowers timeToLive. When it
 * reaches zero, the food removes itself from the game's food list and from the scene. Rendering
 * blinks during the last 7 seconds, and being eaten raises the remaining time to at least 5.
 */
package game.elements;

import game.SeattleGame;

public class BonusFood extends MultitexCreature {
    public float timeToLive=0;
    public boolean blinkOnLeaving = true;
    
    public BonusFood(Type type) {
        super(type);
        setzOrder(2);
        setName("bonus-food");  
    }
    
    public void addBonusVisualizer() {
      BonusProgressVisualizer visualizer = new BonusProgressVisualizer();
      // The visualizer gets 80% of the food's smaller side; for example, 100×60 gives 48×48. Its
      // total and starting progress are both the current timeToLive.
      float minSize = Math.min(getSize().x, getSize().y);
      minSize *= 0.8f;
      visualizer.getSize().set(minSize, minSize);
      visualizer.setTotalValue(timeToLive);
      visualizer.setProgress(visualizer.getTotalValue());
      visualizer.setAlpha(1.0f);
      visualizer.setStep(20);
      visualizer.setFlipX(true);
      visualizer.initRendering();
      SeattleGame.scene().addElement(visualizer);
    }

	@Override
	public void initRendering() {
		super.initRendering();
		bonusInitRendering();
	}
    
    public int getFoodScore() {
      switch (getType()) {
      case BONUS1: return 200;
      case BONUS2: return 250;
      case BONUS3: return 333;
      case BONUS4: return 333;
      case BONUS5: return 500;
      case BONUS_MEDIKIT: return 333;
      default: return 0;
      }
    }
    
    public int getFoodScore(float f) {
      float score = f * getFoodScore();
      // round to the nearest multiple of 5
      score = (float) (Math.floor((score+2.5f)/5)*5);
      return (int) score;
    }

    @Override
    public void gameStep(double fLTimeDelta) {
        super.gameStep(fLTimeDelta);
        if (SeattleGame.state().isGamePaused()) return;
        // Only a positive timeToLive counts down, so food whose timeToLive stays at 0 is not
        // removed here.
        if (timeToLive>0) {
          timeToLive -= fLTimeDelta;
          if (timeToLive<=0) {
            timeToLive=0;
            SeattleGame.game().foodElements.remove(this);
            SeattleGame.scene().elements.remove(this);
          }
        }
    }
   
    public void eaten(Sprite who) {
      // Lifts the remaining time to 5 when it is lower and leaves a longer time unchanged.
      if (timeToLive<5) timeToLive=5;

    }

	@Override
	public void render() {
		if (timeToLive>0 && timeToLive < 7 && blinkOnLeaving) {
			// Blink if time to leave is less than 7 seconds
			int blink = (int)(timeToLive * 23);
			// Frames where floor(timeToLive × 23) has remainder 4 mod 5 are skipped. For example,
			// 6.3 gives 144, so that frame is hidden, while 6.1 gives 140 and is drawn.
			if (blink % 5 == 4) return;
		}
		getGlElement().setColor(getColor());
		super.render();
	}
	
	private class BonusProgressVisualizer extends ProgressVisualizer {
    @Override
    public void render() {
      // Places the visualizer half its size above the food each time it is drawn.
      getPosition().set(BonusFood.this.getPosition().x, BonusFood.this.getPosition().y - getSize().y/2);
      // Progress falls with timeToLive, starting from the total set in addBonusVisualizer.
      setProgress(BonusFood.this.timeToLive);
      updateGraphic();
      super.render();
    }
	}

}

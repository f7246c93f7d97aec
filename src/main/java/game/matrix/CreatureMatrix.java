/*
 * Runs one formation of creatures as a scene element: a SquareMatrix holds the creatures and a
 * MatrixMovement decides where they go. The constructor picks a movement type, start offset, enter
 * area and leave area from the travel direction, then places the creatures once before the first
 * frame. Each unpaused game step places the creatures from the movement, advances the movement,
 * and lets the matrix update itself. Once the matrix reports itself dead it is dropped, and on the
 * next step the game is asked to remove this formation. A wall-clock timer makes random live
 * creatures fire in volleys, with time windows that limit radioactive and korona shots.
 */
package game.matrix;

import android.graphics.RectF;

import app.CoreApplication;

import game.BaseGame;
import game.Controller;
import game.GameHelper;
import game.SeattleGame;
import game.elements.Creature;
import game.elements.SceneElement;
import game.elements.Shot;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import media.MediaManager;

public class CreatureMatrix extends SceneElement
{
	/**
	 * UP and DOWN take the vertical branch of the constructor; any other value takes the
	 * horizontal branch.
	 */
	Controller.Button matrixDirection = Controller.Button.NONE;
    private RectF gravityArea = null;
    
    /**
     * Wall-clock time in ms when the next volley fires; 0 means no volley is scheduled. It starts
     * at 0, so the first volley fires on the first unpaused step.
     */
    private long shootingTime = 0;
    /**
     * A set, so a creature drawn twice in one volley fires only once; it is emptied after every
     * volley.
     */
    private Set<Creature> shootingCreatures = new HashSet<>();
    /**
     * End of the current radioactive window in ms, or 0 when no window is open; korona uses the
     * next field the same way.
     */
    private long shootingRadioactive = 0;
    private long shootingKorona = 0;
    
	private int numberX;
	private int numberY;
    private float speedZoom;
	private SquareMatrix matrix;
	private MatrixMovement movement;
	
	/**
	 * Any exception is logged and not rethrown, so matrix or movement can stay null; the null
	 * checks on matrix elsewhere cover that case.
	 */
	public CreatureMatrix(int numberX, int numberY, float speedx, float speedy, float angleSpeed, float speedZoom, Creature.Type matrixType, Controller.Button matrixDirection)
	{
		try
		{
            this.numberX = numberX;
            this.numberY = numberY;
	        this.speedZoom = speedZoom;
	        this.matrixDirection = matrixDirection;
	        
	        matrix = new SquareMatrix(numberX, numberY, matrixType);
	        // Speed is twice the larger spacing, scaled by speedZoom: spacings 40 and 30 at zoom
	        // 1.5 give 2*40*1.5 = 120.
	        float matrixSpeed = Math.max(matrix.getSpacingX(), matrix.getSpacingY());
	        matrixSpeed *= 2.0f;
	        matrix.setSpeed(matrixSpeed*speedZoom);
	        setzOrder(3);
	
	        RectF enterArea = null;
            // Starts as a copy of the game area; each branch below trims one edge by a seventh of
            // the screen.
            RectF leaveArea = new RectF(SeattleGame.game().getGameArea());
	        if(matrixDirection==Controller.Button.UP || matrixDirection==Controller.Button.DOWN)
	        {
	            RectF matrixArea = matrix.getMatrixArea();
	            float deltaFromTop = GameHelper.GAME_HEIGHT*0.0f;
	            float deltaFromTopEnter = matrix.getSpacingY()/2.0f;
	
	            boolean down = (matrixDirection==Controller.Button.DOWN);
	            // Centres the matrix horizontally on the game area.
	            float startx = SeattleGame.game().getGameArea().centerX()-matrixArea.centerX();
	            float starty = 0.f;
	
	            if(down)
	            {
                    enterArea = new RectF(0, deltaFromTopEnter, GameHelper.GAME_WIDTH-0, GameHelper.GAME_HEIGHT-deltaFromTop);
                    leaveArea.bottom -= GameHelper.GAME_HEIGHT/7.0f;

                    // Puts the matrix mostly above the screen. With spacingY 40 and height 200,
                    // starty = 20+40-200 = -140.
                    starty = deltaFromTopEnter+matrix.getSpacingY()-matrixArea.height();
	            }
	            else
	            {
                    enterArea = new RectF(0, deltaFromTopEnter, GameHelper.GAME_WIDTH-0, GameHelper.GAME_HEIGHT-deltaFromTop);
                    leaveArea.top += GameHelper.GAME_HEIGHT/7.0f;

                    // Places the start near the bottom edge. With spacingY 40, starty =
                    // GAME_HEIGHT-20-40.
                    starty = GameHelper.GAME_HEIGHT-deltaFromTopEnter-matrix.getSpacingY();
	            }
	            float spacingStep = matrix.getSpacingX()*1.7f;
                int zigzagType = 1;
	            // Zoom below 2.4 selects zigzag type 0, otherwise type 1. Unlike the horizontal
	            // branch, the speeds here are passed without the speedZoom factor.
	            if(speedZoom<2.4f) zigzagType = 0;
	            movement = new ZigzagMovement(matrixDirection, spacingStep, matrix.getSpacingY()/2.0f, speedx, speedy, angleSpeed, zigzagType);
	            movement.setOffset(startx, starty);
	        }
	        else
	        {
	            RectF matrixArea = matrix.getMatrixArea();
	            float deltaFromLeft = GameHelper.GAME_HEIGHT*0.0f;
	            float deltaFromLeftEnter = matrix.getSpacingX()/2.0f;
                float deltaFromLeftLeave = matrix.getSpacingX()/1.0f;
	            boolean right = (matrixDirection==Controller.Button.RIGHT);
	            float startx = 0.0f;
	            float starty = SeattleGame.game().getGameArea().centerY()-matrixArea.centerY();
	            if(right)
	            {
                    // Insets the enter area by half a spacing on the entering side and by a full
                    // spacing on the far side; the leftward case mirrors this.
                    enterArea = new RectF(deltaFromLeftEnter, deltaFromLeft, GameHelper.GAME_WIDTH-deltaFromLeftLeave, GameHelper.GAME_HEIGHT-deltaFromLeft);
                    leaveArea.right -= GameHelper.GAME_WIDTH/7.0f;

                    // Same as the vertical case: the matrix starts left of the screen, offset by
                    // its own width.
                    startx = deltaFromLeftEnter+matrix.getSpacingX()-matrixArea.width();
	            }
	            else
	            {
                    enterArea = new RectF(deltaFromLeftLeave, deltaFromLeft, GameHelper.GAME_WIDTH-deltaFromLeftEnter, GameHelper.GAME_HEIGHT-deltaFromLeft);
                    leaveArea.left += GameHelper.GAME_WIDTH/7.0f;

                    startx = GameHelper.GAME_WIDTH-deltaFromLeftEnter-matrix.getSpacingX();
	            }

                // move creatures deltaX direction
                float spacingStepX = matrix.getSpacingX()/2.0f;
                // move creatures deltaY direction
                float spacingStepY = matrix.getSpacingY();
                // MOUCHA always uses zigzag type 1; every other type waves. In this branch the Y
                // step is passed before the X step.
                if(matrixType==Creature.Type.MOUCHA) 
                {
                    movement = new ZigzagMovement(matrixDirection, spacingStepY, spacingStepX, speedx*speedZoom, speedy*speedZoom, angleSpeed*speedZoom, 1);
                }
                else 
                {
                    movement = new WavyMovement(matrixDirection, spacingStepY, spacingStepX, speedx*speedZoom, speedy*speedZoom, angleSpeed*speedZoom);
                }
                movement.setOffset(startx, starty);
	        }
            // The base MatrixMovement ignores this count; only a subclass that overrides it uses
            // it.
            movement.setCreatureCount(matrix.getCreatures().length);
	        
	        matrix.initialUpdatePositions();
	        // A delta of 0 puts the creatures at their start positions before the first gameStep.
	        matrix.placeCreaturesToPositions(movement, speedZoom, 0);
	        matrix.setEnterArea(enterArea);
	        matrix.setLeaveArea(leaveArea);
	        setName("CreatureMatrix".toLowerCase());
   		}
   		catch(Exception ex)
   		{
   			CoreApplication.logMsg(String.format(Locale.ENGLISH, "CreatureMatrix(%d, %d, %.1f, %.1f, %.1f) err=%s",
                numberX, numberY, speedy, speedx, angleSpeed, ex.getMessage()), true);
   		}
	}
	
	public Controller.Button getMatrixDirection()
	{
		return matrixDirection;
	}

	public RectF getGravityArea()
	{
		return gravityArea;
	}
	public void setGravityArea(RectF gravityArea)
	{
		this.gravityArea = gravityArea;
	}

	public Creature[] getCreatures()
	{
		// Null if the constructor failed or the matrix has already died.
		return (matrix!=null ? matrix.getCreatures() : null);
	}

	private void shootingLogic(double deltaSimulationTime)
	{
        // time to shoot
        if(matrix!=null)
        {
            if(System.currentTimeMillis()>shootingTime)
            {
                shootingTime = 0;
                // Wants 1 to GAME_LEVEL+2 shooters: level 1 gives 1, 2 or 3.
                int randShootingCount = CoreApplication.rand.nextInt(BaseGame.GAME_LEVEL+2)+1;

                // The loop makes at most maxShootingCreatures draws. A dead pick or a repeated
                // creature still uses a draw, so fewer creatures than wanted may fire.
                int realLoop=0; int realShooting = SeattleGame.game().maxShootingCreatures;
                while(realLoop++<realShooting && randShootingCount>0)
                {
                    // An empty creature array makes nextInt throw, and gameStep's catch logs it.
                    int randomCreature = CoreApplication.rand.nextInt(matrix.getCreatures().length);
                    if(matrix.getCreatures()[randomCreature].getState()==Creature.State.ALIVE)
                    {
                        shootingCreatures.add(matrix.getCreatures()[randomCreature]);
                        randShootingCount--;
                    }
                }

                boolean atLeastOneShot = false;
                boolean laser1 = false;
                boolean laser2 = false;
                boolean fishBubble = false;
                boolean radioactive1 = false;
                boolean korona1 = false;
                boolean korona2 = false;

                // Let the quota per matrix for radioactive and korona balls
                boolean quotaRadiotive = true;
                boolean quotaKorona = true;
                for(Creature creature : shootingCreatures)
                {
                    Shot.Type shotType = creature.getShotType();
                    // The first radioactive shot opens a 4.3 to 7.6 s window and is still
                    // downgraded to LASER_ALIEN_3. After the window expires, the next radioactive
                    // shot clears the quota, fires as RADIOAKTIV_1 and opens a new window. Later
                    // radioactive shooters in that volley also fire unchanged, because the quota
                    // is not reset inside the loop.
                    if(shotType==Shot.Type.RADIOAKTIV_1)
                    {
                        if(shootingRadioactive>0 && System.currentTimeMillis()>shootingRadioactive)
                        {
                            shootingRadioactive = 0; quotaRadiotive = false;
                        }
                        if(shootingRadioactive==0)
                        {
                            float radioTimeDelay = CoreApplication.rand.nextFloat()*3.3f+4.3f;
                            shootingRadioactive = System.currentTimeMillis()+(int)(radioTimeDelay*1000.0f);
                        }

                        if(quotaRadiotive==true)
                        {
                            shotType = Shot.Type.LASER_ALIEN_3;
                        }
                    }
                    // Same scheme for korona, with a 2.7 to 5.4 s window. While the window runs,
                    // KORONA_2 and KORONA_3 become KORONA_1.
                    if(shotType==Shot.Type.KORONA_2 || shotType==Shot.Type.KORONA_3)
                    {
                        if(shootingKorona>0 && System.currentTimeMillis()>shootingKorona)
                        {
                            shootingKorona = 0; quotaKorona = false;
                        }
                        if(shootingKorona==0)
                        {
                            float koronaTimeDelay = CoreApplication.rand.nextFloat()*2.7f+2.7f;
                            shootingKorona = System.currentTimeMillis()+(int)(koronaTimeDelay*1000.0f);
                        }
                        if(quotaKorona==true)
                        {
                            shotType = Shot.Type.KORONA_1;
                        }
                    }

                    // Shoots along the negated angle of the movement direction.
                    Shot shot = creature.fire(-movement.getMatrixDirection(), shotType);
                    // Shot speed scales with the square root of the zoom, so zoom 4 doubles it.
                    shot.setSpeed(shot.getSpeed()*(float)Math.sqrt(speedZoom));

                    // These flags only pick the sounds. Any other shot type, including a
                    // downgraded LASER_ALIEN_3, counts as laser2.
                    if(shotType==Shot.Type.RADIOAKTIV_1)
                    {
                        radioactive1 = true;
                    }
                    else if(shotType==Shot.Type.KORONA_1)
                    {
                        korona1 = true;
                    }
                    else if(shotType==Shot.Type.KORONA_2 || shotType==Shot.Type.KORONA_3)
                    {
                        korona2 = true;
                    }
                    else if(shotType==Shot.Type.LASER_ALIEN_1)
                    {
                        laser1 = true;
                    }
                    else
                    {
                        laser2 = true;
                    }

                    if(creature.getType()==Creature.Type.FISH || creature.getType() == Creature.Type.FISH_BLUE_YELLOW)
                    {
                        // A fish shooter clears a laser1 flag that is already set, so its bubble
                        // sound replaces that laser sound.
                        fishBubble = true; if(laser1) laser1 = false;
                    }
                    SeattleGame.game().addShot(shot);
                    atLeastOneShot = true;
                }

                // Shots join the game whatever the state; sounds play only while the game is
                // active.
                if(atLeastOneShot && SeattleGame.state().isGameActive())
                {
                    // When laser2 and a fish bubble coincide, laser1 plays instead of laser2. When
                    // laser2 stands alone it cancels laser1, so at most one laser sound plays.
                    if(laser2 && fishBubble)
                    {
                        laser1 = true; laser2 = false;
                    }
                    if(laser2) laser1 = false;

                    if(laser1) SeattleGame.mediaManager().play(MediaManager.Media.FX_LASER_ALIEN1);
                    if(laser2) SeattleGame.mediaManager().play(MediaManager.Media.FX_LASER_ALIEN2);
                    if(fishBubble) SeattleGame.mediaManager().play(MediaManager.Media.FX_BUBBLE1);

                    if(radioactive1) SeattleGame.mediaManager().play(MediaManager.Media.FX_PLASMA1);
                    if(korona1) SeattleGame.mediaManager().play(MediaManager.Media.FX_PLASMA2);
                    if(korona2) SeattleGame.mediaManager().play(MediaManager.Media.FX_PLASMA1);
                }
                shootingCreatures.clear();
            }

            // Schedules the next volley. Level 0 draws 1.7 to 2.6 s, level 1 draws 1.3 to 2.1 s,
            // level 2 draws 1.0 to 1.7 s, and higher levels use a fixed 1.0 s.
            if(shootingTime==0)
            {
                float randomDelay = 1.0f;
                switch(BaseGame.GAME_LEVEL)
                {
                    case 0:
                        randomDelay = CoreApplication.rand.nextFloat()*0.9f+1.7f;
                        break;
                    case 1:
                        randomDelay = CoreApplication.rand.nextFloat()*0.8f+1.3f;
                        break;
                    case 2:
                        randomDelay = CoreApplication.rand.nextFloat()*0.7f+1.0f;
                        break;
                    default:
                        break;
                }
                // Higher zoom shortens the delay: 1.5 s at zoom 4 becomes 0.75 s, so shootingTime
                // = now+750.
                randomDelay *= (2.0f/speedZoom);
                shootingTime = System.currentTimeMillis()+(int)(randomDelay*1000.0f);
            }
        }
	}
	
	@Override
	public void render()
	{
		super.render();
        if(matrix!=null) matrix.render();
	}

	@Override
	public void gameStep(double deltaSimulationTime)
	{
		try
		{
			super.gameStep(deltaSimulationTime);

			// While paused, nothing moves or fires. shootingTime is wall-clock time, though, so a
			// volley that came due during the pause fires on the first step after it.
			if(SeattleGame.state().isGamePaused()==false)
			{
				if(matrix!=null)
				{
					// Creatures are placed from the current movement state first; moveStep then
					// advances it for the next frame.
					matrix.placeCreaturesToPositions(movement, speedZoom, deltaSimulationTime);
					movement.moveStep(deltaSimulationTime);

                    // The movement decides whether creatures may come back to life as the matrix
                    // moves.
                    matrix.setCanGoAlive(movement.canGoAlive());
					matrix.gameStep(deltaSimulationTime);

					// Dropping the matrix makes the next unpaused step call removeCreatureMatrix.
					// The shootingLogic call that follows sees null and does nothing.
					if(matrix.isDead()) matrix = null;
				}
				else
				{
					SeattleGame.game().removeCreatureMatrix();
				}
                shootingLogic(deltaSimulationTime);
			}
		}
		catch(Exception ex)
		{
			String exMsg = String.format(Locale.ENGLISH, "CreatureMatrix.gameStep(%.3f) err=%s",
                deltaSimulationTime, ex.getMessage());
			CoreApplication.logMsg(exMsg, true);
		}
	}

    @Override
    public String toString()
    {
        return String.format(Locale.ENGLISH, "[%dx%d] direction=%s speedZoom=%.2f", numberX, numberY, matrixDirection.toString(), speedZoom);
    }
}

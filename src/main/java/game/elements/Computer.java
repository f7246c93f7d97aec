/*
 * Moves a sprite under computer control toward a target object, a destination point or a followed
 * object, by asking the MoveHelper for a direction and a time budget and then spending that budget
 * over later game steps. Each step, gameStepOperate first calls move() while a move is running.
 * Only once the element has stopped and targetDelay has counted down does it call program(), which
 * plans the next leg. move() scales speed by fadeRatio, keeps the element near a followed object
 * and calls targetTest(), which ends the move through targetHit() on arrival. render() turns the
 * remaining distance into a size and alpha fade.
 */
package game.elements;

import android.graphics.PointF;
import android.graphics.RectF;

import app.CoreApplication;

import game.BaseGame;
import game.movement.polygon.MoveHelper;

import java.util.Locale;

/**
 * Computer is a class for managing the computer controlled actions.
 * Normally computer does not operate individually. Instead scene defines
 * the movement pattern and position target, but lets computer to do the
 * actual movement including obstacle avoidance.
 */
public class Computer extends Sprite {
	/**
	 * Set only through setMover, which also registers this element as the helper's parent; after
	 * each callDestinationMove it supplies the direction, interval and next waypoint.
	 */
	private MoveHelper mover = null;

	// see targetMove() and destinationMove()
	public SceneElement targetObject = null;
	/**
	 * Cleared by setTargetObject and set to the home point by goHome, so with the setters a target
	 * object and a destination are not both active.
	 */
	PointF destinationPos = null;

	// see FollowMove()
	SceneElement followObject = null;

	/**
	 * Countdown in the same units as tstep_ms; program() runs only when it is exactly 0, so
	 * gameStepOperate clamps it there.
	 */
	float targetDelay = 0;
	int reverseFactor = 0;

	/**
	 * Remaining time budget of the current move leg; move() subtracts the time it consumes and
	 * stops the element once it reaches 0.
	 */
	double moveInterval = 0;
	/**
	 * Set by render() to a value in 0..1; move() maps it to 50%..100% of normal speed.
	 */
	private double fadeRatio = 1.0;

	private boolean isFlipX = false;

	// relative coordinate rect for follow object
	private RectF followRect = null;
	private RectF followAdaptRect = new RectF();

	private SceneLines moveGraphVisualiser = null;
	private SceneLines movePathVisualiser = null;

	// used in targetDistance.fade
	private int computerFadeStatus = 0;
	private double computerFadeStartDist = 0;
	/**
	 * Size at the start of a distance fade: render() scales from it and targetHit() restores it
	 * for status 1.
	 */
	private PointF computerFadeSizeOrig = null;

	private PointF homePosition = null;

	// Constructor method
	Computer() {
		setzOrder(3);
		// Path finding starts with the rectangle mover until setMover replaces it.
		setMover(MoveHelper.rectMover);
	}

	MoveHelper getMover() {
		return mover;
	}

	void setMover(MoveHelper pathFinder) {
		mover = pathFinder;
		mover.setParent(this);
	}

	@Override
	public void setDirection(float direction) {
		super.setDirection(direction);

		// Normalises to 0..359, so -30 becomes 330. Exactly 90 or 270 matches neither branch,
		// which keeps the previous flip and prevents flicker at vertical headings.
		int iDirection = ((int) direction) % 360;
		if (iDirection < 0) {
			iDirection = iDirection + 360;
		}

		if (isFlipX == true && (iDirection < 90 || iDirection > 270)) {
			isFlipX = false;
		} else if (isFlipX == false && (iDirection > 90 && iDirection < 270)) {
			isFlipX = true;
		}

		setFlipX(isFlipX);
	}

    public boolean isInArea(PointF p, RectF checkArea)
	{
		// Compute-controlled element is allowed to move this amount
		// over the area border, giving better sense of controlling
		// the element border
		return super.isInArea(p, checkArea, getAdaptSize());
	}

    @Override
    public void collideWall() {
		// Ending the move with a zero budget makes the next gameStepOperate plan a new leg once
		// targetDelay allows it.
		setMoving(false);
		moveInterval = 0;
		reverseFactor = 3;
	}

	@Override
	public void gameStepOperate(double tstep_ms)
	{
		if(BaseGame.state().isGamePaused()) {
			return;
		}

		// Records the stage reached, so the log message shows where an exception happened.
		int err = 0;
		try{
			if( isMoving() )
			{
				err = 1;
				move( tstep_ms );
			}

			// While budget remains, no replanning takes place; program() runs only on a step that
			// starts or ends stopped.
			if( isMoving() )
			{
				return;
			}

			err = 2;
			if( targetDelay > 0 )
			{
				targetDelay -= tstep_ms;
				if( targetDelay < 0 )
				{
					targetDelay = 0;
				}
			}

			if( targetDelay == 0 )
			{
				program();
			}
		}catch( Exception e ) {
			String serr = String.format( Locale.ENGLISH,
                    "Computer.operate() name=%s err=%d, %s",
						getName(), err, e.getMessage() );
			CoreApplication.logMsg(serr, true);
		}
	}


	public void program()
	{
		int err = 1;
		try{
			// The checks run in the order target, destination, follow, and each one overwrites
			// direction and moveInterval, so the last active one decides the leg.
			if( targetObject != null )
			{
				targetMove();
			}

			err = 2;
			if( destinationPos != null )
			{
				destinationMove();
			}

			err = 3;
			if( followObject != null )
			{
				FollowMove();
			}

			if( targetObject != null && destinationPos != null)
			{
				CoreApplication.logMsg( "targetObject != null && destinationPos!=null");
			}
		}catch( Exception e ) {
			CoreApplication.logMsg(String.format(Locale.ENGLISH,"Computer.program() name=%s err=%d %s",
                    getName(), err, e.getMessage() ), true);
		}
	}


	public void targetMove()
	{
		if( targetObject == null )
		{
			return;
		}

		mover.callDestinationMove(getPosition(), targetObject.getPosition());

		setDirection(mover.getDirection());
		moveInterval = mover.getInterval();
		// The cap makes a chase toward a moving target replan at least every 300 units of time.
		if( moveInterval > 300 )
		{
			moveInterval = 300;
		}

		setMoving(true);

		// The element stops at the next waypoint of the shortest path when the helper has one,
		// otherwise at the target itself.
		if( mover.getShortestPathTargetPoint() != null )
		{
			setStopAxes(mover.getShortestPathTargetPoint());
		}
		else
		{
			setStopAxes(targetObject.getPosition());
		}
	}

	public void setFollowObject(SceneElement follow)
	{
		followObject = follow;
		final int RECTSIZE = 20;
		// The box is relative to the followed object's centre and is this element's own size plus
		// 20 on each side, so a 40x40 element gets (-40,-40,40,40).
		followRect = new RectF(-getSize().x/2-RECTSIZE, -getSize().y/2-RECTSIZE,
				getSize().x/2+RECTSIZE, getSize().y/2+RECTSIZE);
	}

	private void FollowMove()
	{
		mover.callDestinationMove(getPosition(), followObject.getPosition());
		setDirection(mover.getDirection());
		moveInterval = mover.getInterval();

		if( moveInterval > 100 )
		{
			moveInterval = 100;
		}

		setMoving(true);
	}

	void setMoveGraphVisualiser( SceneLines gVis )
	{
		moveGraphVisualiser = gVis;
	}

	void setMovePathVisualiser( SceneLines pVis )
	{
		movePathVisualiser = pVis;
	}


	public void destinationMove() {
		try {
			mover.callDestinationMove(getPosition(), destinationPos);
			setDirection(mover.getDirection());
			moveInterval = mover.getInterval();
			setMoving(true);

			if (mover.getShortestPathTargetPoint() != null) {
				setStopAxes(mover.getShortestPathTargetPoint());
			} else {
				setStopAxes(destinationPos);
			}
		}catch(Exception e){
			CoreApplication.logMsg(String.format("Computer.DestinationMove() name=%s %s",
				getName(), e.getMessage()));
		}
	}


	@Override
	public void setMoving(boolean moving)
	{
		super.setMoving( moving );
		// Zeroing the budget here lets move() treat a stopped element as having no time left.
		if(moving == false) {
			moveInterval = 0;
		}
	}


	public void setDistanceFade( int status )
	{
		if(status != 1 && status != 2 )
		{
			computerFadeStatus = 0;
		}
		computerFadeStatus = status;
		// Start distance for render(), which divides by it; fadeRatio 0 starts the move at half
		// speed.
		computerFadeStartDist = targetDistance();
		computerFadeSizeOrig = new PointF(getSize().x, getSize().y);
		fadeRatio = 0;
	}


	@Override
	public void move( double interval )
	{
		int err = 0;
		try{
			// The step is limited to the remaining budget, so the final partial step does not
			// overshoot the planned leg.
			if( moveInterval < interval )
			{
				interval = moveInterval;
			}

			err = 1;
			if( isMoving() )
			{
				if( computerFadeStatus == 0 )
				{
					super.move( interval );
				}
				else
				{
					// variable speed effect
					super.move( interval * (fadeRatio*.5+0.5) );
				}

				// add adaptation to follow item
				err = 2;
				if( followObject != null && followRect != null )
				{
					followAdaptRect.set(followObject.getPosition().x + followRect.left,
										followObject.getPosition().y + followRect.top,
										followObject.getPosition().x + followRect.right,
										followObject.getPosition().y + followRect.bottom);
					// Pulls the position back into the box around the followed object after each
					// movement.
					adaptToArea(getPosition(), followAdaptRect);
				}

				// check if item reached its location
				err = 3;
				targetTest();
			}

			err = 3;
			moveInterval -= interval;
			if( moveInterval <= 0 )
			{
				moveInterval = 0;
				setMoving(false);
				// Clears the debug path drawings when the leg ends.
				if(moveGraphVisualiser != null) {
					moveGraphVisualiser.setVertices(null);
				}
				if(movePathVisualiser != null) {
					movePathVisualiser.setVertices(null);
				}
			}
		}catch(Exception e){
			String serr = String.format("Computer[%s].Move() err=%d, %s",
				getName(), err, e.getMessage() );
			CoreApplication.logMsg(serr, true);
		}
	}


	public double targetDistance()
	{
		PointF dest;
		if( targetObject != null )
		{
			dest = targetObject.getPosition();
		}
		else
		{
			dest = destinationPos;
		}
		if( dest == null )
		{
			// Returns -1 when there is nothing to reach; callers treat a negative value as no
			// target.
			return -1;
		}

		// Coordinates are truncated to whole numbers and summed as Manhattan distance, so self
		// (100,50) and destination (70,90) give 30+40=70.
		float dx = (int)(getPosition().x - dest.x);
		float dy = (int)(getPosition().y - dest.y);

		// fast operation capturing the core features of geometric distance calculation
		return Math.abs(dx) + Math.abs(dy);
	}



	public void targetTest()
	{
		double dist = targetDistance();

		if( dist < 0 )
		{
			return;
		}

		// finding moving targets
		if( targetObject != null )
		{
			// Moving objects count as reached at 27, a little earlier than fixed points at 23.
			if( dist <= 23.0+4.0 )
			{
				targetHit();
			}
		}

		// Reaching points
		if( destinationPos != null )
		{
			if( dist <= 23.0 )
			{
				targetHit();
			}
		}
	}


	public void targetHit()
	{
		// Clearing the helper's path state makes the next program() plan from scratch.
		mover.reset();

		// ends fade operation immediately
		if( computerFadeStatus > 0 )
		{
			if( computerFadeStatus == 1 )
			{
				setSize(computerFadeSizeOrig);
			}
			computerFadeStatus = 0;
		}
	}


	public void setTargetObject( SceneElement object )
	{
		// Setting a target drops any destination, so targetDistance() and targetTest() measure
		// against the object.
		if(destinationPos != null ) {
			destinationPos = null;
		}
		targetObject = object;
	}

	@Override
	public void gameStepFadeIn(double interval)
	{
		super.gameStepFadeIn(interval);

		// The element keeps moving and planning while it fades in.
		gameStepOperate(interval);
	}

	public void eat( Food food )
	{
		targetObject = null;
		targetDelay = 0;

		// Once the target is dropped, goHome makes the next program() head for the home point.
		goHome();
	}


	void setHome( PointF position )
	{
		homePosition = position;
	}


	void goHome()
	{
		if( targetObject != null )
		{
			targetObject = null;
		}

		// Shares the same PointF object that setHome stored.
		destinationPos = homePosition;
	}

	@Override
	public void render()
	{
    if( computerFadeStatus > 0 )
    {
      double dist = targetDistance();

      double fade = 1.0;
      // Within 10 of the goal the fade ends at once: full for status 1, invisible for status 2.
      if( dist < 10 )
      {
    	  if(computerFadeStatus != 1 )
		  {
			  fade = 0;
		  }
        fadeRatio = fade;
        setFadeAlpha((float) fade);
        computerFadeStatus = 0;
      }
      else
      {
        if( dist >= 0 )
        {
          // Progress from the start distance, from 0 at the start to 1 at the goal; for example
          // start 200 and distance 50 give 0.75.
          fade = (computerFadeStartDist - dist) / computerFadeStartDist;
        }

        if( fade < 0 )
        {
          fade = 0;
        }
        if( fade > 1 )
        {
          fade = 1;
        }
        if( computerFadeStatus == 2 )
        {
          // Status 2 inverts the progress, so the element shrinks and fades as it approaches
          // instead of growing.
          fade =  1.0 - fade;
        }
        fadeRatio = fade;

        if( computerFadeSizeOrig != null )
        {
            // Size and alpha never drop below 30% of the original, and the size object is changed
            // in place.
            fade = 0.3+0.7*fade;

            getSize().x = computerFadeSizeOrig.x * (float) fade;
            getSize().y = computerFadeSizeOrig.y * (float) fade;
          setFadeAlpha((float) fade);
        }
      }
    }

    super.render();
  }
}

/*
 * Download progress indicator that holds a download task, status flags and a queue of actions for
 * after completion. It slides into a slot along the bottom of the game area and grows to a target
 * scale. updateDimensions chooses the slot from an index and setSizing the target scale. Each
 * gameStep then eases the x position and the scale toward those targets at bounded speeds, and
 * forceUpdateDimensions jumps straight to the slot. The synchronized methods share the intended
 * position.
 */
package game.elements;

import android.graphics.PointF;

import game.GameHelper;

import java.util.LinkedList;
import java.util.Queue;

import network.DownloadTask;

// helper for download visualizer
public class DownloadVisualizer extends ProgressVisualizer {
    private boolean initialized = false;
    private boolean finished = false;
    /**
     * The getter returns this queue itself, so callers add to and drain the same instance.
     */
    private Queue<Runnable> postDownloadRunnables = new LinkedList<Runnable>();
    public String filename = "";
    private DownloadTask downloadTask = null;
    private PointF intendedPosition = new PointF(0, 0);
    private float currentSize = 0;
    /**
     * Scale factors of SIZE; currentSize starts at 0, so the element grows from nothing after
     * setSizing.
     */
    private float intendedSize = 0;
    /**
     * Scale change per unit of step interval.
     */
    private float sizingSpeed = 0.2f;

    public DownloadVisualizer() {
    	super();
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public Queue<Runnable> getPostDownloadRunnables() {
        return postDownloadRunnables;
    }
    public void addPostDownloadRunnable(Runnable postDownloadRunnable) {
        postDownloadRunnables.add(postDownloadRunnable);
    }

    public DownloadTask getDownloadTask() {
        return downloadTask;
    }

    public void setDownloadTask(DownloadTask downloadTask) {
        this.downloadTask = downloadTask;
    }

    private PointF getIntendedPosition() {
        return intendedPosition;
    }

    public void setSizing(float intendedSize, float sizingSpeed) {
        this.intendedSize = intendedSize;
        this.sizingSpeed = sizingSpeed;
    }

	public synchronized void updateDimensions( int index )
	{
		// Slots sit side by side along the bottom, so index 2 is centred at
		// PADDING+SIZE/2+2*(PADDING+SIZE).
		float y = GameHelper.GAME_HEIGHT - PADDING - (SIZE / 2.0f);
        float x = PADDING + (SIZE / 2.0f) + index * (PADDING + SIZE);
		getIntendedPosition().x = x;
		getIntendedPosition().y = y;
	}

	/**
	 * Forces the update/jump immediately to correct position.
	 */
	public synchronized void forceUpdateDimensions()
	{
		// gameStep eases only x, so the intended y reaches the element only through this method.
		getPosition().x = getIntendedPosition().x;
		getPosition().y = getIntendedPosition().y;
	}

	@Override
	public synchronized void gameStep( double interval )
	{
        super.gameStep( interval );

		// move to intended position
        double xDifference = getIntendedPosition().x - getPosition().x;
        double multi = 1;
		float speed = MOVE_SPEED;
		// Far from the slot, speed grows with the distance in multiples of MOVE_SPEED, capped at
		// double: a gap of 3*MOVE_SPEED moves at 2*MOVE_SPEED.
		if(Math.abs(xDifference / MOVE_SPEED) > 1) {
			multi = Math.abs(xDifference / MOVE_SPEED);
			// Let's take top off.
			if(multi > 2) {
				multi = 2;
            }
			speed *= multi;
        }

		if(xDifference < 0) {
			// left
			getPosition().x -= interval * speed;
			// If went too far, just zero out the difference and account for rounding errors.
			if(getPosition().x < getIntendedPosition().x) {
				// Clamping prevents overshoot and oscillation around the slot.
				getPosition().x = getIntendedPosition().x;
            }
		} else if (xDifference > 0) {
			// right
			getPosition().x += interval * speed;
			// If went too far, just zero out the difference and account for rounding errors.
			if(getPosition().x > getIntendedPosition().x) {
				getPosition().x = getIntendedPosition().x;
            }
		}

		// Do the same to size.
        double sizeDifference = intendedSize - currentSize;
		// Scale changes linearly and is clamped at the target, in the same way as the position.
		if(sizeDifference < 0) {
			// becoming smaller
            currentSize -= interval * sizingSpeed;
            if(currentSize < intendedSize) {
                currentSize = intendedSize;
            }
		} else if (sizeDifference > 0) {
			// becoming bigger
            currentSize += interval * sizingSpeed;
            if(currentSize > intendedSize) {
                currentSize = intendedSize;
            }
		}
		// Applies the scale to both axes of the base SIZE.
		getSize().set(currentSize * SIZE, currentSize * SIZE);

    }
}

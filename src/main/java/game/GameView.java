package game;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.BaseApplication;

import java.util.Locale;

/**
 * Base class for a game view.
 * 
 * Sets up an OpenGL ES 2.0 GLSurfaceView, handles pause and resume, forwards touch events to the game
 * and adds a layout listener to get notified on view size changes.
 * 
 * Has a displayIndex to identify the view if multiple game views are on the screen.
 * initRenderer() lets the scene set up the renderer once the view is initialized.
 */

public class GameView extends GLSurfaceView {
	
	// index of this view when there are multiple views on the screen, -1 by default
	public int displayIndex=-1;
	public boolean firstDisplay=false;
	public long[] drawTime = new long[10];
	private long touchEventTime=0;
	
	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Request version 2.0 of OpenGL ES for the GLSurfaceView
		setEGLContextClientVersion(2);
		
		addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View view, int left, int top, int right, int bottom,
			                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Layout callbacks with an all-zero rectangle or unchanged bounds are skipped, so
				// sizeChanged() only runs for a real size or position change.
				if ( left==0&&top==0&&right==0&&bottom==0 ) return; // ignore empty views
				if ( left==oldLeft&&top==oldTop&&right==oldRight&&bottom==oldBottom ) return; // ignore unmodified views
				GameView gameView = (GameView)view;
				gameView.sizeChanged();
			}
	    });

		displayIndex=-1;
		// Index 0 is not reset here; all entries start at zero anyway from array creation.
		for (int i=1;i<10;i++) drawTime[i]=0;
	}
	
	public void initRenderer() {
		BaseApplication.logMsg(String.format(Locale.ENGLISH, "GameView.initRenderer()"));
		BaseGame.scene().initRenderer(this);
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// The UI update runs for every touch event, before any double touch check.
		CoreGame.activityUpdateUI();
		
		if ( event.getAction()==MotionEvent.ACTION_DOWN ) {
			if ( touchEventTime>0 ) {
				// Two ACTION_DOWN events less than 300 ms apart count as a double touch: the timer
				// resets, performClick() runs, and the touch is not passed to the game state or
				// TouchPolygon.
				if ( System.currentTimeMillis()-touchEventTime<300 ) { // double touch event
					touchEventTime=0;
					performClick();
					return true;
				}
				else touchEventTime=System.currentTimeMillis(); // too late for a double touch, start a new one
			}
			else
				touchEventTime=System.currentTimeMillis(); // first touch
			
			BaseGame.state().touchGameView(event);
		}
		if ( event.getAction()==MotionEvent.ACTION_UP )
			BaseGame.state().touchGameView(event);
		
		// Every event that is not a double touch reaches TouchPolygon, including moves; the
		// control view only repaints when it returns true.
		boolean result=BaseGame.game().TouchPolygon(event);
		if ( result ) 
			BaseGame.repaintControlView();
		return true;
	}

	public void sizeChanged() {
		BaseApplication.logMsg(String.format(Locale.ENGLISH, "GameView[%d] sizeChanged() [%dx%d]",displayIndex,getWidth(),getHeight()));
	}

	@Override
	public void onPause(){
		// The activity renderer is cleared before the GL thread pauses, and set again only after
		// super.onResume(), so the activity never holds a renderer while the surface is paused.
		BaseGame.activity().setGlRenderer(null);
		super.onPause();
	}

	@Override
	public void onResume(){
		super.onResume();
		BaseGame.scene().setActivityRenderer();
	}

}

/*
 * Owns the renderer and five element sets that are stepped and drawn separately, and runs the
 * per-frame simulation. calculateFrame measures the wall time between calls, caps it, and steps
 * each set and then the game controller by that time. Drawing goes through renderElementSet for
 * each set, with activateGLProgram switching shader programs only when the handle changes.
 * Requests to init or deinit GL elements are queued by addGLElement and removeGLElement, then
 * carried out together in updateRendering.
 */
package game;

import app.BaseActivity;
import app.BaseApplication;
import app.CoreApplication;

import display.GameConfigChooser;
import display.GameGLRenderer;
import display.gl.GLBase;

import game.elements.Element;
import game.elements.ElementSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GameScene {
	
	private GameGLRenderer renderer = null;
	
    /**
     * Size of the ring buffer of recent frame times used for the average.
     */
    private static final int RECENT_TIME_DELTA_COUNT = 17;

    /**
     * Largest step, in seconds, passed to the simulation; longer gaps are cut to this value and
     * flagged in frameTimeExceeded.
     */
    private static final double MAX_SIMULATION_TIME_STEP = 0.17;
    private static final double NANOS_PER_SECOND = 1000000000.0;

    private static final double INTENDED_FRAME_RATE = 30.0;
    private static final double INTENDED_FRAME_INTERVAL = 1.0 / INTENDED_FRAME_RATE;
    // Measured times between frame starts
    private double[] mRecentTimeDelta = new double[RECENT_TIME_DELTA_COUNT];
    /**
     * Next ring slot to write; -1 after the first frame means the ring still needs to be filled.
     */
    private int mRecentTimeDeltaNext;
    /**
     * Zero until the first calculateFrame call, and that zero is how the first call is detected.
     */
    private long mPrevFrameWhenNsec;
    
    /**
     * Seconds of simulation steps summed since the last forced garbage collection.
     */
    private double dtGarbageCollect = 0;

    private boolean frameTimeExceeded = false;
    
	/**
	 * Element counts per class name, filled and then cleared by statPrint.
	 */
	private Map<String,Integer> statMap = new HashMap<String, Integer>();
	
	/**
	 * Each set is stepped in calculateFrame and drawn by its own render method.
	 */
	public final ElementSet backgroundElements = new ElementSet("background");
	public final ElementSet triangleBackgroundElements = new ElementSet("triangle-background");
	public final ElementSet triangleElements = new ElementSet("triangle");
    public final ElementSet projectionElements = new ElementSet("projection");
	public final ElementSet elements = new ElementSet("elements");
	
	private static final boolean FRAME_RATE_SMOOTHING = false;

    public boolean isFrameTimeExceeded() { return frameTimeExceeded; }

    public GameScene() {
    }

    public GameGLRenderer getRenderer() { return renderer; }

	public void initRenderer(GameView gameView) {
    	BaseApplication.logMsg(String.format(Locale.ENGLISH, "GameView.initRenderer()"));
        // The renderer is kept so that setActivityRenderer can hand it to the activity later.
        renderer = new GameGLRenderer(gameView);

        gameView.setEGLConfigChooser(new GameConfigChooser());
        gameView.setRenderer(renderer);
    } 

    public void setActivityRenderer() {
        BaseActivity baseActivity = BaseGame.activity();
        baseActivity.setGlRenderer(renderer);
    }

    public void reset() {
		backgroundElements.clear();
		triangleBackgroundElements.clear();
		triangleElements.clear();
		projectionElements.clear();
		elements.clear();
	}

	/**
	 * A new surface invalidates the last program, so lastGLElement is cleared; the next
	 * activateGLProgram then calls preDraw without a postDraw on the old element. Helper and
	 * controller textures are released, then the controller's are initialized again.
	 */
	public void surfaceCreated() {
    	CoreApplication.logMsg("GameScene().surfaceCreated()");
        setLastGLElement(null);

        BaseGame.helper().deinitTextures();
		BaseGame.game().deinitTextures();

		BaseGame.game().initTextures();
    }
    
	public void surfaceChanged() {
    	CoreApplication.logMsg("GameScene().surfaceChanged()");

		BaseGame.game().reinitVideoTextures();
	}

	private GLBase lastGLElement = null;

    /**
     * Consecutive elements that share a program handle skip the postDraw/preDraw pair. For
     * example, A and B share handle 5 and C has 7: activating A calls A.preDraw, B calls nothing,
     * and C calls B.postDraw and then C.preDraw. Passing null calls postDraw on the last element
     * and clears it.
     */
    public void activateGLProgram(GLBase newGLElement) {
    	synchronized (this) {
	    	GLBase lastGLElement = getLastGLElement();
	    	if( lastGLElement!=null && 
	    			(newGLElement==null || newGLElement.getProgramHandle()!=lastGLElement.getProgramHandle()) )
	    	{
				lastGLElement.postDraw();
			}
	    	if( newGLElement!=null && 
	    			(lastGLElement==null || newGLElement.getProgramHandle()!=lastGLElement.getProgramHandle()) )
	    	{
				newGLElement.preDraw();
			}
	        setLastGLElement(newGLElement); 
    	}
    }

	/**
	 * Counts elements by simple class name, adding to any count already held in statMap.
	 */
	private void statCollect(ElementSet elementSet) {
		for( Element e:elementSet.getElements() ) {
		    int count = 0;
			String elementClassName = e.getClass().getSimpleName(); 
			if( statMap.containsKey(elementClassName) )
				count = statMap.get(elementClassName).intValue();
			statMap.put(elementClassName, ++count);
		}
	}
	
	/**
	 * The map is cleared at the end, so each print counts only the current sets; entry order
	 * follows the HashMap and is not fixed.
	 */
	private void statPrint() {
		statCollect(backgroundElements);
		statCollect(triangleBackgroundElements);
		statCollect(triangleElements);
		statCollect(projectionElements);
		statCollect(elements);
		StringBuilder stringBuilder = new StringBuilder();
		int count = 0;
		for( Map.Entry<String,Integer> item:statMap.entrySet() ) {
			count += item.getValue().intValue();
	        stringBuilder.append(String.format(Locale.ENGLISH, " %s=%d", item.getKey(), item.getValue()));
		}
        stringBuilder.insert(0, String.format(Locale.ENGLISH,
        		"Scene elements=%d:", count));
		CoreApplication.logMsg(stringBuilder.toString());
		statMap.clear();
	}

    /**
     * The first call only stores the time and returns. The second call measures dt and fills all
     * 17 slots with 1/30 without storing dt, then moves to slot 1. Later calls store dt in the
     * current slot and advance modulo 17. So avgDt is the mean of the last 17 values, including
     * startup values until they are overwritten.
     */
    public void calculateFrame() {
        if (mPrevFrameWhenNsec == 0) {
            // This is the first frame.  Use something reasonable .. like the intended frame interval.
            mPrevFrameWhenNsec = System.nanoTime();
            mRecentTimeDeltaNext = -1;
            return;
        } 

        final long curFrameWhenNsec = System.nanoTime();
        double timeSinceLastFrameNsec = curFrameWhenNsec - mPrevFrameWhenNsec;
        double dtSeconds = timeSinceLastFrameNsec/NANOS_PER_SECOND;
        mPrevFrameWhenNsec = curFrameWhenNsec;

        if (!FRAME_RATE_SMOOTHING) {
	        // With smoothing off, a gap longer than 0.17 s is cut to 0.17, so a 0.5 s stall moves
	        // the simulation by only 0.17 s.
	        frameTimeExceeded = dtSeconds > MAX_SIMULATION_TIME_STEP;
            if (frameTimeExceeded){
                CoreApplication.logMsg("delta time was " + dtSeconds + ", capping at " + MAX_SIMULATION_TIME_STEP);
        		dtSeconds = MAX_SIMULATION_TIME_STEP;
            }
        }

        if (mRecentTimeDeltaNext < 0) {
            for (int i = 0; i < RECENT_TIME_DELTA_COUNT; i++) {
                mRecentTimeDelta[i] = INTENDED_FRAME_INTERVAL;
            }
            mRecentTimeDeltaNext = 0;
        } else {
            mRecentTimeDelta[mRecentTimeDeltaNext] = dtSeconds;
        }
        mRecentTimeDeltaNext = (mRecentTimeDeltaNext + 1) % RECENT_TIME_DELTA_COUNT;
        int i = 0;
        double avgDt = 0;
        for (i = 0; i < RECENT_TIME_DELTA_COUNT; i++)
            avgDt += mRecentTimeDelta[i];
        avgDt /= RECENT_TIME_DELTA_COUNT;

        // 2. Move simulation along by the amount of time that has elapsed since the
        //    previous frame.
        if ( dtSeconds > 0 ) {
        	float fDtSeconds = (float)dtSeconds;

        	dtGarbageCollect += fDtSeconds;
        	long t1 = System.currentTimeMillis();
	        // Garbage collection is forced once the summed steps reach about 66.7 seconds, and it
	        // is timed and logged along with element statistics.
	        if( dtGarbageCollect >= 66.666 ){
	        	dtGarbageCollect = 0;
	        	System.gc();
	        	int gTime = (int)(System.currentTimeMillis() - t1);
                CoreApplication.logMsg(String.format(Locale.ENGLISH,
	        			"gc()=%dms elements: %d", 
	        			gTime, elements.getElements().size()), false);
	        	statPrint();
	        }
            // errIdx records the last stage reached, so the log shows which set threw; an
            // exception skips the remaining stages for this frame.
            int errIdx = 0;
            try {
				backgroundElements.gameStep(fDtSeconds);       
				errIdx = 1;
                projectionElements.gameStep(fDtSeconds);
                errIdx = 2;
				elements.gameStep(fDtSeconds);
				errIdx = 3;
				triangleBackgroundElements.gameStep(fDtSeconds);
				errIdx = 4;
				triangleElements.gameStep(fDtSeconds);

                errIdx = 5;
				BaseGame.game().gameStep(fDtSeconds);
            }
            catch(Exception e) {
                CoreApplication.logMsg(String.format("GameScene.calculateFrame() errIdx=%d err="+e.getMessage(), errIdx), true);
            }
        }

        // This is positive when frames average faster than the intended 1/30 s: an avgDt of 0.02
        // gives (0.0333 - 0.02) * 1000 ≈ 13.3, which truncates to 13.
        double ms = (INTENDED_FRAME_INTERVAL - avgDt) * 1000;
        final int suggestedSleepTime = (int)ms; 

        int frameRateSleepTime = 0;

        if (frameRateSleepTime > 0) {
            try {
                Thread.sleep(frameRateSleepTime);
            } catch (InterruptedException e) {
                CoreApplication.logMsg("GameScene.calculateFrame() sleep(frameRateSleepTime=" + frameRateSleepTime + ") : "+e.getMessage());
            }
        }
    }

	private GLBase getLastGLElement() {
		return lastGLElement;
	}

	private void setLastGLElement(GLBase lastGLElement) {
		this.lastGLElement = lastGLElement;
	} 

	/**
	 * Iteration holds the lock on the set's element list. Null entries and elements still in INIT
	 * state are skipped. An element that fails to render is logged and the rest still render.
	 */
	public void renderElementSet(ElementSet elementSet) {
        try {
			synchronized( elementSet.getElements() ) {
                for(Element e:elementSet.getElements()) {
                    if( e==null || e.getElementState() == Element.State.INIT )
                    	continue;
                    try {
						e.render();
                    }
                    catch(Exception ee) {
                        CoreApplication.logMsg(String.format("GameScene.renderElementSet() '%s' element '%s' render() %s",
								elementSet.getName(), e.getName(), ee.getMessage() ), true);
                    }
                }
			}
        }
        catch(Exception e) {
            CoreApplication.logMsg(String.format("GameScene.renderElementSet() '%s' %s",
					elementSet.getName(), e.getMessage() ), true);
        }
	}
	
	/** add element to be rendered */
	public void addElement(Element elem) {
		elements.add(elem);
	} 
	
	public void removeElement(Element elem) {
		elements.remove(elem);
	}
	
	public void reorderElement(Element elem, int newzOrder) {
		elements.reorder(elem,newzOrder);
	}

	public void render() {
        renderElementSet(elements);
	}

    public void renderProjection() {
        renderElementSet(projectionElements);
    }

    public void renderBackground() {
		renderElementSet(backgroundElements);
	}
	
    public void renderTriangleBackground() {
		renderElementSet(triangleBackgroundElements);
	}
	
	public void renderTriangleElements() {
		renderElementSet(triangleElements);
	}
	
	private final ArrayList<GLBase> addRenderingElements = new ArrayList<GLBase>();
	
	/**
	 * Null is ignored and a duplicate is queued only once; the element is initialized later by
	 * updateRendering, not here.
	 */
	public void addGLElement(GLBase glElement) {
		if( glElement==null )
			return;
    	synchronized (this) {
    		if( !addRenderingElements.contains(glElement) )
    			addRenderingElements.add(glElement);
    	}
	}
	
	/**
	 * The queue is cleared even when some init calls fail, so failed elements are not retried.
	 */
	private void initGLElements() {
		synchronized (this) {
			for( GLBase e:addRenderingElements ) {
	    		try {
					e.init();
	    		}
	    		catch(Exception ee) {
	                CoreApplication.logMsg(String.format(Locale.ENGLISH,
	                        "GameScene.initGLElements() name=%s %s",
	                        e.name, ee.getMessage() ));
	    		}
			}
			addRenderingElements.clear();
		}
	}

	private final ArrayList<GLBase> removeRenderingElements = new ArrayList<GLBase>();
	
	/**
	 * Works like addGLElement, except the element is deinitialized later in updateRendering.
	 */
	public void removeGLElement(GLBase glElement) {
		if( glElement==null )
			return;
    	synchronized (this) {
    		if( !removeRenderingElements.contains(glElement) )
    			removeRenderingElements.add(glElement);
    	}
	}
	
	private void deinitGLElements() {
		synchronized (this) {
			for( GLBase e:removeRenderingElements ) {
	    		try {
					e.deinit();
	    		}
	    		catch(Exception ee) {
	                CoreApplication.logMsg(String.format(Locale.ENGLISH,
	                        "GameScene.deinitGLElements() name=%s %s",
	                        e.name, ee.getMessage() ));
	    		}
			}
			removeRenderingElements.clear();
		}
	}
	
	/**
	 * Removals run before helper textures and new additions, so an element queued for both is
	 * deinitialized and then initialized. errIdx names the stage that threw, and a failure skips
	 * the stages after it.
	 */
	public void updateRendering() {
		int errIdx = 1;
		try {
			deinitGLElements();
			errIdx = 2;
			BaseGame.helper().initTextures();
            errIdx = 3;
			initGLElements();
		}
		catch (Exception e) {
            CoreApplication.logMsg(String.format("GameScene.updateRendering() errIdx=%d "+e.getMessage(), errIdx), true);
		}
	}
	
}

/*
 * Holds the scene objects the game places on top of the shared scene, and drives per-frame effects
 * and polygon drawing mode. init() sizes the game area and builds the background and corner marks
 * once, and reset() and addSceneObjects() register those same objects with BaseGame.scene() again.
 * Every element added through addRenderingElement or addBackgroundElement is also kept in
 * renderingElements, so the texture methods can init, deinit or reset all of them when the GL
 * surface changes. gameStep() is called once per simulated frame and runs the timed moon effect,
 * then the polygon mode update.
 */
package game;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import app.BaseApplication;
import app.CoreApplication;

import display.gl.GLVideoTexture;

import game.elements.BackgroundRectangle;
import game.elements.CrossMark;
import game.elements.SceneElement;
import game.elements.ScenePolygon;
import game.elements.player.Player;
import game.geometry.Polygon;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import network.ControlHandler;

public abstract class GameController {
	
	/**
	 * Shared by all controllers: getNewElementNo returns the current value and then increments it,
	 * so callers get 0, 1, 2 and so on.
	 */
	private static int elementNo = 0;
	public static int getNewElementNo() { return elementNo++; }

	/**
	 * Every element this controller put into the scene, guarded by synchronized(this); it is used
	 * only for texture lifecycle, not for drawing.
	 */
	private final ArrayList<SceneElement> renderingElements = new ArrayList<SceneElement>();
	private PointF gameSize = new PointF();
	private RectF  gameArea = new RectF();
    /**
     * Seconds left until the next effect check; 0 makes ProcessEffects draw a new random interval
     * at its end.
     */
    private float  newEffectInterval = 0;
    private static final int MOON_INTERVAL = 120;
    /**
     * Wall-clock milliseconds when the moon was last created; 0 makes the first check see a very
     * large elapsed time, so the moon can appear on the first check.
     */
    private double moonEffect = 0;
    public SceneElement elementMoon = null;
    /**
     * Stops the "moon due" log line from repeating on every check until a moon is actually
     * created.
     */
    private boolean logMoonOnce = true;
    private BackgroundRectangle polygonBackground = null;
    /**
     * The draw-mode flag last applied; updatePolygonBackground acts only when the current flag
     * differs from it.
     */
    private boolean polygonBackgroundEnabled = false;

    SpriteFactory spriteFactory;
    private SceneElement backgroundNY;
    private Set<CrossMark> crossMarks;

    public PointF getGameSize() { return gameSize; }
    public RectF  getGameArea() { return gameArea; }

    public GameController() {
		init();
	}

    public void vibrate(long[] pattern, int repeat) {
        BaseApplication.instance().getVibrator().vibrate(pattern, repeat);
    }

	public void reloadSettings() {
		gameSize.set(GameHelper.GAME_WIDTH, GameHelper.GAME_HEIGHT);
		gameArea.set(0, 0, GameHelper.GAME_WIDTH, GameHelper.GAME_HEIGHT);
	}
	
	/**
	 * reloadSettings must run first, because initSceneObjects positions the background and corner
	 * marks from gameArea.
	 */
	public void init() {
		reloadSettings();
		initSceneObjects();
	}
	
	/**
	 * Textures are released while renderingElements still lists the elements, because clearing the
	 * list first would leave them initialized. Resetting moonEffect and elementMoon lets a new
	 * moon appear at the next effect check. The background and cross mark objects built in init
	 * are then added again.
	 */
	public void reset() {
		deinitTextures();
        synchronized (this) {
            renderingElements.clear();
        }
		newEffectInterval = 0;
        moonEffect = 0;
        elementMoon = null;
		addSceneObjects();
	}
	
	private void initSceneObjects() {
		backgroundNY = new SceneElement();
		backgroundNY.setGlElement(ServerGameHelper.texBackground);
        backgroundNY.setSize(BaseGame.helper().getGameSize());
		// Centres the background: with the area spanning 0..GAME_WIDTH, x is GAME_WIDTH/2.
		backgroundNY.getPosition().x = gameArea.width()/2;
        backgroundNY.getPosition().y = gameArea.height()/2;
        backgroundNY.setFadeInterval(0);

		crossMarks = new HashSet<CrossMark>();
        // When the preference is off, the set stays empty and addSceneObjects and rotateCorners do
        // nothing for marks.
        boolean crossMarksFlag = CoreApplication.instance().getPreferenceBoolean("cross_marks", true);
        if( crossMarksFlag ) {
            crossMarks.add(new CrossMark(gameArea.left, gameArea.top));
            crossMarks.add(new CrossMark(gameArea.left, gameArea.bottom));
            crossMarks.add(new CrossMark(gameArea.right, gameArea.top));
            crossMarks.add(new CrossMark(gameArea.right, gameArea.bottom));
        }
	}

	/**
	 * The background goes into the projection set and not into renderingElements, so initTextures
	 * and deinitTextures never touch it.
	 */
	void addSceneObjects() {
		BaseGame.scene().projectionElements.add(backgroundNY);

		for( CrossMark m : crossMarks ) {
            // The mark size is set again on every add, since reset also passes through here.
            m.getSize().set(100,100);
			addRenderingElement(m);
        }

        rotateCorners();

        if( BaseGame.downloadManager()!=null ) {
            BaseGame.downloadManager().updateVisualizers();
        }
    }
	
	/**
	 * The scene set and the local list are updated separately, and only the list update is locked
	 * here.
	 */
	public void addRenderingElement(SceneElement e) {
		BaseGame.scene().addElement(e);
    	synchronized (this) {
    		renderingElements.add(e);
    	}
	}

    void addBackgroundElement(SceneElement e) {
        BaseGame.scene().backgroundElements.add(e);
        synchronized (this) {
            renderingElements.add(e);
        }
    }
	
	/**
	 * Removes the element from the texture list only; it stays in the scene set unless it is
	 * removed there too.
	 */
	public void removeRenderingElement(SceneElement e) {
    	synchronized (this) {
    		renderingElements.remove(e);
    	}
	}

    public void rotateCorners() {
        for( CrossMark m : crossMarks ) {
            m.randomRotation();
        }
    }
    
    /**
     * Default for the abstract controller: no polygon is accepted.
     */
    public boolean isPolygonSatisfying(Polygon p) {
    	return false;
    }
    public void processMenuFunction(String action) {}
    
    /**
     * A paused game skips both effects and polygon updates. Any exception is logged and swallowed,
     * so a failure here does not reach the caller's frame loop.
     */
    public void gameStep(double dt) {
    	try {
	    	if( BaseGame.state().isGamePaused() )
	    		return;
	    	ProcessEffects(dt);
	    	ProcessPolygon(dt);
    	}
    	catch(Exception e) {
    		CoreApplication.logMsg(String.format(Locale.ENGLISH,
    				"GameController.gameStep() err=%s",
    				e.getMessage()), true);
    	}
    }
    
    public void createMoonEffect() {
		// The moon is stored in elementMoon before it is added, and ProcessEffects checks that
		// field to avoid creating a second moon.
		this.addBackgroundElement(elementMoon = SpriteFactory.CreateMoonEffect());
    }
    
	/**
	 * dt counts the interval down, and when it crosses zero the moon check runs and the interval
	 * is set to 0, so the block at the end draws a new interval between 5 and 6 seconds. For
	 * example, an interval of 0.1 with dt 0.17 gives -0.07, which is clamped to 0. The check runs
	 * and a new interval is drawn. A moon is created only when it is enabled, none exists, and
	 * more than MOON_INTERVAL (120) seconds have passed since the last one.
	 */
	private void ProcessEffects(double dt) {
        if (newEffectInterval > 0) {
            newEffectInterval -= dt;
            if (newEffectInterval <= 0) {
            	newEffectInterval = 0;

            	double ms = System.currentTimeMillis();
            	// Uses System.currentTimeMillis rather than dt, so time spent paused still counts
            	// towards the 120 seconds.
            	double secondsSinceLastCheck = (ms - moonEffect)/1000;

	            //moon
                if( secondsSinceLastCheck > MOON_INTERVAL && logMoonOnce ) {
                	logMoonOnce = false;
                	CoreApplication.logMsg(String.format(Locale.ENGLISH,
                			"GameController.ProcessEffects() elementMoon=%s",
                			(elementMoon==null) ? "-" :  elementMoon.getName()
                			));
				}
                if( BaseGame.ENABLE_MOON && secondsSinceLastCheck > MOON_INTERVAL
                		&& elementMoon == null) {
                    moonEffect = System.currentTimeMillis();
                    createMoonEffect();
                    logMoonOnce = true;
                }
            }
        }
        if (newEffectInterval == 0) {
            newEffectInterval = CoreApplication.rand.nextFloat() * 1.0f + 5.0f;
		}
    }
	
    /**
     * Locks both this controller and the polygon helper, so a mode switch cannot interleave with
     * prepareGamePolygons. The assignment inside the inner if records the new flag and tests it in
     * one step. Turning the mode on builds the grey full-size background and initializes the
     * helper only the first time, then adds the background. Turning it off removes the background.
     */
    private synchronized void updatePolygonBackground() {
    	synchronized(BaseGame.polygonHelper()) {
	    	if( polygonBackgroundEnabled != BaseGame.isPolygonDrawModeEnabled() ) {
	    		if( polygonBackgroundEnabled = BaseGame.isPolygonDrawModeEnabled() ) {
	                if( polygonBackground==null ) {
	                	polygonBackground = new BackgroundRectangle();
		            	polygonBackground.getGlElement().init(); 
		            	polygonBackground.getGlElement().setScale(GameHelper.GAME_WIDTH,GameHelper.GAME_HEIGHT);
		            	PointF bgPos = new PointF(500.0f, GameHelper.GAME_HEIGHT/2);
		            	polygonBackground.setSize(BaseGame.helper().getGameSize());
		    			polygonBackground.setPosition(bgPos);
		    			polygonBackground.setFadeInterval(3);
		    	        polygonBackground.setColor(0xff808080); 
		            	BaseGame.polygonHelper().init();
	                }
		            addPolygonBackground();
	    		}
	    		else
	    			removePolygonBackground();
	    	}
    	}
    }
    
    /**
     * Each add restarts the fade from alpha 0 with an interval of 3. Preview polygons are added
     * only when the helper is in edit mode 1.
     */
    public void addPolygonBackground() {
        if( polygonBackground!=null ) {
        	polygonBackground.gameStepInitialize();
            polygonBackground.setFadeAlpha(0);
            polygonBackground.setFadeInterval(3);
    		BaseGame.scene().backgroundElements.add(polygonBackground);
        }
        if( BaseGame.polygonHelper().polygonEditMode == 1 )
        	BaseGame.polygonHelper().addPreviewPolygons();
    }
    
    /**
     * Preview polygons are removed even if the background was never created.
     */
    public void removePolygonBackground() {
        if( polygonBackground!=null )
    		BaseGame.scene().backgroundElements.remove(polygonBackground);
        BaseGame.polygonHelper().removePreviewPolygons();
    }
    
	/**
	 * The helper's gameStep runs only while the cached flag is on, after updatePolygonBackground
	 * has brought it in line with the current mode.
	 */
	private void ProcessPolygon(double dt) {
		updatePolygonBackground();
		if( polygonBackgroundEnabled )
			BaseGame.polygonHelper().gameStep(dt);
	}
	
	public void DrawPolygon() {
		if( !BaseGame.isPolygonDrawModeEnabled() )
			return;
		BaseGame.polygonHelper().polygonDrawMode();
	}
	 
    /**
     * Outside draw mode this returns true without consulting the helper; otherwise it returns the
     * helper's result.
     */
    boolean TouchPolygon(MotionEvent event) {
		if( !BaseGame.isPolygonDrawModeEnabled() )
			return true;
    	return BaseGame.polygonHelper().TouchPolygon(event);
    }

    /**
     * Only polygons whose type set includes LIGHTNING are wrapped, and each call creates new
     * ScenePolygon objects for them in the triangle background set.
     */
    public void prepareGamePolygons()
    {
    	synchronized (BaseGame.polygonHelper()) {
	    	for( Polygon polygon:BaseGame.polygonHelper().getPolygons() ) {
	    		if( !polygon.getType().contains(Polygon.PolygonType.LIGHTNING) )
	    			continue;
	    		ScenePolygon scenePolygon = new ScenePolygon(polygon);
	    		BaseGame.scene().triangleBackgroundElements.add(scenePolygon);
	    	}
    	}
    }
    

    /** Player game over - remove player from scene */
	public void GameOver(Player p) {
		// The player leaves the scene right away on the calling thread, while the state change is
		// posted to the UI thread using the PlayerInfo captured before posting.
		CoreApplication.logMsg("GameOver() "+p.getName(), true);
		BaseGame.scene().removeElement(p);

		final PlayerInfo pi = p.getPlayerInfo();
		Runnable actionPlayerGameOver = new Runnable() {
			@Override
			public void run() {
				BaseGame.state().playerGameOver(pi);
			}
		};
		CoreApplication.runOnUiThread(actionPlayerGameOver);
	}

    /**
     * Each player's info is reset first, and the control view then recomputes its size only if
     * both an activity and a view exist.
     */
    public void initPlayers() {
        for (ServerPlayerInfo pi : BaseGame.state().getPlayerList()) {
            pi.init();
        }

        ControlView controlView = (BaseGame.activity()==null) ? null : BaseGame.activity().getControlView();
        if( controlView!=null )
            controlView.sizeChanged();
    }

    /**
     * Only players currently PLAYING or PAUSED receive the new state; others keep theirs. A player
     * with a remote device is sent its info and then the new state. An exception ends the loop for
     * the remaining players and is logged.
     */
    public void informPlayers(ControlHandler.PlayerState playerState) {
        try {
            for( ServerPlayerInfo pi : BaseGame.state().getPlayerList() ) {
                if( pi.getState()!= ControlHandler.PlayerState.PLAYING
                && pi.getState()!= ControlHandler.PlayerState.PAUSED )
                    continue;

                pi.setState(playerState);
            	RemoteDevice r = pi.getRemote();
            	if( r!=null ) {
	                BaseApplication.getControlHandler().txPlayerInfo(r);
	                BaseApplication.getControlHandler().txPlayerState(r, playerState);
            	}
            }
        }
        catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH,
                    "GameController.informPlayers() err=%s",
                    e.getMessage()), true);
        }
    }

    /**
     * GameScene.surfaceCreated calls this right after deinitTextures, so every listed element gets
     * fresh rendering resources for the new surface.
     */
    public void initTextures() {
    	synchronized (this) {
            for (SceneElement e : renderingElements)
                e.initRendering();
        }
	}

	public void deinitTextures() {
    	synchronized (this) {
            for (SceneElement e : renderingElements)
                e.deinitRendering();
    	}
	}

	/**
	 * Clears only the initialized flag, without calling deinit; elements with no GL element are
	 * skipped.
	 */
	void resetTextures() {
        synchronized (this) {
            for (SceneElement e : renderingElements) {
                if (e.getGlElement() != null)
                    e.getGlElement().setInitialized(false);
            }
        }
    }
    
    /**
     * Only video textures are rebuilt here, each with deinit followed by init.
     */
    void reinitVideoTextures() {
        synchronized (this) {
            for(SceneElement e: renderingElements) {
                if(e.getGlElement() instanceof GLVideoTexture) {
                    e.getGlElement().deinit();
                    e.getGlElement().init();
                }
            }
        }
    }
}

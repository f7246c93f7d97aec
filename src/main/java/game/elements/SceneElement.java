/*
 * Scene element that the game loop steps and renders through a single GL element. Each gameStep
 * runs attached step objects with negative priority first, then the movers, then the base Element
 * step, then rotation braking, and finally step objects with priority zero or above. Render
 * follows the same split: renderables with negative priority are drawn behind the element and the
 * rest on top of it. The drawn position is the stored position plus every mover's offset. Size,
 * color, alpha times fade alpha, rotation and flips are pushed into the GL element just before it
 * draws. setPosition and setAdaptSize(PointF) keep the caller's object, while setSize copies the
 * coordinates.
 */
package game.elements;

import android.graphics.Color;
import android.graphics.PointF;

import app.CoreApplication;

import display.gl.GLBase;

import game.BaseGame;
import game.GameStepObject;
import game.RenderableObject;
import game.movement.FlutterMover;
import game.movement.ObjectMover;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * Scene element consists of a GL element, which is used for rendering it on the scene.
 */
public class SceneElement extends Element {

    // the GL element, defining the graphical representation of this scene element (or NULL)
    private GLBase glElement = null;

    /**
     * Step objects are sorted by step priority, with ties ordered by hashCode, so the same object
     * added twice keeps a single entry. The sign of the priority decides whether an object runs
     * before or after the element's own step.
     */
    private final Set<GameStepObject> gameStepObjectsArray = new TreeSet<>(
            new Comparator<GameStepObject>() {
                @Override
                public int compare(GameStepObject object1, GameStepObject object2) {
                    int res = Integer.compare(object1.getGameStepPrio(), object2.getGameStepPrio());
                    if (res != 0) {
                        return res;
                    }
                    return Integer.compare(object1.hashCode(), object2.hashCode());
                }
            }
    );
    /**
     * Renderables use the same ordering: a negative render priority draws behind the element, and
     * zero or above draws in front.
     */
    private final Set<RenderableObject> renderableObjectArray = new TreeSet<>(
            new Comparator<RenderableObject>() {
                @Override
                public int compare(RenderableObject object1, RenderableObject object2) {
                    int res = Integer.compare(object1.getRenderPrio(), object2.getRenderPrio());
                    if (res != 0) {
                        return res;
                    }
                    return Integer.compare(object1.hashCode(), object2.hashCode());
                }
            }
    );

    // scene element original size
    private final PointF size = new PointF(10, 10);

    public void setGlElement(GLBase glElement) {
        this.glElement = glElement;
    }

    public GLBase getGlElement() {
        return glElement;
    }

    /**
     * Returns the literal text "null" when no GL element is set, so the log messages in the render
     * methods can always print a name.
     */
    public String getGlName() {
        return getGlElement() != null ? getGlElement().name : "null";
    }

    /**
     * May be replaced by the object passed to setAdaptSize(PointF), in which case later changes to
     * that object show up here.
     */
    private PointF adaptSize = new PointF(0, 0);

    /**
     * renderSelf reads this and adds the mover offsets to a local copy, so movers never change the
     * stored position.
     */
    private PointF currentPosition = new PointF(0, 0);
    private int color = Color.WHITE;

    // rotation
    private boolean rotating = false;
    private float rotation = 0;
    private float rotationSpeed = 0;
    private float rotationBrake = 0;
    /**
     * Floor speed while braking toward the next quadrant; a positive value also switches that
     * snapping mode on.
     */
    private float rotationSpeedToNextQuadr = 0;
    /**
     * Floor speed used outside snapping mode; only the four-argument setRotation writes it, so the
     * other overloads keep its old value.
     */
    private float minRotationSpeedWhenRunning = 0;
    /**
     * Set by setRotation to a third of the start speed; while the game is paused the spin is not
     * braked below it.
     */
    private float minRotationSpeedWhenPaused = 0;
    private boolean rotateToNextQuadr = false;
    /**
     * Angle of one quadrant in degrees; a snap leaves rotation at a whole multiple of it.
     */
    private float quadrSize = 90;

    private boolean flipX = false;
    private boolean flipY = false;

    // additional movers
    private ArrayList<ObjectMover> movers = new ArrayList<>();

    public SceneElement()
    {
        setName("scene-element");
    }

    public void initGraphic()
    {   }

    public void initRendering()
    {   
        BaseGame.scene().addGLElement(getGlElement());
    }

    public void deinitRendering()
    {   
        BaseGame.scene().removeGLElement(getGlElement());
    }

    public void addGameStepObject(GameStepObject gameStepObject) { 
        gameStepObjectsArray.add(gameStepObject); 
    }
    
    /**
     * The priority is set before insertion because the sorted set places an object only when it is
     * added.
     */
    public void addGameStepObject(GameStepObject gameStepObject, int prio) {
        gameStepObject.setGameStepPrio(prio); 
        addGameStepObject(gameStepObject); 
    }
    
    void removeGameStepObject(GameStepObject gameStepObject) {
        gameStepObjectsArray.remove(gameStepObject);
    }
    

    /**
     * Called at the start of gameStep; runs only objects with negative priority, in ascending
     * order.
     */
    void preGameStep(double delta) 
    {
        for (GameStepObject gameStepObject : gameStepObjectsArray) {
            if (gameStepObject.getGameStepPrio() < 0) {
                gameStepObject.gameStep(delta);
            }
        }
    }

    /**
     * Called at the end of gameStep, after rotation has advanced; runs objects with priority zero
     * or higher.
     */
    void postGameStep(double delta) 
    {
        for (GameStepObject gameStepObject : gameStepObjectsArray) {
            if (gameStepObject.getGameStepPrio() >= 0) {
                gameStepObject.gameStep(delta);
            }
        }
    }

    void addRenderableObject(RenderableObject renderableObject) { 
        renderableObjectArray.add(renderableObject); 
    }
    
    /**
     * The priority is set before insertion for the same reason as in addGameStepObject.
     */
    public void addRenderableObject(RenderableObject renderableObject, int prio) 
    { 
        renderableObject.setRenderPrio(prio); 
        addRenderableObject(renderableObject); 
    }
    
    public PointF getSize() { 
        return size; 
    }

    /**
     * Copies the coordinates, so later changes to the caller's object do not affect this element.
     */
    public void setSize(PointF size) {
        this.size.x = size.x;
        this.size.y = size.y;
    }
    
    public void copyAdaptSize(PointF adaptSizeArg) {
        this.adaptSize.x = adaptSizeArg.x;
        this.adaptSize.y = adaptSizeArg.y;
    }

    /**
     * Keeps the given object itself, unlike copyAdaptSize and setAdaptSize(float, float), which
     * write into the current one.
     */
    public void setAdaptSize(PointF adaptSize) { 
        this.adaptSize = adaptSize; 
    }
    
    public void setAdaptSize(float x, float y) {
        this.adaptSize.x = x;
        this.adaptSize.y = y;
    } 
    
    public PointF getAdaptSize() { 
        return adaptSize; 
    }

    public PointF getPosition() { 
        return currentPosition; 
    }

    /**
     * Keeps the passed object, so mutating it later moves this element.
     */
    public void setPosition(PointF position) {
        this.currentPosition = position;
    }

    public int getColor() { 
        return color; 
    }
    
    public void setColor(int color) { 
        this.color = color; 
    }

    public boolean isRotating() { 
        return rotating; 
    }
    
    public float getRotation() { 
        return rotation; 
    }

    /**
     * Returns the actual rotation value (in degrees) to be used by the
     * renderer of this object.
     */
    public float getRenderRotation() {
        return rotation;
    }

    /**
     * The speed decides whether snapping is on, and the quadrant size is applied afterwards either
     * way.
     */
    public void setRotationToNextQuadr(float rotateSpeedToNextQuadr, float quadrSize) {
        setRotationToNextQuadr(rotateSpeedToNextQuadr);
        this.quadrSize = quadrSize;
    }

    public void setRotationToNextQuadr(float rotateSpeedToNextQuadr) {
        // Only a positive speed arms the snap; zero or a negative value turns it off and leaves
        // the rotation as it is.
        this.rotateToNextQuadr = rotateSpeedToNextQuadr > 0;
        this.rotationSpeedToNextQuadr = rotateSpeedToNextQuadr;
    }

    public void setRotation(float rotation, float rotationSpeed, float rotationBrake, float minRotationSpeedWhenRunning) {
        setRotation(rotation, rotationSpeed, rotationBrake);
        this.minRotationSpeedWhenRunning = minRotationSpeedWhenRunning;
    }

    public void setRotation(float rotation) {
        setRotation(rotation, 0, 0);
    }

    /**
     * Any non-zero speed starts the spin, and a zero speed stops it at once. A NaN rotation is
     * logged but still stored. Example: a speed of 300 or -300 gives a paused floor of 100.
     */
    public void setRotation(float rotation, float rotationSpeed, float rotationBrake)
    {
        if (Float.isNaN(rotation)) {
            CoreApplication.logMsg("Float.isNaN(rotation)");
        }
        this.rotating = rotationSpeed != 0;
        this.rotation = rotation;
        this.rotationSpeed = rotationSpeed;
        this.rotationBrake = rotationBrake;
        this.minRotationSpeedWhenPaused = Math.abs(rotationSpeed / 3);
    }

    public boolean getFlipX() { return flipX; }
    protected boolean getFlipY() { return flipY; }
    public void setFlipX(boolean flip) { this.flipX = flip; }
    public void setFlipY(boolean flip) { this.flipY = flip; }

    // ---------------------------------------------------------------------
    // Filter for movement
    // ---------------------------------------------------------------------
    public ArrayList<ObjectMover> getMovers() {
        return movers;
    }

    public void addMover(ObjectMover objectMover) {
        movers.add(objectMover);
    }

    /**
     * Switches only FlutterMover instances and leaves every other mover untouched.
     */
    public void setFlutter(boolean flutter)
    {
        for (ObjectMover mover : movers)
        {
            if (mover instanceof FlutterMover)
            {
                mover.setActive(flutter);
            }
        }
    }

    public void initFlutterEffect(float amplitudeX, float amplitudeY, float startAngleX, float startAngleY, float xPeriodSec, float yPeriodSec) {
        movers.add(new FlutterMover(amplitudeX, amplitudeY, startAngleX, startAngleY, xPeriodSec, yPeriodSec));
    }

    /**
     * Adds a FlutterMover with the same start angle and period on both axes; each call adds
     * another mover, so the offsets stack.
     */
    public void setCenterRotation(float angleRangeX, float angleRangeY, float startAngleXY, float xyPeriodSec) {
        movers.add(new FlutterMover(angleRangeX, angleRangeY, startAngleXY, startAngleXY, xyPeriodSec, xyPeriodSec));
    }

    /**
     * Advances the rotation by speed times delta. When a brake is set, it slows the speed's
     * magnitude toward a floor, braking negative speeds upward toward minus the floor.
     */
    private void rotationLogic(double delta)
    {
        if (rotating) {
            // Quadrant index before and after this step. With quadrSize 90, a rotation of 170
            // gives 1 and 190 gives 2; that change is what allows a snap.
            int quadrOld = ((int) (rotation / quadrSize)) % 4;
            this.rotation = (float) (rotation + this.rotationSpeed * delta);
            int quadrNew = ((int)(rotation / quadrSize)) % 4;

            if (rotationBrake > 0) {
                boolean stopRotationAllowed = false;
                // The floor is the snap speed in snapping mode and the running floor otherwise.
                float minSpeed = rotateToNextQuadr ? rotationSpeedToNextQuadr : minRotationSpeedWhenRunning;
                // When paused and already at or under the paused floor, the floor becomes that
                // value, so a paused spin holds its speed.
                if (BaseGame.state().isGamePaused() && Math.abs(this.rotationSpeed) <= minRotationSpeedWhenPaused) {
                    minSpeed = minRotationSpeedWhenPaused; // not slower during pause!
                }

                if (this.rotationSpeed > 0) {
                    this.rotationSpeed -= rotationBrake * delta;
                    // Reaching the floor allows a stop only while the game is running.
                    if (this.rotationSpeed < minSpeed) {
                        this.rotationSpeed = minSpeed;
                        stopRotationAllowed = !BaseGame.state().isGamePaused();
                    }
                } else {
                    this.rotationSpeed += rotationBrake * delta;
                    if (this.rotationSpeed > -minSpeed) {
                        this.rotationSpeed = -minSpeed;
                        stopRotationAllowed = !BaseGame.state().isGamePaused();
                    }
                }

                // Snaps only when the speed sits at the floor and the quadrant changed in this
                // step. For example, going from 170 to 190 stops the spin at 2 * 90 = 180.
                if (rotateToNextQuadr) {
                    stopRotationAllowed = stopRotationAllowed && quadrOld != quadrNew;
                    if (stopRotationAllowed) {
                        this.rotating = false;
                        this.rotationSpeed = 0;
                        this.rotation = quadrNew * quadrSize;
                        rotateToNextQuadr = false;
                    }
                }

                // Without snapping, reaching the floor only clears the brake, so the element keeps
                // turning at the floor speed.
                if (stopRotationAllowed) {
                    rotationBrake = 0;
                }
            }
        }
    }

    @Override
    public void gameStep(double delta) {
        preGameStep(delta);
        
        // Movers are stepped before rotation, and their offsets are applied later in renderSelf.
        for (ObjectMover mover : movers)
            mover.gameStep(delta);

        super.gameStep(delta);

        rotationLogic(delta);

        postGameStep(delta);
    }

    /**
     * Does nothing without a GL element. Alpha is the product of both factors, so 0.5 and 0.5 give
     * 0.25. Failures are logged with the element and GL names instead of reaching the caller.
     */
    private void renderGL(float x, float y, float rotation, boolean doFlipX, boolean doFlipY) 
    {
        try
        {
            GLBase gl = this.glElement;
            if (gl != null)
            {
                gl.setPosition(x, y);
                float alpha  = getAlpha() * getFadeAlpha();
                gl.setAlpha(alpha);
                gl.setColor(getColor());
                // The stored size serves as the GL scale, so a 10 by 10 default draws the shape
                // ten times its unit size.
                gl.setScale(this.size.x, this.size.y);
                gl.setRotationAndFlip(rotation, doFlipX, doFlipY);
                gl.render();
            }
        } catch (Exception ex) {
            String errMsg = String.format(Locale.ENGLISH,
                    "SceneElement.renderGL() %s gl.name=%s err=%s",
                    getName(), getGlName(), ex.getMessage());
            CoreApplication.logMsg(errMsg);
        }
    }

    /**
     * Movers whose offset is null add nothing. For example, position (100, 50) with offsets (2,
     * -1) and (1, 1) draws at (103, 50).
     */
    public void renderSelf() {
        float x = getPosition().x;
        float y = getPosition().y;

        for (ObjectMover mover : movers) {
            PointF deltaPosition = mover.getDeltaPosition();
            if (deltaPosition != null) {
                x += deltaPosition.x;
                y += deltaPosition.y;
            }
        }

        // Going through getRenderRotation lets a subclass change the drawn angle without touching
        // the stored rotation.
        renderGL(x, y, getRenderRotation(), flipX, flipY);
    }

    @Override
    public void render() 
    {
        try
        {
            // First pass: renderables with negative priority, so they end up behind the element.
            for (RenderableObject renderableObject : renderableObjectArray) {
                if (renderableObject.getRenderPrio() < 0) {
                    renderableObject.render();
                }
            }

            // The element itself is drawn between the two passes.
            renderSelf();
            
            for (RenderableObject renderableObject : renderableObjectArray) {
                if (renderableObject.getRenderPrio() >= 0) {
                    renderableObject.render();
                }
            }
        }
        catch (Exception ex)
        {
            // An exception ends this element's frame early, so the renderables after the failing
            // one are skipped, and the error is logged instead of rethrown.
            String errMsg = String.format(Locale.ENGLISH,
                    "SceneElement.render() %s gl.name=%s err=%s",
                    getName(), getGlName(), ex.getMessage());
            CoreApplication.logMsg(errMsg);
        }
    }

}

package display;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import app.CoreApplication;

import display.gl.GLLine;
import display.gl.GLTexture;
import display.gl.GLVideoTexture;

import game.BaseGame;
import game.GameHelper;
import game.GameScene;
import game.GameView;

import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of a game view and the driver of the game loop: every frame steps the scene, runs the
 * queued GL work and draws the element sets.
 *
 * The scene is 1000 x GameHelper.GAME_HEIGHT units with the origin top left and y growing
 * downwards. The aspect_ratio setting either stretches it over the whole view ("stretch") or
 * letterboxes it to its own proportions ("keep").
 */
public class GameGLRenderer implements GLSurfaceView.Renderer {

    private static final String ASPECT_KEEP = "keep";

    /**
     * Shared by every renderer: it depends only on the scene size, the view size goes into the
     * viewport.
     */
    private static final float[] projectionMatrix = new float[16];

    /**
     * The renderer whose surface was created last. GL textures live in one context only and the
     * scene re-creates them whenever a surface is created, so only that renderer steps and draws
     * the game; another view (the main view next to a presentation) just clears.
     */
    private static volatile GameGLRenderer steppingRenderer = null;

    private final GameView view;

    private long frameNo = 0;

    // Viewport in view pixels, measured from the top left corner of the view.
    private int viewportLeft = 0;
    private int viewportTop = 0;
    private int viewportWidth = 0;
    private int viewportHeight = 0;

    public GameGLRenderer(GameView view) {
        this.view = view;
    }

    /**
     * Returns the shared array itself, which holds whatever the last onSurfaceChanged of any
     * renderer wrote.
     */
    public static float[] getProjectionMatrix() {
        return projectionMatrix;
    }

    public long getFrameNo() {
        return frameNo;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        CoreApplication.logMsg(String.format(Locale.ENGLISH,
                "GameGLRenderer[%d].onSurfaceCreated()", view.displayIndex));

        // Set first, so from the next frame on the renderer that was stepping before only clears.
        steppingRenderer = this;

        // Deinits the textures of the lost context, which still looks their names up in the
        // handle map, so the map is cleared only afterwards.
        BaseGame.scene().surfaceCreated();
        GLTexture.clearHandleArray();

        GLLine.createProgram();
        GLTexture.createProgram();
        GLVideoTexture.createProgram();

        // Black is the colour of the letterbox bars and of every view that does not step.
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        // Every fragment shader writes premultiplied colour.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        String aspect = CoreApplication.instance().getPreferenceString("aspect_ratio", "stretch");

        int sceneWidth = GameHelper.GAME_WIDTH;
        int sceneHeight = GameHelper.GAME_HEIGHT;
        int w = width;
        int h = height;
        // Any value other than "keep" stretches. The test below cross-multiplies in long so that
        // large sizes cannot overflow int.
        if (ASPECT_KEEP.equals(aspect)) {
            // Bars on the sides when the view is wider than the scene, above and below otherwise.
            if ((long) width * sceneHeight > (long) height * sceneWidth) {
                // Example with a scene of 1000x600 on a 2000x900 view: 2000*600 > 900*1000, so w =
                // 900*1000/600 = 1500 and viewportLeft = 250.
                w = Math.round((float) height * sceneWidth / sceneHeight);
            } else {
                h = Math.round((float) width * sceneHeight / sceneWidth);
            }
        }
        // Integer division puts an odd leftover pixel into the right or bottom bar.
        viewportLeft = (width - w) / 2;
        viewportTop = (height - h) / 2;
        viewportWidth = w;
        viewportHeight = h;

        CoreApplication.logMsg(String.format(Locale.ENGLISH,
                "GameGLRenderer[%d].onSurfaceChanged() %dx%d aspect=%s viewport=%d,%d %dx%d",
                view.displayIndex, width, height, aspect, viewportLeft, viewportTop, w, h));

        // GL counts the viewport from the bottom of the surface.
        GLES20.glViewport(viewportLeft, height - viewportTop - h, w, h);
        // top 0 and bottom GAME_HEIGHT turn y downwards
        Matrix.orthoM(projectionMatrix, 0, 0, sceneWidth, sceneHeight, 0, -1, 1);

        BaseGame.scene().surfaceChanged();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Counted on every renderer, including one that only clears.
        frameNo++;
        try {
            // glClear ignores the viewport, so letterbox bars are cleared as well.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // Only the renderer of the most recently created surface steps and draws. Every other
            // view keeps the clear colour.
            if (steppingRenderer != this) {
                return;
            }

            // The scene is stepped before its rendering data is updated, so this frame draws the
            // new state.
            GameScene scene = BaseGame.scene();
            scene.calculateFrame();
            scene.updateRendering();

            // Back to front. The banner's background square is a triangle element under its text
            // in elements.
            if (BaseGame.SHOW_PROJECTION_BACKGROUND) {
                scene.renderProjection();
            }
            scene.renderBackground();
            scene.renderTriangleBackground();
            scene.renderTriangleElements();
            scene.render();

            // Drawn after every element set, so it appears on top.
            BaseGame.game().DrawPolygon();

            // close the last program
            scene.activateGLProgram(null);
        } catch (Exception e) {
            // An exception leaving onDrawFrame would end the GL thread.
            CoreApplication.logMsg(String.format(Locale.ENGLISH,
                    "GameGLRenderer[%d].onDrawFrame() frameNo=%d err=%s",
                    view.displayIndex, frameNo, e.getMessage()), true);
        }
    }

    /**
     * Maps a point in view pixels to scene units, the inverse of the viewport and projection set
     * in onSurfaceChanged. Points on a letterbox bar map outside the scene.
     */
    public PointF displayToScene(float x, float y) {
        // Touches come from the view that shows the game, the stepping one. The scene keeps only the
        // renderer it made last, which after a presentation has ended is the presentation's.
        GameGLRenderer shown = steppingRenderer != null ? steppingRenderer : this;
        // Before onSurfaceChanged the viewport size is 0, so this gives infinite or NaN values.
        // Example: left 250 and width 1500 map x = 1000 to (750)*1000/1500 = 500, the middle of
        // the scene.
        return new PointF((x - shown.viewportLeft) * GameHelper.GAME_WIDTH / shown.viewportWidth,
                (y - shown.viewportTop) * GameHelper.GAME_HEIGHT / shown.viewportHeight);
    }
}

package display.gl;

import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import game.BaseGame;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;

/**
 * Base for GL drawables. It holds a model-view matrix, an RGBA color with alpha, and target quads
 * cached per center position.
 */
public class GLBase {
    static final int COORDS_PER_VERTEX = 2;   // number of coordinates per vertex in this array
    static final int TEX_COORDS_PER_VERTEX = 2;
    /**
     * Stride is in bytes: 2 floats × 4 bytes = 8.
     */
    static final int VERTEX_STRIDE = COORDS_PER_VERTEX * 4;   // 4 bytes per vertex
    static final int TEX_VERTEX_STRIDE = TEX_COORDS_PER_VERTEX * 4;   // 4 bytes per vertex

    static final int DATA_FORMAT = GLES20.GL_RGBA;
    private static final int BYTES_PER_PIXEL = 4;

    // Vertex arrays for X/Y on a centered unit quad.
    private static final float DEFAULT_COORDS_CENTERED[] = {     // default coordinates.
            -.5f, -.5f, .5f, -.5f, -.5f, .5f, .5f, .5f,   // coords array
    };
    // Unit quad with its origin (0,0) in the lower left corner.
    private static final float DEFAULT_COORDS[] = {     // default coordinates.
            0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f,   // coords array
    };
    /**
     * Texture t is flipped relative to y, so vertex (0,0) samples (0,1). The quad is in
     * triangle-strip order: bottom-left, bottom-right, top-left, top-right.
     */
    private static final float TEX_COORDS[] = {     // Texture coords for the above coords.
            0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f,
    };

    /**
     * 8 floats / 2 per vertex = 4 vertices.
     */
    static final int VERTEX_COUNT = DEFAULT_COORDS_CENTERED.length / COORDS_PER_VERTEX;

    /**
     * Static, so one flag is shared by every subclass that does not override the draw-prepared
     * accessors.
     */
    private static boolean drawPrepared = false;

    public String name;

    // Model-view matrix holding position and scale
    float[] mModelView;

    // RGBA color of this object.
    private final float[] mColor = new float[4];

    private float alpha = 1f;

    /**
     * A value of 0.5 shifts the unit quad to span -0.5..0.5, centering it on the origin.
     */
    private float centerPosition = 0.5f;
    private boolean maintainTargetAspectRatio = true;

    private final PointF aspectSize = new PointF();

    /**
     * Keyed by center position. Boxed Float keys compare by value.
     */
    private final HashMap<Float, FloatBuffer> targetVertexArrayMap = new HashMap<>();

    private boolean initialized = false;

    GLBase() {
        mModelView = new float[16];
        Matrix.setIdentityM(mModelView, 0);
    }

    public void setName(String name) {
        this.name = name;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public void setShapeType(int shapeType) {
        // override in child
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    private FloatBuffer getTargetVertexArray(float centerPos) {
        // Missing entries are built from the unit quad and cached on first use.
        if (!targetVertexArrayMap.containsKey(centerPos)) {
            // create a new vertex array for this center position
            return createTargetVertexArrayForCenter(centerPos);
        } else {
            return targetVertexArrayMap.get(centerPos);
        }
    }

    FloatBuffer getTargetVertexArray() {
        return getTargetVertexArray(centerPosition);
    }

    void setTargetVertexArrayForCenter(float centerPos, FloatBuffer vb) {
        targetVertexArrayMap.put(centerPos, vb);
    }

    /**
     * For example, centerPos 0.5 turns DEFAULT_COORDS into the DEFAULT_COORDS_CENTERED values.
     * This replaces any cached entry for that key, including an aspect-scaled one.
     */
    FloatBuffer createTargetVertexArrayForCenter(float centerPos) {
        FloatBuffer vertexArray = createVertexArrayShifted(DEFAULT_COORDS, -centerPos);
        // keep the new vertex array for future use
        setTargetVertexArrayForCenter(centerPos, vertexArray);
        return vertexArray;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public boolean isDrawPrepared() {
        return drawPrepared;
    }

    public void setDrawPrepared(boolean drawPrepared) {
        GLBase.drawPrepared = drawPrepared;
    }

    public void preDraw() {
        // override in child
    }

    public void postDraw() {
        // override in child
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public void init() {
        // override in child
    }

    public void deinit() {
        // override in child
    }

    public int getProgramHandle() {
        return -1;
    }

    public synchronized void render() {
        BaseGame.scene().activateGLProgram(this);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    void setCenterPosition(float centerPos) {
        this.centerPosition = centerPos;
    }

    void setMaintainTargetAspectRatio(boolean targetAspectRatio) {
        this.maintainTargetAspectRatio = targetAspectRatio;
    }

    public void expandSourceTextureToFitTarget(float sourceWidth, float sourceHeight,
                                               float targetWidth, float targetHeight) {
        // override in child
    }

    public void setScaleVector(float x, float y) {
        // override in child
    }

    public void setRotationAndFlip(float rot, boolean horiz, boolean vert) {
        // override in child
    }

    public void setRotation(float rot) {
        // override in child
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public PointF getAspectSize() {
        return aspectSize;
    }

    public void setAspectSize(float x, float y) {
        // Normalizes to the longer side, so 200x100 gives (1, 0.5). If both are 0, both results
        // are NaN.
        float ratio = x > y ? x : y;
        aspectSize.x = x / ratio;     // x size ratio to the longest.
        aspectSize.y = y / ratio; // y size ratio to the longest.
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public float getAlpha() {
        return alpha;
    }

    public float[] getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor[0] = Color.red(color) / 255f;
        mColor[1] = Color.green(color) / 255f;
        mColor[2] = Color.blue(color) / 255f;
        // take into account the image color alpha channel setting
        mColor[3] = getAlpha() * Color.alpha(color) / 255f;
    }

    public void setColor(float r, float g, float b) {
        mColor[0] = r;
        mColor[1] = g;
        mColor[2] = b;
        // Uses only the object alpha; there is no color alpha here.
        mColor[3] = getAlpha();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * This method sets the target rectangle aspect to match the source texture/image.
     * When the aspect ratio is not maintained, the default unit quad is used instead.
     */
    public void setTargetRectangleAspectRatio(float width, float height) {
        // Set the aspect
        this.setAspectSize(width, height);

        // The aspect size above is updated in both branches. Only the vertex array differs.
        if (!maintainTargetAspectRatio) {
            // just keep and update the default one for center
            this.createTargetVertexArrayForCenter(centerPosition);
        } else {
            // These are positions, not texture coordinates. For example, 200x100 with center 0.5
            // gives x in -0.5..0.5 and y in -0.25..0.25.
            float ratio = width > height ? width : height;

            final float scaleWidth = width / ratio;     // x size ratio to the longest.
            final float scaleHeight = height / ratio; // y size ratio to the longest.

            final float targetCoords[] = {     // default coordinates.
                    (0 - centerPosition) * scaleWidth, (0 - centerPosition) * scaleHeight,
                    (1 - centerPosition) * scaleWidth, (0 - centerPosition) * scaleHeight,
                    (0 - centerPosition) * scaleWidth, (1 - centerPosition) * scaleHeight,
                    (1 - centerPosition) * scaleWidth, (1 - centerPosition) * scaleHeight,
            };

            final FloatBuffer fb = GLBase.createVertexArray(targetCoords);
            this.setTargetVertexArrayForCenter(centerPosition, fb);
        }
    }

    public void setPosition(float x, float y) {
        // android.opengl.Matrix is column-major, so elements 12 and 13 hold the x and y
        // translation.
        mModelView[12] = x;
        mModelView[13] = y;
    }

    public void setPosition(double x, double y) {
        mModelView[12] = (float) x;
        mModelView[13] = (float) y;
    }

    public void setScale(float x, float y) {
        // Diagonal elements 0 and 5 are the x and y scale. They are overwritten, not multiplied.
        mModelView[0] = x;
        mModelView[5] = y;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Call this method with a set of coordinates and this will construct a floatbuffer
     * object ready to pass to openGL.
     *
     * @param coords The coordinates to use in creating the float buffer.
     */
    static FloatBuffer createVertexArray(float coords[]) {
        // Establish the vertex buffer.
        final ByteBuffer bb = ByteBuffer.allocateDirect(coords.length * 4);
        // GL reads the direct buffer's raw memory, so the floats must be in native byte order.
        bb.order(ByteOrder.nativeOrder());
        final FloatBuffer fb = bb.asFloatBuffer();
        fb.put(coords);
        ((Buffer) fb).position(0);
        return fb;
    }

    /**
     * Call this method with a set of coordinates and a shift and this will construct a
     * floatbuffer object with every coordinate shifted, ready to pass to openGL.
     *
     * @param coords The coordinates to use in creating the float buffer.
     * @param shift  The value added to every coordinate.
     */
    private static FloatBuffer createVertexArrayShifted(float coords[], float shift) {
        // Establish the vertex buffer.
        final ByteBuffer bb = ByteBuffer.allocateDirect(coords.length * 4);
        bb.order(ByteOrder.nativeOrder());
        final FloatBuffer fb = bb.asFloatBuffer();
        for (float coord : coords) {
            fb.put(coord + shift);
        }
        ((Buffer) fb).position(0);
        return fb;
    }

    /**
     * This is a utility method to get a basic set of default texture coordinates. This actually
     * defines which way the image will "hang" on the screen.
     */
    static FloatBuffer getDefaultTexArray() {
        // A new buffer is allocated on every call.
        return createVertexArray(TEX_COORDS);
    }
}

package display.gl;

import android.opengl.GLES20;
import android.opengl.Matrix;

import app.CoreApplication;

import display.GameGLRenderer;

import game.geometry.Vertex;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Draws an array of 2D vertices in a single color with its own static shader program. The shape
 * type selects the GL primitive.
 */
public class GLLine extends GLBase {

    private static final String VERTEX_SHADER_CODE =
            "uniform mat4 u_mvpMatrix;" +   // A constant representing the combined model/view/projection matrix.

                    "attribute vec4 a_position;" +              // Per-vertex position information we will pass in.

                    "void main() {" +       // The entry point for our vertex shader.
                    "  gl_Position = u_mvpMatrix * a_position;" +      // We multiply the vertex by the MVP matrix.
                    "}";

    /**
     * The fragment output has its rgb premultiplied by alpha: (1, 0, 0, 0.5) becomes (0.5, 0, 0,
     * 0.5).
     */
    private static final String FRAGMENT_SHADER_CODE =
            "precision mediump float;" +        // Set the default precision to medium. We don't need as high of a
                    // precision in the fragment shader.
                    "uniform vec4 u_color;" +   // The single color used for every fragment.
                    "void main() {" +           // The entry point for our fragment shader.
                    "  gl_FragColor = u_color;" +
                    "  gl_FragColor.rgb *= u_color.a;" +
                    "}";

    // Coordinates for the two line end points.
    private static float LineCoords[] = {     // default coordinates.
            0.0f, 0.0f, 1.0f, 1.0f,   // coords array
    };

    /**
     * Separate from GLBase's flag because the accessors below are overridden. It is shared by all
     * GLLine and GLRect instances.
     */
    private static boolean drawPrepared = false;

    /**
     * All handles stay -1 until createProgram() succeeds with a current GL context.
     */
    private static int sProgramHandle = -1;
    private static int sColorHandle = -1;
    private static int sPositionHandle = -1;
    private static int sMVPMatrixHandle = -1;

    private static float[] sTempMVP = new float[16];

    private int vertexBufferCapacity = 0;
    private int shapeType = GLES20.GL_LINE_STRIP;
    private float width = 1f;
    private int vertexBufferSize = 0;

    private FloatBuffer vertexBuffer;

    @Override
    public void setShapeType(int type) {
        shapeType = type;
    }

    private int getShapeType() {
        return shapeType;
    }

    float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean isDrawPrepared() {
        return drawPrepared;
    }

    @Override
    public void setDrawPrepared(boolean drawPrepared) {
        GLLine.drawPrepared = drawPrepared;
    }

    /**
     * Sizes are in floats; bytes = size × 4. A buffer is reused when it is at least as large and
     * at most 999 floats oversized. For example, capacity 1200 reused for size 300 (900 spare),
     * but a new buffer for size 100 (1100 spare).
     */
    private void allocateVertices(int size) {
        vertexBufferSize = size;

        if (vertexBufferCapacity >= size && vertexBufferCapacity - size < 1000) {
            // reuse the old buffer if it is large enough and not much oversized
            return;
        }

        vertexBufferCapacity = size;

        // create new buffer
        final ByteBuffer bb = ByteBuffer.allocateDirect(size * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
    }

    @Override
    public int getProgramHandle() {
        return sProgramHandle;
    }

    public static void createProgram() {
        try {
            sProgramHandle = GLUtil.createProgram(VERTEX_SHADER_CODE, FRAGMENT_SHADER_CODE);
            String msg = String.format(Locale.ENGLISH,
                    "GLLine.createProgram() sProgramHandle=%d",
                    sProgramHandle);
            CoreApplication.logMsg(msg);

            // Set program handles. These will later be used to pass in values to the program.
            sPositionHandle = GLES20.glGetAttribLocation(sProgramHandle, "a_position");
            sColorHandle = GLES20.glGetUniformLocation(sProgramHandle, "u_color");
            sMVPMatrixHandle = GLES20.glGetUniformLocation(sProgramHandle, "u_mvpMatrix");
        } catch (Exception e) {
            String msg = String.format(Locale.ENGLISH,
                    "GLLine.createProgram() err=%s", e.getMessage());
            CoreApplication.logMsg(msg);
        }
    }

    // Activate the line program and its position attribute.
    @Override
    public void preDraw() {
        // The program is bound once per batch; later calls return until postDraw() clears the
        // flag.
        if (!isDrawPrepared()) {
            try {
                // Tell OpenGL to use this program when rendering.
                GLES20.glUseProgram(sProgramHandle);

                // Enable the vertex position attribute.
                GLES20.glEnableVertexAttribArray(sPositionHandle);

                setDrawPrepared(true);
            } catch (Exception e) {
                String msg = String.format(Locale.ENGLISH,
                        "GLLine.preDraw() err=%s", e.getMessage());
                CoreApplication.logMsg(msg);
            }
        }
    }

    @Override
    public void postDraw() {
        if (isDrawPrepared()) {
            try {
                // Cleared before the GL calls, so a failure below does not keep the batch marked
                // as prepared.
                setDrawPrepared(false);

                GLES20.glDisableVertexAttribArray(sPositionHandle);
                GLES20.glUseProgram(0);
            } catch (Exception e) {
                String msg = String.format(Locale.ENGLISH,
                        "GLLine.postDraw() err=%s", e.getMessage());
                CoreApplication.logMsg(msg);
            }
        }
    }

    public synchronized void setVertices(float mStartX, float mStartY, float mEndX, float mEndY) {
        LineCoords[0] = mStartX;
        LineCoords[1] = mStartY;
        LineCoords[2] = mEndX;
        LineCoords[3] = mEndY;

        this.setVertices(LineCoords);
    }

    public synchronized void setVertices(double mStartX, double mStartY, double mEndX, double mEndY) {
        LineCoords[0] = (float) mStartX;
        LineCoords[1] = (float) mStartY;
        LineCoords[2] = (float) mEndX;
        LineCoords[3] = (float) mEndY;

        this.setVertices(LineCoords);
    }

    public synchronized void setVertices(float vertexArray[]) {
        this.allocateVertices(vertexArray.length);

        // Writes from position 0, because every setVertices rewinds afterwards. A reused buffer
        // may keep stale floats past size; only vertexBufferSize is drawn.
        vertexBuffer.put(vertexArray);
        ((Buffer) vertexBuffer).position(0);
    }

    public synchronized void setVertices(ArrayList<Vertex> vertices) {
        // Two floats per vertex. Double coordinates are narrowed to float.
        this.allocateVertices(vertices.size() * 2);

        for (Vertex v: vertices) {
            vertexBuffer.put((float)v.x);
            vertexBuffer.put((float)v.y);
        }

        ((Buffer) vertexBuffer).position(0);
    }

    @Override
    public synchronized void render() {
        try {
            super.render();

            // preDraw() must have run first. This exception is caught and logged below, so nothing
            // is drawn.
            if (!isDrawPrepared()) {
                throw new RuntimeException("not prepared");
            }

            // Pass in the position information
            GLES20.glVertexAttribPointer(sPositionHandle, COORDS_PER_VERTEX,
                    GLES20.GL_FLOAT, false,
                    VERTEX_STRIDE, vertexBuffer);

            // Sends this object's RGBA, whose alpha was folded in by setColor.
            GLES20.glUniform4fv(sColorHandle, 1, getColor(), 0);

            // This multiplies the projection matrix by the model-view matrix,
            // and stores the result in the MVP matrix.
            Matrix.multiplyMM(sTempMVP, 0, GameGLRenderer.getProjectionMatrix(), 0, mModelView, 0);

            // Pass in the combined matrix.
            GLES20.glUniformMatrix4fv(sMVPMatrixHandle, 1, false, sTempMVP, 0);

            // Line width applies only to line primitives. The draw count is vertexBufferSize / 2:
            // for example, 4 floats draw 2 vertices.
            switch (getShapeType()) {
                case GLES20.GL_LINES:
                case GLES20.GL_LINE_LOOP:
                case GLES20.GL_LINE_STRIP:
                    // line width only applies to line primitives
                    GLES20.glLineWidth(width);
                    break;
            }

            // Draw the shape.
            GLES20.glDrawArrays(getShapeType(), 0, vertexBufferSize / 2);
        } catch (Exception e) {
            String msg = String.format(Locale.ENGLISH,
                    "GLLine.render() err=%s", e.getMessage());
            CoreApplication.logMsg(msg);
        }
    }
}

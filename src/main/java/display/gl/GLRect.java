package display.gl;

import android.opengl.GLES20;

/**
 * Reuses the line program and buffers. The shape switch in render skips glLineWidth for triangle
 * strips.
 */
public class GLRect extends GLLine {

    public GLRect() {
        // Filled rectangle drawn as a triangle strip
        super();
        // Four vertices in strip order fill one rectangle.
        setShapeType(GLES20.GL_TRIANGLE_STRIP);
    }
}

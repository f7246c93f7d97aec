/*
 * Draws a solid-colored rectangle using a minimal GLES 2.0 shader that multiplies each vertex by
 * one MVP matrix and fills it with a uniform color. The static createProgram compiles the program
 * once and caches its attribute and uniform locations in static fields that every instance shares.
 * Drawing follows a fixed order: preDraw binds the program and this instance's vertex array,
 * render uploads color and MVP and draws a triangle strip, and postDraw disables the attribute and
 * unbinds the program. A static prepared flag links these steps, because render refuses to draw
 * without it and postDraw does nothing unless it is set.
 */
package display.gl;

import android.opengl.GLES20;
import android.opengl.Matrix;

import app.CoreApplication;

import display.GameGLRenderer;

import java.util.Locale;

public class GLRectOld extends GLBase 
{
    /**
     * Handles start at -1 and keep that value until createProgram succeeds, so createProgram must
     * run after a GL context exists and before any preDraw.
     */
    private static int              sProgramHandle = -1;
    private static int              sColorHandle = -1;
    private static int              sPositionHandle = -1;
    private static int              sMVPMatrixHandle = -1;
    private static float[]          sTempMVP = new float[16];
    
    private static final String VERTEX_SHADER_CODE =
      "uniform mat4 u_mvpMatrix;" +
      "attribute vec4 a_position;" +
      "void main() {" +
      "  gl_Position = u_mvpMatrix * a_position;" +
      "}";

    private static final String FRAGMENT_SHADER_CODE =
      "precision mediump float;" +
      "uniform vec4 u_color;" +
      "void main() {" +
      "  gl_FragColor = u_color;" +
      "}";

    /**
     * Static, so one preDraw marks every rectangle prepared and one postDraw clears it for all of
     * them.
     */
    private static boolean  drawPrepared = false;
    
    @Override
    public boolean isDrawPrepared() {
        return drawPrepared;
    }

    @Override
    public void setDrawPrepared(boolean val) {
        drawPrepared = val;
    }

    @Override
    public int getProgramHandle() {
        return sProgramHandle;
    }

    /**
     * Creates the shader program and saves its handles.
     */
    public static void createProgram() {
    	try {
	        // Create the shaders
	        sProgramHandle = GLUtil.createProgram(VERTEX_SHADER_CODE, FRAGMENT_SHADER_CODE);
	
	        String msg = String.format(Locale.ENGLISH, "GLRectOld.createProgram() sProgramHandle=%d", sProgramHandle);
	        CoreApplication.logMsg(msg);
	
	        // Locations are looked up by the names in the shader strings above, and GL returns -1
	        // for a name the program lacks.
	        sPositionHandle = GLES20.glGetAttribLocation(sProgramHandle, "a_position");
	        sColorHandle = GLES20.glGetUniformLocation(sProgramHandle, "u_color");
	        sMVPMatrixHandle = GLES20.glGetUniformLocation(sProgramHandle, "u_mvpMatrix");
    	} 
    	catch( Exception e )
    	{
    		String msg = String.format(Locale.ENGLISH, "GLRectOld.createProgram() err=%s", e.getMessage());
    		CoreApplication.logMsg(msg);
    	}
    }

    @Override
    public void preDraw() {
    	try {
	        // Set the shader program
	        GLES20.glUseProgram(sProgramHandle);
	
	        // Enable a handle to the triangle vertices
	        GLES20.glEnableVertexAttribArray(sPositionHandle);

	        // Prepare the triangle coordinate data
	        GLES20.glVertexAttribPointer(sPositionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, VERTEX_STRIDE, getTargetVertexArray());

	        // Reached only if the GL calls above did not throw; otherwise the flag stays false and
	        // render logs "not prepared".
	        setDrawPrepared(true);
    	}
    	catch( Exception e )
    	{
    		String msg = String.format(Locale.ENGLISH, "GLRectOld.preDraw() err=%s", e.getMessage());
    		CoreApplication.logMsg(msg);
    	}
    }

    @Override
    public void postDraw() {
    	// The guard makes a second postDraw, or one without a preDraw, do nothing.
    	if( isDrawPrepared() ) {
    		try {
		        setDrawPrepared(false);
		
		        // Disable vertex array
		        GLES20.glDisableVertexAttribArray(sPositionHandle);

		        // Disable draw code
		        GLES20.glUseProgram(0);
    		}
	    	catch( Exception e )
	    	{
	    		String msg = String.format(Locale.ENGLISH, "GLRectOld.postDraw() err=%s", e.getMessage());
	    		CoreApplication.logMsg(msg);
	    	}
    	}
    }

    @Override
    public void render() {
    	super.render();
    	
		try {
	        // The exception is caught below and only logged, so an unprepared render draws
	        // nothing.
	        if( !isDrawPrepared() ) 
	            throw new RuntimeException( "not prepared" );
	
	        // Set the rectangle's color
	        GLES20.glUniform4fv(sColorHandle, 1, getColor(), 0);

	        // Calculate matrix
	        float[] mvp = sTempMVP;
	        // The product is projection times model-view, so the model-view acts on the vertex
	        // first, and the result lands in the shared static scratch array to avoid allocating
	        // on each draw.
	        Matrix.multiplyMM(mvp, 0, GameGLRenderer.getProjectionMatrix(), 0, mModelView, 0);

	        // Apply the projection and view transformation
	        GLES20.glUniformMatrix4fv(sMVPMatrixHandle, 1, false, mvp, 0);

	        // Set the rectangle's color
	        GLES20.glUniform4fv(sColorHandle, 1, getColor(), 0);

	        // Draw a rectangle
	        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, VERTEX_COUNT);
		}
    	catch( Exception e )
    	{
    		String msg = String.format(Locale.ENGLISH, "GLRectOld.render() err=%s", e.getMessage());
    		CoreApplication.logMsg(msg);
    	}
    }
}

package display.gl;

import javax.microedition.khronos.opengles.GL10;

public class GLTriangle extends GLLine
{
	/**
	 * Inherits line drawing, changing only the primitive type.
	 */
	public GLTriangle()
	{
		// Draws a separate triangle from every three vertices
		setShapeType( GL10.GL_TRIANGLES );
	}
}

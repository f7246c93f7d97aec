/*
 * Draws a vertex list as separate GL line segments. The constructor builds a GLLine at the origin
 * with unit scale in GL_LINES mode. Drawing is enabled only once at least one vertex is loaded, or
 * through setEnableRender.
 */
package game.elements;

import android.opengl.GLES20;

import display.gl.GLLine;

import game.geometry.Vertex;

import java.util.ArrayList;

public class SceneLines extends Element {

    private GLLine glLine = null;
    private boolean enableRender = false;

    public SceneLines() {
        setAlpha(1.0f);
        GLLine glLine = new GLLine();
        glLine.setPosition(0, 0);
        glLine.setScale(1, 1);
        glLine.setShapeType(GLES20.GL_LINES);
        setGlLine(glLine);
    }

    private void setGlLine(GLLine glLine) 
    {
        this.glLine = glLine;
    }

    GLLine getGlLine() 
    {
        return this.glLine;
    }
    
    public void setEnableRender(boolean enableRender) 
    {
        this.enableRender = enableRender;
    }

    /**
     * Null input disables drawing and leaves the previously loaded vertices in place.
     */
    void setVertices(ArrayList<Vertex> vertices) {
        if (vertices == null) {
            this.enableRender = false;
            return;
        }
        
        getGlLine().setVertices(vertices);
        this.enableRender = vertices.size() > 0;
    }

    @Override
	public void render()
    {
        if (enableRender) {
            glLine.render();
        }
    }

}

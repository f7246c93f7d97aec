/*
 * Draws a textured quad with a GLES 2.0 program whose vertex shader pre-rotates each vertex,
 * scales it per axis, then applies a per-instance rotation/flip matrix and the projection times
 * model-view matrix. The fragment shader tints the texel by a uniform color and multiplies rgb by
 * that color's alpha. createProgram compiles the program once into static handles, while each
 * instance owns its texture coordinate buffer, scale vector, rotation matrix and GL texture names,
 * with a static map recording which instance owns each name. Drawing runs preDraw once, then
 * render for each instance, then postDraw, all linked by a static prepared flag.
 */
package display.gl;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.SparseArray;

import app.CoreApplication;

import display.GameGLRenderer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Locale;

public class GLTexture extends GLBase {
	
	/**
	 * u_scale[2] feeds cos and sin, so it is in radians, unlike setRotation which takes degrees;
	 * per-axis scaling applies after that pre-rotation and before u_rotation.
	 */
	private static final String VERTEX_SHADER_CODE =
			"uniform mat4 u_mvpMatrix;" 				// common params
			+"uniform mat4 u_rotation;" 				// common params
			+"attribute vec4 a_position;" 				// node params
			+"attribute vec2 a_texCoord;"				// node  
			+"uniform vec3 u_scale;"					// x scale, y scale, pre-rotation
			+"varying vec2 v_texCoord;" 				// out to Fragment shader 
			+"void main() {"
			+"float pos_x = u_scale[0] * (cos(u_scale[2]) * a_position[0] - sin(u_scale[2]) * a_position[1]);"  
			+"float pos_y = u_scale[1] * (sin(u_scale[2]) * a_position[0] + cos(u_scale[2]) * a_position[1]);"  
			+"vec4 v_scaledPos = vec4(pos_x, pos_y, a_position[2], a_position[3]);"
			+"gl_Position = u_mvpMatrix * u_rotation * v_scaledPos;" // position after transform!
			+"v_texCoord = a_texCoord;" 				// source for Fragment shader 
			+"}";
			
	/**
	 * The last line scales rgb by alpha again, giving premultiplied output; for example u_color
	 * (1,1,1,0.5) on an opaque white texel yields (0.5,0.5,0.5,0.5).
	 */
	private static final String FRAGMENT_SHADER_CODE =
			"precision mediump float;"
			+"uniform sampler2D u_texture;"
			+"varying vec2 v_texCoord;"
			+"uniform vec4 u_color;" 		// node params
			+"void main() {"
			+"  gl_FragColor = texture2D( u_texture, v_texCoord ) * u_color;"
			+"  gl_FragColor.rgb *= u_color.a;"
			+"}";

	/**
	 * Entries 0 and 1 are the x and y scale and entry 2 is the pre-rotation angle, all uploaded
	 * together as u_scale in renderTexture.
	 */
	private final float[] 	mScaleVector = { 1.0f, 1.0f, 0.0f };
	
    // program handles
	private static int	sProgramHandle = -1;
    private static int	sMVPMatrixHandle = -1;
	private static int	sRotationMatrixHandle = -1;
    private static int	sTexCoordHandle = -1;
    private static int	sTargetCoordHandle = -1;
    private static int	sScaleVectorHandle = -1;
    private static int	sColorHandle = -1;

	/**
	 * Texture coordinates for the quad corners, two floats each, with the position kept at 0 so GL
	 * and setSourceTextureRatio both start from the beginning.
	 */
	private 			FloatBuffer sourceTextureCoordsBuffer;	
	private 			int[] textureHandles = null;			// one or some handles for raw data binding
	/**
	 * The texture name bound at draw time, chosen through setTextureHandle and independent of
	 * which names allocTextures created.
	 */
	private 			int dataHandle;							// texture bound when drawing

    /**
     * A column-major 4x4 matrix uploaded as u_rotation; setRotation, setMirror and
     * setRotationAndFlip each overwrite it rather than compose with earlier calls.
     */
    float[]         mModelRotation;							// unique model rotation	
	private boolean			crashed = false;

	/**
	 * Maps each GL texture name to the instance that last allocated it, so deallocTextures can
	 * tell whether this instance still owns a name.
	 */
	private static final SparseArray<GLTexture> handleArray = new SparseArray<>();

	GLTexture() {
		
    	// Copies the shared default coordinates into a direct native-order buffer of
    	// VERTEX_COUNT*2 floats at 4 bytes each, so per-instance edits never touch the default;
    	// both positions are rewound after the bulk put.
    	FloatBuffer sourceTextureCoordsBuffer = getDefaultTexArray();
    	
    	// copy of the default texture coordinates
        ByteBuffer vbb = ByteBuffer.allocateDirect( VERTEX_COUNT * 4 * 2 );
        vbb.order( ByteOrder.nativeOrder() );
        FloatBuffer ret = vbb.asFloatBuffer();
        ret.put( sourceTextureCoordsBuffer );
        ((Buffer) sourceTextureCoordsBuffer).position( 0 );
        ((Buffer) ret).position( 0 );
        this.sourceTextureCoordsBuffer = ret;
        
        mModelRotation = new float[16];	// identity
        Matrix.setIdentityM( mModelRotation, 0 );
	}

	float[] getScaleVector() { return mScaleVector; }
 
	/**
	 * Set x and y scale
	 */
	@Override
	public void setScaleVector(float value_x, float value_y) 
	{
		mScaleVector[0] = value_x;
		mScaleVector[1] = value_y;
	}

	public void setPreRotation( float r ) 
	{
		// Stored in radians for the shader's cos and sin.
		mScaleVector[2] = r;
	}

	/**
	 * Static, so one prepared state covers all textures: preDraw before the first texture and
	 * postDraw after the last bracket a batch.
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

	public int getMVPMatrixHandle() {
		return sMVPMatrixHandle;
	}

	public int getRotationMatrixHandle() {
		return sRotationMatrixHandle;
	}

	public int getTexCoordHandle() {
		return sTexCoordHandle;
	}

	private int getTargetCoordHandle() {
		return sTargetCoordHandle;
	}

	int getScaleVectorHandle() { return sScaleVectorHandle; }
	
	public int getColorHandle() {
		return sColorHandle;
	}

	public static void clearHandleArray() { handleArray.clear(); }

	/**
	 * Each new name is recorded as owned by this instance, and a name already in the map is
	 * reassigned to this one.
	 */
	void allocTextures( int count )
    {		
        textureHandles = GLUtil.generateTextures( count );
        for (int handle : textureHandles) {
            handleArray.put(handle, this);
        }
	}
	
	void deallocTextures() {

		try {
			if (textureHandles != null) {

				// Deletion is all or nothing: if any name now maps to another instance or to none,
				// no name in the array is deleted, though the reference is still dropped below.
				boolean canDeallocate = true;
				for (int handle : textureHandles) {
					GLTexture other = handleArray.get(handle);
					if (other != this) {
						// handle is owned by another texture
						canDeallocate = false;
						String msg = String.format(Locale.ENGLISH, "GLTexture.deallocTextures() this=%s != other=%s textureHandles=[%s]", name, other != null ? other.name : null,
								textureHandles == null ? "null" : Arrays.toString(textureHandles));
						CoreApplication.logMsg(msg);
					}
				}

				if (canDeallocate)
					GLUtil.deallocTextures(textureHandles);

				textureHandles = null;
			}
		} catch( Exception e) {
			String msg = String.format(Locale.ENGLISH, "GLTexture.deallocTextures() %s textureHandles=[%s] err=%s", name,
					textureHandles == null ? "null" : Arrays.toString(textureHandles), e.getMessage());
			CoreApplication.logMsg(msg);
			// Any failure is logged with the handles and rethrown as an unchecked exception,
			// unlike the draw methods, which only log.
			throw new RuntimeException("GLTexture.deallocTextures() failed");
		}
	}

	int getTextureHandle( int index ) { return textureHandles[index]; }
	
	int[] getTextureHandles() { return textureHandles; }

    /**
     * Creates the shader program and saves its handles.
     */
    public static void createProgram() {

    	try {
    		sProgramHandle = GLUtil.createProgram(VERTEX_SHADER_CODE, FRAGMENT_SHADER_CODE);

    		String msg = String.format(Locale.ENGLISH, "GLTexture.createProgram() sProgramHandle=%d", sProgramHandle);
	        CoreApplication.logMsg(msg);
	        
	        // Get handles to the shaders' members.
			sMVPMatrixHandle = GLES20.glGetUniformLocation(sProgramHandle, "u_mvpMatrix");
			sRotationMatrixHandle = GLES20.glGetUniformLocation(sProgramHandle, "u_rotation");
	        sTexCoordHandle = GLES20.glGetAttribLocation(sProgramHandle, "a_texCoord");
	        sTargetCoordHandle = GLES20.glGetAttribLocation(sProgramHandle, "a_position");
	        sScaleVectorHandle = GLES20.glGetUniformLocation(sProgramHandle, "u_scale");
			sColorHandle = GLES20.glGetUniformLocation(sProgramHandle, "u_color");

	        int textureUniformHandle = GLES20.glGetUniformLocation(sProgramHandle, "u_texture");

	        // The sampler uniform can only be set while its program is in use, and binding it to
	        // unit 0 matches the glActiveTexture(GL_TEXTURE0) call in renderParams.
	        GLES20.glUseProgram(sProgramHandle);
	        GLES20.glUniform1i(textureUniformHandle, 0);
	        
		} catch ( Exception e ) {
			String msg = String.format(Locale.ENGLISH, "GLVideoTexture.createProgram() err=%s", e.getMessage());
			CoreApplication.logMsg(msg);
		}    	
    }

	/**
	 * Replaces any earlier mirror or flip with a pure rotation of par degrees about z.
	 */
	@Override
	public void setRotation(float par) 
    {
		// Angle along z-axis in degree
		Matrix.setRotateM(mModelRotation, 0, par, 0, 0, 1);
    }

    /**
     * Mirrors the model horizontally and/or vertically.
     */
    public void setMirror(boolean hor, boolean vert)
    {
		// Resetting everything
        Matrix.setIdentityM(mModelRotation, 0);

        // In column-major order, entries 0 and 5 are the x and y diagonal, so -1 there negates x
        // or y.
        if( hor )
        	mModelRotation[0] = -1;
        if( vert )	
        	mModelRotation[5] = -1;
    }

    @Override
    public void setRotationAndFlip( float par_degree, boolean flipX, boolean flipY )
    {    	 
		// Resetting everything
        Matrix.setIdentityM( mModelRotation, 0 );
    	// Angle along z-axis in degree
        Matrix.rotateM( mModelRotation, 0, par_degree, 0, 0, 1 );
        
        // horizontal flip by rotate
        if( flipX ) {
        	// rotateM post-multiplies, so these flips act on the vertex before the z rotation; 180
        	// degrees about y negates x and z, and 180 degrees about x negates y and z.
        	Matrix.rotateM( mModelRotation, 0, 180, 0, 1, 0 );
        }
        if( flipY ) {
        	Matrix.rotateM( mModelRotation, 0, 180, 1, 0, 0 );
        }
    }
    
    void setTextureHandle( int handle ) { dataHandle = handle; }
    
    public void setSourceTextureRatio( float ras_width_ratio, float ras_height_ratio )
    {
        FloatBuffer tmp = sourceTextureCoordsBuffer;

        // Corners are written in triangle-strip order: upper left, upper right, lower left, lower
        // right, with relative puts starting from the position 0 left by the constructor and by
        // the rewind below. Ratios below 1 sample only the top-left part of the texture; for
        // example 0.5 and 0.25 cover half its width and a quarter of its height.
        tmp.put(0);			// upper left 
        tmp.put(0);
        tmp.put(ras_width_ratio);	// upper right
        tmp.put(0);
        tmp.put(0);			// lower left 
        tmp.put(ras_height_ratio);
        tmp.put(ras_width_ratio);	// lower right 
        tmp.put(ras_height_ratio);
        
        ((Buffer) tmp).position( 0 );
    }
    
    @Override
    public void expandSourceTextureToFitTarget( float srcwidth, float srcheight, float dstwidth, float dstheight ) 
    {
    	// no border

		float texcrop_x = 1.f;
		float texcrop_y = 1.f;
    	// Center-crops the source to the target's aspect ratio. For a 1920x1080 source (1.78) in a
    	// 1000x1000 target (1.0), ra_src > ra_dst, so texcrop_x = 1.0/1.78 = 0.5625, u runs from
    	// 0.219 to 0.781 and v spans 0 to 1. A source narrower than the target crops v instead.
    	float ra_dst = dstwidth/dstheight;
    	float ra_src = srcwidth/srcheight;
    	
    	if( ra_src > ra_dst )
    	{
    		texcrop_x = ra_dst/ra_src;
    	}
    	else
    	{
    		texcrop_y = ra_src/ra_dst;
    	}
        
    	// Corners are listed with high v first, whereas setSourceTextureRatio puts v=0 first.
    	float tex_coords[] = {
    			(1 - texcrop_x)/2, (1 + texcrop_y)/2,
    			(1 + texcrop_x)/2, (1 + texcrop_y)/2,
    			(1 - texcrop_x)/2, (1 - texcrop_y)/2,
    			(1 + texcrop_x)/2, (1 - texcrop_y)/2,
    							};
    	
    	// Replaces the per-instance buffer rather than writing into it, then rebuilds the target
    	// quad around center 0.5 through the base class.
    	sourceTextureCoordsBuffer = GLBase.createVertexArray( tex_coords );
    	super.createTargetVertexArrayForCenter( 0.5f );
    }

	@Override
	public void preDraw()
    {
        // needed only once until postDraw
    	if( !isDrawPrepared() ) {

	    	try {
	        	// Set the shader program
				GLES20.glUseProgram( sProgramHandle );

				// Enable a handle to the triangle vertices
				GLES20.glEnableVertexAttribArray( getTexCoordHandle() );
				GLES20.glEnableVertexAttribArray( getTargetCoordHandle() );

		        setDrawPrepared( true );
			} catch( Exception e ) {
				String msg = String.format(Locale.ENGLISH, "GLTexture.preDraw() %s err=%s", name, e.getMessage());
				CoreApplication.logMsg(msg);
			}
        }
    }
	
	@Override
    public void postDraw()
    {
    	if( isDrawPrepared() ) {
	    	try {
	       		setDrawPrepared( false );
				
		        // Disable vertex array
				GLES20.glDisableVertexAttribArray( getTexCoordHandle() );
				GLES20.glDisableVertexAttribArray( getTargetCoordHandle() );
	
	        	// Disable draw code
	        	GLES20.glUseProgram( 0 );
			} catch( Exception e ) {
				String msg = String.format(Locale.ENGLISH, "GLTexture.postDraw() err=%s", e.getMessage());
				CoreApplication.logMsg(msg);
			}
    	}
    }

	/**
	 * It is a texture drawing method. The whole shader stays the same. the coords, the actual texture changes.
	 */
	@Override
	public synchronized void render()
	{
		try {
			super.render();

			// This throws into the catch below, which only logs, so nothing is drawn.
			if( !isDrawPrepared() )
				throw new RuntimeException( "!isDrawPrepared()" );

			// An instance without a target quad is skipped without any log.
			if( getTargetVertexArray() == null )
				return;

			// Prepare the texture coordinates
			GLES20.glVertexAttribPointer(getTexCoordHandle(), TEX_COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, TEX_VERTEX_STRIDE, sourceTextureCoordsBuffer);

			// render texture
			renderTexture();

		} catch( Exception e ) {
			String msg = String.format("GLTexture.render() %s err=%s", name, e.getMessage());
			CoreApplication.logMsg(msg);
		}
	}

	/**
	 * Shared scratch for the combined matrix, overwritten on each draw.
	 */
	private static float[] sTempMVP = new float[16];

    // can be overridden by subclasses
    public void renderParams()
    {
    	// An override must still set the position pointer, both matrices and the active unit, or
    	// the draw uses whatever an earlier draw left bound.
    	try {
			// Prepare the triangle coordinate data
			GLES20.glVertexAttribPointer(getTargetCoordHandle(), COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, VERTEX_STRIDE, getTargetVertexArray());

			// Calculate matrix
	        float[] mvp = sTempMVP;
	        // Projection times model-view; u_rotation is applied separately in the shader, between
	        // this matrix and the scaled position.
	        Matrix.multiplyMM(mvp, 0, GameGLRenderer.getProjectionMatrix(), 0, mModelView, 0);
			
	        // Apply the projection and view transformation
	        GLES20.glUniformMatrix4fv(getMVPMatrixHandle(), 1, false, mvp, 0);
	
	        // Apply rotation and flip
	        GLES20.glUniformMatrix4fv(getRotationMatrixHandle(), 1, false, mModelRotation, 0);

			// Set the active texture unit to texture unit 0.
		  	GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    	} catch( Exception e ) {
			String msg = String.format("GLTexture.renderParams() %s err=%s", name, e.getMessage());
			CoreApplication.logMsg(msg);
    	}
    }

	/**
	 * Core implementation of draw, regardless of whether image, video, etc...
	 * On failure it retries once.
	 */
    public void renderTexture()
    {
    	try {
    		
    		// These are specific to texture drawing.
	    	renderParams();

	        // Set color and scale
	        GLES20.glUniform4fv(getColorHandle(), 1, getColor(), 0);
	        // Color and scale belong to the instance and are uploaded on every draw, because all
	        // textures share the program's uniforms.
	        GLES20.glUniform3fv(getScaleVectorHandle(), 1, getScaleVector(), 0);

			// Bind the texture to this unit.
			GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, dataHandle );

			// Draw the rectangle.
			GLES20.glDrawArrays( GLES20.GL_TRIANGLE_STRIP, 0, VERTEX_COUNT );

    	} catch(Exception e)
		{
			String msg = String.format(Locale.ENGLISH, "GLTexture.renderTexture() name=%s dataHandle=%d err=%s", name, dataHandle, e.getMessage());
			CoreApplication.logMsg(msg);
			// One retry per call: the first failure sets crashed and recurses, and a failure
			// during the retry sees crashed set and only logs. The reset below runs after either
			// path, so the next call may retry again.
			if( !crashed )
			{
				crashed = true;
				renderTexture();
			}
		}
    	crashed = false;
    }
}

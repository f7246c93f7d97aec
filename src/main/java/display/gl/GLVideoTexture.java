package display.gl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import app.CoreApplication;

import java.util.Locale;

import media.MediaPlayer;

public class GLVideoTexture extends GLTexture implements SurfaceTexture.OnFrameAvailableListener
{
  // Video Program Static Handles
  private static final String VERTEX_SHADER_CODE =
  "uniform mat4 u_mvpMatrix;" +            // A constant representing the combined model/view/projection matrix.
  "uniform mat4 u_stMatrix;" +
  "uniform mat4 u_rotation;" +
  "attribute vec4 a_position;" +           // Per-vertex position information we will pass in.
  "attribute vec4 a_texCoord;" +           // Per-vertex texture coordinate information we will pass in.
  "varying vec2 v_texCoord;" +             // This will be passed into the fragment shader.                                         
  "void main() {" +                        // The entry point for our vertex shader.
  "  gl_Position = u_mvpMatrix * u_rotation * a_position;" +
             // The matrix must be included as a modifier of gl_Position.
  "  v_texCoord = (u_stMatrix * a_texCoord).xy;" +
  "}";
  private static final String FRAGMENT_SHADER_CODE =
  "#extension GL_OES_EGL_image_external : require\n" +
  "precision mediump float;" +
  "uniform samplerExternalOES sTexture;" +
  "varying vec2 v_texCoord;" +             // Texture coordinate interpolated from the vertex shader.
  "uniform vec4 u_color;" +
  "void main() {" +                        // The entry point for our fragment shader.
  "  gl_FragColor = texture2D(sTexture, v_texCoord) * u_color;" +
  "  gl_FragColor.rgb *= u_color.a;" +
  "}";
  /**
   * These fields are static and shared by every GLVideoTexture. Preparing the draw for one
   * instance prepares it for all of them until postDraw.
   */
  private static boolean drawPrepared      = false;
  private static int sProgramHandle        = -1;
  private static int sTexCoordHandle       = -1;
  private static int muSTMatrixHandle      = -1;
  private static int sPositionHandle       = -1;
  private static int sMVPMatrixHandle      = -1;
  private static int sRotationMatrixHandle = -1;
  private static int sColorHandle          = -1;

  // Static handles get

  @Override
  public boolean isDrawPrepared() {
    return drawPrepared;
  }
  
  @Override
  public void setDrawPrepared(boolean v) {
    drawPrepared = v;
  }  

  @Override
  public int getProgramHandle() {
    return sProgramHandle;
  }

  @Override
  public int getTexCoordHandle() {
    return sTexCoordHandle;
  }

  @Override
  public int getMVPMatrixHandle() {
    return sMVPMatrixHandle;
  }
  
  @Override
  public int getRotationMatrixHandle() {
    return sRotationMatrixHandle;
  }

  @Override
  public int getColorHandle() {
    return sColorHandle;
  }
  
  // Data

  private SurfaceTexture videoSurfaceTexture;
  private int externalTextureHandle = -1;
  private float[] mSTMatrix = new float[16];
  private MediaPlayer mediaPlayer = null;
  private boolean videoSurfaceInitialized = false;
  /**
   * This counts the frames signalled but not yet latched into the texture. It is guarded by this
   * object's lock.
   */
  private int updateSurface = 0;
  /**
   * This holds the time of the last render error in milliseconds. Zero means rendering is not
   * suspended.
   */
  private long renderSuspend = 0;

  // Create GL program
  
  public static void createProgram() {
    try {
      sProgramHandle = GLUtil.createProgram(VERTEX_SHADER_CODE, FRAGMENT_SHADER_CODE);
      String msg = String.format(Locale.ENGLISH, "GLVideoTexture.createProgram() sProgramHandle=%d", sProgramHandle);
      CoreApplication.logMsg(msg);

      // Prepare all static handles.
      sPositionHandle = GLES20.glGetAttribLocation(sProgramHandle, "a_position");
      sTexCoordHandle = GLES20.glGetAttribLocation(sProgramHandle, "a_texCoord");
      sMVPMatrixHandle = GLES20.glGetUniformLocation(sProgramHandle, "u_mvpMatrix");
      sRotationMatrixHandle = GLES20.glGetUniformLocation(sProgramHandle, "u_rotation");
      sColorHandle = GLES20.glGetUniformLocation(sProgramHandle, "u_color");
      muSTMatrixHandle = GLES20.glGetUniformLocation(sProgramHandle, "u_stMatrix");
      // Only u_stMatrix is checked. The exception is caught below, so sProgramHandle and the
      // earlier handles keep the values already assigned.
      if (muSTMatrixHandle == -1) {
        throw new RuntimeException("Could not get attrib location for u_stMatrix");
      }

      // Initially, program is used
      GLES20.glUseProgram(sProgramHandle);
    }
    catch (Exception ex) {
      String msg = String.format(Locale.ENGLISH, "GLVideoTexture.createProgram() err=%s", ex.getMessage());
      CoreApplication.logMsg(msg);
    }
  }

  // Constructor

  public GLVideoTexture() {
    name = "glvideotexture";
    mModelRotation = new float[16];
    Matrix.setIdentityM(mModelRotation, 0);
    Matrix.setIdentityM(mSTMatrix, 0);
  }

  // Video

  public void setMediaPlayer( MediaPlayer mp ) {
    mediaPlayer = mp;
    mediaPlayerSetSurface();
  }

  @Override
  public void preDraw() {
    // Prepare draw if program has changed
    if ( !isDrawPrepared() ) {
      try {
        // Use the program and enable the vertex arrays.
        GLES20.glUseProgram(sProgramHandle);
        GLES20.glEnableVertexAttribArray(sPositionHandle);
        GLES20.glEnableVertexAttribArray(sTexCoordHandle);
        setDrawPrepared(true);
      }
      catch (Exception ex) {
        String msg = String.format(Locale.ENGLISH, "GLVideoTexture.preDraw() %s err=%s", name, ex.getMessage());
        CoreApplication.logMsg(msg);
      }
    }
  }

  @Override
  public synchronized void postDraw() {
    if ( isDrawPrepared() ) {
      try {
        // Disable the vertex arrays and release the program
        setDrawPrepared(false);
        GLES20.glDisableVertexAttribArray(sPositionHandle);
        GLES20.glDisableVertexAttribArray(sTexCoordHandle);
        GLES20.glUseProgram(0);
      }
      catch (Exception ex) {
        String msg = String.format(Locale.ENGLISH, "GLVideoTexture.postDraw() %s err=%s", name, ex.getMessage());
        CoreApplication.logMsg(msg);
      }
    }
  }

  @Override
  public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
    // Runs on whatever thread the SurfaceTexture delivers frames on, not necessarily the GL
    // thread. It only counts pending frames, and renderTexture consumes them on the GL thread
    // under the same lock.
    updateSurface++;
  }

  private synchronized void mediaPlayerSetSurface() {
    // Once initialized, repeated calls do nothing. mediaPlayerResetSurface clears the flag so a
    // new SurfaceTexture is built.
    if ( !videoSurfaceInitialized ) {
      if ( (mediaPlayer != null) && isInitialized() ) {
        videoSurfaceInitialized = true;
        // Requires that init has already allocated texture 0. If the player is set before init,
        // nothing is created here and init calls this method again.
        videoSurfaceTexture = new SurfaceTexture(getTextureHandle(0));
        videoSurfaceTexture.setOnFrameAvailableListener(this);
        Surface surface = new Surface(videoSurfaceTexture);
        mediaPlayer.setSurface(surface);
        surface.release();
      }
      else {
        videoSurfaceTexture = null;
      }
    }
  }

  // Force re-creation of the surface
  public synchronized void mediaPlayerResetSurface() {
    videoSurfaceInitialized = false;
    mediaPlayerSetSurface();
  }

  // Init

  @Override
  public synchronized void init() {
    // Skip if already initialized
    if( isInitialized() ) {
      return;
    }

    // Mark as initialized
    setInitialized(true);

    try {
      // Get new opengl textures
      allocTextures(1);
      // Get video surface texture
      externalTextureHandle = getTextureHandle(0);
      GLUtil.createExternalTexture(externalTextureHandle);
      // Set media player
      String msg = String.format(Locale.ENGLISH, "GLVideoTexture.init() textureHandle=%d data=%s", externalTextureHandle, (mediaPlayer == null) ? "null" : mediaPlayer.getFilePath());
      CoreApplication.logMsg(msg, true);
      mediaPlayerSetSurface();
    }
    catch (Exception ex) {
      String msg = String.format(Locale.ENGLISH, "GLVideoTexture.init() %s err=%s", name, ex.getMessage());
      CoreApplication.logMsg(msg);
    }
  }

  @Override
  public synchronized void deinit() {
    if ( !isInitialized() ) {
      return;
    }
    // Mark as not initialized
    setInitialized(false);
    try {
      String msg = String.format(Locale.ENGLISH, "GLVideoTexture.deinit() textureHandle=%d data=%s", externalTextureHandle, (mediaPlayer == null) ? "null" : mediaPlayer.getFilePath());
      CoreApplication.logMsg(msg, true);
      deallocTextures();
      externalTextureHandle = -1;
      // Mark videoSurfaceTexture as null, next reset/set surface will create a new texture
      videoSurfaceInitialized = false;
      videoSurfaceTexture = null;
      // Detach surface from media player
      if ( mediaPlayer != null ) {
        mediaPlayer.setSurface(null);
      }
    }
    catch (Exception ex) {
      String msg = String.format(Locale.ENGLISH, "GLVideoTexture.deinit() %s err=%s", name, ex.getMessage());
      CoreApplication.logMsg(msg);
    }
  }

  @Override
  public void renderTexture() {
    if ( !isInitialized() ) {
      String msg = String.format(Locale.ENGLISH, "GLVideoTexture.renderTexture() not initialized: textureHandle=%d file=%s", externalTextureHandle, (mediaPlayer == null) ? "-" : mediaPlayer.getFilePath());
      CoreApplication.logMsg(msg, true);
      return;
    }
    
    try {
      // After a render error, rendering is suspended for two seconds;
      // then this video is restarted (deinit and then init).
      if ( renderSuspend > 0 ) {
        // After an error, drawing is skipped for 2000 ms. An error at t=10000 blocks frames up to
        // and including t=12000, and the reset happens on the first frame after that.
        if ( System.currentTimeMillis() <= (renderSuspend + 2000) ) {
          return;
        }
        else {
          renderSuspend = 0;
          String msg = String.format(Locale.ENGLISH, "GLVideoTexture.renderTexture() trying to reset: file=%s", (mediaPlayer == null) ? "-" : mediaPlayer.getFilePath());
          CoreApplication.logMsg(msg, true);
          // deinit followed by init creates a new GL texture and a new SurfaceTexture, and hands a
          // fresh Surface to the player.
          deinit();
          init();
        }
      }

      // Bind params
      renderParams();

      // Update color (this calls glUniform4fv)
      GLES20.glUniform4fv(getColorHandle(), 1, getColor(), 0);
      
      // Bind the external video texture
      GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, externalTextureHandle);
      GLUtil.checkGlError("GLVideoTexture.renderTexture()", "glBindTexture GL_TEXTURE_EXTERNAL_OES handle=" + externalTextureHandle);
       
      // Update video surface
      synchronized (this) {
        // Frames that arrive while videoSurfaceTexture is null stay counted. They are drained once
        // a surface texture exists.
        if (updateSurface > 0) {
          if (videoSurfaceTexture != null) {
            // Each pending frame needs its own updateTexImage call, so the loop drains the whole
            // count. Three callbacks since the last draw mean three updates, and only the newest
            // image is left bound.
            while ( updateSurface > 0 ) {
              videoSurfaceTexture.updateTexImage();
              updateSurface--;
            }
            // The surface texture transform must be updated every time the video frame is updated
            videoSurfaceTexture.getTransformMatrix(mSTMatrix);
          }
        }
      }

      // Update video surface texture transform
      GLES20.glUniformMatrix4fv(muSTMatrixHandle, 1, false, mSTMatrix, 0);
      
      // Draw
      GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, VERTEX_COUNT);
    }
    catch (Exception ex) {
      // Any exception, including a GL error raised by checkGlError, starts the suspend window.
      renderSuspend = System.currentTimeMillis();
      String msg = String.format(Locale.ENGLISH, "GLVideoTexture.renderTexture() textureHandle=%d file=%s err=%s", externalTextureHandle, (mediaPlayer == null) ? "-" : mediaPlayer.getFilePath(), ex.getMessage());
      CoreApplication.logMsg(msg, true);
    }
  }
}

package display.gl;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.util.Locale;

/**
 * Static GL helpers shared by the drawables of this package: shader programs, texture names and
 * texture uploads. All of them must run on the GL thread with a current context.
 */
class GLUtil {

    /**
     * Compiles both shaders and links them into a program.
     *
     * @return the program handle
     * @throws RuntimeException with the GL info log when compiling or linking fails
     */
    static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);

        int program = GLES20.glCreateProgram();
        if (program == 0) {
            throw new RuntimeException("GLUtil.createProgram() glCreateProgram failed");
        }
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);

        // The linked program keeps what it needs, so the shaders can go now.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);

        // Shaders that are deleted while attached are only flagged for deletion, so the link
        // status and its log can still be read.
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            // The program is deleted before throwing, so the caller never receives a handle it
            // would have to free.
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("GLUtil.createProgram() link failed: " + log);
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            throw new RuntimeException("GLUtil.loadShader() glCreateShader failed");
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);

        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException(String.format(Locale.ENGLISH,
                    "GLUtil.loadShader() %s shader compile failed: %s",
                    type == GLES20.GL_VERTEX_SHADER ? "vertex" : "fragment", log));
        }
        return shader;
    }

    static int[] generateTextures(int count) {
        // count must not be negative, since the array allocation throws on a negative size. A
        // count of 0 returns an empty array.
        int[] handles = new int[count];
        GLES20.glGenTextures(count, handles, 0);
        return handles;
    }

    static void deallocTextures(int[] handles) {
        // Every name in the array is deleted. GL ignores 0 and any name that is not in use.
        GLES20.glDeleteTextures(handles.length, handles, 0);
    }

    /**
     * Uploads the bitmap into the texture. Clamping and no mipmaps keep bitmaps of any size
     * usable under OpenGL ES 2.
     */
    static void createBitmapTexture(int handle, Bitmap bmp) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle);
        // Only level 0 is uploaded, so a mipmapping min filter would leave the texture incomplete.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Android bitmaps are premultiplied, which is what the blending of the renderer expects.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
    }

    /**
     * Sets up the texture as the external (OES) target a SurfaceTexture streams video frames into.
     */
    static void createExternalTexture(int handle) {
        // External textures accept only linear or nearest filtering and clamp-to-edge wrapping.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, handle);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * Throws a GLException when GL has an error pending.
     */
    static void checkGlError(String source, String subject) {
        // Each call reads and clears one error flag. Other pending errors stay for later calls.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new GLException(source, String.format(Locale.ENGLISH, "%s glError=0x%x", subject, error));
        }
    }
}

package display;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks an RGBA8888 EGL config that can render OpenGL ES 2. The scene is 2D, so no depth or
 * stencil buffer is asked for.
 */
public class GameConfigChooser implements GLSurfaceView.EGLConfigChooser {

    /**
     * EGL10 has no constant for the OpenGL ES 2 renderable bit.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;

    private static final int[] CONFIG_SPEC = {
            EGL10.EGL_RED_SIZE, 8,
            EGL10.EGL_GREEN_SIZE, 8,
            EGL10.EGL_BLUE_SIZE, 8,
            EGL10.EGL_ALPHA_SIZE, 8,
            EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
            EGL10.EGL_NONE
    };

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] numConfig = new int[1];
        // This first call passes a null array, so it only counts the matching configs. A count of
        // zero fails here, before any array is sized.
        if (!egl.eglChooseConfig(display, CONFIG_SPEC, null, 0, numConfig) || numConfig[0] <= 0) {
            throw new IllegalArgumentException("GameConfigChooser: no RGBA8888 OpenGL ES 2 config");
        }
        EGLConfig[] configs = new EGLConfig[numConfig[0]];
        egl.eglChooseConfig(display, CONFIG_SPEC, configs, configs.length, numConfig);

        // The sizes above are minimums and deeper configs sort first, so look for an exact match.
        for (EGLConfig config : configs) {
            if (getAttrib(egl, display, config, EGL10.EGL_RED_SIZE) == 8
                    && getAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE) == 8
                    && getAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE) == 8
                    && getAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE) == 8) {
                return config;
            }
        }
        // No config is exactly 8 bits per channel, so take the first match, which still meets
        // every minimum.
        return configs[0];
    }

    private static int getAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
        int[] value = new int[1];
        // A failed query reads as 0, which never equals 8, so that config is skipped.
        return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : 0;
    }
}

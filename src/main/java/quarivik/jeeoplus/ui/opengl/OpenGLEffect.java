/*
 * Runs one android.media.effect filter on a bitmap without a window. initialize gets the default
 * EGL display, chooses an RGBA8888 ES 2.0 pbuffer config, makes a context current on a pbuffer of
 * the given size and creates the EffectContext from it. setEffect relies on that context being
 * current on the calling thread, since its GL calls and the effect factory use it; each call
 * creates and deletes its own textures, frame buffer and Effect. release tears down in reverse
 * order and resets the fields, so a second call, or a call before initialize, does nothing.
 */
package quarivik.jeeoplus.ui.opengl;

import android.graphics.Bitmap;
import android.media.effect.Effect;
import android.media.effect.EffectContext;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Applies an android.media.effect filter to a bitmap off screen. initialize makes an EGL context
 * with a pbuffer surface of the given size and the effect context on it; each setEffect uploads
 * the bitmap to a texture, runs the named effect into a second texture and reads the result back.
 * release frees the effect context and the EGL objects.
 */
public class OpenGLEffect {

    /**
     * One effect parameter, such as "scale" with a Float or "tint" with an Integer colour.
     */
    public static class EffectParameter {
        /**
         * Passed unchanged to Effect.setParameter under this name.
         */
        public String mName;
        public Object mValue;

        public EffectParameter(String name, Object value) {
            mName = name;
            mValue = value;
        }
    }

    /**
     * The EGL_NO_* values mark objects not yet made; release checks them before destroying
     * anything.
     */
    private EGLDisplay mDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mSurface = EGL14.EGL_NO_SURFACE;
    private EffectContext mEffectContext;

    public OpenGLEffect() {
    }

    public void initialize(int width, int height) {
        mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // version receives the major number at index 0 and the minor at index 1; neither is used
        // afterwards.
        if (!EGL14.eglInitialize(mDisplay, version, 0, version, 1)) {
            throw new RuntimeException("eglInitialize failed");
        }

        int[] configAttributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Asks for at most one config; a count of 0 means none matched.
        if (!EGL14.eglChooseConfig(mDisplay, configAttributes, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] == 0) {
            throw new RuntimeException("eglChooseConfig failed");
        }

        // Client version 2 matches the ES2 renderable bit asked of the config.
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        mContext = EGL14.eglCreateContext(mDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
        int[] surfaceAttributes = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
        mSurface = EGL14.eglCreatePbufferSurface(mDisplay, configs[0], surfaceAttributes, 0);
        // Context and surface creation are checked together after both are made; on failure,
        // whatever was made is left for release to free.
        if (mContext == EGL14.EGL_NO_CONTEXT || mSurface == EGL14.EGL_NO_SURFACE
                || !EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext)) {
            throw new RuntimeException("EGL context setup failed");
        }

        // Binds to the context current on this thread, so it must come after eglMakeCurrent.
        mEffectContext = EffectContext.createWithCurrentGlContext();
    }

    /**
     * Returns a new bitmap of the same size with the effect applied. parameters may be null.
     */
    public Bitmap setEffect(Bitmap bitmap, String effectName, ArrayList<EffectParameter> parameters) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] textures = new int[2];
        int[] frameBuffers = new int[1];
        Effect effect = null;

        try {
            // Linear filtering and edge clamping on both textures; GLES 2.0 requires clamp-to-edge
            // for textures whose sides are not powers of two.
            GLES20.glGenTextures(2, textures, 0);
            for (int texture : textures) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            }
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

            effect = mEffectContext.getFactory().createEffect(effectName);
            if (parameters != null) {
                for (EffectParameter parameter : parameters) {
                    effect.setParameter(parameter.mName, parameter.mValue);
                }
            }
            // Renders the effect from texture 0 into texture 1 at the input size.
            effect.apply(textures[0], width, height, textures[1]);

            // Read the output texture back through a frame buffer.
            GLES20.glGenFramebuffers(1, frameBuffers, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textures[1], 0);
            // Four bytes per RGBA pixel: a 100x50 bitmap needs 20000 bytes.
            ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
            // Reads RGBA bytes, the byte order an ARGB_8888 bitmap keeps in memory, so the buffer
            // is copied in without conversion.
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            // Unbinding returns later GL calls to the default frame buffer.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // copyPixelsFromBuffer reads from the buffer's current position, so the position is
            // set back to 0 first.
            pixels.rewind();
            result.copyPixelsFromBuffer(pixels);
            return result;
        } finally {
            if (effect != null) {
                effect.release();
            }
            // GL ignores names that are 0, so this cleanup also holds when an earlier step threw
            // before creating them.
            GLES20.glDeleteFramebuffers(1, frameBuffers, 0);
            GLES20.glDeleteTextures(2, textures, 0);
        }
    }

    public void release() {
        if (mEffectContext != null) {
            mEffectContext.release();
            mEffectContext = null;
        }
        if (mDisplay != EGL14.EGL_NO_DISPLAY) {
            // Detaches the context from this thread first, so the surface and context are freed at
            // once rather than when they stop being current.
            EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (mSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(mDisplay, mSurface);
            }
            if (mContext != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(mDisplay, mContext);
            }
            EGL14.eglTerminate(mDisplay);
        }
        mSurface = EGL14.EGL_NO_SURFACE;
        mContext = EGL14.EGL_NO_CONTEXT;
        mDisplay = EGL14.EGL_NO_DISPLAY;
    }
}

/*
 * Builds the EGL attribute list used to pick a framebuffer configuration for an OpenGL ES 2
 * surface. ComponentSizeChooser turns requested channel, depth and stencil sizes into an
 * attribute/value array ending in EGL_NONE. BaseConfigChooser rewrites that array so it also
 * demands ES 2 renderability, and its chooseConfig(display) asks EGL for one matching config.
 * SimpleEGLConfigChooser fixes the request at 8-bit RGB with no alpha and no stencil, plus an
 * optional 16-bit depth buffer.
 */
package com.syvara.gu;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;

public class GUGLHelper
{
    /**
     * Version 2 matches the OpenGL ES 2 renderable bit that BaseConfigChooser appends to every
     * config spec.
     */
    public static final int mEGLContextClientVersion = 2;
    public static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    public interface EGLConfigChooser
    {
        EGLConfig chooseConfig(EGLDisplay eglDisplay);
    }

    public static class SimpleEGLConfigChooser extends ComponentSizeChooser
    {
        public SimpleEGLConfigChooser(boolean withDepthBuffer)
        {
            // Example: new SimpleEGLConfigChooser(true) requests red, green and blue 8, alpha 0,
            // depth 16 and stencil 0, while false drops the depth request to 0.
            super(8, 8, 8, 0, withDepthBuffer ? 16 : 0, 0);
        }
    }

    public static class ComponentSizeChooser extends BaseConfigChooser
    {
        public ComponentSizeChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize)
        {
            // Pairs each EGL attribute with its requested size and ends with EGL_NONE, the layout
            // filterConfigSpec expects; the sizes are also kept in fields for the two-argument
            // chooseConfig.
            super(new int[] {EGL14.EGL_RED_SIZE, redSize, EGL14.EGL_GREEN_SIZE, greenSize, EGL14.EGL_BLUE_SIZE, blueSize, EGL14.EGL_ALPHA_SIZE, alphaSize, EGL14.EGL_DEPTH_SIZE, depthSize, EGL14.EGL_STENCIL_SIZE, stencilSize, EGL14.EGL_NONE});
            this.mRedSize = redSize;
            this.mGreenSize = greenSize;
            this.mBlueSize = blueSize;
            this.mAlphaSize = alphaSize;
            this.mDepthSize = depthSize;
            this.mStencilSize = stencilSize;
        }

        /**
         * Returns the first config in array order whose depth and stencil sizes are at least the
         * requested ones and whose red, green, blue and alpha sizes match them exactly, or null if
         * none does; an attribute whose query fails counts as 0.
         */
        public EGLConfig chooseConfig(EGLDisplay eglDisplay, EGLConfig[] eglConfigs)
        {
            for (EGLConfig eglConfig : eglConfigs)
            {
                int d = this.findConfigAttrib(eglDisplay, eglConfig, EGL14.EGL_DEPTH_SIZE, 0);
                int s = this.findConfigAttrib(eglDisplay, eglConfig, EGL14.EGL_STENCIL_SIZE, 0);

                if ((d >= this.mDepthSize) && (s >= this.mStencilSize))
                {
                    int r = this.findConfigAttrib(eglDisplay, eglConfig, EGL14.EGL_RED_SIZE, 0);
                    int g = this.findConfigAttrib(eglDisplay, eglConfig, EGL14.EGL_GREEN_SIZE, 0);
                    int b = this.findConfigAttrib(eglDisplay, eglConfig, EGL14.EGL_BLUE_SIZE, 0);
                    int a = this.findConfigAttrib(eglDisplay, eglConfig, EGL14.EGL_ALPHA_SIZE, 0);

                    if ((r == this.mRedSize) && (g == this.mGreenSize) && (b == this.mBlueSize) && (a == this.mAlphaSize))
                    {
                        return eglConfig;
                    }
                }
            }

            return null;
        }

        /**
         * Reads through the one-element mValue buffer that is reused across calls, copying the
         * value out before returning; defaultValue comes back when EGL reports failure.
         */
        private int findConfigAttrib(EGLDisplay eglDisplay, EGLConfig eglConfig,
                                     int attribute, int defaultValue) {

            if (EGL14.eglGetConfigAttrib(eglDisplay, eglConfig, attribute, mValue, 0)) {
                return mValue[0];
            }
            return defaultValue;
        }

        private int[] mValue = new int[1];

        protected int mRedSize;
        protected int mGreenSize;
        protected int mBlueSize;
        protected int mAlphaSize;
        protected int mDepthSize;
        protected int mStencilSize;
    }

    public abstract static class BaseConfigChooser implements GUGLHelper.EGLConfigChooser
    {
        public BaseConfigChooser(int[] configSpec)
        {
            this.mConfigSpec = this.filterConfigSpec(configSpec);
        }

        public EGLConfig chooseConfig(EGLDisplay eglDisplay)
        {
            // The array length caps EGL at one config, and numConfigs reports how many matched, so
            // "no match" is told apart from a failed call.
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];

            if (! EGL14.eglChooseConfig(eglDisplay, this.mConfigSpec, 0, configs, 0, configs.length, numConfigs, 0))
            {
                throw new RuntimeException("eglChooseConfig failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
            }
            if (numConfigs[0] <= 0)
            {
                throw new RuntimeException("Unable to find any matching EGL config");
            }
            else
            {
                EGLConfig eglConfig = configs[0];

                if (eglConfig == null)
                {
                    throw new RuntimeException("eglChooseConfig returned null");
                }
                else
                {
                    return eglConfig;
                }
            }
        }

        abstract EGLConfig chooseConfig(EGLDisplay eglDisplay, EGLConfig[] eglConfigs);

        /**
         * Replaces the trailing EGL_NONE with EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT and a new
         * EGL_NONE. Example: the 13-entry spec from ComponentSizeChooser becomes 15 entries, with
         * indices 0-11 copied and 12-14 written here. The input must be non-empty and end in
         * EGL_NONE, since its last entry is dropped.
         */
        private int[] filterConfigSpec(int[] configSpec)
        {
            int len = configSpec.length;
            int[] newConfigSpec = new int[len + 2];
            System.arraycopy(configSpec, 0, newConfigSpec, 0, len - 1);
            newConfigSpec[len - 1] = EGL14.EGL_RENDERABLE_TYPE;
            newConfigSpec[len] = EGL14.EGL_OPENGL_ES2_BIT;
            newConfigSpec[len + 1] = EGL14.EGL_NONE;
            return newConfigSpec;
        }

        protected int[] mConfigSpec;
    }
}

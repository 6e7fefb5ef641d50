/*
 * Finds the GPU name by making a short-lived OpenGL ES 2 context on a 1x1 pbuffer, reading
 * GL_RENDERER, then tearing everything down, and adrenoModel pulls the model number out of that
 * name. If any EGL step fails, the name stays null and the gpu_unknown text is returned instead.
 */
package com.elvodor.l4d2;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The device GPU's name, read from a throwaway EGL pbuffer context. */
final class GpuInfo {
    /**
     * Skips any non-digits after Adreno and captures the first run of digits.
     */
    private static final Pattern ADRENO = Pattern.compile("Adreno\\D*(\\d+)");

    private GpuInfo() {
    }

    /** GL_RENDERER, or R.string.gpu_unknown when it can't be read. */
    static String renderer(Context context) {
        String name = null;
        EGLDisplay dpy = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The major and minor versions go into slots 0 and 1 of the same array.
        if (dpy != EGL14.EGL_NO_DISPLAY && EGL14.eglInitialize(dpy, version, 0, version, 1)) {
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            int[] attrs = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
            if (EGL14.eglChooseConfig(dpy, attrs, 0, configs, 0, 1, count, 0) && count[0] > 0) {
                EGLContext ctx = EGL14.eglCreateContext(dpy, configs[0], EGL14.EGL_NO_CONTEXT,
                        new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
                EGLSurface surface = EGL14.eglCreatePbufferSurface(dpy, configs[0],
                        new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
                if (EGL14.eglMakeCurrent(dpy, surface, surface, ctx)) {
                    name = GLES20.glGetString(GLES20.GL_RENDERER);
                    // Unbinds first so the context and surface are no longer current when they are
                    // destroyed.
                    EGL14.eglMakeCurrent(dpy, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                }
                EGL14.eglDestroySurface(dpy, surface);
                EGL14.eglDestroyContext(dpy, ctx);
            }
            EGL14.eglTerminate(dpy);
        }
        return name == null || name.isEmpty() ? context.getString(R.string.gpu_unknown) : name;
    }

    /** The number in an Adreno renderer name ("Adreno (TM) 640" gives 640), else 0. */
    static int adrenoModel(Context context) {
        Matcher m = ADRENO.matcher(renderer(context));
        // find searches anywhere in the name, so a non-Adreno or unknown name gives 0.
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }
}

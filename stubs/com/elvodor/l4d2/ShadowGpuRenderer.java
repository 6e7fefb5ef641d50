package com.elvodor.l4d2;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device GPU, which Robolectric does not have: GLES20.glGetString answers
 * GL_RENDERER with the system property gpu.renderer (null, an unknown GPU, when it is unset).
 * Registered for every test in robolectric.properties.
 */
@Implements(GLES20.class)
public class ShadowGpuRenderer {
    @Implementation
    protected static String glGetString(int name) {
        return name == GLES20.GL_RENDERER ? System.getProperty("gpu.renderer") : null;
    }
}

package com.elvodor.l4d2;

import android.content.Context;

/** GPU safety state, kept in its own preferences. */
final class GpuSafety {
    private static final String PREFS = "gpu_safety";

    private GpuSafety() {
    }

    static void reset(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }
}

/*
 * Keeps one int, the resolution, in the power preferences. load reads it as 0 when it was never
 * saved, and save writes it back through apply. hasResolution tells a saved 0 apart from no value
 * at all.
 */
package com.elvodor.l4d2;

import android.content.Context;
import android.content.SharedPreferences;

/** Power and resolution settings, kept in SharedPreferences. */
final class PowerSettings {
    private static final String PREFS = "power";
    private static final String RESOLUTION = "resolution";

    int resolution;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static PowerSettings load(Context context) {
        PowerSettings ps = new PowerSettings();
        ps.resolution = prefs(context).getInt(RESOLUTION, 0);
        return ps;
    }

    void save(Context context) {
        // apply updates memory at once and writes to disk later.
        prefs(context).edit().putInt(RESOLUTION, resolution).apply();
    }

    /** True once a resolution has been saved. */
    static boolean hasResolution(Context context) {
        return prefs(context).contains(RESOLUTION);
    }
}

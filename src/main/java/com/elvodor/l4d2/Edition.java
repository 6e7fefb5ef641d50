/*
 * Runs a chain of one-time config migrations, each behind its own boolean in the "edition"
 * preferences, writing keys through ConfigToml and PowerSettings. Each step stores its flag once
 * its block runs, whether or not it changed anything, so later calls skip it. The V9 and V10 steps
 * also wait until GpuInfo reports a known renderer and stay unset until then. V1 and V2 are
 * checked last and written together. Failures inside the wrapped ConfigToml writes are logged to
 * CrashLog and do not stop the later steps.
 */
package com.elvodor.l4d2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Build-flavor flags (res/values/bools.xml) and one-time config default
 * migrations, each guarded by its own preference flag.
 */
final class Edition {
    /**
     * This preference file holds only the migration flags.
     */
    private static final String PREFS = "edition";
    private static final String APPLIED_V1 = "l4d2_defaults_v1";
    private static final String APPLIED_V2 = "l4d2_defaults_v2";
    private static final String APPLIED_V3 = "l4d2_defaults_v3";
    private static final String APPLIED_V4 = "l4d2_defaults_v4";
    private static final String APPLIED_V5 = "l4d2_defaults_v5";
    private static final String APPLIED_V6 = "l4d2_defaults_v6";
    private static final String APPLIED_V7 = "l4d2_defaults_v7";
    private static final String APPLIED_V8 = "l4d2_defaults_v8";
    private static final String APPLIED_V9 = "l4d2_defaults_v9";
    private static final String APPLIED_V10 = "l4d2_defaults_v10";

    private Edition() {
    }

    static boolean isMali(Context context) {
        return context.getResources().getBoolean(R.bool.mali_edition);
    }

    /**
     * The blocks run in the order V3 to V10, then V1/V2; the early return near the end skips only
     * the V1/V2 block.
     */
    static void applyDefaultsOnce(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!prefs.getBoolean(APPLIED_V3, false)) {
            // getInt falls back to -1 when the key is unset, so an unset anisotropic_override
            // still passes this test.
            if (isMali(context)
                    && ConfigToml.get(context, "l4d2_effects") == null
                    && ConfigToml.getInt(context, "anisotropic_override", -1) != 5) {
                // An unset shading rate counts as 1, which gives "1"; a rate of 4 or more gives
                // "2".
                setIfAbsent(context, "l4d2_effects",
                        ConfigToml.getInt(context, "gpu_scene_shading_rate", 1) >= 4 ? "2" : "1");
                try {
                    // Set directly rather than through setIfAbsent, so any existing value other
                    // than 5 is replaced.
                    ConfigToml.set(context, "anisotropic_override", "0");
                } catch (Exception e) {
                    CrashLog.write(context, "edition-defaults", e);
                }
            }
            prefs.edit().putBoolean(APPLIED_V3, true).apply();
        }
        if (!prefs.getBoolean(APPLIED_V4, false)) {
            if (isMali(context)) {
                PowerSettings ps = PowerSettings.load(context);
                // An unset resolution_scale counts as 1, so it qualifies.
                if (ps.resolution == 0 && ConfigToml.getInt(context, "resolution_scale", 1) <= 1) {
                    ps.resolution = 1;
                    ps.save(context);
                }
            }
            // An explicit "false" for the pipeline binary cache is dropped back to the default.
            if ("false".equalsIgnoreCase(ConfigToml.get(context, "vulkan_pipeline_binary_cache"))) {
                try {
                    ConfigToml.remove(context, "vulkan_pipeline_binary_cache");
                } catch (Exception e) {
                    CrashLog.write(context, "edition-defaults", e);
                }
            }
            prefs.edit().putBoolean(APPLIED_V4, true).apply();
        }
        if (!prefs.getBoolean(APPLIED_V5, false)) {
            // In compatibility mode, every key in COMPAT_KEYS plus the two added ones is removed,
            // then the fast-path defaults fill any keys that are still unset.
            if (isCompatibilityMode(context)) {
                List<String> compatKeys = new ArrayList<>(Arrays.asList(LauncherActivity.COMPAT_KEYS));
                compatKeys.add("vulkan_clip_render_area");
                compatKeys.add("vulkan_hoist_shared_memory_uploads");
                for (String k : compatKeys) {
                    try {
                        ConfigToml.remove(context, k);
                    } catch (Exception e) {
                        CrashLog.write(context, "edition-defaults", e);
                    }
                }
                applyFastPathDefaults(context);
                if (isMali(context)) {
                    try {
                        // This overwrites any existing value, unlike the V1 step, which only sets
                        // it when absent.
                        ConfigToml.set(context, "vulkan_dynamic_rendering", "false");
                    } catch (Exception e) {
                        CrashLog.write(context, "edition-defaults", e);
                    }
                }
            }
            prefs.edit().putBoolean(APPLIED_V5, true).apply();
        }
        if (!prefs.getBoolean(APPLIED_V6, false)) {
            // An unset l4d2_effects reads as 0, so shadows are left alone.
            if (ConfigToml.getInt(context, "l4d2_effects", 0) >= 3)
                setIfAbsent(context, "l4d2_shadows", "false");
            prefs.edit().putBoolean(APPLIED_V6, true).apply();
        }
        if (!prefs.getBoolean(APPLIED_V7, false)) {
            if (isMali(context))
                setIfAbsent(context, "l4d2_shadows", "false");
            prefs.edit().putBoolean(APPLIED_V7, true).apply();
        }
        if (!prefs.getBoolean(APPLIED_V8, false)) {
            // The old resolution_scale key is retired.
            if (ConfigToml.getInt(context, "resolution_scale", 1) > 1) {
                try {
                    ConfigToml.remove(context, "resolution_scale");
                } catch (Exception e) {
                    CrashLog.write(context, "edition-defaults", e);
                }
            }
            prefs.edit().putBoolean(APPLIED_V8, true).apply();
        }
        // GpuInfo is queried on every call, even after every step has run.
        int adrenoModel = GpuInfo.adrenoModel(context);
        String gpuName = GpuInfo.renderer(context);
        boolean unknownGpu = gpuName.equals(context.getString(R.string.gpu_unknown));
        // GPU-specific steps wait until the GPU is known.
        if (!prefs.getBoolean(APPLIED_V9, false) && !unknownGpu) {
            // Runs for an adrenoModel such as 650, but not 0 or 730, and only when none of the
            // four settings has been made yet.
            if (adrenoModel > 0 && adrenoModel < 730
                    && !PowerSettings.hasResolution(context)
                    && ConfigToml.get(context, "l4d2_effects") == null
                    && ConfigToml.get(context, "anisotropic_override") == null
                    && ConfigToml.get(context, "gpu_scene_shading_rate") == null) {
                PowerSettings ps = PowerSettings.load(context);
                ps.resolution = 1;
                ps.save(context);
                setIfAbsent(context, "anisotropic_override", "0");
                setIfAbsent(context, "gpu_scene_shading_rate", "2");
                setIfAbsent(context, "l4d2_effects", "1");
            }
            prefs.edit().putBoolean(APPLIED_V9, true).apply();
        }
        if (!prefs.getBoolean(APPLIED_V10, false) && !unknownGpu) {
            // 75% draw resolution for older Mali GPUs and Adreno 600-614.
            boolean mid = gpuName.matches("(?i).*Mali-G(31|51|52|57|71|72|76)\\b.*")
                    || (adrenoModel >= 600 && adrenoModel < 615);
            if (mid
                    && ConfigToml.get(context, "draw_resolution_percent") == null
                    && ConfigToml.getInt(context, "resolution_scale", 1) <= 1)
                setIfAbsent(context, "draw_resolution_percent", "75");
            prefs.edit().putBoolean(APPLIED_V10, true).apply();
        }
        // Once both flags are set, nothing else remains to do.
        if (prefs.getBoolean(APPLIED_V1, false) && prefs.getBoolean(APPLIED_V2, false)) return;

        // If only V1 was recorded earlier, this step is skipped and only the fast-path block can
        // run.
        if (!prefs.getBoolean(APPLIED_V1, false) && isMali(context)) {
            setIfAbsent(context, "vulkan_dynamic_rendering", "false");
        }

        // Both flags are recorded together.
        if (!isCompatibilityMode(context)) applyFastPathDefaults(context);
        prefs.edit().putBoolean(APPLIED_V1, true).putBoolean(APPLIED_V2, true).apply();
    }

    /**
     * Either key set explicitly to "false" (any case) counts; unset keys read as null and do not.
     */
    static boolean isCompatibilityMode(Context context) {
        return "false".equalsIgnoreCase(ConfigToml.get(context, "gpu_spirv_ieee_multiply"))
                || "false".equalsIgnoreCase(ConfigToml.get(context, "vulkan_clip_render_area"));
    }

    /** Fast-path defaults. Existing values are never replaced. */
    static void applyFastPathDefaults(Context context) {
        setIfAbsent(context, "gpu_spirv_implicit_lod_bias", "true");
        setIfAbsent(context, "vulkan_compute_presentation", "false");
        setIfAbsent(context, "vulkan_shared_memory_device_address", "true");
        setIfAbsent(context, "gpu_spirv_specialize_texture_state", "true");
        setIfAbsent(context, "gpu_spirv_specialize_vfetch_endian", "true");
        setIfAbsent(context, "gpu_spirv_specialize_vertex_index_endian", "true");
    }

    /**
     * Failures are logged under the "edition-defaults" tag and otherwise ignored.
     */
    private static void setIfAbsent(Context context, String key, String value) {
        // Only writes when the key is unset; an explicit choice is never overridden.
        if (ConfigToml.get(context, key) != null) return;
        try {
            ConfigToml.set(context, key, value);
        } catch (Exception e) {
            CrashLog.write(context, "edition-defaults", e);
        }
    }
}

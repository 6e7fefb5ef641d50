/*
 * Robolectric tests of ConfigToml parsing and of what Edition.applyDefaultsOnce writes to
 * config.toml and to preferences. GPU cases set the gpu.renderer system property, which the GLES20
 * shadow returns as GL_RENDERER, so GpuInfo sees that name. forgetGpu clears the property after
 * each test.
 */
package com.elvodor.l4d2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EditionTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void forgetGpu() {
        // System properties outlive a test in the same JVM, so a renderer set here would leak into
        // the next test.
        System.clearProperty("gpu.renderer");
    }

    private void config(String... lines) throws IOException {
        File dir = GameImporter.userDir(context);
        // mkdirs returns false when the folder already exists, so this also checks that the folder
        // starts out absent.
        assertTrue(dir.mkdirs());
        Files.write(new File(dir, "config.toml").toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
    }

    @Test
    public void configReadsQuotedValuesAndEditsInPlace() throws IOException {
        config("# settings", "name = \"Zoey\"", "scale = high", "keep = 1");
        assertEquals("Zoey", ConfigToml.get(context, "name"));
        // The value high is not a number, so the default 7 comes back.
        assertEquals(7, ConfigToml.getInt(context, "scale", 7));
        assertNull(ConfigToml.get(context, "missing"));
        ConfigToml.set(context, "scale", "2");
        ConfigToml.remove(context, "name");
        // set kept scale in its place, and remove dropped only the name line while the comment
        // line stays.
        assertEquals(Arrays.asList("# settings", "scale = 2", "keep = 1"),
                Files.readAllLines(new File(GameImporter.userDir(context), "config.toml").toPath()));
    }

    @Test
    public void retiredValuesAreDroppedAndHighEffectsLoseShadows() throws IOException {
        config("vulkan_pipeline_binary_cache = FALSE", "resolution_scale = 2", "l4d2_effects = 3");
        Edition.applyDefaultsOnce(context);
        assertNull(ConfigToml.get(context, "vulkan_pipeline_binary_cache"));
        assertNull(ConfigToml.get(context, "resolution_scale"));
        assertEquals("false", ConfigToml.get(context, "l4d2_shadows"));
        assertEquals("true", ConfigToml.get(context, "gpu_spirv_implicit_lod_bias"));
    }

    @Test
    public void compatibilityModeIsClearedAndFastPathRefilled() throws IOException {
        config("vulkan_clip_render_area = false", "gpu_spirv_ieee_multiply = true",
                "vulkan_compute_presentation = true", "vulkan_hoist_shared_memory_uploads = false");
        Edition.applyDefaultsOnce(context);
        assertNull(ConfigToml.get(context, "vulkan_clip_render_area"));
        assertNull(ConfigToml.get(context, "gpu_spirv_ieee_multiply"));
        assertNull(ConfigToml.get(context, "vulkan_hoist_shared_memory_uploads"));
        assertEquals("false", ConfigToml.get(context, "vulkan_compute_presentation"));
    }

    @Test
    public void olderAdrenoGetsLowPowerDefaultsUnlessOneIsChosen() throws IOException {
        // An Adreno 640 renderer is expected to get the low-power set: resolution 1, no
        // anisotropic override, shading rate 2 and effects 1.
        System.setProperty("gpu.renderer", "Adreno (TM) 640");
        Edition.applyDefaultsOnce(context);
        assertEquals(1, PowerSettings.load(context).resolution);
        assertEquals("0", ConfigToml.get(context, "anisotropic_override"));
        assertEquals("2", ConfigToml.get(context, "gpu_scene_shading_rate"));
        assertEquals("1", ConfigToml.get(context, "l4d2_effects"));
        assertNull(ConfigToml.get(context, "draw_resolution_percent"));

        // Wiping the user folder and the edition and power preferences makes the next call behave
        // as a first start; commit writes synchronously before that call.
        GameImporter.deleteRecursive(GameImporter.userDir(context));
        context.getSharedPreferences("edition", 0).edit().clear().commit();
        context.getSharedPreferences("power", 0).edit().clear().commit();
        // A shading rate already in the config is expected to block the low-power set, leaving the
        // resolution unsaved and effects unset.
        config("gpu_scene_shading_rate = 4");
        Edition.applyDefaultsOnce(context);
        assertFalse(PowerSettings.hasResolution(context));
        assertNull(ConfigToml.get(context, "l4d2_effects"));
    }

    @Test
    public void gpuStepsWaitUntilTheGpuIsKnown() {
        // No renderer is set yet, so GpuInfo reports the unknown GPU on this first call.
        Edition.applyDefaultsOnce(context);
        System.setProperty("gpu.renderer", "Mali-G52 MC2");
        // The first call must not have written the Mali value ahead of time.
        assertNull(ConfigToml.get(context, "draw_resolution_percent"));
        Edition.applyDefaultsOnce(context);
        assertEquals("75", ConfigToml.get(context, "draw_resolution_percent"));
    }

    @Test
    public void unwritableConfigIsLogged() throws IOException {
        // A plain file where the user folder belongs makes ConfigToml.write fail at its mkdirs.
        assertTrue(GameImporter.userDir(context).createNewFile());
        Edition.applyDefaultsOnce(context);
        String log = new String(Files.readAllBytes(new File(context.getFilesDir(), "crash.log").toPath()));
        // CrashLog writes the tag, a space and the date first, which gives this prefix.
        assertTrue(log.startsWith("edition-defaults "));
    }
}

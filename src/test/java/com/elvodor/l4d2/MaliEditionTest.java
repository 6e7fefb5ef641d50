/*
 * Checks, in the Mali build, that the first launcher start marks the edition as Mali and writes
 * its low-power defaults without any renderer being set.
 */
package com.elvodor.l4d2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Runs in the Mali edition's build only: mvn -Pmali test. */
@RunWith(RobolectricTestRunner.class)
public class MaliEditionTest {
    @Test
    public void maliStartSetsItsDefaults() {
        // setup runs onCreate, which applies the defaults before the checks below.
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(Edition.isMali(activity));
        assertEquals("1", ConfigToml.get(activity, "l4d2_effects"));
        assertEquals("0", ConfigToml.get(activity, "anisotropic_override"));
        assertEquals("false", ConfigToml.get(activity, "l4d2_shadows"));
        assertEquals("false", ConfigToml.get(activity, "vulkan_dynamic_rendering"));
        assertEquals(1, PowerSettings.load(activity).resolution);
    }
}

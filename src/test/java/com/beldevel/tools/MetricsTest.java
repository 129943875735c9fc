/*
 * Checks Metrics.getAndroidVersion at chosen API levels by overwriting Build.VERSION.SDK_INT
 * through Robolectric's reflection helpers. Each reading closes Metrics before calling
 * getInstance, so the version is read after the new level is set. The @After method restores the
 * level and closes again.
 */
package com.beldevel.tools;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The session figures that the peer SDK reports, here the device's Android version. */
@RunWith(RobolectricTestRunner.class)
public class MetricsTest {

    /**
     * Captured when the test object is built, before any test changes the level.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @After
    public void restoreTheApiLevel() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        Metrics.close();
    }

    private static String androidVersionAt(int apiLevel) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", apiLevel);
        Metrics.close();
        return Metrics.getInstance().getAndroidVersion();
    }

    @Test
    public void theApiLevelsBetweenNamedOnesGetTheirReleasesVersion() {
        assertEquals("and_4.4", androidVersionAt(20));
        assertEquals("and_7", androidVersionAt(25));
    }
}

/*
 * Tests pure rules with fixed inputs, and uses Robolectric shadows for rules that read device
 * state. The pressure checks share one application context, so each setting stays in force for the
 * checks after it, and their order matters.
 */
package net.fenmeno.orbix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.PowerManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.fenmeno.orbix.Pressure.Level;

/** The rules the jobs rest on: Quality, Pressure, the gate and the coverage slots. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /** 30x20 of value in rows of 48 bytes, padded with white. */
    static Quality.Result plane(int value) {
        // Each row is 48 bytes but only its first 30 hold the value. The 18 white bytes after them
        // are stride padding, which must not be counted as image.
        byte[] y = new byte[48 * 20];
        Arrays.fill(y, (byte) 255);
        for (int r = 0; r < 20; r++) Arrays.fill(y, r * 48, r * 48 + 30, (byte) value);
        return Quality.check(y, 30, 20, 48, 1);
    }

    @Test public void qualityOfPaddedPlanes() {
        Quality.Result flat = plane(128);
        assertTrue(flat.blurry);
        // A bright fraction of 0, despite the 255 padding, shows that only the 30 image columns
        // are counted.
        assertEquals(0, flat.bright, 0);
        assertTrue(plane(0).tooDark);
        assertTrue(plane(255).tooBright);
    }

    @Test public void pressure() {
        // These cases fix the boundaries: 14 gives CRITICAL only when the third argument is false,
        // -1 gives NORMAL, and 29 with 2 gives CONSERVE.
        assertEquals(Level.CRITICAL, Pressure.decide(false, 90, true, 3));
        assertEquals(Level.CRITICAL, Pressure.decide(false, 14, false, 0));
        assertEquals(Level.NORMAL, Pressure.decide(false, 14, true, 0));
        assertEquals(Level.NORMAL, Pressure.decide(false, -1, false, 0));
        assertEquals(Level.CONSERVE, Pressure.decide(false, 29, false, 2));
        Context c = RuntimeEnvironment.getApplication();
        shadowOf(c.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        assertFalse(Pressure.allowed(c, Level.NORMAL));
        assertEquals("battery saver / low battery", Pressure.why(c, Level.NORMAL));
        // Level 5 on a scale of 50 is 10%.
        c.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 5).putExtra(BatteryManager.EXTRA_SCALE, 50));
        // After the 10% battery broadcast, CONSERVE gets this reason, while power save mode is
        // still on from above.
        assertEquals("battery low or phone hot", Pressure.why(c, Level.CONSERVE));
        shadowOf(c.getSystemService(AudioManager.class)).setIsMusicActive(true);
        // With audio active, even CRITICAL gets a reason, on top of the saver and battery state
        // set earlier.
        assertEquals("something is playing or recording", Pressure.why(c, Level.CRITICAL));
    }

    @Test public void gateRules() {
        Gate.Shot k = new Gate.Shot(), s = new Gate.Shot();
        s.dark = s.bright = 0.2;
        s.mean = 41;
        s.hash = -1;
        // s is checked against a list holding one default shot. The expected list fixes both which
        // four reasons appear and their order.
        Gate.check(s, List.of(k));
        assertEquals(List.of("blurry", "too dark", "too bright", "lighting changed"), s.reasons);
    }

    @Test public void slotBands() {
        // Flat on a table, screen up; then upright, facing north.
        assertEquals(2, Coverage.slot(new float[] {0, 0, 0, 1})[0]);
        assertArrayEquals(new int[] {0, 0}, Coverage.slot(new float[] {0.7071f, 0, 0, 0.7071f}));
    }
}

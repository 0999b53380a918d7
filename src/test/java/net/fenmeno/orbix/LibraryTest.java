package net.fenmeno.orbix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.PowerManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.fenmeno.orbix.Pressure.Level;

/** Job 8: Quality.check and Pressure. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    static byte[] plane(int w, int h, int stride, int value, int pad) {
        byte[] y = new byte[stride * h];
        Arrays.fill(y, (byte) pad);
        for (int r = 0; r < h; r++) Arrays.fill(y, r * stride, r * stride + w, (byte) value);
        return y;
    }

    @Test public void qualityTellsSharpFlatDarkAndBright() {
        byte[] y = new byte[40 * 40];
        for (int i = 0; i < y.length; i++) y[i] = (byte) (((i / 40 + i % 40) & 1) == 0 ? 60 : 200);
        Quality.Result sharp = Quality.check(y, 40, 40, 40, 1);
        assertFalse(sharp.blurry || sharp.tooDark || sharp.tooBright);
        Quality.Result flat = Quality.check(plane(40, 40, 40, 128, 0), 40, 40, 40, 1);
        assertTrue(flat.blurry);
        assertEquals(0, flat.sharpness, 0);
        assertTrue(Quality.check(plane(40, 40, 40, 0, 0), 40, 40, 40, 1).tooDark);
        assertTrue(Quality.check(plane(40, 40, 40, 255, 0), 40, 40, 40, 1).tooBright);
        // The white padding past each row's width must not be read.
        Quality.Result padded = Quality.check(plane(30, 20, 48, 128, 255), 30, 20, 48, 2);
        assertEquals(0, padded.bright, 0);
        assertEquals(0, padded.sharpness, 0);
    }

    @Test public void pressureDecides() {
        assertEquals(Level.CRITICAL, Pressure.decide(false, 90, true, 3));
        assertEquals(Level.CRITICAL, Pressure.decide(false, 14, false, 0));
        assertEquals(Level.NORMAL, Pressure.decide(false, 14, true, 0));
        assertEquals(Level.NORMAL, Pressure.decide(false, -1, false, 0));
        assertEquals(Level.CONSERVE, Pressure.decide(true, 90, false, 0));
        assertEquals(Level.CONSERVE, Pressure.decide(false, 29, false, 0));
        assertEquals(Level.CONSERVE, Pressure.decide(false, 90, false, 2));
    }

    @Test public void pressureReadsThePhone() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals(Level.NORMAL, Pressure.level(c));
        assertEquals("", Pressure.why(c, Level.NORMAL));
        shadowOf(c.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        assertEquals(Level.CONSERVE, Pressure.level(c));
        assertTrue(Pressure.allowed(c, Level.CONSERVE));
        assertFalse(Pressure.allowed(c, Level.NORMAL));
        assertEquals("battery saver / low battery", Pressure.why(c, Level.NORMAL));
        // Level 5 on a scale of 50 is 10%.
        c.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 5).putExtra(BatteryManager.EXTRA_SCALE, 50)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        assertEquals(Level.CRITICAL, Pressure.level(c));
        assertEquals("battery low or phone hot", Pressure.why(c, Level.CONSERVE));
        c.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 5).putExtra(BatteryManager.EXTRA_SCALE, 50)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL));
        assertEquals(Level.CONSERVE, Pressure.level(c));
        assertEquals("", Pressure.why(c, Level.CONSERVE));
        shadowOf(c.getSystemService(AudioManager.class)).setIsMusicActive(true);
        assertTrue(Pressure.busy(c));
        assertFalse(Pressure.recording(c));
        assertEquals("something is playing or recording", Pressure.why(c, Level.CONSERVE));
    }
}

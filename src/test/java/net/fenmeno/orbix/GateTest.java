package net.fenmeno.orbix;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 3's gate and job 4's slots: Shots.measure, Gate.check, Coverage.slot. */
@RunWith(RobolectricTestRunner.class)
public class GateTest {
    /** A 400x300 JPEG: flat grey, or when sharp a left-to-right ramp with a fine checker. */
    static File jpeg(File f, int grey, boolean sharp, int quality) throws Exception {
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++)
            for (int x = 0; x < 400; x++) {
                int v = grey + (sharp ? ((x / 4 + y / 4) % 2) * 80 - 40 - x / 10 : 0);
                b.setPixel(x, y, 0xFF000000 | v * 0x10101);
            }
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return f;
    }

    @Test public void measureAndGatePhotos() throws Exception {
        File d = RuntimeEnvironment.getApplication().getCacheDir();
        List<Gate.Shot> kept = new ArrayList<>();
        Gate.Shot sharp = Shots.measure(jpeg(new File(d, "001.jpg"), 150, true, 90));
        Gate.check(sharp, kept);
        assertEquals(List.of(), sharp.reasons);
        kept.add(sharp);
        Gate.Shot flat = Shots.measure(jpeg(new File(d, "002.jpg"), 130, false, 90));
        Gate.check(flat, kept);
        assertEquals(List.of("blurry"), flat.reasons);
        Gate.Shot copy = Shots.measure(jpeg(new File(d, "003.jpg"), 150, true, 60));
        Gate.check(copy, kept);
        assertEquals(List.of("same as 001.jpg"), copy.reasons);
        File junk = new File(d, "004.jpg");
        Files.write(junk.toPath(), "not a photo".getBytes());
        Gate.Shot bad = Shots.measure(junk);
        Gate.check(bad, kept);
        assertEquals(List.of("can't be read"), bad.reasons);
    }

    @Test public void gateRules() {
        int[] cells = new int[72];
        for (int i = 0; i < 72; i++) cells[i] = 100 - i % 9;
        assertEquals(-1L, Gate.dhash(cells));
        cells[0] = 0;
        assertEquals(Long.MAX_VALUE, Gate.dhash(cells));
        Gate.Shot k = new Gate.Shot();
        k.name = "001.jpg";
        k.sharpness = 100;
        k.mean = 100;
        Gate.Shot s = new Gate.Shot();
        s.sharpness = 10;
        s.dark = 0.2;
        s.bright = 0.2;
        s.mean = 141;
        s.hash = 0x3F;
        Gate.check(s, List.of(k));
        assertEquals(Arrays.asList("blurry", "too dark", "too bright", "lighting changed"), s.reasons);
        s.reasons.clear();
        s.hash = 0x1F;
        s.mean = 140;
        Gate.check(s, List.of(k));
        assertEquals(Arrays.asList("blurry", "too dark", "too bright", "same as 001.jpg"), s.reasons);
    }

    @Test public void slotFromRotationVector() {
        // Flat on a table, screen up: the camera looks straight down.
        assertEquals(2, Coverage.slot(new float[] {0, 0, 0, 1})[0]);
        // Upright, facing north.
        assertArrayEquals(new int[] {0, 0}, Coverage.slot(new float[] {0.7071f, 0, 0, 0.7071f}));
        // Tilted 30 degrees down, facing east.
        assertArrayEquals(new int[] {1, 6},
            Coverage.slot(new float[] {0.3536f, -0.3536f, -0.6124f, 0.6124f}));
    }
}

/*
 * Decides whether a measured Shot is kept. check adds a reason for every failed rule, testing
 * lighting and near-duplicates against the shots already kept, and an empty list means keep. dhash
 * builds the 64-bit fingerprint used for the duplicate test.
 */
package net.fenmeno.orbix;

import java.util.ArrayList;
import java.util.List;

/** Keeps or drops a measured photo: sharp, well exposed, lit like the
 *  others and not a copy of one already kept. */
final class Gate {
    private Gate() {}

    static final class Shot {
        String name;
        /** Why the shot is dropped; empty means keep. */
        List<String> reasons = new ArrayList<>();
        double sharpness, dark, bright, mean;
        long hash;
    }

    /** 8 rows of 9 cells: a bit per cell brighter than its right-hand neighbour. */
    static long dhash(int[] cells) {
        // Each row gives 8 comparisons of neighbouring cells, so 8 rows fill all 64 bits, with the
        // first row in the highest bits.
        long h = 0;
        for (int y = 0; y < 8; y++)
            for (int x = 0; x < 8; x++)
                h = h << 1 | (cells[y * 9 + x] > cells[y * 9 + x + 1] ? 1 : 0);
        return h;
    }

    /** A shot that could not be read keeps its one reason. */
    static void check(Shot s, List<Shot> kept) {
        if (!s.reasons.isEmpty()) return;
        if (s.sharpness < Quality.BLUR_LIMIT) s.reasons.add("blurry");
        if (s.dark > Quality.CLIP_LIMIT) s.reasons.add("too dark");
        if (s.bright > Quality.CLIP_LIMIT) s.reasons.add("too bright");
        // The first shot has nothing to compare with, so the lighting and duplicate tests start
        // with the second.
        if (kept.isEmpty()) return;
        double avg = 0;
        // The mean of the kept means: 150 and 130 give 140, so a shot at 185 is "lighting
        // changed".
        for (Shot k : kept) avg += k.mean / kept.size();
        if (Math.abs(s.mean - avg) > 40) s.reasons.add("lighting changed");
        // Hashes that differ in 5 bits or fewer count as the same view; only the first match is
        // named.
        for (Shot k : kept)
            if (Long.bitCount(s.hash ^ k.hash) <= 5) {
                s.reasons.add("same as " + k.name);
                break;
            }
    }
}

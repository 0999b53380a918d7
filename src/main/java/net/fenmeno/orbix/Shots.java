/*
 * Measures one photo file for the capture checks. It decodes a downscaled copy, converts it to an
 * 8-bit luminance plane, and passes that plane to Quality.check for sharpness and clipping shares.
 * It then averages the plane into a 9 by 8 grid that Gate.dhash turns into the shot's hash. thumb
 * uses the same power-of-two sampling step to make display bitmaps.
 */
package net.fenmeno.orbix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/** Per-photo measurement: one downsized decode yields sharpness/exposure
 *  (reused from Quality), mean brightness and a difference hash. */
final class Shots {
    private Shots() {}

    /** Decode once at a small size, measure everything. */
    static Gate.Shot measure(File file) {
        Gate.Shot shot = new Gate.Shot();
        shot.name = file.getName();
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), opt);
        // The sample doubles while halving again still keeps the width at 320 or more; a
        // 4000-pixel-wide photo stops at 8, so it decodes about 500 wide.
        int sample = 1;
        while (opt.outWidth / (sample * 2) >= 320) sample *= 2;
        BitmapFactory.Options go = new BitmapFactory.Options();
        go.inSampleSize = sample;
        Bitmap bmp = BitmapFactory.decodeFile(file.getPath(), go);
        // An unreadable file returns early with only its name and this reason set.
        if (bmp == null) { shot.reasons.add("can't be read"); return shot; }
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        bmp.recycle();
        byte[] y = new byte[px.length];
        long sum = 0;
        for (int i = 0; i < px.length; i++) {
            int r = (px[i] >> 16) & 0xFF, g = (px[i] >> 8) & 0xFF, b = px[i] & 0xFF;
            // The weights sum to 256, so the shift keeps lum in 0..255; pure white gives 255.
            int lum = (r * 77 + g * 150 + b * 29) >> 8;
            y[i] = (byte) lum;
            sum += lum;
        }
        // Row stride equals the width and the step is 1, so every decoded pixel is checked.
        Quality.Result q = Quality.check(y, w, h, w, 1);
        shot.sharpness = q.sharpness;
        shot.dark = q.dark;
        shot.bright = q.bright;
        shot.mean = (double) sum / Math.max(1, y.length);
        // dHash 9x8: mean brightness of each cell, from subsampled pixels.
        int[] cells = new int[72];
        for (int cy = 0; cy < 8; cy++)
            for (int cx = 0; cx < 9; cx++) {
                // The max keeps each cell at least one pixel wide or tall, even when the image is
                // under 9 wide or 8 tall; stepping by 2 then reads every other row and column of
                // the cell.
                int x0 = cx * w / 9, x1 = Math.max(x0 + 1, (cx + 1) * w / 9);
                int y0 = cy * h / 8, y1 = Math.max(y0 + 1, (cy + 1) * h / 8);
                long s = 0;
                int n = 0;
                for (int yy = y0; yy < y1; yy += 2)
                    for (int xx = x0; xx < x1; xx += 2) {
                        s += (y[yy * w + xx] & 0xFF);
                        n++;
                    }
                cells[cy * 9 + cx] = (int) (s / Math.max(1, n));
            }
        shot.hash = Gate.dhash(cells);
        return shot;
    }

    /** A downsampled bitmap for display, kept at least maxWidth wide where possible. */
    static Bitmap thumb(File file, int maxWidth) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), opt);
        int sample = 1;
        while (opt.outWidth / (sample * 2) >= maxWidth) sample *= 2;
        BitmapFactory.Options go = new BitmapFactory.Options();
        go.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getPath(), go);
    }

}

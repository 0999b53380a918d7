package net.fenmeno.orbix;

/** Is this photo usable for reconstruction, checked from a luminance plane? */
public final class Quality {
    private Quality() {}

    public static final class Result {
        /** Variance of a 4-neighbour Laplacian over the plane; low = no edges. */
        public double sharpness;
        /** 0..1 share of pixels near-black. */
        public double dark;
        /** 0..1 share near-white. */
        public double bright;
        public boolean blurry, tooDark, tooBright;
    }

    // A flat floor on the Laplacian variance rather than one scaled to the plane size.
    public static final double BLUR_LIMIT = 60;
    public static final double CLIP_LIMIT = 0.12;

    /**
     * Samples every step-th pixel on both axes; rowStride allows padded planes. A sample grid
     * under 3x3 yields sharpness 0 and so reads as blurry.
     */
    public static Result check(byte[] y, int w, int h, int rowStride, int step) {
        int gw = w / step, gh = h / step;
        int[] g = new int[gw * gh];
        int dark = 0, bright = 0;
        for (int gy = 0; gy < gh; gy++)
            for (int gx = 0; gx < gw; gx++) {
                // Masked because Java bytes are signed.
                int p = y[gy * step * rowStride + gx * step] & 0xFF;
                g[gy * gw + gx] = p;
                if (p <= 8) dark++;
                else if (p >= 250) bright++;
            }
        double sum = 0, sum2 = 0;
        int n = 0;
        // The border ring is skipped because the Laplacian needs all four neighbours.
        for (int gy = 1; gy < gh - 1; gy++)
            for (int gx = 1; gx < gw - 1; gx++) {
                int i = gy * gw + gx;
                double lap = g[i - 1] + g[i + 1] + g[i - gw] + g[i + gw] - 4 * g[i];
                sum += lap; sum2 += lap * lap; n++;
            }
        Result r = new Result();
        double mean = n == 0 ? 0 : sum / n;
        // Variance as mean of squares minus square of mean.
        r.sharpness = n == 0 ? 0 : sum2 / n - mean * mean;
        // Guards an empty grid against division by zero.
        r.dark = (double) dark / Math.max(1, gw * gh);
        r.bright = (double) bright / Math.max(1, gw * gh);
        r.blurry = r.sharpness < BLUR_LIMIT;
        r.tooDark = r.dark > CLIP_LIMIT;
        r.tooBright = r.bright > CLIP_LIMIT;
        return r;
    }
}

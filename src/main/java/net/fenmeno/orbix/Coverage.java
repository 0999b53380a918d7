/*
 * Counts kept shots per camera slot, in a flat array indexed band * 24 + sector, and maps a
 * rotation vector to the slot the camera faces.
 */
package net.fenmeno.orbix;

import android.hardware.SensorManager;

/** Shot counts per slot: 3 elevation bands x 24 heading sectors of 15 degrees. */
final class Coverage {
    private final int[] counts = new int[3 * 24];

    /**
     * slot only returns band 0 to 2 and sector 0 to 23; other values land in another slot or
     * throw.
     */
    void add(int band, int sector) { counts[band * 24 + sector]++; }

    int count(int band, int sector) { return counts[band * 24 + sector]; }

    /** {band, sector} of the camera, which looks along the device's -Z axis. */
    static int[] slot(float[] rotationVector) {
        float[] m = new float[9];
        SensorManager.getRotationMatrixFromVector(m, rotationVector);
        // World direction of device -Z: minus the matrix's third column (x east, y north, z up).
        double e = -m[2], n = -m[5], up = -m[8];
        // Adding 360 before the % maps atan2's -180 to 180 onto 0 to 360, so -90 (west) becomes
        // 270.
        double heading = (Math.toDegrees(Math.atan2(e, n)) + 360) % 360;
        // The clamp keeps asin defined when rounding pushes up slightly past 1.
        double elev = Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, up))));
        // Above -25 degrees is band 0, from -25 down to -55 is band 1, and lower is band 2; -30
        // gives band 1.
        int band = elev > -25 ? 0 : elev >= -55 ? 1 : 2;
        // A heading of 90 gives sector 90 / 15 = 6.
        return new int[] {band, (int) (heading / 15) % 24};
    }
}

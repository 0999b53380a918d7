package net.fenmeno.orbix;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.PowerManager;

/** Glances at how much the device is suffering and draws the line.  Every
 *  read is best-effort: an answer we can't get counts as "fine". */
public final class Pressure {
    private Pressure() {}

    public enum Level { NORMAL, CONSERVE, CRITICAL }

    /**
     * Reads power-save mode, thermal status and the battery. Any read that throws keeps its
     * default: saver off, thermal 0, battery unknown (-1), not charging.
     */
    public static Level level(Context c) {
        boolean saver = false;
        int thermal = 0;
        try {
            PowerManager pm = c.getSystemService(PowerManager.class);
            saver = pm.isPowerSaveMode();
            thermal = pm.getCurrentThermalStatus(); // 0..6, >=3 is hot
        } catch (Exception ignored) {}
        int pct = -1;
        boolean charging = false;
        try {
            // With a null receiver this only returns the last sticky battery broadcast and
            // registers nothing.
            Intent b = c.getApplicationContext().registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (b != null) {
                int lvl = b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = b.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Example: level 45 on scale 50 gives 90. A zero scale is treated as 1, and a
                // missing level stays -1.
                pct = lvl < 0 ? -1 : lvl * 100 / Math.max(1, scale);
                int st = b.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // A full battery counts as plugged in, so the low-battery rules in decide don't
                // apply.
                charging = st == BatteryManager.BATTERY_STATUS_CHARGING
                    || st == BatteryManager.BATTERY_STATUS_FULL;
            }
        } catch (Exception ignored) {}
        return decide(saver, pct, charging, thermal);
    }

    /** The rule itself, without any Android calls. */
    static Level decide(boolean saver, int pct, boolean charging, int thermal) {
        // Heat applies even while charging. The battery rules need a known percentage, so -1 never
        // trips them.
        if (thermal >= PowerManager.THERMAL_STATUS_SEVERE
            || (!charging && pct >= 0 && pct < 15)) return Level.CRITICAL;
        if (saver || thermal >= PowerManager.THERMAL_STATUS_MODERATE
            || (!charging && pct >= 0 && pct < 30)) return Level.CONSERVE;
        return Level.NORMAL;
    }

    /** May work of this weight start right now: true when the device is at or
     *  below the given level. */
    public static boolean allowed(Context c, Level limit) {
        // Relies on the declared order NORMAL < CONSERVE < CRITICAL; reordering the enum changes
        // every gate.
        return level(c).ordinal() <= limit.ordinal();
    }

    /** True if anything is playing or recording right now on the phone. */
    public static boolean busy(Context c) {
        try {
            AudioManager am = c.getSystemService(AudioManager.class);
            return am.isMusicActive() || !am.getActiveRecordingConfigurations().isEmpty();
        } catch (Exception e) { return false; }
    }

    /** True if something on the phone is recording audio right now. */
    public static boolean recording(Context c) {
        try {
            AudioManager am = c.getSystemService(AudioManager.class);
            return !am.getActiveRecordingConfigurations().isEmpty();
        } catch (Exception e) { return false; }
    }

    /** Plain reason for a defer, or "" when it is fine to go ahead. */
    public static String why(Context c, Level limit) {
        Level l = level(c);
        // The message follows the level actually reached, not the limit.
        if (l.ordinal() > limit.ordinal())
            return l == Level.CRITICAL ? "battery low or phone hot" : "battery saver / low battery";
        // Audio activity is checked only once the level passes.
        if (busy(c)) return "something is playing or recording";
        return "";
    }

}

/*
 * Keeps each scan's settings in files/captures/<id>/meta.json, and its status text in the "states"
 * preferences keyed by scan id. save writes a Meta through CaptureManifest.write, meta reads it
 * back with defaults for missing fields, and all lists every folder newest first. One id names the
 * folder, the meta and the state.
 */
package net.fenmeno.orbix;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The scans on the phone: files/captures/<id>/meta.json, and each scan's
 *  state line in SharedPreferences. */
final class Captures {
    private Captures() {}

    static final class Meta {
        /**
         * serverId holds the PC job id once one exists; uploaded marks that the job is on the PC.
         */
        String id, name, serverId = "";
        int steps;
        boolean mesh, turntable, uploaded;
    }

    static File dir(Context ctx, String id) {
        return new File(ctx.getFilesDir(), "captures/" + id);
    }

    /** Newest first: ids are creation times. */
    static List<Meta> all(Context ctx) {
        // list gives null when the captures folder doesn't exist yet, and the result is then an
        // empty list.
        String[] ids = new File(ctx.getFilesDir(), "captures").list();
        List<Meta> out = new ArrayList<>();
        if (ids == null) return out;
        // This is string order, so ids of equal length sort as numbers: "8" comes before "7".
        Arrays.sort(ids, Collections.reverseOrder());
        for (String id : ids) {
            Meta m = meta(ctx, id);
            // Folders without a readable meta.json are skipped.
            if (m != null) out.add(m);
        }
        return out;
    }

    /** null when the scan or its meta.json is missing or unreadable. */
    static Meta meta(Context ctx, String id) {
        File f = new File(dir(ctx, id), "meta.json");
        if (!f.exists()) return null;
        try {
            JSONObject o = CaptureManifest.read(f);
            Meta m = new Meta();
            m.id = id;
            // Missing fields fall back to the opt defaults: 0, false or empty text.
            m.name = o.optString("name");
            m.steps = o.optInt("steps");
            m.mesh = o.optBoolean("mesh");
            m.turntable = o.optBoolean("turntable");
            m.serverId = o.optString("serverId");
            m.uploaded = o.optBoolean("uploaded");
            return m;
        } catch (Exception e) {
            return null;
        }
    }

    static void save(Context ctx, String id, Meta m) {
        File d = dir(ctx, id);
        // mkdirs lets save create a new scan's folder.
        d.mkdirs();
        try {
            CaptureManifest.write(new File(d, "meta.json"), new JSONObject().put("name", m.name)
                .put("steps", m.steps).put("mesh", m.mesh).put("turntable", m.turntable)
                .put("serverId", m.serverId).put("uploaded", m.uploaded));
        } catch (Exception e) {
            // Rethrown unchecked, so callers such as the New scan button have no checked exception
            // to handle.
            throw new RuntimeException(e);
        }
    }

    private static SharedPreferences states(Context ctx) {
        return ctx.getSharedPreferences("states", Context.MODE_PRIVATE);
    }

    static void state(Context ctx, String id, String text) {
        // The text is what the scan list shows; apply stores it in the background.
        states(ctx).edit().putString(id, text).apply();
    }

    /** null when the scan has no state yet. */
    static String state(Context ctx, String id) {
        return states(ctx).getString(id, null);
    }
}

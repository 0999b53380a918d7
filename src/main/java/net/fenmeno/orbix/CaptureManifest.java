/*
 * Reads and rewrites JSON files in a scan folder. add appends a shot entry to the shots array of
 * manifest.json, and setJob stores the job id there; each one reads the whole file, changes it and
 * writes it back through write. Captures also stores meta.json through read and write.
 */
package net.fenmeno.orbix;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** manifest.json of a scan folder: the PC job's id and each kept shot's slot. */
final class CaptureManifest {
    private CaptureManifest() {}

    static void add(File dir, String file, int band, int sector) throws IOException, JSONException {
        File f = new File(dir, "manifest.json");
        JSONObject o = read(f);
        // append creates the shots array on the first call and adds to it afterwards.
        o.append("shots", new JSONObject().put("file", file).put("band", band).put("sector", sector));
        write(f, o);
    }

    static void setJob(File dir, String job) throws IOException, JSONException {
        File f = new File(dir, "manifest.json");
        // put replaces any job id stored earlier.
        write(f, read(f).put("job", job));
    }

    /** An empty object when the file is not there yet. */
    static JSONObject read(File f) throws IOException, JSONException {
        if (!f.exists()) return new JSONObject();
        return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    /** Through a .tmp file and a rename, so a crash never leaves half a file. */
    static void write(File f, JSONObject o) throws IOException {
        // A failed rename leaves the .tmp file in place and f with its previous content.
        File tmp = new File(f.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(o.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!tmp.renameTo(f)) throw new IOException("can't write " + f);
    }
}

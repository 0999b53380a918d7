/*
 * Builds the start screen in code. Address and key fields are saved through Api.pair; a form
 * writes a new scan's meta.json and opens CaptureActivity; and a list shows every scan with its
 * state. The list is rebuilt in onResume and after each action. An uploaded scan gets buttons that
 * download its result files on a background thread into files/results/<job>/ and open
 * ViewerActivity. CaptureActivity reuses button.
 */
package net.fenmeno.orbix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/** The start screen: pairing with the PC, a new scan, and every scan's state. */
public class ScansActivity extends Activity {
    /**
     * Holds the per-scan rows; refresh empties and refills it.
     */
    private LinearLayout list;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        // Children are added in a fixed order: address, key, Save, name, steps, mesh, turntable,
        // New scan, then the list. AppTest reaches them by that index.
        EditText url = edit(col, "PC address, such as http://192.168.1.20:7090",
            Api.prefs(this).getString("url", ""));
        EditText key = edit(col, "pairing key from the PC's /pair page",
            Api.prefs(this).getString("key", ""));
        button(col, "Save", v -> {
            Api.pair(this, url.getText().toString(), key.getText().toString());
            // Scans waiting for the pairing go up by themselves.
            Uploader.retryAll(this, true);
            refresh();
        });
        EditText name = edit(col, "scan name", "");
        EditText steps = edit(col, "training steps", "7000");
        steps.setInputType(InputType.TYPE_CLASS_NUMBER);
        CheckBox mesh = new CheckBox(this), turntable = new CheckBox(this);
        mesh.setText("mesh");
        turntable.setText("turntable");
        col.addView(mesh);
        col.addView(turntable);
        button(col, "New scan", v -> {
            if (name.getText().toString().isEmpty()) {
                Toast.makeText(this, "name the scan first", Toast.LENGTH_SHORT).show();
                return;
            }
            Captures.Meta m = new Captures.Meta();
            // The creation time in milliseconds, which Captures.all sorts on.
            m.id = String.valueOf(System.currentTimeMillis());
            m.name = name.getText().toString();
            String s = steps.getText().toString();
            // Empty text falls back to 7000; a number too large for int makes parseInt throw.
            m.steps = s.isEmpty() ? 7000 : Integer.parseInt(s);
            m.mesh = mesh.isChecked();
            m.turntable = turntable.isChecked();
            // meta.json is written before CaptureActivity starts, since that screen receives only
            // the id.
            Captures.save(this, m.id, m);
            startActivity(new Intent(this, CaptureActivity.class).putExtra("local", m.id));
        });
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        col.addView(list);
        ScrollView sv = new ScrollView(this);
        sv.addView(col);
        setContentView(sv);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    private void refresh() {
        list.removeAllViews();
        for (Captures.Meta m : Captures.all(this)) {
            String st = Captures.state(this, m.id);
            TextView t = new TextView(this);
            // A scan with no stored state shows "not sent".
            t.setText(m.name + ": " + (st == null ? "not sent" : st));
            list.addView(t);
            // Only uploaded scans get View, plus Mesh when mesh was chosen; each lambda captures
            // its own m.
            if (!m.uploaded) continue;
            button(list, "View", v -> view(m, "splat"));
            if (m.mesh) button(list, "Mesh", v -> view(m, "mesh"));
        }
    }

    /** Fetches the files the kind needs, each once, then opens the viewer. */
    private void view(Captures.Meta m, String kind) {
        // Downloads run off the UI thread; a failure is recorded as the scan's state and the list
        // is redrawn through runOnUiThread.
        new Thread(() -> {
            // Results are kept per PC job id, so a second view reuses the files already there.
            File d = new File(getFilesDir(), "results/" + m.serverId);
            d.mkdirs();
            try {
                for (String n : kind.equals("mesh") ? new String[] {"mesh.glb"}
                        : new String[] {"scene.splat", "view.json"}) {
                    File f = new File(d, n);
                    // A file is fetched only when missing; fetch renames only complete downloads,
                    // so an existing file is whole.
                    if (!f.exists()) Api.fetch(this, m.serverId, n, f);
                }
                startActivity(new Intent(this, ViewerActivity.class)
                    .putExtra("job", m.serverId).putExtra("kind", kind));
            } catch (Exception e) {
                Captures.state(this, m.id, "result not ready: " + e.getMessage());
                runOnUiThread(this::refresh);
            }
        }).start();
    }

    private EditText edit(LinearLayout col, String hint, String text) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setText(text);
        col.addView(e);
        return e;
    }

    /**
     * Uses the column's context, so any activity can add buttons with it.
     */
    static void button(LinearLayout col, String text, View.OnClickListener l) {
        Button b = new Button(col.getContext());
        b.setText(text);
        b.setOnClickListener(l);
        col.addView(b);
    }
}

/*
 * Runs one scan's photo session. Each Shoot starts the camera app writing a .tmp file in the scan
 * folder, and the result is renamed, measured by Shots and checked by Gate against the shots kept
 * so far. A kept shot is counted on the RingView's Coverage at the slot the rotation-vector sensor
 * gave when Shoot was pressed, and appended to manifest.json; a dropped one is deleted. Send marks
 * the scan as waiting and hands it to Uploader. The sensor is listened to only between onResume
 * and onPause.
 */
package net.fenmeno.orbix;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Photos through the phone's camera app, each gated, the kept ones counted on the ring.
 *  Extra: local (the scan id). */
public class CaptureActivity extends Activity implements SensorEventListener {
    /**
     * Shots that passed the gate, in order; its size picks the next file name and Gate compares
     * each new shot against it.
     */
    private final List<Gate.Shot> kept = new ArrayList<>();
    private RingView ring;
    private TextView status;
    private ImageView thumb;
    /**
     * next is set by shoot and read back in onActivityResult to find the same files.
     */
    private String id, next;
    private File dir;
    /** The camera's slot now, and when the photo being taken was shot. */
    private int[] slot = {0, 0}, shotSlot;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        id = getIntent().getStringExtra("local");
        // The folder may not exist until shoot calls mkdirs.
        dir = Captures.dir(this, id);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        ring = new RingView(this);
        ring.cov = new Coverage();
        // The ring is a square as wide as the screen.
        int side = getResources().getDisplayMetrics().widthPixels;
        col.addView(ring, new LinearLayout.LayoutParams(side, side));
        status = new TextView(this);
        thumb = new ImageView(this);
        col.addView(status);
        col.addView(thumb);
        ScansActivity.button(col, "Shoot", v -> shoot());
        ScansActivity.button(col, "Send", v -> {
            // At least one kept photo is needed; the photos are already on disk, so the screen can
            // close right after enqueueing.
            if (kept.isEmpty()) {
                Toast.makeText(this, "take a photo first", Toast.LENGTH_SHORT).show();
                return;
            }
            Captures.state(this, id, "waiting to upload");
            Uploader.enqueue(this, id);
            finish();
        });
        setContentView(col);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SensorManager sm = getSystemService(SensorManager.class);
        Sensor s = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // Without this sensor, slot stays {0, 0} and every kept shot counts in band 0, sector 0.
        if (s != null) sm.registerListener(this, s, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getSystemService(SensorManager.class).unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent e) {
        // A new array is assigned each time, so an array already held in shotSlot keeps its
        // values.
        slot = Coverage.slot(e.values);
    }

    @Override
    public void onAccuracyChanged(Sensor s, int accuracy) {}

    private void shoot() {
        // The slot is taken at the press; while the camera app is in front onPause has stopped the
        // sensor, and onActivityResult files the shot under shotSlot.
        shotSlot = slot;
        // Dropped photos are deleted, so the next name follows the kept ones.
        next = String.format(Locale.ROOT, "%03d.jpg", kept.size() + 1);
        // FileProvider hands the camera app a content URI for the .tmp file, and the flag lets it
        // write there.
        dir.mkdirs();
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this,
                "net.fenmeno.orbix.files", new File(dir, next + ".tmp")))
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), 1);
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        // Rebuilds the two paths shoot used from next.
        File tmp = new File(dir, next + ".tmp"), f = new File(dir, next);
        // A cancelled capture leaves no file behind.
        if (res != RESULT_OK) {
            tmp.delete();
            return;
        }
        tmp.renameTo(f);
        // measure may already add a reason, for instance for an unreadable file, and check then
        // leaves that shot alone.
        Gate.Shot s = Shots.measure(f);
        Gate.check(s, kept);
        thumb.setImageBitmap(Shots.thumb(f, 320));
        // Only a shot with no reasons joins kept, adds to the ring's count and is appended to the
        // manifest with its slot.
        if (s.reasons.isEmpty()) {
            kept.add(s);
            ring.cov.add(shotSlot[0], shotSlot[1]);
            try {
                CaptureManifest.add(dir, next, shotSlot[0], shotSlot[1]);
                status.setText("kept " + next + " (" + kept.size() + " kept)");
            } catch (Exception e) {
                // A manifest failure is only shown; the shot stays kept and counted.
                status.setText(e.toString());
            }
        } else {
            // f was renamed from tmp above, so deleting it leaves neither file.
            f.delete();
            status.setText("dropped " + next + ": " + String.join(", ", s.reasons));
        }
        // The ring's cursor marks the last shot's slot, whether kept or dropped.
        ring.curBand = shotSlot[0];
        ring.curSector = shotSlot[1];
        ring.invalidate();
    }
}

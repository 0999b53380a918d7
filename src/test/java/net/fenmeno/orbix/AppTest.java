/*
 * Drives the app's screens and upload work under Robolectric against PcServer, an in-process HTTP
 * server with key1 and jobs under the cache folder. setUp gives WorkManager a synchronous
 * executor, so enqueued upload work runs on the test thread once its constraints are met. The
 * helpers start the launcher, build scan 7 with two photos, run its upload and play the camera
 * app. Views are reached by child index, so the tests follow the order in which the activities add
 * them.
 */
package net.fenmeno.orbix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import stubs.PcServer;

/** The jobs from the launcher, against the PC stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    final Context ctx = RuntimeEnvironment.getApplication();
    PcServer pc;

    @Before public void setUp() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx,
            new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // Port 0 asks for any free port; tests use pc.url as the address.
        pc = new PcServer(0, new File(ctx.getCacheDir(), "pc"), "key1");
    }

    @After public void tearDown() {
        // Stops the server, so the next test starts its own.
        pc.http.stop(0);
        WorkManagerTestInitHelper.closeWorkDatabase();
    }

    /** The activity's outermost view. */
    static ViewGroup top(Activity a) {
        // android.R.id.content holds the view given to setContentView: the ScrollView for
        // ScansActivity, or the column for CaptureActivity.
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The launcher's column of views. */
    ViewGroup launch() {
        // Starts ScansActivity with the launcher intent and returns its column, the ScrollView's
        // only child.
        Intent i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        return (ViewGroup) top(Robolectric.buildActivity(ScansActivity.class, i).setup().get())
            .getChildAt(0);
    }

    /** A saved scan "7" with two photos and its manifest. */
    Captures.Meta scan() throws Exception {
        Captures.Meta m = new Captures.Meta();
        m.name = "mug";
        m.mesh = true;
        // m.id is left null; save writes under "7", and meta takes the id from the folder name.
        Captures.save(ctx, "7", m);
        File d = Captures.dir(ctx, "7");
        for (int i = 1; i <= 2; i++) {
            // Files of 100000 and 200000 bytes; the second needs several 65536-byte reads to send.
            Files.write(new File(d, "00" + i + ".jpg").toPath(), new byte[100000 * i]);
            // Entries at band 0, sectors 1 and 2.
            CaptureManifest.add(d, "00" + i + ".jpg", 0, i);
        }
        return m;
    }

    /** Enqueues scan 7, runs it, and returns its work state. */
    WorkInfo.State run() throws Exception {
        Uploader.enqueue(ctx, "7");
        WorkManager wm = WorkManager.getInstance(ctx);
        // The scan's unique work is named upload-7; its only entry is the one just enqueued.
        WorkInfo w = wm.getWorkInfosForUniqueWork("upload-7").get().get(0);
        // Meeting the constraints makes the synchronous executor run the worker before the state
        // is read.
        WorkManagerTestInitHelper.getTestDriver(ctx).setAllConstraintsMet(w.getId());
        // SUCCEEDED when the worker finished; ENQUEUED when it asked to retry.
        return wm.getWorkInfoById(w.getId()).get().getState();
    }

    @Test public void pairAndStartAScan() throws Exception {
        scan();
        ViewGroup col = launch();
        ((TextView) col.getChildAt(0)).setText(pc.url);
        ((TextView) col.getChildAt(1)).setText("key1");
        // Save pairs and calls retryAll, which puts the saved scan 7 into the waiting state.
        col.getChildAt(2).performClick();
        assertTrue(Api.configured(ctx));
        assertEquals("waiting to upload", Captures.state(ctx, "7"));
        Activity a = (Activity) col.getContext();
        // New scan with an empty name shows a toast and starts nothing.
        col.getChildAt(7).performClick();
        assertEquals("name the scan first", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        ((TextView) col.getChildAt(3)).setText("mug");
        // Child 5 checks mesh; turntable at 6 stays unchecked.
        col.getChildAt(5).performClick();
        col.getChildAt(7).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), i.getComponent().getClassName());
        Captures.Meta m = Captures.meta(ctx, i.getStringExtra("local"));
        assertEquals("mug", m.name);
        // The steps field kept its prefilled 7000.
        assertEquals(7000, m.steps);
        assertTrue(m.mesh && !m.turntable);
    }

    /** A 400x300 JPEG: flat grey, or when sharp a left-to-right ramp with a fine checker. */
    static byte[] jpeg(int grey, boolean sharp, int quality) {
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // Multiplying by 0x10101 sets red, green and blue to the same level. The sharp variant
        // adds a 4-pixel checker of plus or minus 40 and a ramp falling 1 every 10 pixels, so grey
        // 150 spans 71 to 190.
        for (int y = 0; y < 300; y++)
            for (int x = 0; x < 400; x++)
                b.setPixel(x, y, 0xFF000000
                    | (grey + (sharp ? (x / 4 + y / 4) % 2 * 80 - 40 - x / 10 : 0)) * 0x10101);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 60 against 90 changes the bytes but keeps the picture, so the gate sees a
        // duplicate.
        b.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    /** Plays the camera app: writes a photo where the capture screen asked for one. */
    static void shoot(Activity a, byte[] photo) throws Exception {
        // Child 3 is the Shoot button.
        top(a).getChildAt(3).performClick();
        // Writes to the EXTRA_OUTPUT uri of the intent Shoot started, as a camera app would.
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        try (OutputStream out = a.getContentResolver().openOutputStream(
                i.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(photo);
        }
        // RESULT_OK runs onActivityResult with the photo already in place.
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, null);
    }

    @Test public void shootGateCountAndSend() throws Exception {
        Captures.save(ctx, "7", new Captures.Meta());
        SensorManager sm = ctx.getSystemService(SensorManager.class);
        Sensor rv = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        // The sensor is added before setup, so onResume finds it and listens.
        shadowOf(sm).addSensor(rv);
        Activity a = Robolectric.buildActivity(CaptureActivity.class,
            new Intent(ctx, CaptureActivity.class).putExtra("local", "7")).setup().get();
        // Tilted 30 degrees down, facing east: band 1, sector 6.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rv)
            .setValues(new float[] {0.3536f, -0.3536f, -0.6124f, 0.6124f}).build());
        ViewGroup col = top(a);
        TextView status = (TextView) col.getChildAt(1);
        // A sharp first shot is kept as 001.jpg at band 1, sector 6.
        shoot(a, jpeg(150, true, 90));
        assertEquals("kept 001.jpg (1 kept)", status.getText().toString());
        assertEquals(1, ((RingView) col.getChildAt(0)).cov.count(1, 6));
        assertNotNull(((ImageView) col.getChildAt(2)).getDrawable());
        assertEquals("{\"file\":\"001.jpg\",\"band\":1,\"sector\":6}", CaptureManifest.read(
            new File(Captures.dir(ctx, "7"), "manifest.json")).getJSONArray("shots").get(0).toString());
        // Flat grey has no detail, so it fails as blurry and its file is deleted.
        shoot(a, jpeg(130, false, 90));
        assertEquals("dropped 002.jpg: blurry", status.getText().toString());
        assertFalse(new File(Captures.dir(ctx, "7"), "002.jpg").exists());
        // Still named 002.jpg because the drop freed the name; its hash matches 001.jpg.
        shoot(a, jpeg(150, true, 60));
        assertEquals("dropped 002.jpg: same as 001.jpg", status.getText().toString());
        // Nine bytes aren't a JPEG; measure's own reason is the only one.
        shoot(a, new byte[9]);
        assertEquals("dropped 002.jpg: can't be read", status.getText().toString());
        // Child 4 is Send; with one kept shot it enqueues the upload.
        col.getChildAt(4).performClick();
        assertEquals("waiting to upload", Captures.state(ctx, "7"));
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(ctx)
            .getWorkInfosForUniqueWork("upload-7").get().get(0).getState());
    }

    @Test public void sendsAScan() throws Exception {
        scan();
        Api.pair(ctx, pc.url, "key1");
        assertEquals(WorkInfo.State.SUCCEEDED, run());
        Captures.Meta m = Captures.meta(ctx, "7");
        assertTrue(m.uploaded);
        assertEquals("on the PC: queued", Captures.state(ctx, "7"));
        // The server stores each job's files under pc.dir/<job id>.
        File job = new File(pc.dir, m.serverId);
        for (String f : new String[] {"001.jpg", "002.jpg", "manifest.json"})
            assertArrayEquals(Files.readAllBytes(new File(Captures.dir(ctx, "7"), f).toPath()),
                Files.readAllBytes(new File(job, f).toPath()));
        // meta.json stays on the phone; only the photos and the manifest go up.
        assertFalse(new File(job, "meta.json").exists());
        // The uploaded manifest carries the job id, so setJob ran before it was sent.
        assertEquals(m.serverId, CaptureManifest.read(new File(job, "manifest.json")).getString("job"));
    }

    @Test public void waitsForPairingAndTheRightKey() throws Exception {
        scan();
        // Without a pairing the worker asks to retry, leaving the work enqueued.
        assertEquals(WorkInfo.State.ENQUEUED, run());
        assertEquals("waiting: connect the PC in Settings", Captures.state(ctx, "7"));
        Api.pair(ctx, pc.url, "wrong");
        // After re-pairing, retryAll queues the scan again, and the wrong key gives a new waiting
        // message.
        Uploader.retryAll(ctx, true);
        assertEquals(WorkInfo.State.ENQUEUED, run());
        assertTrue(Captures.state(ctx, "7").startsWith("waiting: Wrong key."));
    }

    @Test public void aScanAlreadyOnThePcCountsAsUploaded() throws Exception {
        Captures.Meta m = scan();
        Api.pair(ctx, pc.url, "key1");
        // The job already exists and has started before the worker runs; the worker still succeeds
        // and marks the scan uploaded.
        m.serverId = Api.create(ctx, "mug", 7000, true, false);
        Captures.save(ctx, "7", m);
        Api.start(ctx, m.serverId);
        assertEquals(WorkInfo.State.SUCCEEDED, run());
        assertTrue(Captures.meta(ctx, "7").uploaded);
    }

    /** What the viewer's WebViewClient answers for url. */
    static byte[] serve(WebView wv, String url) throws Exception {
        // A dynamic proxy whose every method returns Uri.parse(url); the viewer's client reads the
        // address from it.
        WebResourceRequest r = (WebResourceRequest) Proxy.newProxyInstance(
            WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
            (p, m, args) -> Uri.parse(url));
        return shadowOf(wv).getWebViewClient().shouldInterceptRequest(wv, r).getData().readAllBytes();
    }

    @Test public void listsScansAndViewsAResult() throws Exception {
        Captures.Meta m = scan();
        Api.pair(ctx, pc.url, "key1");
        // The job is only created, but meta says uploaded, so the list shows View and Mesh.
        m.serverId = Api.create(ctx, "mug", 1, true, false);
        m.uploaded = true;
        // Saved as scan 8, so the list shows 8 above 7.
        Captures.save(ctx, "8", m);
        Captures.state(ctx, "8", "on the PC: queued");
        // The result is placed straight into the server's job folder for fetch to find.
        File glb = new File(pc.dir, m.serverId + "/result/mesh.glb");
        glb.getParentFile().mkdirs();
        Files.write(glb.toPath(), new byte[] {7});
        // Child 8 is the list: scan 8's text, View and Mesh at 0 to 2, then scan 7's text at 3
        // with no buttons.
        ViewGroup list = (ViewGroup) launch().getChildAt(8);
        assertEquals("mug: on the PC: queued", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("mug: not sent", ((TextView) list.getChildAt(3)).getText().toString());
        // Mesh downloads on a background thread, so the test polls up to 5 seconds for the started
        // intent.
        list.getChildAt(2).performClick();
        Activity a = (Activity) list.getContext();
        Intent i = null;
        for (int t = 0; t < 100 && (i = shadowOf(a).getNextStartedActivity()) == null; t++)
            Thread.sleep(50);
        WebView wv = (WebView) top(Robolectric.buildActivity(ViewerActivity.class, i).setup().get());
        String o = ViewerActivity.ORIGIN + "/", url = shadowOf(wv).getLastLoadedUrl();
        String res = o + "results/" + m.serverId + "/mesh.glb";
        // The viewer page receives the mesh's address, under the app origin, as a query parameter.
        assertEquals(o + "assets/viewer/mesh.html?mesh=" + Uri.encode(res), url);
        assertTrue(new String(serve(wv, url)).contains("viewer.js"));
        // The fetched copy, from files/results/<job>/.
        assertArrayEquals(new byte[] {7}, serve(wv, res));
        // The stand-in holds no splat.
        list.getChildAt(1).performClick();
        // Polls until the state no longer starts with "on".
        for (int t = 0; t < 100 && Captures.state(ctx, "8").startsWith("on"); t++) Thread.sleep(50);
        assertEquals("result not ready: HTTP 404: not there", Captures.state(ctx, "8"));
    }
}

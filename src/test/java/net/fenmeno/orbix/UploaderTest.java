package net.fenmeno.orbix;

import static org.junit.Assert.*;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PcServer;

/** Job 5: a scan goes to the PC stand-in through WorkManager. */
@RunWith(RobolectricTestRunner.class)
public class UploaderTest {
    final Context ctx = RuntimeEnvironment.getApplication();
    PcServer pc;

    @Before public void setUp() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx,
            new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        pc = new PcServer(0, new File(ctx.getCacheDir(), "pc"), "key1");
    }

    @After public void tearDown() {
        pc.http.stop(0);
        WorkManagerTestInitHelper.closeWorkDatabase();
    }

    /** A saved scan "7" with two photos and its manifest. */
    static Captures.Meta scan(Context ctx) throws Exception {
        Captures.Meta m = new Captures.Meta();
        m.name = "mug";
        m.steps = 7000;
        m.mesh = true;
        Captures.save(ctx, "7", m);
        File d = Captures.dir(ctx, "7");
        for (int i = 1; i <= 2; i++) {
            Files.write(new File(d, "00" + i + ".jpg").toPath(), new byte[100000 * i]);
            CaptureManifest.add(d, "00" + i + ".jpg", 0, i);
        }
        return m;
    }

    /** Enqueues scan 7, runs it, and returns its work state. */
    WorkInfo.State run() throws Exception {
        Uploader.enqueue(ctx, "7");
        WorkManager wm = WorkManager.getInstance(ctx);
        WorkInfo w = wm.getWorkInfosForUniqueWork("upload-7").get().get(0);
        WorkManagerTestInitHelper.getTestDriver(ctx).setAllConstraintsMet(w.getId());
        return wm.getWorkInfoById(w.getId()).get().getState();
    }

    @Test public void sendsAScan() throws Exception {
        scan(ctx);
        Api.pair(ctx, pc.url, "key1");
        assertEquals(WorkInfo.State.SUCCEEDED, run());
        Captures.Meta m = Captures.meta(ctx, "7");
        assertTrue(m.uploaded);
        assertEquals("on the PC: queued", Captures.state(ctx, "7"));
        File job = new File(pc.dir, m.serverId);
        File d = Captures.dir(ctx, "7");
        for (String f : new String[] {"001.jpg", "002.jpg", "manifest.json"})
            assertArrayEquals(Files.readAllBytes(new File(d, f).toPath()),
                Files.readAllBytes(new File(job, f).toPath()));
        assertFalse(new File(job, "meta.json").exists());
        JSONObject man = CaptureManifest.read(new File(job, "manifest.json"));
        assertEquals(m.serverId, man.getString("job"));
        assertEquals(2, man.getJSONArray("shots").getJSONObject(1).getInt("sector"));
    }

    @Test public void waitsForPairingAndTheRightKey() throws Exception {
        scan(ctx);
        assertEquals(WorkInfo.State.ENQUEUED, run());
        assertEquals("waiting: connect the PC in Settings", Captures.state(ctx, "7"));
        Api.pair(ctx, pc.url, "wrong");
        Uploader.retryAll(ctx, true);
        assertEquals(WorkInfo.State.ENQUEUED, run());
        assertTrue(Captures.state(ctx, "7").startsWith("waiting: Wrong key."));
        assertFalse(Captures.meta(ctx, "7").uploaded);
    }

    @Test public void aScanAlreadyOnThePcCountsAsUploaded() throws Exception {
        Captures.Meta m = scan(ctx);
        Api.pair(ctx, pc.url, "key1");
        m.serverId = Api.create(ctx, "mug", 7000, true, false);
        Captures.save(ctx, "7", m);
        Api.start(ctx, m.serverId);
        assertEquals(WorkInfo.State.SUCCEEDED, run());
        assertTrue(Captures.meta(ctx, "7").uploaded);
    }
}

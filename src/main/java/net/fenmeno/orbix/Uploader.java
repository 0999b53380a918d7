/*
 * Queues and runs one WorkManager job per scan, named upload- plus the local id, that sends the
 * scan's files to the paired PC. doWork checks the scan's metadata and folder, the pairing and the
 * device's load. It then runs in the foreground, creates the server job once, uploads the files in
 * name order with overall progress, and starts the job. Each outcome is written as a status line
 * through Captures.state, and every path that does not succeed returns retry, except a missing
 * scan.
 */
package net.fenmeno.orbix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ServiceInfo;

import androidx.core.app.NotificationCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONObject;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Sends a scan to the PC as one job, in a foreground worker so the OS keeps
 *  it alive in the background. */
public class Uploader extends Worker {
    static final String CH = "upload";

    public Uploader(Context ctx, WorkerParameters params) {
        super(ctx, params);
    }

    /** Re-enqueue every scan that hasn't been uploaded yet.  force=true
     *  replaces any existing work record so the worker actually gets queued. */
    static void retryAll(Context ctx, boolean force) {
        // Scans already marked uploaded are skipped; without force, KEEP leaves any unfinished
        // work of the same name untouched.
        for (Captures.Meta m : Captures.all(ctx)) {
            if (m.uploaded) continue;
            if (force) {
                Captures.state(ctx, m.id, "waiting to upload");
                enqueue(ctx, m.id, true);   // replaces a stale failure record
            } else {
                enqueue(ctx, m.id);
            }
        }
    }

    static void enqueue(Context ctx, String localId) { enqueue(ctx, localId, false); }

    /**
     * The unique name ties one queue entry to each scan, and the network constraint holds the
     * worker until a connection exists.
     */
    static void enqueue(Context ctx, String localId, boolean replace) {
        OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(Uploader.class)
            .setInputData(new Data.Builder().putString("local", localId).build())
            .setConstraints(new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build())
            // Exponential backoff starting at one minute.
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
            .build();
        // REPLACE discards the existing input data and retry record, so the
        // upload gets queued afresh.
        WorkManager.getInstance(ctx).enqueueUniqueWork(
            "upload-" + localId,
            replace ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP,
            req);
    }

    /**
     * Negative progress shows an indeterminate bar; the fixed id 11 makes each call update the
     * same notification.
     */
    private ForegroundInfo fg(String text, int progress) {
        Context ctx = getApplicationContext();
        NotificationManager nm =
            ctx.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(
            new NotificationChannel(CH, "Uploading scans",
                NotificationManager.IMPORTANCE_LOW));
        Notification n = new NotificationCompat.Builder(ctx, CH)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("Orbix")
            .setContentText(text)
            .setProgress(100, progress, progress < 0)
            .setOngoing(true)
            .build();
        return new ForegroundInfo(11, n,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }

    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        String localId = getInputData().getString("local");
        File src = new File(ctx.getFilesDir(), "captures/" + localId);
        Captures.Meta m = Captures.meta(ctx, localId);
        // This returns failure rather than retry, since with no metadata or folder there is
        // nothing to resend.
        if (m == null || !src.isDirectory()) return Result.failure();

        if (!Api.configured(ctx)) {
            // No pairing yet: say plainly what to do.
            Captures.state(ctx, localId,
                "waiting: connect the PC in Settings");
            return Result.retry();
        }

        // Only CRITICAL exceeds the CONSERVE limit, so a phone in battery saver still uploads;
        // audio playback or recording also defers the job.
        String busy = Pressure.why(ctx, Pressure.Level.CONSERVE);
        if (!busy.isEmpty()) {
            Captures.state(ctx, localId, "waiting: " + busy);
            return Result.retry();
        }
        try {
            setForegroundAsync(fg("Uploading " + m.name, -1));
            // Saving the new server id at once lets a later retry reuse that job instead of
            // creating another.
            if (m.serverId.isEmpty()) {
                m.serverId = Api.create(ctx, m.name, m.steps, m.mesh, m.turntable);
                Captures.save(ctx, localId, m);
            }
            CaptureManifest.setJob(src, m.serverId);

            File[] files = src.listFiles(f -> f.isFile()
                && !f.getName().equals("meta.json") && !f.getName().endsWith(".tmp"));
            // listFiles gives null on an I/O error; the empty array then uploads nothing and goes
            // straight to start.
            if (files == null) files = new File[0];
            Arrays.sort(files); // upload in name order
            long total = 0;
            for (File f : files) total += f.length();
            long done = 0;
            for (File f : files) {
                // Progress spans all files: with 3 MB and 2 MB files, 1 MB into the second gives
                // (3+1)*100/5 = 80%; max stops a division by zero when the total is 0.
                final long base = done;
                final long max = Math.max(1, total);
                Api.upload(ctx, m.serverId, f, sent -> {
                    int pct = (int) ((base + sent) * 100 / max);
                    Captures.state(ctx, localId, "uploading " + pct + "%");
                    setForegroundAsync(fg("Uploading " + m.name + ": " + pct + "%", pct));
                });
                done += f.length();
            }
            // uploaded is set only after the server accepts the start, so any earlier error leaves
            // the scan for retryAll.
            JSONObject res = Api.start(ctx, m.serverId);
            Captures.state(ctx, localId, "on the PC: " + res.optString("stage"));
            m.uploaded = true;
            Captures.save(ctx, localId, m);
            return Result.success();
        } catch (Api.HttpError e) {
            // A 409 whose body mentions already queued or locked ends the work as success instead
            // of retrying.
            if (e.code == HttpURLConnection.HTTP_CONFLICT && (e.body.contains("already queued")
                    || e.body.contains("locked"))) {
                m.uploaded = true;          // our job is already on the PC
                Captures.save(ctx, localId, m);
                return Result.success();
            }
            if (e.code == HttpURLConnection.HTTP_CONFLICT && e.body.contains("checksum")) {
                // A damaged file is sent again on retry.
                Captures.state(ctx, localId,
                    "some photos arrived damaged; sending them again");
                return Result.retry();
            }
            if (e.code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // Wrong pairing key: tell the user how to fix it.
                Captures.state(ctx, localId,
                    "waiting: Wrong key. On the PC open "
                    + "http://127.0.0.1:7090/pair, copy the key again and "
                    + "paste it in Settings (scans waiting here are kept and "
                    + "go up by themselves).");
                return Result.retry();
            }
            // Any other HTTP status keeps the scan queued and shows the server's message.
            Captures.state(ctx, localId, "upload paused: " + e.getMessage()
                + " (will retry)");
            return Result.retry(); // server erroring: back off and try later
        } catch (Exception e) {
            // Only the exception class name is shown, which keeps the status line short.
            Captures.state(ctx, localId, "waiting for the PC ("
                + e.getClass().getSimpleName() + "); will retry");
            return Result.retry(); // network/timeouts: try again later
        }
    }
}

/*
 * Wraps the PC's HTTP job API and keeps the pairing address and key in the "pairing" preferences,
 * which every call reads again. create makes a job and returns its id, upload sends one file,
 * start begins the job, and fetch saves a result file. All four go through request, which appends
 * the path to the saved address, adds the bearer key, and streams the body and the answer through
 * copy. Any status outside 2xx becomes an HttpError, so callers see failures only as exceptions.
 */
package net.fenmeno.orbix;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.function.LongConsumer;

/** The PC's HTTP API (shared/DESIGN.md), with the pairing settings. */
final class Api {
    private Api() {}

    /** Any answer outside 2xx. */
    static final class HttpError extends IOException {
        /**
         * code is the HTTP status; body is the server's error text decoded as UTF-8, or empty when
         * the connection gave no error stream.
         */
        final int code;
        final String body;

        HttpError(int code, String body) {
            super("HTTP " + code + ": " + body);
            this.code = code;
            this.body = body;
        }
    }

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("pairing", Context.MODE_PRIVATE);
    }

    /**
     * Both values are saved in one edit; apply writes to disk in the background, but later prefs
     * reads in this process see the new values at once.
     */
    static void pair(Context ctx, String url, String key) {
        prefs(ctx).edit().putString("url", url).putString("key", key).apply();
    }

    /**
     * True only when both entries are non-empty; a missing entry reads as the empty default.
     */
    static boolean configured(Context ctx) {
        return !prefs(ctx).getString("url", "").isEmpty() && !prefs(ctx).getString("key", "").isEmpty();
    }

    /**
     * Posts the settings as a JSON body and returns the id field of the JSON answer; an answer
     * without id throws JSONException.
     */
    static String create(Context ctx, String name, int steps, boolean mesh, boolean turntable)
            throws IOException, JSONException {
        byte[] b = new JSONObject().put("name", name).put("steps", steps).put("mesh", mesh)
            .put("turntable", turntable).toString().getBytes(StandardCharsets.UTF_8);
        return new JSONObject(request(ctx, "POST", "/jobs", new ByteArrayInputStream(b), b.length,
            null, null, null)).getString("id");
    }

    static void upload(Context ctx, String job, File file, LongConsumer progress) throws Exception {
        // A first pass reads the whole file only to compute its SHA-256, because the hash must be
        // in a header before the body streams on the second pass. %064x pads to 64 hex digits
        // because BigInteger drops leading zero bytes.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] buf = new byte[65536];
        try (InputStream in = new DigestInputStream(new FileInputStream(file), md)) {
            while (in.read(buf) > 0) ;
        }
        try (InputStream in = new FileInputStream(file)) {
            // The file's own name becomes the last path segment. progress hears running byte
            // counts from this second pass only.
            request(ctx, "PUT", "/jobs/" + job + "/files/" + file.getName(), in, file.length(),
                String.format("%064x", new BigInteger(1, md.digest())), progress, null);
        }
    }

    /**
     * Posts an empty body of length 0 and returns the server's JSON answer.
     */
    static JSONObject start(Context ctx, String job) throws IOException, JSONException {
        return new JSONObject(request(ctx, "POST", "/jobs/" + job + "/start",
            new ByteArrayInputStream(new byte[0]), 0, null, null, null));
    }

    /** A result file, through a .tmp file and a rename. */
    static void fetch(Context ctx, String job, String name, File file) throws IOException {
        // FileOutputStream truncates, so a .tmp file left by an earlier failed call is rewritten
        // from the start.
        File tmp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            request(ctx, "GET", "/jobs/" + job + "/result/" + name, null, 0, null, null, out);
        }
        // The rename happens only after the stream is closed and request returned, so file never
        // holds a partial download. On an error, the .tmp file stays and file is untouched.
        if (!tmp.renameTo(file)) throw new IOException("can't write " + file);
    }

    /** Sends body (len bytes) when there is one; the answer goes to out, or is returned. */
    private static String request(Context ctx, String method, String path, InputStream body, long len,
            String sha, LongConsumer progress, OutputStream out) throws IOException {
        // Collects either the error body, or the success body when out is null.
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        SharedPreferences p = prefs(ctx);
        HttpURLConnection c = (HttpURLConnection) new URL(p.getString("url", "") + path).openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(60000);
            c.setRequestMethod(method);
            c.setRequestProperty("Authorization", "Bearer " + p.getString("key", ""));
            if (sha != null) c.setRequestProperty("X-Sha256", sha);
            if (body != null) {
                c.setDoOutput(true);
                // Fixed-length mode streams the body without buffering it whole, so exactly len
                // bytes must be copied.
                c.setFixedLengthStreamingMode(len);
                try (OutputStream os = c.getOutputStream()) {
                    copy(body, os, progress);
                }
            }
            // For bodiless requests this call is what sends the request; it then waits for the
            // status line.
            int code = c.getResponseCode();
            if (code / 100 != 2) {
                // Without an error stream the HttpError body is empty.
                if (c.getErrorStream() != null) copy(c.getErrorStream(), answer, null);
                throw new HttpError(code, answer.toString("UTF-8"));
            }
            try (InputStream in = c.getInputStream()) {
                // When out is given, as by fetch, answer stays empty, and so does the returned
                // string.
                copy(in, out == null ? answer : out, null);
            }
            return answer.toString("UTF-8");
        } finally {
            // Runs on success and on failure alike.
            c.disconnect();
        }
    }

    /** Reports the bytes copied so far. */
    private static void copy(InputStream in, OutputStream out, LongConsumer progress)
            throws IOException {
        // Copies until read returns -1. progress gets the running total: a 100000-byte file read
        // as 65536 and then 34464 bytes reports 65536, then 100000.
        byte[] buf = new byte[65536];
        long n = 0;
        for (int r; (r = in.read(buf)) > 0; ) {
            out.write(buf, 0, r);
            n += r;
            if (progress != null) progress.accept(n);
        }
    }
}

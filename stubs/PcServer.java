/*
 * Serves an HTTP API on loopback only, from a folder where each job is a subfolder holding
 * job.json, uploaded files and a queued marker. Every call except GET pair needs the Bearer key. A
 * job must exist before files are put, and once start creates the marker, further uploads are
 * refused.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * STAND-IN for the PC app: its HTTP API (shared/DESIGN.md) for real, but it reconstructs
 * nothing; a result is any file put in <folder>/<job>/result/.
 * Run: java stubs/PcServer.java PORT FOLDER KEY
 */
public final class PcServer {
    public final HttpServer http;
    public final File dir;
    public final String key, url;

    public PcServer(int port, File dir, String key) throws IOException {
        this.dir = dir;
        this.key = key;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", x -> {
            try (x) {
                handle(x);
            } catch (Exception e) {
                throw new IOException(e);
            }
        });
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public static void main(String[] a) throws IOException {
        PcServer s = new PcServer(Integer.parseInt(a[0]), new File(a[1]), a[2]);
        System.out.println("PC stand-in at " + s.url + ", pairing key " + s.key);
    }

    private void handle(HttpExchange x) throws Exception {
        byte[] body = x.getRequestBody().readAllBytes();
        // "", "jobs", job, "files" | "start" | "result", name
        String[] p = x.getRequestURI().getPath().split("/");
        String call = x.getRequestMethod() + " "
            + (p.length > 3 ? p[3] : p.length > 1 ? p[1] : "");
        File job = new File(dir, p.length > 2 ? p[2] : "/"), queued = new File(job, "queued");
        if (call.equals("GET pair")) {
            boolean local = x.getRemoteAddress().getAddress().isLoopbackAddress();
            send(x, local ? 200 : 403, local ? "pairing key: " + key : "from this PC only");
        } else if (!("Bearer " + key).equals(x.getRequestHeaders().getFirst("Authorization"))) {
            send(x, 401, "wrong key");
        } else if (call.equals("POST jobs") && p.length == 2) {
            String id = UUID.randomUUID().toString().substring(0, 8);
            new File(dir, id).mkdirs();
            Files.write(new File(dir, id + "/job.json").toPath(), body);
            send(x, 200, "{\"id\": \"" + id + "\"}");
        } else if (!new File(job, "job.json").exists()) {
            send(x, 404, "no such job");
        } else if (call.equals("PUT files") && p.length == 5) {
            String sha = String.format("%064x",
                new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(body)));
            if (queued.exists()) send(x, 409, "locked");
            else if (!sha.equalsIgnoreCase(x.getRequestHeaders().getFirst("X-Sha256")))
                send(x, 409, "checksum mismatch");
            else {
                Files.write(new File(job, p[4]).toPath(), body);
                send(x, 200, "ok");
            }
        } else if (call.equals("POST start")) {
            if (queued.createNewFile()) send(x, 200, "{\"stage\": \"queued\"}");
            else send(x, 409, "already queued");
        } else if (call.equals("GET result") && p.length == 5
                && new File(job, "result/" + p[4]).isFile()) {
            x.sendResponseHeaders(200, 0);
            Files.copy(new File(job, "result/" + p[4]).toPath(), x.getResponseBody());
        } else {
            send(x, 404, "not there");
        }
    }

    private static void send(HttpExchange x, int code, String text) throws IOException {
        byte[] b = text.getBytes("UTF-8");
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
    }
}

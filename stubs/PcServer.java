package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * STAND-IN for the PC app that reconstructs scans: it speaks the PC's HTTP API of
 * shared/DESIGN.md for real (jobs, uploads checked by key and SHA-256, start, results)
 * but reconstructs nothing: a result is whatever file is put in <folder>/<job>/result/.
 * Run: java stubs/PcServer.java [port] [folder] [key]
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
            }
        });
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public static void main(String[] a) throws IOException {
        String key = a.length > 2 ? a[2] : UUID.randomUUID().toString().substring(0, 8);
        PcServer s = new PcServer(a.length > 0 ? Integer.parseInt(a[0]) : 7090,
            new File(a.length > 1 ? a[1] : "pc-jobs"), key);
        System.out.println("PC stand-in at " + s.url + ", pairing key " + key);
    }

    private void handle(HttpExchange x) throws IOException {
        byte[] body = x.getRequestBody().readAllBytes();
        String m = x.getRequestMethod();
        // "", "jobs", job, "files" | "start" | "result", name
        String[] p = x.getRequestURI().getPath().split("/");
        if (p.length == 2 && p[1].equals("pair")) {
            boolean local = x.getRemoteAddress().getAddress().isLoopbackAddress();
            send(x, local ? 200 : 403, local ? "pairing key: " + key : "from this PC only");
            return;
        }
        if (!("Bearer " + key).equals(x.getRequestHeaders().getFirst("Authorization"))) {
            send(x, 401, "wrong key");
            return;
        }
        if (m.equals("POST") && p.length == 2 && p[1].equals("jobs")) {
            String id = UUID.randomUUID().toString().substring(0, 8);
            File d = new File(dir, id);
            d.mkdirs();
            Files.write(new File(d, "job.json").toPath(), body);
            send(x, 200, "{\"id\": \"" + id + "\"}");
            return;
        }
        File job = p.length > 2 && p[1].equals("jobs") ? new File(dir, p[2]) : null;
        if (job == null || !new File(job, "job.json").exists()) {
            send(x, 404, "no such job");
            return;
        }
        File queued = new File(job, "queued");
        if (m.equals("PUT") && p.length == 5 && p[3].equals("files")) {
            String sha;
            try {
                sha = String.format("%064x",
                    new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(body)));
            } catch (Exception e) {
                throw new IOException(e);
            }
            if (queued.exists()) send(x, 409, "locked");
            else if (!sha.equalsIgnoreCase(x.getRequestHeaders().getFirst("X-Sha256")))
                send(x, 409, "checksum mismatch");
            else {
                Files.write(new File(job, p[4]).toPath(), body);
                send(x, 200, "ok");
            }
        } else if (m.equals("POST") && p.length == 4 && p[3].equals("start")) {
            if (!queued.createNewFile()) send(x, 409, "already queued");
            else send(x, 200, "{\"stage\": \"queued\"}");
        } else if (m.equals("GET") && p.length == 5 && p[3].equals("result")) {
            File f = new File(job, "result/" + p[4]);
            if (!f.isFile()) send(x, 404, "not ready");
            else send(x, 200, Files.readAllBytes(f.toPath()));
        } else {
            send(x, 404, "unknown call");
        }
    }

    private static void send(HttpExchange x, int code, String text) throws IOException {
        send(x, code, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int code, byte[] b) throws IOException {
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        x.getResponseBody().write(b);
    }
}

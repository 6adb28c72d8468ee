/*
 * Runs an HTTP server on the loopback address with a port the system picks. Tests fill the files
 * map and request url(path). Each request is answered from the map on the server's own thread,
 * honouring a single "bytes=" range and HEAD, and close() stops the server at once.
 */
package com.garviza.crisp.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Serves the files a test puts in it from 127.0.0.1, with HEAD and Range requests; others get 404. */
public class TestServer implements AutoCloseable {
    /**
     * Keys are request paths starting with "/". The map is concurrent because the test thread
     * writes while the server thread reads.
     */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpServer server;

    public TestServer() throws IOException {
        // Port 0 makes the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (HttpExchange ex = exchange) {
            byte[] body = files.get(ex.getRequestURI().getPath());
            if (body == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            // Example: for a 10-byte body, "bytes=4-" gives from 4, to 9 and status 206, with
            // Content-Range "bytes 4-9/10" and 6 bytes sent, while "bytes=2-100" clamps to to 9.
            int from = 0, to = body.length - 1, status = 200;
            String range = ex.getRequestHeaders().getFirst("Range");
            if (range != null && range.startsWith("bytes=")) {
                // A limit of -1 keeps the empty trailing piece, so ends[1] exists for an
                // open-ended range.
                String[] ends = range.substring(6).split("-", -1);
                from = Integer.parseInt(ends[0]);
                if (!ends[1].isEmpty()) to = Math.min(to, Integer.parseInt(ends[1]));
                status = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            }
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            if (ex.getRequestMethod().equals("HEAD")) {
                // HEAD always reports the full length, even for a range, and sends no body because
                // of the -1.
                ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
                ex.sendResponseHeaders(status, -1);
                return;
            }
            ex.sendResponseHeaders(status, to - from + 1);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body, from, to - from + 1);
            }
        } catch (IOException ignored) {
            // the player dropped the connection
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

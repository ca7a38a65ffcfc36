/*
 * Keeps every reply, request count and hold in concurrent maps keyed by request path, so a test
 * thread can change them while handler threads read them. The server starts serving in the
 * constructor, and close() must run to free the port and the threads. A held path sends its
 * headers, opens the test's latch and then waits on one shared release before writing its body.
 */
package com.mivorio.dev662530.app827090;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An HTTP server on 127.0.0.1 at a free port for tests: serve(path, …) sets the answer for a
 * path (others get 404), url(path) is the address the app is given, hits(path) counts requests.
 * hold(path) makes the answer wait after its headers until release().
 */
public final class LocalServer implements Closeable {
    private static final class Answer {
        final int status;
        final String contentType;
        final byte[] body;

        Answer(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private final HttpServer server;
    /**
     * A cached pool gives each request its own thread, so a handler blocked in a hold does not
     * stall requests for other paths.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Answer> answers = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private final Map<String, CountDownLatch> held = new ConcurrentHashMap<>();
    /**
     * One-shot: after the first release(), every held request, including ones that arrive later,
     * stops waiting at once.
     */
    private final CountDownLatch released = new CountDownLatch(1);

    public LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back; a backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Replaces any earlier answer for the path, even while the server runs, and returns this so
     * calls can be chained.
     */
    public LocalServer serve(String path, int status, String contentType, byte[] body) {
        answers.put(path, new Answer(status, contentType, body));
        return this;
    }

    public LocalServer serve(String path, String contentType, Path file) throws IOException {
        return serve(path, 200, contentType, Files.readAllBytes(file));
    }

    /**
     * The path is appended unchanged, so url("") gives the base address with no trailing slash.
     */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public int hits(String path) {
        final AtomicInteger count = hits.get(path);
        return count == null ? 0 : count.get();
    }

    /** The returned latch opens when a request for path is waiting for release(). */
    public CountDownLatch hold(String path) {
        final CountDownLatch arrived = new CountDownLatch(1);
        // The latch stays registered, so every later request for this path also goes through the
        // hold.
        held.put(path, arrived);
        return arrived;
    }

    public void release() {
        released.countDown();
    }

    private void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        // Counted before the lookup, so 404 requests count as well; the key is the path alone,
        // without the query string.
        hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
        Answer answer = answers.get(path);
        if (answer == null) {
            answer = new Answer(404, "text/plain", "not found".getBytes("UTF-8"));
        }
        exchange.getResponseHeaders().set("Content-Type", answer.contentType);
        // A length of -1 tells HttpServer that there is no body; otherwise the exact byte count is
        // sent.
        exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            final CountDownLatch arrived = held.get(path);
            if (arrived != null) {
                // Flushing pushes the headers out before waiting, so the client sees the response
                // begin while its body is still held.
                out.flush();
                arrived.countDown();
                // If release() does not come within 10 seconds, the body is sent anyway.
                released.await(10, TimeUnit.SECONDS);
            }
            out.write(answer.body);
        } catch (InterruptedException e) {
            // On interrupt the body is never written, but the stream still closes and the
            // interrupt flag is restored.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        // Releasing first wakes held handlers so they finish now instead of waiting out their
        // timeout; shutdownNow then interrupts any that are still running.
        release();
        server.stop(0);
        executor.shutdownNow();
    }
}

package com.soldetix.muse.proxy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An HTTP server on a free loopback port that answers every request with a fixed text and keeps
 * what it received (method, path, headers, body) for the test to check.
 */
public class LoopbackServer implements AutoCloseable {

    /** One request as the server received it. */
    public static class Received {
        public String method;
        public String uri;
        public Map<String, List<String>> headers;
        public String body;

        public String header(String name) {
            List<String> values = headers.get(name);
            // Several values of one header are joined with ", "; an absent header gives null.
            return values == null ? null : String.join(", ", values);
        }
    }

    private final HttpServer server;
    private final BlockingQueue<Received> received = new LinkedBlockingQueue<Received>();
    /**
     * Read on the server's threads.
     */
    private volatile String answer;

    public LoopbackServer(String answer) throws IOException {
        this.answer = answer;
        // Port 0 takes a free port from the system and backlog 0 the system default; only loopback
        // clients can connect.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Received r = new Received();
        r.method = exchange.getRequestMethod();
        r.uri = exchange.getRequestURI().toString();
        // Keeps the exchange's Headers map, whose key lookups ignore case.
        r.headers = exchange.getRequestHeaders();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            // The whole body is read before answering, because the reply echoes it.
            in.transferTo(body);
        }
        r.body = body.toString(StandardCharsets.UTF_8);
        received.add(r);
        // The fixed answer, plus ":" and the body when there is one. For example, answer "target"
        // with body "a=1" gives "target:a=1"; with no body just "target".
        byte[] data = (answer + (r.body.isEmpty() ? "" : ":" + r.body)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/plain");
        exchange.getResponseHeaders().add("X-Target", "loopback");
        // The length comes from the encoded bytes, not the string, since UTF-8 can take several
        // bytes per character.
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:port" + path */
    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    /** The next request received, waiting up to 5 seconds. */
    public Received next() throws InterruptedException {
        // Returns null if nothing arrives within 5 s.
        return received.poll(5, TimeUnit.SECONDS);
    }

    /** Forgets the requests received so far. */
    public void clear() {
        received.clear();
    }

    public int pending() {
        return received.size();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * Answers the first request on origin, in a thread of its own, with a cacheable reply (it has
     * Last-Modified) whose last header is "X-Last: kept" and whose body is "cached".
     */
    public static void answerOnceWithACacheableReply(ServerSocket origin) {
        // A single accept: only the first connection gets an answer.
        new Thread(() -> {
            try (Socket socket = origin.accept()) {
                InputStream in = socket.getInputStream();
                // Reads until four CR or LF bytes in a row, the blank line "\r\n\r\n" that ends
                // the request headers. Any other byte resets the count, and a request body is left
                // unread.
                for (int b, ends = 0; ends < 4 && (b = in.read()) != -1; ) {
                    ends = (b == '\r' || b == '\n') ? ends + 1 : 0;
                }
                // HTTP/1.0 with Content-Length 6, the length of "cached"; closing the socket ends
                // the reply.
                socket.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n"
                        + "Last-Modified: Mon, 01 Jan 2024 00:00:00 GMT\r\nContent-Length: 6\r\n"
                        + "X-Last: kept\r\n\r\ncached").getBytes(StandardCharsets.ISO_8859_1));
            } catch (Exception e) {
                // the test fails on the reply
            }
        }).start();
    }
}

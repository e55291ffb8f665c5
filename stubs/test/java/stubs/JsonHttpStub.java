package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Base of the HTTP stand-ins in this folder: an HTTP server on 127.0.0.1 (a free port) that hands each
 * request, with its JSON body, to {@link #handle}. Not a stand-in of its own.
 */
public abstract class JsonHttpStub {
    private HttpServer server;
    private int requests;

    /** The answer to one request: an HTTP status and a body. */
    protected static final class Reply {
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    protected static Reply ok(Object json) {
        return new Reply(200, String.valueOf(json));
    }

    protected static Reply notFound() {
        return new Reply(404, "");
    }

    /**
     * Answers one request; {@code body} is the request body as text.
     */
    protected abstract Reply handle(String method, String path, String query, String body) throws Exception;

    /** The body as a JSON object ({@code {}} when there is none). */
    protected static JSONObject json(String body) throws Exception {
        return body.startsWith("{") ? new JSONObject(body) : new JSONObject();
    }

    public synchronized JsonHttpStub start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        return this;
    }

    public void stop() {
        HttpServer running;
        synchronized (this) {
            running = server;
            server = null;
        }
        if (running != null) {
            running.stop(0);
        }
    }

    /** How many requests it has answered, on any path. */
    public synchronized int requests() {
        return requests;
    }

    /** The base URL, e.g. {@code http://127.0.0.1:40123}. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(in);
            String text = in.toString(StandardCharsets.UTF_8.name()).trim();
            synchronized (this) {
                requests++;
                reply = handle(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        exchange.getRequestURI().getQuery(), text);
            }
        } catch (Exception e) {
            reply = new Reply(500, String.valueOf(e));
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

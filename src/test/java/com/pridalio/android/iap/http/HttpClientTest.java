/*
 * Tests HttpClient.execute against a JDK HttpServer on a free loopback port that echoes the
 * request back, checking that method, content type and body arrive, that a non-200 reply is
 * reported without its body, and that a call from the main thread is refused. Successful calls run
 * on a worker thread through offMainThread, since execute refuses the thread the test runs on.
 */
package com.pridalio.android.iap.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes the method, the content type and the body; /missing answers 404 with a body.
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            String reply = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " " + body.toString(StandardCharsets.UTF_8.name());
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // Only the path /missing answers 404; every other path answers 200 with the same echo.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static <T> T offMainThread(Callable<T> call) throws Exception {
        // Waits without a time limit for the worker thread's result.
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    @Test
    public void postSendsHeadersAndBodyAndReadsTheReply() throws Exception {
        HttpRequest request = DefaultHttpRequest.builder()
                .setUrl(base + "/echo")
                .setMethod(HttpMethod.POST)
                .addHeader(HttpRequest.HEADER_CONTENT_TYPE, HttpRequest.CONTENT_TYPE_JSON)
                .setBody("{\"a\":1}")
                .build();
        HttpResponse response = offMainThread(() -> HttpClient.execute(request));
        assertTrue(response.isSuccess());
        // The echo is method, content type and body joined by single spaces.
        assertEquals("POST application/json {\"a\":1}", response.getBody());
    }

    @Test
    public void statusOtherThan200LeavesTheBodyUnread() throws Exception {
        HttpRequest request = DefaultHttpRequest.builder().setUrl(base + "/missing").setMethod(HttpMethod.GET).build();
        HttpResponse response = offMainThread(() -> HttpClient.execute(request));
        assertFalse(response.isSuccess());
        assertEquals(404, response.getStatusCode());
        // The 404 reply did carry a body, yet getBody is null: the client reads the body only on
        // success.
        assertNull(response.getBody());
    }

    @Test(expected = IllegalStateException.class)
    public void refusesTheMainThread() throws Exception {
        // Called directly on the Robolectric main thread, so execute throws IllegalStateException.
        HttpClient.execute(DefaultHttpRequest.builder().setUrl(base).setMethod(HttpMethod.GET).build());
    }
}

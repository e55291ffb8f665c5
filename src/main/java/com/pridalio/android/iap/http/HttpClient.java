package com.pridalio.android.iap.http;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.pridalio.android.iap.util.Preconditions;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Http client
 *
 * This makes request and returns http response.
 */
public class HttpClient {
    /**
     * Perform the request with given HttpRequest synchronously and returns HttpResponse.
     *
     * The method is synchronous, so you should call this method in async thread.
     *
     * @param request HttpRequest
     * @return HttpResponse
     * @throws IOException
     * @throws IllegalStateException if the http response instance cannot be created
     * @see HttpRequest
     * @see HttpResponse
     */
    @WorkerThread
    public static HttpResponse execute(@NonNull HttpRequest request) throws IOException {
        return HttpClient.execute(request, DefaultHttpResponse.class);
    }

    /**
     * Perform the request with given HttpRequest synchronously and returns HttpResponse.
     *
     * The method is synchronous, so you should call this method in async thread.
     *
     * @param request HttpRequest
     * @param clazz the {@link Class} type for initialize {@link HttpResponse}
     * @param <T> {@link HttpResponse} class
     * @return HttpResponse
     * @throws IOException
     * @throws IllegalStateException if the http response instance cannot be created
     * @see HttpRequest
     * @see HttpResponse
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    @WorkerThread
    public static <T extends HttpResponse> T execute(@NonNull HttpRequest request, @NonNull Class<T> clazz) throws IOException {
        // Fails fast on the main thread, because the network I/O below blocks.
        Preconditions.checkNotMainThread(
            HttpClient.class.getCanonicalName() + "#execute(HttpRequest, Class<T>) method should be called from the worker thread");
        Preconditions.checkNotNull(request, "request cannot be null");

        HttpURLConnection conn = null;
        InputStream is = null;
        OutputStream os = null;
        try {
            conn = (HttpURLConnection) request.getUrl().openConnection();
            conn.setReadTimeout(request.getReadTimeout());
            conn.setConnectTimeout(request.getConnectTimeout());
            // Any method other than GET turns on output below, even when there is no body to send.
            conn.setRequestMethod(request.getMethod());
            conn.setDoInput(true); // receive response

            String method = request.getMethod();
            if (!HttpMethod.GET.equals(method)) { // if not GET method
                conn.setDoOutput(true); // send body
            }

            // Set headers
            Map<String, String> headers = request.getHeaders();
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }

            // Headers must be set before connect(); setRequestProperty throws once the connection
            // is open.
            conn.connect(); // It may perform additional connection initialize logic, network handshaking and so on.

            // Check body and write HTTP body.
            String body = request.getBody();
            // getOutputStream() is only valid because doOutput was set; a body on a GET request
            // would fail here.
            if (body != null) {
                os = conn.getOutputStream();
                if (os != null) {
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, HttpRequest.CHARSET));
                    writer.write(body);
                    writer.flush();
                    writer.close();
                    os.close();
                }
            }

            int statusCode = conn.getResponseCode();
            String message = conn.getResponseMessage();
            String response = null;

            // The body is read only for 200; for any other status the response body stays null and
            // getErrorStream() is never read.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                if (is != null) {
                    // Uses the platform default charset, while the request body is written as
                    // UTF-8.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine() strips line breaks, so multi-line responses come back joined
                        // into one line.
                        sb.append(line);
                    }
                    response = sb.toString();
                }
            }

            // Create and returns response.
            T httpResponse;
            try {
                // The class needs a public no-argument constructor; any failure, including in the
                // setters, becomes IllegalStateException.
                httpResponse = clazz.newInstance();
                httpResponse.setStatusCode(statusCode);
                httpResponse.setMessage(message);
                httpResponse.setBody(response);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return httpResponse;
        } finally {
            // Close failures are only printed, so they never hide the result or an earlier
            // exception.
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}

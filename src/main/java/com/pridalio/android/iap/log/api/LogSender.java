/*
 * Posts a collection of log records as one JSON request to the endpoint URL for a fixed API
 * version and returns the HTTP response. The URL comes from the default LogEndpoint, and the body
 * from each record's data wrapped in JsonWrapper. The request runs through HttpClient with
 * five-second connect and read timeouts.
 */
package com.pridalio.android.iap.log.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.pridalio.android.iap.http.DefaultHttpRequest;
import com.pridalio.android.iap.http.HttpClient;
import com.pridalio.android.iap.http.HttpRequest;
import com.pridalio.android.iap.http.HttpResponse;
import com.pridalio.android.iap.log.queue.LogRecord;
import com.pridalio.android.iap.util.JsonWrapper;
import com.pridalio.android.iap.util.Preconditions;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;

public class LogSender {

    private static final int CONNECT_TIMEOUT_MS = 5 * 1000;
    private static final int READ_TIMEOUT_MS = 5 * 1000;

    private final String version;
    private final LogEndpoint endpoint;

    /**
     * The endpoint is fixed at construction, so every send from this instance targets the same URL
     * pattern.
     */
    private LogSender(@NonNull String version) {
        this.version = version;
        this.endpoint = LogEndpoint.getDefault();
    }

    @NonNull
    public static LogSender create(@NonNull String version) {
        return new LogSender(version);
    }

    @Nullable
    @WorkerThread
    public HttpResponse send(
            @NonNull Collection<? extends LogRecord> logCollection) throws IOException {
        // Runs Preconditions.checkNotMainThread before any network work; the message names the
        // worker thread as the required caller.
        Preconditions.checkNotMainThread(LogSender.class.getCanonicalName()
                + "#call(Collection<LogData>) method should be called from the worker thread");

        HttpResponse response = null;

        // A MalformedURLException from buildUrl is an IOException and escapes to the caller, as
        // does any IOException from HttpClient.execute, while a JSONException from building the
        // body is only printed and makes this method return null.
        try {
            URL url = endpoint.buildUrl(version);

            HttpRequest request = DefaultHttpRequest.builder()
                    .setUrl(url)
                    .setMethod("POST")
                    .addHeader("Content-Type", "application/json")
                    .setConnectTimeout(CONNECT_TIMEOUT_MS)
                    .setReadTimeout(READ_TIMEOUT_MS)
                    .setBody(buildBody(logCollection))
                    .build();

            response = HttpClient.execute(request);

        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        return response;
    }

    @NonNull
    private static String buildBody(
            @NonNull Collection<? extends LogRecord> logCollection) throws JSONException {
        // The raw list holds whatever getData returns for each record, in the collection's
        // iteration order.
        List jsonList = new ArrayList<>();

        for (LogRecord logData : logCollection) {
            Object element = logData.getData();
            jsonList.add(element);
        }

        Object jsonObject = new JsonWrapper(jsonList);
        return jsonObject.toString();
    }
}

/*
 * Each call builds the request and runs it synchronously on a pooled worker thread. It then posts
 * exactly one listener call to the main looper: onResponse with the parsed object, or onError with
 * a status and message.
 */
package com.milevo.mobill.net;

import android.os.Handler;
import android.os.Looper;

import com.pridalio.android.iap.http.HttpClient;
import com.pridalio.android.iap.http.HttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends a request through the SDK's HttpClient and reads its reply as a JSON object.
 */
public class JSONRequestRunner implements RequestRunner<JSONObject> {
    /**
     * One pool is shared by all runners; it makes new threads on demand and reuses idle ones.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private final AbstractRequest.Builder builder;
    /**
     * The listener always runs on the main thread, never on the worker.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    public JSONRequestRunner(AbstractRequest.Builder builder) {
        this.builder = builder;
    }

    @Override
    public void call(final ResponseListener<JSONObject> listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Building happens on the worker, so a malformed URL ends up in the
                    // IOException branch.
                    final HttpResponse response = HttpClient.execute(builder.build());
                    if (!response.isSuccess()) {
                        main.post(() -> listener.onError(response.getStatusCode(), response.getMessage()));
                        return;
                    }
                    try {
                        final JSONObject json = new JSONObject(response.getBody());
                        main.post(() -> listener.onResponse(json));
                    } catch (JSONException e) {
                        // The real status is reported, so a 200 whose body is not a JSON object
                        // still arrives as an error.
                        main.post(() -> listener.onError(response.getStatusCode(), e.toString()));
                    }
                } catch (IOException e) {
                    // -1 marks that no reply was received at all.
                    main.post(() -> listener.onError(-1, e.toString()));
                }
            }
        });
    }
}

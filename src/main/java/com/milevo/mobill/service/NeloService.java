/*
 * Errors are sent one at a time, in the order submitted, on a single background thread. init,
 * setUserId and the header part of error share the class lock, so each record sees one consistent
 * project, version and user. Only the collector URL is read without that lock, through a volatile
 * field. Send failures are logged and never reach the caller.
 */
package com.milevo.mobill.service;

import android.app.Application;
import android.util.Log;

import com.pridalio.android.iap.http.DefaultHttpRequest;
import com.pridalio.android.iap.http.HttpClient;
import com.pridalio.android.iap.http.HttpMethod;
import com.pridalio.android.iap.http.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the SDK's errors to the log collector (POST http://host:port/log, one JSON object each). Until init
 * nothing is sent. The system property {@code pridalio.nelo.url}, when set, replaces http://host:port.
 */
public class NeloService {
    private static final String TAG = "NeloService";
    private static final ExecutorService sender = Executors.newSingleThreadExecutor();

    /**
     * Volatile, so isInit and error see init's write without taking the lock.
     */
    private static volatile String collectorUrl;
    private static String project;
    private static String version;
    private static String userId;

    private NeloService() {
    }

    public static boolean isInit() {
        return collectorUrl != null;
    }

    public static synchronized void init(Application application, String host, int port, String projectName,
                                         String projectVersion) {
        project = projectName;
        version = projectVersion;
        collectorUrl = System.getProperty("pridalio.nelo.url", "http://" + host + ":" + port);
    }

    public static synchronized void setUserId(String id) {
        userId = id;
    }

    public static void error(Throwable throwable, int code, String message) {
        // Copied once, so a later init does not redirect this record.
        final String url = collectorUrl;
        if (url == null) {
            return;
        }
        final JSONObject record = new JSONObject();
        try {
            synchronized (NeloService.class) {
                // org.json removes a key whose value is null, so an unset userId is left out of
                // the record.
                record.put("project", project).put("version", version).put("userId", userId);
            }
            record.put("level", "ERROR").put("code", code).put("message", message)
                    .put("stackTrace", Log.getStackTraceString(throwable));
        } catch (JSONException e) {
            // If the record cannot be built, nothing is sent.
            return;
        }
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The response, whatever its status, is not read.
                    HttpClient.execute(DefaultHttpRequest.builder().setUrl(url + "/log").setMethod(HttpMethod.POST)
                            .addHeader(HttpRequest.HEADER_CONTENT_TYPE, HttpRequest.CONTENT_TYPE_JSON)
                            .setBody(record.toString()).build());
                } catch (IOException e) {
                    Log.w(TAG, "The log collector cannot be reached: " + e);
                }
            }
        });
    }
}

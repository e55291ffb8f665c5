/*
 * Multiplexes request and reply calls over one lazily opened socket. Each request registers its
 * callback under a fresh UUID, arms a timeout on the main looper and hands the send to a single
 * background thread, which opens or reopens the connection when needed. Replies, send errors and
 * timeouts all end in complete on the main thread, and whichever arrives first removes the
 * callback, so later ones find nothing and are dropped.
 */
package com.pridalio.android.gamebase;

import android.os.Handler;
import android.os.Looper;

import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.websocket.WebSocket;
import com.pridalio.android.gamebase.websocket.WebSocketRequestCallback;
import com.pridalio.android.gamebase.websocket.WebSocketResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The connection to the Gamebase server (GamebaseSystemInfo.getServerUrl). A request
 * {"apiId", "transactionId", "appId", "serverApiVersion", "osCode", "params"} is matched to its reply by
 * the transaction id; callbacks run on the main thread, with error 101 when no reply comes in time.
 */
public final class GamebaseWebSocket implements WebSocket.Listener {
    private static final String TAG = GamebaseWebSocket.class.getSimpleName();
    private static final String DOMAIN = GamebaseWebSocket.class.getCanonicalName();
    static final long REQUEST_TIMEOUT_MILLIS = 5000;

    private static final GamebaseWebSocket INSTANCE = new GamebaseWebSocket();

    /**
     * One thread, so sends and connection attempts happen one at a time in request order.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Guarded by its own lock because request may be called from other threads while complete runs
     * on the main thread.
     */
    private final Map<String, WebSocketRequestCallback> pending = new HashMap<>();
    private WebSocket webSocket;

    private GamebaseWebSocket() {
    }

    public static GamebaseWebSocket getInstance() {
        return INSTANCE;
    }

    public void request(final String apiId, final JSONObject params, final WebSocketRequestCallback callback) {
        final String transactionId = UUID.randomUUID().toString();
        synchronized (pending) {
            pending.put(transactionId, callback);
        }
        // The timer starts before sending, so connecting counts against the same 5000 ms; it is
        // not cancelled on a reply, but then finds no callback.
        main.postDelayed(() -> complete(transactionId, null, GamebaseError.newError(DOMAIN,
                GamebaseError.SOCKET_RESPONSE_TIMEOUT)), REQUEST_TIMEOUT_MILLIS);
        sender.execute(() -> {
            try {
                GamebaseSystemInfo info = GamebaseSystemInfo.getInstance();
                String message = new JSONObject().put("apiId", apiId).put("transactionId", transactionId)
                        .put("appId", info.getAppId()).put("serverApiVersion", info.getServerApiVersion())
                        .put("osCode", info.getOsCode()).put("params", params).toString();
                // connection() may block up to 5000 ms while connecting; a failure throws and is
                // reported as a socket error.
                connection().send(message);
                Logger.v(TAG, "request: " + apiId + " (" + transactionId + ")");
            } catch (Exception e) {
                main.post(() -> complete(transactionId, null,
                        GamebaseError.newError(DOMAIN, GamebaseError.SOCKET_ERROR, e)));
            }
        });
    }

    private synchronized WebSocket connection() throws InterruptedException {
        // Reconnects when there is no socket or it is no longer open; otherwise reuses it.
        if (webSocket == null || !webSocket.isOpen()) {
            webSocket = new WebSocket(URI.create(GamebaseSystemInfo.getInstance().getServerUrl()), this);
            if (!webSocket.connectBlocking(REQUEST_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
                throw new IllegalStateException("Cannot connect to " + GamebaseSystemInfo.getInstance().getServerUrl());
            }
        }
        return webSocket;
    }

    /**
     * Pending requests are not completed here; their timeouts answer them.
     */
    public synchronized void disconnect() {
        if (webSocket != null) {
            webSocket.close();
            webSocket = null;
        }
    }

    /** Calls the request's callback once, whichever comes first: the reply, an error or the timeout. */
    private void complete(String transactionId, WebSocketResponse response, GamebaseException exception) {
        WebSocketRequestCallback callback;
        WebSocket socket;
        synchronized (pending) {
            callback = pending.remove(transactionId);
        }
        // Read under the instance lock that connection and disconnect hold, so the callback sees
        // the current socket, which may be null.
        synchronized (this) {
            socket = webSocket;
        }
        if (callback != null) {
            callback.onCompleted(socket, response, exception);
        }
    }

    @Override
    public void onMessage(WebSocket socket, String message) {
        try {
            final WebSocketResponse response = new WebSocketResponse(message);
            // Parsed on the socket's thread, completed on the main thread; a reply whose id is
            // unknown or already timed out is ignored.
            main.post(() -> complete(response.getTransactionId(), response, null));
        } catch (JSONException e) {
            // Messages that are not JSON are only logged.
            Logger.w(TAG, "A message that is not JSON: " + message);
        }
    }

    @Override
    public void onClosed(WebSocket socket, String reason) {
        Logger.d(TAG, "closed: " + reason);
    }
}

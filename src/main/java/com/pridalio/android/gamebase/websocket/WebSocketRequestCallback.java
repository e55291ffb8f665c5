package com.pridalio.android.gamebase.websocket;

import com.pridalio.android.gamebase.base.GamebaseException;

/**
 * The answer to one request: the server's response, or the error (101 when no answer came in time).
 */
public interface WebSocketRequestCallback {
    /**
     * The reply, or the failure; a reply that did not come in time arrives as exception 101.
     */
    void onCompleted(WebSocket webSocket, WebSocketResponse response, GamebaseException exception);
}

/*
 * Wraps a Java-WebSocket client so text messages and the close reason reach one listener, each
 * call passing this socket so one listener can serve several connections; opening and errors
 * produce no callback.
 */
package com.pridalio.android.gamebase.websocket;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * One connection to the Gamebase server; every message it receives goes to the listener.
 */
public class WebSocket extends WebSocketClient {
    /** What arrives on the connection. */
    public interface Listener {
        void onMessage(WebSocket webSocket, String message);

        void onClosed(WebSocket webSocket, String reason);
    }

    private final Listener listener;

    public WebSocket(URI serverUri, Listener listener) {
        super(serverUri);
        this.listener = listener;
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    @Override
    public void onMessage(String message) {
        listener.onMessage(this, message);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        // Called on local and remote closes alike; the close code and remote flag are dropped.
        listener.onClosed(this, reason);
    }

    @Override
    public void onError(Exception ex) {
    }
}

package com.milevo.mobill.net;

/**
 * The answer of a request, on the main thread: the parsed body of a 2xx reply, or the HTTP status
 * (-1 when no reply came) and message.
 */
public interface ResponseListener<T> {
    void onResponse(T response);

    /**
     * A 2xx statusCode here means the body could not be read as JSON.
     */
    void onError(int statusCode, String message);
}

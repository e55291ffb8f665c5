package com.milevo.common;

/**
 * The outcome of a MOBILL call.
 */
public interface INEResult {
    boolean isSuccess();

    /**
     * On a server failure the message ends with the server's code in parentheses.
     */
    int getResultCode();

    String getResultString();
}

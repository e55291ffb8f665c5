package com.milevo.mobill.api.core;

import com.milevo.common.INEResult;

/**
 * The answer of a MOBILL server request: its result and the envelope's "result" data.
 */
public interface InAppCallback<T> {
    /**
     * data is JsonNull when the envelope had no result, and null on failure.
     */
    void onCallback(INEResult result, T data);
}

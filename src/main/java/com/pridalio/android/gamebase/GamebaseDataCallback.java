package com.pridalio.android.gamebase;

import com.pridalio.android.gamebase.base.GamebaseException;

/**
 * The answer of a call: its data, or the error.
 */
public interface GamebaseDataCallback<T> {
    void onCallback(T data, GamebaseException exception);
}

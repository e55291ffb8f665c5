package com.pridalio.android.gamebase;

import com.pridalio.android.gamebase.base.GamebaseException;

/**
 * The answer of a call with no data: null on success, or the error.
 */
public interface GamebaseCallback {
    /**
     * A non-null exception is the only failure signal. There is no data to check.
     */
    void onCallback(GamebaseException exception);
}

package com.pridalio.android.gamebase.launching.data;

import com.pridalio.android.gamebase.base.ValueObject;

/**
 * Whether the game can be played now, with the server's code and message for it.
 */
public class LaunchingStatus extends ValueObject {
    private int code;
    private String message;
    /**
     * False when the JSON omits it, since gson leaves a missing field at its default.
     */
    private boolean playable;

    public boolean isPlayable() {
        return playable;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}

/*
 * Keeps a self-rescheduling task on the main looper that sends the current user id and access
 * token under the "heartbeat" API. start clears any scheduled beat and posts one at once, so a
 * restart replaces the pending beat instead of adding one; stop cancels the next beat.
 */
package com.pridalio.android.gamebase;

import android.os.Handler;
import android.os.Looper;

import com.pridalio.android.gamebase.base.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the server, while a user is logged in, that the session is alive (API "heartbeat"), at the interval
 * the launching info gives.
 */
final class GamebaseHeartbeat {
    private static final String TAG = GamebaseHeartbeat.class.getSimpleName();
    private static final long DEFAULT_INTERVAL_MILLIS = 120000;
    private static final GamebaseHeartbeat INSTANCE = new GamebaseHeartbeat();

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable, so removeCallbacks finds every pending beat.
     */
    private final Runnable beat = this::beat;

    private GamebaseHeartbeat() {
    }

    static GamebaseHeartbeat getInstance() {
        return INSTANCE;
    }

    void start() {
        main.removeCallbacks(beat);
        main.post(beat);
    }

    void stop() {
        main.removeCallbacks(beat);
    }

    private void beat() {
        JSONObject params = new JSONObject();
        try {
            params.put("userId", GamebaseAuth.getInstance().getUserId())
                    .put("accessToken", GamebaseAuth.getInstance().getAccessToken());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        GamebaseWebSocket.getInstance().request("heartbeat", params, (webSocket, response, exception) -> {
            // A failed beat is only logged; response is read only when there is no exception.
            if (exception != null || !response.isSuccess()) {
                Logger.w(TAG, "heartbeat failed: " + (exception != null ? exception.getMessage() : response));
            }
        });
        // Interval from the launching info; missing info or a value of zero or less falls back to
        // 120000 ms, two minutes.
        long interval = GamebaseLaunching.getInstance().getLaunchingInfo() == null ? 0
                : GamebaseLaunching.getInstance().getLaunchingInfo().getHeartbeatIntervalMillis();
        main.postDelayed(beat, interval > 0 ? interval : DEFAULT_INTERVAL_MILLIS);
    }
}

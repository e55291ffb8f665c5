package com.pridalio.android.gamebase.base;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.pridalio.android.gamebase.base.log.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 게임베이스 SDK의 에러정보를 나타내는 클래스입니다.<br/>
 * 각각의 서비스에서 발생한 오류인지 구분하기 위해서 도메인(Domain) 정보를 포함합니다.
 */
public class GamebaseException extends RuntimeException {
    static final long serialVersionUID = 1L;

    protected final String mDomain;
    protected final int mCode;
    /**
     * Stays null until the first putExtra or putExtras with a non-null map.
     */
    protected Map<String, Object> mExtras;

    public GamebaseException(String domain, int errorCode, String errorMessage) {
        super(errorMessage);
        mDomain = domain;
        mCode = errorCode;
    }

    @SuppressWarnings("WeakerAccess")
    public GamebaseException(String domain, int errorCode, Throwable cause) {
        // With this constructor the message is the cause's toString, or null when the cause is
        // null.
        super(cause);
        this.mDomain = domain;
        this.mCode = errorCode;
    }

    /**
     * Formats with the default locale. A format that does not fit args throws
     * IllegalFormatException from the constructor.
     */
    public GamebaseException(String domain, int errorCode, String errorMessageFormat, Object... args) {
        this(domain, errorCode, String.format(errorMessageFormat, args));
    }

    public GamebaseException(String domain, int errorCode, String errorMessage, Throwable cause) {
        super(errorMessage, cause);
        this.mDomain = domain;
        this.mCode = errorCode;
    }

    /**
     * 게임베이스 SDK의 서비스도메인을 나타냅니다.
     */
    public String getDomain() {
        return mDomain;
    }

    /**
     * 게임베이스 SDK의 에러코드를 나타냅니다.
     */
    public int getCode() {
        return mCode;
    }

    /**
     * 게임베이스 SDK의 에러메시지를 나타냅니다.
     */
    @Override
    public String getMessage() {
        return super.getMessage();
    }

    /**
     * 게임베이스 SDK 실패의 원인이 된 예외가 GamebaseException인 경우, 해당 예외의 서비스 도메인을 나타냅니다.
     * 원인 예외가 GamebaseException이 아닌 경우는, null 값을 반환합니다.
     */
    @Nullable
    @SuppressWarnings("WeakerAccess")
    public String getDetailDomain() {
        Throwable throwable = getCause();
        boolean isDetailException = throwable instanceof GamebaseException;
        // Also null when there is no cause.
        return isDetailException && !isCauseIsMe() ? ((GamebaseException) throwable).getDomain() : null;
    }

    /**
     * 게임베이스 SDK 실패의 원인이 된 예외가 GamebaseException인 경우, 해당 예외의 에러코드를 나타냅니다.
     * 원인 예외가 GamebaseException이 아닌 경우는, 0 값을 반환합니다.
     */
    @SuppressWarnings("WeakerAccess")
    public int getDetailCode() {
        Throwable throwable = getCause();
        boolean isDetailException = throwable instanceof GamebaseException;
        // 0 also means there is no GamebaseException cause.
        return isDetailException && !isCauseIsMe() ? ((GamebaseException) throwable).getCode() : 0;
    }

    /**
     * 게임베이스 SDK 실패의 원인이 된 예외가 GamebaseException인 경우, 해당 예외의 메시지를 나타냅니다.
     * 원인 예외가 GamebaseException이 아닌 경우는, 원인 예외의 메시지를 반환합니다.
     */
    @Nullable
    @SuppressWarnings("WeakerAccess")
    public String getDetailMessage() {
        Throwable throwable = getCause();
        // Unlike the domain and code getters, this returns the message of any cause type.
        return throwable != null ? throwable.getMessage() : null;
    }

    /**
     * 게임베이스 SDK 에러와 함께 Extra값을 설정합니다.
     *
     * @param key   Extra 데이터 매핑값의 키
     * @param value Extra 데이터 매핑값
     */
    public void putExtra(String key, Object value) {
        if (mExtras == null) {
            mExtras = new HashMap<>();
        }
        // The same key replaces the earlier value.
        mExtras.put(key, value);
    }

    /**
     * 게임베이스 SDK 에러에 Map의 Extra값을 설정합니다.
     *
     * @param map   에러와 함께 추가로 전달할 데이터 매핑값
     */
    public void putExtras(Map<String, Object> map) {
        if (map == null) {
            return;
        }
        if (mExtras == null) {
            mExtras = new HashMap<>();
        }
        // Keys already present are overwritten by the map's values.
        mExtras.putAll(map);
    }

    /**
     * 게임베이스 SDK 에러에 Extras값을 반환합니다.
     *
     * @param key   Extra 데이터 매핑값의 키
     */
    public Object getExtra(String key) {
        return mExtras == null ? null : mExtras.get(key);
    }

    /**
     * JSON 타입으로 게임베이스 SDK 에러정보를 나타냅니다.
     */
    @NonNull
    @SuppressWarnings("WeakerAccess")
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("domain", getDomain());
            json.put("code", getCode());
            json.put("message", getMessage());

            // Extras are written after domain, code and message. An extra named "domain", "code"
            // or "message" overwrites those fields in the JSON.
            if (null != mExtras) {
                for (String key : mExtras.keySet()) {
                    json.put(key, mExtras.get(key));
                }
            }

            Throwable throwable = getCause();
            boolean hasCause = throwable != null;
            boolean isDetailException = throwable instanceof GamebaseException;
            if (hasCause && !isCauseIsMe()) {
                // A GamebaseException cause is nested whole under "error", and its own causes nest
                // further. Any other cause adds only its message under "cause". The two keys never
                // appear together.
                if (isDetailException) {
                    GamebaseException detailException = (GamebaseException) throwable;
                    json.put("error", detailException.toJson());
                    return json;
                }

                json.put("cause", throwable.getMessage());
            }
        } catch (Exception exception) {
            // On failure, the fields written so far are still returned; this method never throws.
            Logger.e("ContentValues", Log.getStackTraceString(exception));
        }

        return json;
    }

    /**
     * 게임베이스 SDK 에러정보를 나타냅니다.
     */
    @SuppressWarnings("WeakerAccess")
    public String toJsonString() {
        return toJson().toString();
    }

    /**
     * 게임베이스 SDK 에러정보를 나타냅니다.<br/>줄바꿈(개행)과 들여쓰기가 적용됩니다.
     */
    public String toPrettyJsonString() {
        String result = null;
        try {
            // Indent of 2 spaces per level.
            result = toJson().toString(2);
        } catch (JSONException exception) {
            Logger.e("ContentValues", Log.getStackTraceString(exception));
        }

        // Null if pretty printing fails.
        return result;
    }

    @Override
    public String toString() {
        // Logging or concatenating the exception prints the full JSON, not the usual class name
        // and message.
        return toJsonString();
    }

    private boolean isCauseIsMe() {
        Throwable throwable = getCause();
        return throwable == this;
    }
}

/*
 * Defines the SDK's integer error codes, grouped by area, and static factories that turn a code
 * into a GamebaseException. Every factory funnels into the four-argument
 * newErrorWithAppendMessage. That method looks up a fixed English message with newErrorMessage,
 * optionally appends detail text, and wraps domain, code, message and cause. Server failures take
 * their own route: newErrorByServerError keeps the raw server code and message in an inner
 * GamebaseException used as the cause, and maps the server code to a client code with
 * newClientErrorCode, in one case depending on which API failed. Codes missing from either switch
 * fall back to a generic unknown value.
 */
package com.pridalio.android.gamebase.base;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.Map;

/**
 * 게임베이스 에러에 대한 정보를 나타낸다.
 * <p>
 * SDK 호출 결과가 실패일 경우, 호출한 API에 따른 실패에 대한 정보를 제공한다.<br/>
 * </p>
 */
public class GamebaseError {
    /**
     * 성공
     */
    public static final int SUCCESS                         = 0;
    /**
     * SDK 초기화하지 않은 경우
     */
    public static final int NOT_INITIALIZED                 = 1;
    /**
     * 로그인하지 않은 경우
     */
    public static final int NOT_LOGGED_IN                   = 2;
    /**
     * 파라미터가 유효하지 않은 경우
     */
    public static final int INVALID_PARAMETER               = 3;
    /**
     * JSON 형식이 유효하지 않은 경우
     */
    public static final int INVALID_JSON_FORMAT             = 4;
    /**
     * 권한이 없는 경우
     */
    public static final int USER_PERMISSION                 = 5;
    /**
     * 유효하지 않는 계정인 경우
     */
    public static final int INVALID_MEMBER                  = 6;
    /**
     * 이용정지된 계정인 경우
     */
    public static final int BANNED_MEMBER                   = 7;
    /**
     * 이미 사용된 전송키를 다시 사용할 때 발생하는 오류
     */
    public static final int SAME_REQUESTOR                  = 8;
    /**
     * 게스트가 아닌 계정의 IdP를 연동하거나, 이미 다른 IdP가 연동된 계정에 게스트 계정의 IdP를 연동할 때 발생하는 오류
     */
    public static final int NOT_GUEST_OR_HAS_OTHERS         = 9;
    /**
     * 지원되지 않는 API
     */
    public static final int NOT_SUPPORTED                   = 10;
    /**
     * Android 플랫폼에서 지원되지 않는 API
     */
    @SuppressWarnings("unused")
    public static final int NOT_SUPPORTED_ANDROID           = 11;
    /**
     * iOS 플랫폼에서 지원되지 않는 API
     */
    @SuppressWarnings("unused")
    public static final int NOT_SUPPORTED_IOS               = 12;
    /**
     * Unity Editor 환경에서 지원되지 않는 API
     */
    @SuppressWarnings("unused")
    public static final int NOT_SUPPORTED_UNITY_EDITOR      = 13;
    /**
     * Unity PC 플랫폼에서 지원되지 않는 API
     */
    @SuppressWarnings("unused")
    public static final int NOT_SUPPORTED_UNITY_STANDALONE  = 14;
    /**
     * Unity WebGL 플랫폼에서 지원되지 않는 API
     */
    @SuppressWarnings("unused")
    public static final int NOT_SUPPORTED_UNITY_WEBGL       = 15;

    /* 푸시 5000~5999 */
    /**
     * 외부 라이브러리 오류
     */
    @SuppressWarnings("unused")
    public static final int PUSH_EXTERNAL_LIBRARY_ERROR     = 5101;
    /**
     * 다른 네트워킹 요청이 진행 중인 경우
     */
    @SuppressWarnings("unused")
    public static final int PUSH_ALREADY_IN_PROGRESS_ERROR  = 5102;
    /**
     * 100번대 네트워크에러
     */
    @SuppressWarnings("unused")
    public static final int SOCKET_ERROR            = 110;
    /**
     * 응답 시간 초과
     */
    @SuppressWarnings("unused")
    public static final int SOCKET_RESPONSE_TIMEOUT = 101;

    /* GAME 8000~8999 */
    /**
     * Gamebase launching 서버의 예외처리되지 않은 내부 에러
     */
    public static final int SERVER_INTERNAL_ERROR   = 8001;
    /**
     * Gamebase launching 서버와 연동하다 발생한 에러
     */
    public static final int SERVER_REMOTE_SYSTEM_ERROR = 8002;
    /**
     * 알 수 없는 BC 서버 에러
     */
    public static final int SERVER_UNKNOWN_ERROR    = 8999;

    /**
     * 클라이언트 장애
     */
    @SuppressWarnings("unused")
    public static final int SOCKET_UNKNOWN_ERROR    = 999;

    /**
     * 안드로이드 스택이 정상적이지 않은 경우
     */
    @SuppressWarnings("unused")
    public static final int ANDROID_ACTIVITY_DESTROYED  = 31;
    /**
     * activeApp 호출이 되지 않은 경우
     */
    @SuppressWarnings("unused")
    public static final int ANDROID_ACTIVEAPP_NOT_CALLED    = 32;
    /**
     * (iOS - 게임센터) 기기 설정에서 GameCenter 연동을 거부한 경우
     */
    public static final int IOS_GAMECENTER_DENIED   = 51;

    /**
     * Launching 서버 에러
     */
    @SuppressWarnings("unused")
    public static final int LAUNCHING_SERVER_ERROR              = 2001;
    /**
     * client ID가 존재하지 않는 경우
     */
    @SuppressWarnings("unused")
    public static final int LAUNCHING_NOT_EXIST_CLIENT_ID       = 2002;
    /**
     * 해당 앱이 등록되지 않은 경우
     */
    @SuppressWarnings("unused")
    public static final int LAUNCHING_UNREGISTERED_APP          = 2003;
    /**
     * 클라이언트가 등록되지 않은 경우
     */
    @SuppressWarnings("unused")
    public static final int LAUNCHING_UNREGISTERED_CLIENT       = 2004;

    /* 인증 (Auth) 3000~3999 */

    /**
     * 사용자가 로그인을 취소한 경우
     */
    public static final int AUTH_USER_CANCELED                  = 3001;
    /**
     * 지원하지 않는 로그인 형식을 사용한 경우
     */
    @SuppressWarnings("unused")
    public static final int AUTH_NOT_SUPPORTED_PROVIDER         = 3002;
    /**
     * 존재하지 않는 계정
     */
    public static final int AUTH_NOT_EXIST_MEMBER               = 3003;
    /**
     * 외부 라이브러리 오류
     */
    public static final int AUTH_EXTERNAL_LIBRARY_ERROR         = 3009;
    /**
     * 이미 로그인 프로세스가 진행 중인 상태. 이전에 하던 로그인 프로세스가 아직 진행 중이라는 뜻.
     */
    public static final int AUTH_ALREADY_IN_PROGRESS_ERROR      = 3010;
    /**
     * 전송키가 만료되었습니다.
     */
    @SuppressWarnings("unused")
    public static final int AUTH_TRANSFERKEY_EXPIRED            = 3031;
    /**
     * 전송키가 이미 사용되었습니다.
     */
    @SuppressWarnings("unused")
    public static final int AUTH_TRANSFERKEY_CONSUMED           = 3032;
    /**
     * 해당 계정의 전송키가 존재하지 않습니다.
     */
    @SuppressWarnings("unused")
    public static final int AUTH_TRANSFERKEY_NOT_EXIST          = 3033;
    /**
     * Token을 이용하여 BC 서버에 토큰로그인 시도에 실패한 경우
     */
    public static final int AUTH_TOKEN_LOGIN_FAILED             = 3101;
    /**
     * 토큰로그인 시 토큰 정보가 유효하지 않은 경우
     */
    public static final int AUTH_TOKEN_LOGIN_INVALID_TOKEN_INFO     = 3102;
    /**
     * 토큰로그인 시 유효하지 않거나 존재하지 않는 최근 로그인 IdP
     */
    public static final int AUTH_TOKEN_LOGIN_INVALID_LAST_LOGGED_IN_IDP = 3103;
    /**
     * 페이스북 등의 정상 인증시도 후  BC 서버에 로그인 시도에 실패한 경우
     */
    public static final int AUTH_IDP_LOGIN_FAILED               = 3201;
    /**
     * IdP 로그인 시 유효하지 않은 인증 정보가 입력된 경우
     */
    public static final int AUTH_IDP_LOGIN_INVALID_IDP_INFO     = 3202;
    /**
     * IDPType 매핑을 위한 BC접속에 실패한 경우
     */
    public static final int AUTH_ADD_MAPPING_FAILED             = 3301;
    /**
     * IDPType 매핑을 위한 유효성 검점 중 다른 멤버가 매핑되어있는 경우
     */
    public static final int AUTH_ADD_MAPPING_ALREADY_MAPPED_TO_OTHER_MEMBER = 3302;
    /**
     * IDPType 매핑을 위한 유효성 검점 중 같은 IdP에 계정이 이미 존재하는 경우
     */
    public static final int AUTH_ADD_MAPPING_ALREADY_HAS_SAME_IDP  = 3303;
    /**
     * IDPType 매핑 시 IdP 정보가 유효하지 않은 경우
     */
    public static final int AUTH_ADD_MAPPING_INVALID_IDP_INFO = 3304;
    /**
     * 게스트 IdP와는 매핑할 수 없습니다.
     */
    public static final int AUTH_ADD_MAPPING_CANNOT_ADD_GUEST_IDP = 3305;
    /**
     * IdP 연동 해제에 실패
     */
    public static final int AUTH_REMOVE_MAPPING_FAILED          = 3401;
    /**
     * 마지막으로 매핑된 IdP를 해제할 수 없습니다.
     */
    @SuppressWarnings("unused")
    public static final int AUTH_REMOVE_MAPPING_LAST_MAPPED_IDP = 3402;
    /**
     * 현재 로그인한 IdP를 해제할 수 없습니다.
     */
    @SuppressWarnings("unused")
    public static final int AUTH_REMOVE_MAPPING_LOGGED_IN_IDP   = 3403;
    /**
     * 로그아웃에 실패한 경우
     */
    @SuppressWarnings("unused")
    public static final int AUTH_LOGOUT_FAILED              = 3501;
    /**
     * 계정 탈퇴에 실패한 경우
     */
    public static final int AUTH_WITHDRAW_FAILED                = 3601;
    /**
     * 플레이 불가능한 상태
     */
    @SuppressWarnings("unused")
    public static final int AUTH_NOT_PLAYABLE                   = 3701;

    /**
     * 인증 알 수 없는 오류
     */
    public static final int AUTH_UNKNOWN_ERROR                  = 3999;

    /* 결제 (IAP Layer) 4000~4999 */

    /**
     * IAP를 위한 초기화가 되지 않은 경우
     */
    @SuppressWarnings("unused")
    public static final int PURCHASE_NOT_INITIALIZED                    = 4001;
    /**
     * 사용자가 구매를 취소한 경우
     */
    @SuppressWarnings("unused")
    public static final int PURCHASE_USER_CANCELED                      = 4002;
    /**
     * 결제 처리 중 다른 구매가 시도된 경우
     */
    @SuppressWarnings("unused")
    public static final int PURCHASE_NOT_FINISHED_PREVIOUS_PURCHASING   = 4003;
    /**
     * 캐시가 부족한 경우
     */
    @SuppressWarnings("unused")
    public static final int PURCHASE_NOT_ENOUGH_CASH                    = 4004;
    /**
     * 스토어 코드가 유효하지 않은 경우
     */
    @SuppressWarnings("unused")
    public static final int PURCHASE_NOT_SUPPORTED_MARKET               = 4010;
    /**
     * 외부 라이브러리 오류
     */
    @SuppressWarnings("unused")
    public static final int PURCHASE_EXTERNAL_LIBRARY_ERROR             = 4201;

    /**
     * 결제 알 수 없는 오류
     */
    @SuppressWarnings("unused")
    public static final int PURCHASE_UNKNOWN_ERROR                      = 4999;

    /**
     * 푸시 알 수 없는 오류
     */
    @SuppressWarnings("unused")
    public static final int PUSH_UNKNOWN_ERROR                          = 5999;

    /* UI 7000~7999 */

    /**
     * 웹뷰 알 수 없는 에러
     */
    @SuppressWarnings("unused")
    public static final int WEBVIEW_UNKNOWN_ERROR                       = 7999;

    /**
     * UI 알 수 없는 에러
     */
    @SuppressWarnings("unused")
    public static final int UI_UNKNOWN_ERROR                            = 6999;

    /**
     * No appended text and no cause, so the message is exactly the newErrorMessage text. For
     * example, newError(domain, NOT_LOGGED_IN) gives "Call this API after log in", and
     * getDetailCode on the result returns 0 because there is no cause.
     */
    public static GamebaseException newError(@NonNull String domain, int code) {
        return newErrorWithAppendMessage(domain, code, null, null);
    }

    /**
     * Keeps cause, so getDetailMessage on the result returns the cause's message. When cause is
     * itself a GamebaseException, getDetailDomain and getDetailCode expose its domain and code.
     */
    public static GamebaseException newError(@NonNull String domain, int code, @Nullable Throwable cause) {
        return newErrorWithAppendMessage(domain, code, null, cause);
    }

    /**
     * Adds detail text without a cause. For example, INVALID_PARAMETER with "userId" yields the
     * message "Invalid parameter (userId)".
     */
    public static GamebaseException newErrorWithAppendMessage(@NonNull String domain, int code, @Nullable String appendMessage) {
        return newErrorWithAppendMessage(domain, code, appendMessage, null);
    }

    /**
     * The core factory that every other newError overload delegates to. domain is stored as given
     * and code is not checked against the constants, so an undeclared code still produces an
     * exception, with the message "Unknown error".
     */
    @SuppressWarnings("WeakerAccess")
    public static GamebaseException newErrorWithAppendMessage(@NonNull String domain, int code, @Nullable String appendMessage, @Nullable Throwable cause) {
        String errorMessage = newErrorMessage(code);
        // A null or empty appendMessage leaves the base text unchanged. Anything else is added in
        // parentheses after a single space.
        if (!TextUtils.isEmpty(appendMessage)) {
            errorMessage = new StringBuilder(errorMessage)
                    .append(" (")
                    .append(appendMessage)
                    .append(")")
                    .toString();
        }
        // cause may be null here, in which case the detail getters of the result return null or 0.
        return new GamebaseException(domain, code, errorMessage, cause);
    }

    /**
     * Builds a client-side error from a server response. With serverCode -4000404 and apiId
     * "withdraw", the result has code AUTH_WITHDRAW_FAILED (3601) and message "Withdraw failed".
     * Its cause holds -4000404 and serverMessage, which getDetailCode and getDetailMessage then
     * return.
     */
    public static GamebaseException newErrorByServerError(@NonNull String domain, @NonNull String apiId, int serverCode, @Nullable String serverMessage, @Nullable Map<String, Object> data) {
        // The raw server code and message are kept in this inner exception, so callers still see
        // what the server reported after the code is translated. It shares the outer error's
        // domain.
        GamebaseException cause = new GamebaseException(domain, serverCode, serverMessage);

        // apiId only matters for server code -4000404. Every other server code maps the same way
        // whatever the API.
        int code = newClientErrorCode(serverCode, apiId);
        GamebaseException error = newError(domain, code, cause);
        // Each entry of data is copied into the error's extras, so toJson lists them next to
        // domain, code and message. A null map adds nothing.
        error.putExtras(data);
        return error;
    }

    /**
     * Maps a client code to the fixed English text used as the base message of every exception
     * built here. Codes without a case fall to the default "Unknown error". These include SUCCESS
     * (0), SERVER_INTERNAL_ERROR (8001), SERVER_REMOTE_SYSTEM_ERROR (8002), SERVER_UNKNOWN_ERROR
     * (8999), IOS_GAMECENTER_DENIED, WEBVIEW_UNKNOWN_ERROR and UI_UNKNOWN_ERROR.
     */
    @SuppressWarnings("WeakerAccess")
    public static String newErrorMessage(int errorCode) {
        String message;
        switch (errorCode) {
            case NOT_INITIALIZED:
                message =  "The Gamebase SDK must be initialized";
                break;
            case NOT_LOGGED_IN:
                message =  "Call this API after log in";
                break;
            case INVALID_PARAMETER:
                message =  "Invalid parameter";
                break;
            case INVALID_JSON_FORMAT:
                message = "Invalid JSON format";
                break;
            case USER_PERMISSION:
                message =  "Permission error";
                break;
            case INVALID_MEMBER:
                message =  "This user is invalid";
                break;
            case BANNED_MEMBER:
                message =  "This user is banned";
                break;
            case SAME_REQUESTOR:
                message =  "Issued transferKey have been used on the same device.";
                break;
            case NOT_GUEST_OR_HAS_OTHERS:
                message =  "Attempted to transfer from a non-guest account, or account is already linked with IDP other than Guest.";
                break;
            case NOT_SUPPORTED:
                message =  "Not supported";
                break;
            // SOCKET_RESPONSE_TIMEOUT is 101 and SOCKET_ERROR is 110; like every case, they are
            // matched by exact value.
            case SOCKET_RESPONSE_TIMEOUT:
                message =  "Socket response timeout";
                break;
            case SOCKET_ERROR:
                message =  "Socket error";
                break;
            case SOCKET_UNKNOWN_ERROR:
                message =  "Socket unknown error";
                break;
            case LAUNCHING_SERVER_ERROR:
                message =  "Launching server error";
                break;
            case LAUNCHING_NOT_EXIST_CLIENT_ID:
                message =  "The client ID does not exist.";
                break;
            case LAUNCHING_UNREGISTERED_APP:
                message =  "This app is not registered.";
                break;
            case LAUNCHING_UNREGISTERED_CLIENT:
                message =  "This client is not registered.";
                break;
            case AUTH_USER_CANCELED:
                message =  "User cancel";
                break;
            case AUTH_NOT_SUPPORTED_PROVIDER:
                message =  "Not supported provider";
                break;
            case AUTH_NOT_EXIST_MEMBER:
                message =  "Not exist member";
                break;
            // The external-library codes from auth (3009), purchase (4201) and push (5101) share
            // one message, so only the code tells which area failed.
            case AUTH_EXTERNAL_LIBRARY_ERROR:
            case PURCHASE_EXTERNAL_LIBRARY_ERROR:
            case PUSH_EXTERNAL_LIBRARY_ERROR:
                message =  "External library error";
                break;
            case AUTH_ALREADY_IN_PROGRESS_ERROR:
                message =  "Previous authentication process is not finished yet.";
                break;
            case AUTH_TRANSFERKEY_EXPIRED:
                message =  "TranserKey has expired.";
                break;
            case AUTH_TRANSFERKEY_CONSUMED:
                message =  "TransferKey has already been used.";
                break;
            case AUTH_TRANSFERKEY_NOT_EXIST:
                message =  "TransferKey is not valid.";
                break;
            case AUTH_TOKEN_LOGIN_FAILED:
                message =  "Login failed";
                break;
            case AUTH_TOKEN_LOGIN_INVALID_TOKEN_INFO:
                message =  "Invalid token info";
                break;
            case AUTH_TOKEN_LOGIN_INVALID_LAST_LOGGED_IN_IDP:
                message =  "Invalid last logged in provider";
                break;
            // Token login failure (3101) and IdP login failure (3201) share the text "Login
            // failed". Likewise 3202 and 3304 both read "Invalid IDP information".
            case AUTH_IDP_LOGIN_FAILED:
                message =  "Login failed";
                break;
            case AUTH_IDP_LOGIN_INVALID_IDP_INFO:
                message =  "Invalid IDP information";
                break;
            case AUTH_ADD_MAPPING_FAILED:
                message =  "Mapping failed";
                break;
            case AUTH_ADD_MAPPING_ALREADY_MAPPED_TO_OTHER_MEMBER:
                message =  "Already mapped to other member";
                break;
            case AUTH_ADD_MAPPING_ALREADY_HAS_SAME_IDP:
                message =  "Already has same IDP";
                break;
            case AUTH_ADD_MAPPING_INVALID_IDP_INFO:
                message =  "Invalid IDP information";
                break;
            case AUTH_ADD_MAPPING_CANNOT_ADD_GUEST_IDP:
                message =  "Mapping with guest IdP is unavailable";
                break;
            case AUTH_REMOVE_MAPPING_FAILED:
                message =  "Remove mapping failed";
                break;
            case AUTH_REMOVE_MAPPING_LAST_MAPPED_IDP:
                message =  "Remove mapping failed because this provider is last mapped IDP";
                break;
            case AUTH_REMOVE_MAPPING_LOGGED_IN_IDP:
                message =  "Currently logged-in provider can not be remove mapping";
                break;
            case AUTH_WITHDRAW_FAILED:
                message =  "Withdraw failed";
                break;
            case AUTH_LOGOUT_FAILED:
                message =  "Logout failed";
                break;
            case AUTH_NOT_PLAYABLE:
                message =  "Not playable";
                break;

            // The authentication fallback. newClientErrorCode returns it for server code -4000404
            // when apiId matches none of the names it checks.
            case AUTH_UNKNOWN_ERROR:
                message =  "Auth unknown error";
                break;

            case PURCHASE_NOT_INITIALIZED:
                message =  "Purchase not initialized";
                break;
            case PURCHASE_USER_CANCELED:
                message =  "User canceled purchase";
                break;
            case PURCHASE_NOT_FINISHED_PREVIOUS_PURCHASING:
                message =  "Not finished previous purchasing yet";
                break;
            case PURCHASE_NOT_ENOUGH_CASH:
                message =  "Not enough cash";
                break;
            case PURCHASE_NOT_SUPPORTED_MARKET:
                message =  "Store code is invalid";
                break;
            case PURCHASE_UNKNOWN_ERROR:
                message =  "Purchase unknown error";
                break;

            case PUSH_ALREADY_IN_PROGRESS_ERROR:
                message =  "Push API already in progress";
                break;
            case PUSH_UNKNOWN_ERROR:
                message =  "Push unknown error";
                break;

            // Reached by any code without its own case, whether or not it is declared in this
            // class.
            default:
                message =  "Unknown error";
                break;
        }
        return message;
    }

    /**
     * Translates a server error code into one of the client constants above. Server codes arrive
     * negative, in the 4000000 and 5000000 ranges noted inline, and each is matched exactly. Any
     * value without a case, including 0 or a positive number, returns SERVER_UNKNOWN_ERROR.
     */
    @SuppressWarnings("WeakerAccess")
    public static int newClientErrorCode(int serverErrorCode, String apiId) {
        switch (serverErrorCode) {

            /* BC Error 4000000~4999999 */
            case -4000001:
                // Many distinct server codes collapse onto INVALID_PARAMETER, so the client code
                // alone cannot tell them apart. In newErrorByServerError the original value
                // survives as the cause's code.
                return INVALID_PARAMETER;

            case -4000002:
                return INVALID_PARAMETER;

            case -4000003:
                return INVALID_PARAMETER;

            case -4000004:
                return INVALID_PARAMETER;

            case -4000005:
                return INVALID_PARAMETER;

            case -4000006:
                return INVALID_PARAMETER;

            // -4000201 here and -4150101 further down are the only server codes mapped to
            // INVALID_JSON_FORMAT.
            case -4000201:
                return INVALID_JSON_FORMAT;

            case -4000202:
                return INVALID_PARAMETER;

            case -4000401:
                return INVALID_PARAMETER;

            case -4000402:
                // -4000402 and -4000403 both map to INVALID_MEMBER.
                return INVALID_MEMBER;

            case -4000403:
                return INVALID_MEMBER;

            // The only server code whose client code depends on the calling API. apiId is compared
            // ignoring case, so "TokenLogin" and "tokenlogin" both give
            // AUTH_TOKEN_LOGIN_INVALID_TOKEN_INFO. apiId must be non-null here because
            // equalsIgnoreCase is called on it. A name such as "logout" matches none of the
            // branches and gives AUTH_UNKNOWN_ERROR.
            case -4000404:
                if (apiId.equalsIgnoreCase("tokenLogin")) {
                    return AUTH_TOKEN_LOGIN_INVALID_TOKEN_INFO;
                } else if (apiId.equalsIgnoreCase("idPLogin")) {
                    return AUTH_IDP_LOGIN_FAILED;
                } else if (apiId.equalsIgnoreCase("addMapping")) {
                    return AUTH_ADD_MAPPING_FAILED;
                } else if (apiId.equalsIgnoreCase("removeMapping")) {
                    return AUTH_REMOVE_MAPPING_FAILED;
                } else if (apiId.equalsIgnoreCase("withdraw")) {
                    return AUTH_WITHDRAW_FAILED;
                } else {
                    return AUTH_UNKNOWN_ERROR;
                }

            // Two server codes report a banned member, -4000405 here and -4010205 below, and both
            // become BANNED_MEMBER.
            case -4000405:
                return BANNED_MEMBER;

            // Transfer-key results spread over several server codes: -4000407 expired, -4000408
            // consumed, -4000409 same requestor, and -4040403 for a key that does not exist.
            case -4000407:
                return AUTH_TRANSFERKEY_EXPIRED;

            case -4000408:
                return AUTH_TRANSFERKEY_CONSUMED;

            case -4000409:
                return SAME_REQUESTOR;

            case -4010001:
                return INVALID_PARAMETER;

            case -4010002:
                return INVALID_PARAMETER;

            // -4010003 and -4010101 both yield NOT_LOGGED_IN.
            case -4010003:
                return NOT_LOGGED_IN;

            case -4010004:
                return INVALID_PARAMETER;

            case -4010101:
                return NOT_LOGGED_IN;

            case -4010202:
                return INVALID_PARAMETER;

            case -4010203:
                return AUTH_TOKEN_LOGIN_INVALID_TOKEN_INFO;

            case -4010205:
                return BANNED_MEMBER;

            // -4040101 and -4040202 both yield NOT_SUPPORTED.
            case -4040101:
                return NOT_SUPPORTED;

            case -4040201:
                return INVALID_PARAMETER;

            case -4040202:
                return NOT_SUPPORTED;

            // The three launching codes -4040301, -4040302 and -4040303 map one-to-one onto 2002,
            // 2003 and 2004.
            case -4040301:
                return LAUNCHING_NOT_EXIST_CLIENT_ID;

            case -4040302:
                return LAUNCHING_UNREGISTERED_APP;

            case -4040303:
                return LAUNCHING_UNREGISTERED_CLIENT;

            case -4040401:
                return AUTH_NOT_EXIST_MEMBER;

            case -4040403:
                return AUTH_TRANSFERKEY_NOT_EXIST;

            // Removal refusals differ by code: -4050201 means the IdP is currently logged in, and
            // -4060401 means it is the last mapped one.
            case -4050201:
                return AUTH_REMOVE_MAPPING_LOGGED_IN_IDP;

            case -4060401:
                return AUTH_REMOVE_MAPPING_LAST_MAPPED_IDP;

            case -4100401:
                return AUTH_WITHDRAW_FAILED;

            // -4120202 and -4120404 both give NOT_GUEST_OR_HAS_OTHERS.
            case -4120202:
                return NOT_GUEST_OR_HAS_OTHERS;

            case -4120401:
                return AUTH_ADD_MAPPING_ALREADY_MAPPED_TO_OTHER_MEMBER;

            case -4120402:
                return AUTH_ADD_MAPPING_ALREADY_HAS_SAME_IDP;

            case -4120404:
                return NOT_GUEST_OR_HAS_OTHERS;

            case -4120405:
                return AUTH_ADD_MAPPING_CANNOT_ADD_GUEST_IDP;

            case -4150101:
                return INVALID_JSON_FORMAT;

            /* BS Error 5000000~5999999 */
            case -5000001:
                // Most codes in the -5000000 block collapse to SERVER_INTERNAL_ERROR. The
                // exceptions are -5000002 (SERVER_REMOTE_SYSTEM_ERROR), -5000201
                // (SERVER_UNKNOWN_ERROR) and -5100201 (LAUNCHING_SERVER_ERROR).
                return SERVER_INTERNAL_ERROR;

            case -5000002:
                return SERVER_REMOTE_SYSTEM_ERROR;

            case -5000101:
                return SERVER_INTERNAL_ERROR;

            case -5000201:
                return SERVER_UNKNOWN_ERROR;

            case -5000202:
                return SERVER_INTERNAL_ERROR;

            case -5040201:
                return SERVER_INTERNAL_ERROR;

            case -5040202:
                return SERVER_INTERNAL_ERROR;

            case -5100201:
                return LAUNCHING_SERVER_ERROR;

            case -5110201:
                return SERVER_INTERNAL_ERROR;

            // The fallback for any unlisted value. newErrorMessage has no case for 8999, so the
            // resulting exception's message reads "Unknown error".
            default:
                return SERVER_UNKNOWN_ERROR;
        }
    }

}

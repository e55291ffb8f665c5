package com.milevo.mobill.api.exception;

/**
 * Error types reported by the in-app billing flow. Each constant carries a numeric code and a
 * default message. Codes are not contiguous: 113, 114 and 116 are not used, and the 2xx range is
 * used for the OneStore-specific cases.
 */
public enum InAppExceptionType {

    /** Network error such as I/O stream or HTTP protocol */
    NETWORK_TIMEOUT(100, "Http protocol could not response"),
    /** userId has empty value */
    AUTHORIZATION_ERROR(101, "Authentication is invalid, Please register userId"),
    /** Library does not support this device*/
    UNSUPPORTED_DEVICE(102, "Unsupported device"),
    /** Library does not support this market */
    UNSUPPORTED_MARKET(103, "Unsupported market"),
    /** User cancel flow */
    USER_CANCEL(104, "User canceled"),
    /** Mobill's initialize has some missing configuration */
    MOBILL_INITIALIZED_ERROR(105, "Confirm Mobill configurations"),
    /** HTTP response code other than 20x from Mobill server(unknown) */
    MOBILL_SERVER_UNKNOWN_ERROR(106, "Mobill server HTTP response is not 20x"),
    /** Exception on mobill server */
    MOBILL_RESPONSE_ON_FAILED(107, "Mobill server response on exception. confirm message"),
    /** On in-app initializing, such as establish network timeout */
    INAPP_INITIALIZED_ERROR(108, "In-app library could not be initialized"),
    /** Purchase status at callback is on failure */
    INAPP_PURCHASE_ERROR(109, "In-app purchase flow is on failed"),
    /** Signature and Signed data pair is not match. there is danger of forgery*/
    INAPP_VERIFY_SIGNATURE_ERROR(110, "In-app purchase signature verification flow in on failed"),
    /** On in-app consume */
    INAPP_CONSUME_ERROR(111, "In-app consumption flow is on failed"),
    /** Signature and Signed data pair is not match. there is danger of forgery, on consume */
    INAPP_VERIFY_CONSUME_ERROR(112, "In-app consumed purchase verification flow in on failed"),

    INAPP_ONGATE_CASH_INSUFFICIENT_ERROR(115, "In-app ONGATE Cash was insufficient"),
    INAPP_IN_PROGRESS_ERROR(117, "It is already in progress. Please try again later."),
    FORCED_TERMINATION_ERROR(118, "Activity has been forcibly terminated."),
    INAPP_PURCHASE_ERROR_ALREADY_PURCHASED_AT_OTHER_ACCOUNT(119, "Already purchased at other account."),
    INAPP_DEVELOPER_ERROR(120, "Developer error."),

    /**
     * Codes from 201 up are the OneStore store-app conditions, kept apart from the general 1xx
     * codes.
     */
    INAPP_ONESTORE_NEED_UPDATE(201, "OneStore service app needs to be installed or updated."),
    INAPP_ONESTORE_NEED_LOGIN(202, "OneStore login is required to purchase.");

    private int errorCode;
    private String message;

    private InAppExceptionType(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    /**
     * Returns the numeric code given to this constant. Callers that compare codes depend on these
     * values staying unchanged.
     */
    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() { return message; }

}

/*
 * Outcome of an IAP call as an integer code and an optional message. Code 0 means success, and 1,
 * 8 and 9 are package-private codes HttpIapClient uses for I/O, JSON and URL failures. The public
 * CODE_ constants are server codes that callers can compare with getCode. HttpIapClient may also
 * store an HTTP status code here when a reply fails at the HTTP level.
 */
package com.pridalio.android.iap.api;

import android.support.annotation.Nullable;

public class ResultStatus {

    /**
     * Successful result code
     */
    static final int SUCCESS_CODE = 0;

    /**
     * IO error code
     */
    static final int IO_ERROR_CODE = 1;

    /**
     * JSON error code
     */
    static final int JSON_ERROR_CODE = 8;

    /**
     * Malformed URL error code
     */
    static final int MALFORMED_URL_ERROR_CODE = 9;

    // Result codes returned by the IAP server

    public static final int CODE_1100 = 1100;

    public static final int CODE_1101 = 1101;

    public static final int CODE_1102 = 1102;

    public static final int CODE_1103 = 1103;

    public static final int CODE_1104 = 1104;

    public static final int CODE_1106 = 1106;

    public static final int CODE_1113 = 1113;

    public static final int CODE_1201 = 1201;

    public static final int CODE_1202 = 1202;

    public static final int CODE_1203 = 1203;

    public static final int CODE_2102 = 2102;

    public static final int CODE_2110 = 2110;

    public static final int CODE_2111 = 2111;

    public static final int CODE_2112 = 2112;

    public static final int CODE_3001 = 3001;

    public static final int CODE_3300 = 3300;

    public static final int CODE_3301 = 3301;

    public static final int CODE_3401 = 3401;

    public static final int CODE_3402 = 3402;

    public static final int CODE_3403 = 3403;

    public static final int CODE_3404 = 3404;

    public static final int CODE_5000 = 5000;

    public static final int CODE_5001 = 5001;

    public static final int CODE_5002 = 5002;

    public static final int CODE_5003 = 5003;

    public static final int CODE_5004 = 5004;

    public static final int CODE_5005 = 5005;

    public static final int CODE_5006 = 5006;

    public static final int CODE_5007 = 5007;

    public static final int CODE_5008 = 5008;

    public static final int CODE_5009 = 5009;

    public static final int CODE_5010 = 5010;

    public static final int CODE_5011 = 5011;

    public static final int CODE_5012 = 5012;

    public static final int CODE_5013 = 5013;

    public static final int CODE_5014 = 5014;

    public static final int CODE_5015 = 5015;

    public static final int CODE_5016 = 5016;

    public static final int CODE_5017 = 5017;

    public static final int CODE_5018 = 5018;

    public static final int CODE_5024 = 5024;

    public static final int CODE_5025 = 5025;

    public static final int CODE_9980 = 9980;

    public static final int CODE_9999 = 9999;

    /**
     * Holds a server code, one of the local failure codes, or an HTTP status code, depending on
     * where the failure arose; 0 means success.
     */
    private final int code;

    private final String message;

    /**
     * Package-private, so only this package creates statuses; the message may be null.
     */
    ResultStatus(int code, @Nullable String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Only code 0 counts as success, so any nonzero code, whether from the server, the local
     * failure codes or an HTTP status, reads as an error.
     */
    public boolean isSuccess() {
        return code == SUCCESS_CODE;
    }

    public boolean isError() {
        return !isSuccess();
    }

    public int getCode() {
        return code;
    }

    /**
     * Null when the status was created without a message.
     */
    public String getMessage() {
        return message;
    }
}
